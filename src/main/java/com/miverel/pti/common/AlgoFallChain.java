/*
 * Runs a fall detector as a listener on its own Accelerometer. Every sample updates the dynamic
 * energy, the denoised magnitude and a gravity history, and once the warm-up has passed, check()
 * advances a state machine through free fall, impact, rotation and optional immobility. Each stage
 * moves on, falls back to the free fall search when a limit runs out, or ends with fallDetected().
 * startChain() stops any running detection, refuses incomplete settings, resets the state under
 * the lock that guards sample handling, then registers and starts the sensor; subclasses supply
 * fallDetected() and log().
 */
package com.miverel.pti.common;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayDeque;

/**
 * The fall chain of the 2020, 2021 and 2022 algorithms, built on the 2018 one: a free fall, then
 * an impact, then a rotation, then, when asked for, immobility. It works on the accelerometer's
 * denoised (0.5), gravity and dynamic samples, so all its checks see the same filter delay.
 * <ul>
 * <li>Free fall: every denoised axis below freeFallThreshold, for at least freeFallMinDuration
 * and at most freeFallMaxDuration.</li>
 * <li>Impact, within maxDelayForCheckLevel of the free fall end, once every impact check given
 * passes: the sum of the dynamic energy (sumThreshold), the largest jump of the denoised
 * magnitude between two samples (maxDiffThreshold), the largest jump of the dynamic energy
 * (maxDynDiffThreshold), the area of the denoised magnitude above gravity over the last
 * areaTimeInterval, in m/s² x ms (levelThreshold).</li>
 * <li>Rotation, within pscalarTimeout of the impact and not before minDelayBeforeCheckRotation:
 * the scalar product of the gravity now and pscalarInterval earlier below pscalarThreshold.</li>
 * <li>Immobility: the dynamic energy below immobilityThreshold for immobilityMinDuration.</li>
 * </ul>
 * Times are in ms. fallDetectionTimeout bounds the impact and rotation stages from the free fall
 * end, and the wait for immobility to begin. The first samplesBuffer ms after start only fill the
 * filters and the history. A setting of -1 is absent: its check or limit is skipped. Without a
 * free fall threshold or a rotation interval and threshold there is no chain, and start refuses.
 */
public abstract class AlgoFallChain implements Accelerometer.IAccelerometerListener {

    private static final String TAG = AlgoFallChain.class.getSimpleName();

    private static final int SM_FREEFALL = 1;
    private static final int SM_IMPACT = 2;
    private static final int SM_PSCALAR = 3;
    private static final int SM_IMMOBILITY = 4;

    protected final Context context;
    private final Accelerometer accelerometer = new Accelerometer();
    private AlgoFallChainSettings settings = new AlgoFallChainSettings();

    /**
     * One of the SM_ constants; every detection and every limit sends it back to SM_FREEFALL.
     */
    private int stateMachine;
    private int samplesCount;
    private long startTimestamp;
    /**
     * 0 before the first sample, which gives that sample a dt of 0.
     */
    private long lastTimestamp;
    /**
     * Previous sample's values, for the jump checks of the impact stage.
     */
    private double lastMagnitude;
    private double lastEnergy;

    /** Gravity samples over the last pscalarInterval **/
    private final ArrayDeque<AccSample> history = new ArrayDeque<>();
    /** Area slices {t, area} over the last areaTimeInterval of the impact stage **/
    private final ArrayDeque<double[]> areaSlices = new ArrayDeque<>();

    private long freeFallStartTimestamp;
    private long freeFallEndTimestamp;
    private long impactTimestamp;
    private long rotationTimestamp;
    private long immobilityStartTimestamp;
    /**
     * Impact accumulators, reset when a free fall ends.
     */
    private double sum;
    private double maxDiff;
    private double maxDynDiff;
    private double area;

    protected AlgoFallChain(Context context) {
        this.context = context;
    }

    /** Called on a detected fall **/
    protected abstract void fallDetected();

    /** Called with one CSV line per sample: t;x;y;z;energy;pscalar;state **/
    protected abstract void log(String line);

