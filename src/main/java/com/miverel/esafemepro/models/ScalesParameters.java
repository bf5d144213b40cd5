/*
 * Serves fall-detection tuning values from the XML tree held in the inherited jdomParser, with one
 * accessor per setting. Most accessors take a sensitivity level and clamp it to 0..9 with reScale.
 * They use the clamped level both as the index passed to getIntFromJdomParser and to pick a
 * default from a ten-entry table. Settings sit under a path of element names: keys at the root,
 * keys under algoFall2020 or algoFall2021, or keys under algoFall2022 and then a scale element
 * whose name getAlgoFall2022Scales can supply. One shared instance is handed out through
 * getInstance.
 */
package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.utils.SettingsManageable;

import org.jdom2.Element;

/**
 * Relies on SettingsManageable for jdomParser and the getIntFromJdomParser,
 * getStringFromJdomParser and isRootElementFromJdomParser lookups; the only tree walking done here
 * is in isSamplesBufferExist and getAlgoFall2022Scales.
 */
public class ScalesParameters extends SettingsManageable {

    /**
     * Lazily created shared instance; it stays null until the first getInstance call and nothing
     * in this class resets it.
     */
    private static ScalesParameters scalesParameters = null;

    /**
     * Private, so the static getInstance methods are the only way to obtain an instance.
     */
    private ScalesParameters() {
        super();
    }

    /**
     * Synchronized on the class, so two threads making the first call at the same moment still
     * create only one instance.
     */
    public static synchronized ScalesParameters getInstance() {
        if (scalesParameters == null) {
            scalesParameters = new ScalesParameters();
        }
        return scalesParameters;
    }

    /**
     * Returns the same instance as the no-argument overload; whichever overload runs first creates
     * it.
     */
    public static synchronized ScalesParameters getInstance(Context context) {
        if (scalesParameters == null) {
            scalesParameters = new ScalesParameters();
        }
        return scalesParameters;
    }

    /**
     * Reads the text of the algoFall element directly under the root, with an empty string passed
     * as the default.
     */
    public String getAlgoFall(){
        return getStringFromJdomParser(new String[] { "algoFall" }, "");
    }

    /**
     * Every level defaults to 100, so the clamped index only changes the result when the XML holds
     * per-level values; a sensitivity of 15 is looked up as level 9.
     */
    public int getSamplesBuffer(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };
        // Clamping has to happen before DEFAULT_VALUES is indexed on the next line; an unclamped
        // 10 or -1 would throw ArrayIndexOutOfBoundsException.
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "samplesBuffer" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Tests each link in turn, so a missing parser or root gives false instead of a
     * NullPointerException; only a samplesBuffer that is a direct child of the root counts, not
     * the one under algoFall2020 or algoFall2021.
     */
    public boolean isSamplesBufferExist(){
        return !(jdomParser == null || jdomParser.getRootElement() == null || jdomParser.getRootElement().getChild("samplesBuffer") == null);
    }