    /**
     * Starts, or restarts with new settings, from an empty history.
     *
     * @return false when a setting the chain cannot do without is absent
     */
    protected boolean startChain(AlgoFallChainSettings settings) {
        // Runs even when the settings are refused, so a refused restart leaves detection stopped.
        stop();
        if (settings.freeFallThreshold == -1 || settings.pscalarInterval == -1 || settings.pscalarThreshold == -1) {
            Log.e(TAG, "Fall detection not started: free fall threshold, pscalar interval or threshold absent");
            return false;
        }
        Log.i(TAG, "Start fall detection");
        // Same lock as onAccelerometerChanged, which runs on the sensor thread, so no sample sees
        // a half-reset state.
        synchronized (this) {
            this.settings = settings;
            stateMachine = SM_FREEFALL;
            samplesCount = 0;
            startTimestamp = 0;
            lastTimestamp = 0;
            history.clear();
            freeFallStartTimestamp = 0;
        }
        accelerometer.addListener(this);
        // Default sampling interval and a 0.5 cut-off, which makes the filtered sample the
        // denoised one.
        return accelerometer.startListen(context, SensorManager.SENSOR_DELAY_GAME, new AccelerometerParameters().getSampling(), 0.5);
    }

    public void stop() {
        Log.i(TAG, "Stop fall detection");
        accelerometer.removeListener(this);
        accelerometer.stopListen();
    }

    @Override
    public synchronized void onAccelerometerChanged(AccSample sample, AccSample denoised, AccSample gravity, AccSample dynamic) {
        long t = denoised.getTimestamp();
        // Energy is the squared length of the dynamic sample, in (m/s²)²; magnitude is the length
        // of the denoised one.
        double energy = dynamic.getX() * dynamic.getX() + dynamic.getY() * dynamic.getY() + dynamic.getZ() * dynamic.getZ();
        double magnitude = Math.sqrt(denoised.getX() * denoised.getX() + denoised.getY() * denoised.getY() + denoised.getZ() * denoised.getZ());
        long dt = lastTimestamp == 0 ? 0 : t - lastTimestamp;
        if (samplesCount++ == 0)
            startTimestamp = t;

        // Scalar product between the gravity now and the oldest one kept, about pscalarInterval ago
        history.addLast(gravity);
        // The newest sample is never removed, so the oldest kept is at most pscalarInterval old;
        // right after start it is the sample itself.
        while (t - history.peekFirst().getTimestamp() > settings.pscalarInterval)
            history.pollFirst();
        AccSample previous = history.peekFirst();
        // Example: gravity (0, 0, 9.8) both times gives 96.04; after a quarter turn to (9.8, 0, 0)
        // it gives 0, below any positive threshold.
        double pscalar = gravity.getX() * previous.getX() + gravity.getY() * previous.getY() + gravity.getZ() * previous.getZ();

        // A samplesBuffer of -1 waits for nothing beyond the filter depth. The history and last
        // values are updated even before checks begin.
        if (samplesCount > AccLowPassFilter.FILTER_DEEP && t - startTimestamp >= settings.samplesBuffer) {
            check(t, dt, energy, magnitude, pscalar, denoised);
            log(sample.getTimestamp() + ";" + sample.getX() + ";" + sample.getY() + ";" + sample.getZ() + ";" + energy + ";" + pscalar + ";" + stateMachine);
        }
        lastTimestamp = t;
        lastMagnitude = magnitude;
        lastEnergy = energy;
    }

    private void check(long t, long dt, double energy, double magnitude, double pscalar, AccSample denoised) {
        double threshold = settings.freeFallThreshold;
        boolean freeFall = Math.abs(denoised.getX()) < threshold && Math.abs(denoised.getY()) < threshold && Math.abs(denoised.getZ()) < threshold;

        switch (stateMachine) {
            case SM_FREEFALL:
                if (freeFall) {
                    if (freeFallStartTimestamp == 0)
                        freeFallStartTimestamp = t;
                    break;
                }
                if (freeFallStartTimestamp == 0)
                    break;
                // Example: with min 100 and max 600, a free fall from 1000 to 1350 ms lasts 350
                // and starts the impact stage; a min of -1 accepts any length, and one out of
                // range just resets the search.
                long duration = t - freeFallStartTimestamp;
                freeFallStartTimestamp = 0;
                if (duration < Math.max(0, settings.freeFallMinDuration) || (settings.freeFallMaxDuration != -1 && duration > settings.freeFallMaxDuration))
                    break;
                // The free fall has ended: the impact is checked from this sample on
                freeFallEndTimestamp = t;
                sum = maxDiff = maxDynDiff = area = 0;
                areaSlices.clear();
                stateMachine = SM_IMPACT;
            // Falls through from SM_FREEFALL, so the sample that ends the free fall is the first
            // one checked for impact.
            case SM_IMPACT:
                sum += energy;
                maxDiff = Math.max(maxDiff, Math.abs(magnitude - lastMagnitude));
                maxDynDiff = Math.max(maxDynDiff, Math.abs(energy - lastEnergy));
                // Only the part above gravity counts, e.g. a magnitude of 29.80665 m/s² for 20 ms
                // adds 20 × 20 = 400.
                double slice = Math.max(0, magnitude - SensorManager.GRAVITY_EARTH) * dt;
                areaSlices.addLast(new double[]{t, slice});
                area += slice;
                // Slices at least areaTimeInterval old leave the window; with -1 the area grows
                // over the whole stage.
                while (settings.areaTimeInterval != -1 && t - areaSlices.peekFirst()[0] >= settings.areaTimeInterval)
                    area -= areaSlices.pollFirst()[1];
                if (passes(sum, settings.sumThreshold) && passes(maxDiff, settings.maxDiffThreshold)
                        && passes(maxDynDiff, settings.maxDynDiffThreshold) && passes(area, settings.levelThreshold)) {
                    impactTimestamp = t;
                    stateMachine = SM_PSCALAR;
                } else if (settings.maxDelayForCheckLevel != -1 && t - freeFallEndTimestamp > settings.maxDelayForCheckLevel) {
                    stateMachine = SM_FREEFALL;
                }
                break;
            case SM_PSCALAR:
                // The rotation must come more than minDelayBeforeCheckRotation after the impact;
                // -1 counts as 0.
                if (pscalar < settings.pscalarThreshold && t - impactTimestamp > Math.max(0, settings.minDelayBeforeCheckRotation)) {
                    // Immobility is checked only when both its duration, above 0, and its
                    // threshold are set.
                    if (settings.immobilityMinDuration > 0 && settings.immobilityThreshold != -1) {
                        rotationTimestamp = t;
                        immobilityStartTimestamp = 0;
                        stateMachine = SM_IMMOBILITY;
                    } else {
                        detected();
                    }
                } else if (settings.pscalarTimeout != -1 && t - impactTimestamp >= settings.pscalarTimeout) {
                    stateMachine = SM_FREEFALL;
                }
                break;
            case SM_IMMOBILITY:
                // Any sample at or above the threshold restarts the immobility wait.
                if (energy < settings.immobilityThreshold) {
                    if (immobilityStartTimestamp == 0)
                        immobilityStartTimestamp = t;
                } else {
                    immobilityStartTimestamp = 0;
                }
                if (immobilityStartTimestamp != 0 && t - immobilityStartTimestamp >= settings.immobilityMinDuration)
                    detected();
                else if (immobilityStartTimestamp == 0 && settings.fallDetectionTimeout != -1 && t - rotationTimestamp > settings.fallDetectionTimeout)
                    stateMachine = SM_FREEFALL;
                break;
            default:
                break;
        }
        // Fall detection timeout of the impact and rotation stages
        if ((stateMachine == SM_IMPACT || stateMachine == SM_PSCALAR) && settings.fallDetectionTimeout != -1
                && t - freeFallEndTimestamp > settings.fallDetectionTimeout)
            stateMachine = SM_FREEFALL;
    }

    private static boolean passes(double value, double threshold) {
        // An absent threshold passes; otherwise the value must reach it.
        return threshold == -1 || value >= threshold;
    }

    private void detected() {
        // Set back before the callback, so the next sample starts a new search.
        stateMachine = SM_FREEFALL;
        fallDetected();
    }
}