    /**
     * Prefers energyThresholdFastest and reads energyThreshold only when the first lookup comes
     * back as -1; the int result is widened to double.
     */
    public double getEnergyThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 70, 85, 100, 115, 120, 126, 132, 138, 144, 150 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        // Here -1 is the not-found marker, so an energyThresholdFastest entry that itself holds -1
        // also leads on to the energyThreshold lookup.
        int value = getIntFromJdomParser(new String[] { "energyThresholdFastest" }, param_alert_fall_sensibility, -1);
        if(value == -1){
            // Default rises with sensitivity: level 0 gives 70, level 3 gives 115, level 4 gives
            // 120 and level 9 gives 150.
            return getIntFromJdomParser(new String[] { "energyThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
        } else {
            return value;
        }
    }

    /**
     * Default is 99 at every level.
     */
    public int getPscalarInterval(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 99, 99, 99, 99, 99, 99, 99, 99, 99, 99 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "pscalarInterval" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default falls as sensitivity rises: 20 at levels 0-1, 15 at 2-5, 12 at 6-7 and 10 at 8-9,
     * widened to double.
     */
    public double getPscalarThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 20, 20, 15, 15, 15, 15, 12, 12, 10, 10 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "pscalarThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 980 at every level.
     */
    public int getPscalarTimeout(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 980, 980, 980, 980, 980, 980, 980, 980, 980, 980};
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "pscalarTimeout" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 6 at every level; the lookup returns an int, so the double result is always a
     * whole number.
     */
    public double getFreeFallThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "freeFallThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Returns a double although both the looked-up value and the default of 800 are ints.
     */
    public double getFreeFallTimeout(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 800, 800, 800, 800, 800, 800, 800, 800, 800, 800};
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "freeFallTimeout" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default steps up with sensitivity: 15 at levels 0-1, 30 at 2-5 and 45 at 6-9, widened to
     * long.
     */
    public long getFreeFallMinDuration(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = {15, 15, 30, 30, 30, 30, 45, 45, 45, 45};
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "freeFallMinDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 0 at every level.
     */
    public int getMinDelayBeforeCheckRotation(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "minDelayBeforeCheckRotation" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 1000 up to level 7 and 1500 at levels 8 and 9.
     */
    public int getFallDetectionTimeout(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1500, 1500 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "fallDetectionTimeout" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 5 at every level, returned as a double.
     */
    public double getImmobilityThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "immobilityThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 0 up to level 7 and 200 at levels 8 and 9, widened to long.
     */
    public long getImmobilityMinDuration(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 0, 0, 0, 0, 0, 0, 0, 0, 200, 200};
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "immobilityMinDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default climbs by 3 per level, from 15 at level 0 to 39 at level 8, then 40 at level 9;
     * sensitivity 6 gives 33.
     */
    public double getEnergyShakeSosThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { 15, 18, 21, 24, 27, 30, 33, 36, 39, 40 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "energyShakeSosThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Not indexed by sensitivity: this uses the two-argument getIntFromJdomParser with 1 as the
     * default, so reScale is not involved.
     */
    public int getSamplingPeriodUs(){
        return getIntFromJdomParser(new String[] { "samplingPeriodUs" }, 1);
    }

    /**
     * Reads samplesBuffer under the algoFall2020 element rather than the one at the root; every
     * default is -1, so the level only matters when the XML supplies values.
     */
    public int getAlgoFall2020SamplesBuffer(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "samplesBuffer" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Same two-level path pattern, reading sumThreshold under algoFall2020 with a default of -1 at
     * every level, widened to double.
     */
    public double getAlgoFall2020SumThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "sumThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads pscalarInterval under algoFall2020; the default is -1 for any level.
     */
    public int getAlgoFall2020PscalarInterval(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "pscalarInterval" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads pscalarThreshold under algoFall2020, returned as a double, with -1 at every level as
     * the default.
     */
    public double getAlgoFall2020PscalarThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "pscalarThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads freeFallThreshold under algoFall2020; this key has no root-level counterpart here with
     * a non-negative default.
     */
    public double getAlgoFall2020FreeFallThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "freeFallThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads freeFallMaxDuration under algoFall2020; there is no root-level freeFallMaxDuration
     * accessor in this class.
     */
    public int getAlgoFall2020FreeFallMaxDuration(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "freeFallMaxDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads freeFallMinDuration under algoFall2020 and widens it to long; the default is -1 rather
     * than the 15-45 used at the root.
     */
    public long getAlgoFall2020FreeFallMinDuration(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "freeFallMinDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads minDelayBeforeCheckRotation under algoFall2020, with a default of -1 at every level.
     */
    public int getAlgoFall2020MinDelayBeforeCheckRotation(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "minDelayBeforeCheckRotation" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads pscalarTimeout under algoFall2020, with a default of -1 at every level.
     */
    public int getAlgoFall2020PscalarTimeout(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "pscalarTimeout" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads fallDetectionTimeout under algoFall2020, with a default of -1 at every level.
     */
    public int getAlgoFall2020FallDetectionTimeout(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "fallDetectionTimeout" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads immobilityThreshold under algoFall2020 as a double, with a default of -1.
     */
    public double getAlgoFall2020ImmobilityThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "immobilityThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads immobilityMinDuration under algoFall2020 widened to long, with a default of -1.
     */
    public long getAlgoFall2020ImmobilityMinDuration(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "immobilityMinDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads maxDelayForCheckLevel under algoFall2020; this key exists only in the nested algorithm
     * sections.
     */
    public int getAlgoFall2020MaxDelayForCheckLevel(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "maxDelayForCheckLevel" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads maxDiffThreshold under algoFall2020 as a double, with a default of -1 at every level.
     */
    public double getAlgoFall2020MaxDiffThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "maxDiffThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads maxDynDiffThreshold under algoFall2020 as a double, with a default of -1 at every
     * level.
     */
    public double getAlgoFall2020MaxDynDiffThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2020", "maxDynDiffThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reports whether isRootElementFromJdomParser finds algoFall2021 along the given path; it
     * reads no value.
     */
    public boolean isAlgoFall2021(){
        return isRootElementFromJdomParser(new String[] { "algoFall2021" });
    }

    /**
     * Reads samplesBuffer under algoFall2021, with -1 at every level as the default, in the same
     * pattern as the algoFall2020 getters.
     */
    public int getAlgoFall2021SamplesBuffer(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "samplesBuffer" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads sumThreshold under algoFall2021 as a double, with a default of -1.
     */
    public double getAlgoFall2021SumThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "sumThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads pscalarInterval under algoFall2021, with a default of -1.
     */
    public int getAlgoFall2021PscalarInterval(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "pscalarInterval" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads pscalarThreshold under algoFall2021 as a double, with a default of -1.
     */
    public double getAlgoFall2021PscalarThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "pscalarThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads freeFallThreshold under algoFall2021 as a double, with a default of -1.
     */
    public double getAlgoFall2021FreeFallThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "freeFallThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads freeFallMaxDuration under algoFall2021, with a default of -1.
     */
    public int getAlgoFall2021FreeFallMaxDuration(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "freeFallMaxDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads freeFallMinDuration under algoFall2021 widened to long, with a default of -1.
     */
    public long getAlgoFall2021FreeFallMinDuration(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "freeFallMinDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads minDelayBeforeCheckRotation under algoFall2021, with a default of -1.
     */
    public int getAlgoFall2021MinDelayBeforeCheckRotation(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "minDelayBeforeCheckRotation" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads pscalarTimeout under algoFall2021, with a default of -1.
     */
    public int getAlgoFall2021PscalarTimeout(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "pscalarTimeout" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads fallDetectionTimeout under algoFall2021, with a default of -1.
     */
    public int getAlgoFall2021FallDetectionTimeout(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "fallDetectionTimeout" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads immobilityThreshold under algoFall2021 as a double, with a default of -1.
     */
    public double getAlgoFall2021ImmobilityThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "immobilityThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads immobilityMinDuration under algoFall2021 widened to long, with a default of -1.
     */
    public long getAlgoFall2021ImmobilityMinDuration(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "immobilityMinDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads maxDelayForCheckLevel under algoFall2021, with a default of -1.
     */
    public int getAlgoFall2021MaxDelayForCheckLevel(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "maxDelayForCheckLevel" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads maxDiffThreshold under algoFall2021 as a double, with a default of -1.
     */
    public double getAlgoFall2021MaxDiffThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "maxDiffThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reads maxDynDiffThreshold under algoFall2021 as a double, with a default of -1.
     */
    public double getAlgoFall2021MaxDynDiffThreshold(int param_alert_fall_sensibility) {
        final int DEFAULT_VALUES[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2021", "maxDynDiffThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Reports whether isRootElementFromJdomParser finds algoFall2022; unlike the 2020 and 2021
     * getters, the 2022 getters below have non-negative defaults.
     */
    public boolean isAlgoFall2022(){
        return isRootElementFromJdomParser(new String[] { "algoFall2022" });
    }

    /**
     * Returns the name of the first child of algoFall2022, which fits the scale argument of the
     * algoFall2022 getters whose path is algoFall2022, scale, key; for children a then b it
     * returns "a".
     */
    public String getAlgoFall2022Scales() {
        final String DEFAULT_VALUE = "";
        String[] elementsArray = {"algoFall2022"};
        // With no parser or no root element there is nothing to walk, so the empty default is
        // returned.
        if (jdomParser == null || jdomParser.getRootElement() == null) {
            return DEFAULT_VALUE;
        }
        Element element = jdomParser.getRootElement();
        // Descends one element name at a time and stops with the default at the first missing
        // step; with the single entry this is one step down to algoFall2022.
        for(int i=0; i<elementsArray.length; i++) {
            String elementName = elementsArray[i];
            if(element.getChild(elementName) == null){
                return DEFAULT_VALUE;
            } else {
                element = element.getChild(elementName);
            }
        }
        // Only the first child counts and later ones are ignored; an algoFall2022 element with no
        // children also gives the empty default.
        if(!element.getChildren().isEmpty()) {
            return element.getChildren().get(0).getName();
        }
        return DEFAULT_VALUE;
    }

    /**
     * The scale argument is the middle element of the lookup path; the default is 2000 at every
     * level.
     */
    public int getAlgoFall2022SamplesBuffer(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "samplesBuffer" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default grows with sensitivity: 800 at level 0, 1000 at level 3, 1280 at level 6 and 1600 at
     * level 9.
     */
    public double getAlgoFall2022LevelThreshold(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 800, 866, 933, 1000, 1066, 1173, 1280, 1386, 1493, 1600 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "levelThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 2000 at every level, much larger than the 99 used by the root-level
     * pscalarInterval.
     */
    public int getAlgoFall2022PscalarInterval(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "pscalarInterval" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 20 at levels 0-3, 15 at levels 4-7 and 10 at levels 8-9.
     */
    public double getAlgoFall2022PscalarThreshold(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 20, 20, 20, 20, 15, 15, 15, 15, 10, 10 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "pscalarThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 6 at levels 0-1 and 5 at levels 2-9.
     */
    public double getAlgoFall2022FreeFallThreshold(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 6, 6, 5, 5, 5, 5, 5, 5, 5, 5 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "freeFallThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 220 at every level.
     */
    public int getAlgoFall2022FreeFallMaxDuration(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 220, 220, 220, 220, 220, 220, 220, 220, 220, 220 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "freeFallMaxDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 10 at every level, widened to long.
     */
    public long getAlgoFall2022FreeFallMinDuration(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "freeFallMinDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 0 at every level.
     */
    public int getAlgoFall2022MinDelayBeforeCheckRotation(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "minDelayBeforeCheckRotation" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 1000 at every level.
     */
    public int getAlgoFall2022PscalarTimeout(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "pscalarTimeout" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 2500 at every level.
     */
    public int getAlgoFall2022FallDetectionTimeout(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2500, 2500 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "fallDetectionTimeout" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 5 at every level, returned as a double.
     */
    public double getAlgoFall2022ImmobilityThreshold(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "immobilityThreshold" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 0 up to level 6, then 500, 2000 and 5000 at levels 7, 8 and 9, widened to long.
     */
    public long getAlgoFall2022ImmobilityMinDuration(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 0, 0, 0, 0, 0, 0, 0, 500, 2000, 5000 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "immobilityMinDuration" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 700 at every level.
     */
    public int getAlgoFall2022MaxDelayForCheckLevel(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 700, 700, 700, 700, 700, 700, 700, 700, 700, 700 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "maxDelayForCheckLevel" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    /**
     * Default is 700 at every level, the same as maxDelayForCheckLevel.
     */
    public int getAlgoFall2022AreaTimeInterval(int param_alert_fall_sensibility, String scale) {
        final int DEFAULT_VALUES[] = { 700, 700, 700, 700, 700, 700, 700, 700, 700, 700 };
        param_alert_fall_sensibility = reScale(param_alert_fall_sensibility);
        return getIntFromJdomParser(new String[] { "algoFall2022", scale, "areaTimeInterval" }, param_alert_fall_sensibility, DEFAULT_VALUES[param_alert_fall_sensibility]);
    }

    // private methods
    private int reScale(int param_alert_fall_sensibility) {
        // Clamps sensitivity to 0..9, the index range of every ten-entry default table: -3 becomes
        // 0, 12 becomes 9 and 5 stays 5.
        if (param_alert_fall_sensibility < 0)
            param_alert_fall_sensibility = 0;
        else if (param_alert_fall_sensibility > 9)
            param_alert_fall_sensibility = 9;

        return param_alert_fall_sensibility;
    }

}
