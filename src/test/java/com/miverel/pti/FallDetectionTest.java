/*
 * Runs the five fall algorithms side by side on one simulated phone and checks that walking gives
 * no fall while one simulated fall gives exactly one per algorithm. A scales.xml test resource is
 * first copied into the app's files dir and loaded into ScalesParameters. Each settings builder
 * then reads its values for one level from it. All detectors report to one Falls listener, which
 * counts each algorithm separately in falls. A last check shows that the 2020 detector refuses to
 * start on empty settings.
 */
package com.miverel.pti;

import android.app.Application;

import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.pti.algofall.AlgoFallDetector;
import com.miverel.pti.algofall.AlgoFallListener;
import com.miverel.pti.algofall.AlgoFallSettings;
import com.miverel.pti.algofall2018.AlgoFall2018Detector;
import com.miverel.pti.algofall2018.AlgoFall2018Listener;
import com.miverel.pti.algofall2018.AlgoFall2018Settings;
import com.miverel.pti.algofall2020.AlgoFall2020Detector;
import com.miverel.pti.algofall2020.AlgoFall2020Listener;
import com.miverel.pti.algofall2020.AlgoFall2020Settings;
import com.miverel.pti.algofall2021.AlgoFall2021Detector;
import com.miverel.pti.algofall2021.AlgoFall2021Listener;
import com.miverel.pti.algofall2021.AlgoFall2021Settings;
import com.miverel.pti.algofall2022.AlgoFall2022Detector;
import com.miverel.pti.algofall2022.AlgoFall2022Listener;
import com.miverel.pti.algofall2022.AlgoFall2022Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

/**
 * Robolectric supplies the Application, whose files dir receives scales.xml, and the shadow sensor
 * service that Phone feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class FallDetectionTest {

    /** The configured scale 5, minus one as PtiController passes it **/
    private static final int LEVEL = 4;

    /** Falls counted per algorithm: 2016, 2018, 2020, 2021, 2022 **/
    private final int[] falls = new int[5];

    /**
     * All five detectors listen to the same simulated phone at once, so one walk and one fall test
     * them all.
     */
    @Test
    public void eachAlgorithmDetectsAFallAndNotWalking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = new Phone();
        // Scales must be loaded before the settings builders run, since each builder reads its
        // values from them.
        ScalesParameters scales = loadScales(app);
        // One listener for all five: each algorithm calls its own detected method, and each method
        // counts in its own slot of falls.
        Falls listener = new Falls();
        AlgoFallDetector d2016 = new AlgoFallDetector(app);
        AlgoFall2018Detector d2018 = new AlgoFall2018Detector(app);
        AlgoFall2020Detector d2020 = new AlgoFall2020Detector(app);
        AlgoFall2021Detector d2021 = new AlgoFall2021Detector(app);
        AlgoFall2022Detector d2022 = new AlgoFall2022Detector(app);
        d2016.addListener(listener);
        d2018.addListener(listener);
        d2020.addListener(listener);
        d2021.addListener(listener);
        d2022.addListener(listener);
        // Started twice, as PtiController restarts running detectors on each settings update
        for (int i = 0; i < 2; i++) {
            // A fresh AlgoFallSettings on each pass. The 2016 algorithm gets the level directly
            // through setScale and a sampling value of 15, instead of values read from the scales.
            AlgoFallSettings settings = new AlgoFallSettings();
            settings.setSampling(15);
            settings.setScale(LEVEL);
            d2016.start(settings);
            d2018.start(settings2018(scales));
            // fill serves both 2020 and 2021 because AlgoFall2021Settings is a subtype of
            // AlgoFall2020Settings, as the bound on fill requires.
            d2020.start(fill(new AlgoFall2020Settings(), scales, 2020));
            d2021.start(fill(new AlgoFall2021Settings(), scales, 2021));
            d2022.start(settings2022(scales));
        }

        // 20 s of walking is 1000 samples with heel-strike jolts, and no algorithm may take them
        // for a fall.
        phone.walk(20000);
        assertArrayEquals(new int[5], falls);
        // In fall(3000) the 200 ms drop reads about 0.52 m/s² and the 100 ms impact about 39 m/s²,
        // near 4 g, followed by 3 s lying flat. Exactly one fall per algorithm also shows that
        // starting twice does not double the count.
        phone.fall(3000);
        assertArrayEquals(new int[]{1, 1, 1, 1, 1}, falls);

        // Without a free fall threshold there is no chain to run
        assertFalse(new AlgoFall2020Detector(app).start(new AlgoFall2020Settings()));
    }

    private static ScalesParameters loadScales(Application app) throws Exception {
        // The name is relative, so the resource is looked up next to this class, under
        // com/miverel/pti on the classpath. If it is missing the stream is null, and Files.copy
        // fails with a NullPointerException.
        try (InputStream in = FallDetectionTest.class.getResourceAsStream("scales.xml")) {
            // Replaces any copy already there instead of failing with FileAlreadyExistsException.
            Files.copy(in, new File(app.getFilesDir(), "scales.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // load runs only after the copy, so the copied file is already in place.
        ScalesParameters.getInstance().load();
        return ScalesParameters.getInstance();
    }

    /** As PtiController fills them **/
    private static AlgoFall2018Settings settings2018(ScalesParameters scales) {
        // Every value is read for LEVEL, the same level the 2016 settings get through setScale.
        AlgoFall2018Settings settings = new AlgoFall2018Settings();
        settings.setSamplesBuffer(scales.getSamplesBuffer(LEVEL));
        settings.setEnergyThreshold(scales.getEnergyThreshold(LEVEL));
        settings.setPscalarInterval(scales.getPscalarInterval(LEVEL));
        settings.setPscalarThreshold(scales.getPscalarThreshold(LEVEL));
        settings.setPscalarTimeout(scales.getPscalarTimeout(LEVEL));
        settings.setFreeFallThreshold(scales.getFreeFallThreshold(LEVEL));
        settings.setFreeFallTimeout(scales.getFreeFallTimeout(LEVEL));
        settings.setFreeFallMinDuration(scales.getFreeFallMinDuration(LEVEL));
        settings.setMinDelayBeforeCheckRotation(scales.getMinDelayBeforeCheckRotation(LEVEL));
        settings.setFallDetectionTimeout(scales.getFallDetectionTimeout(LEVEL));
        settings.setImmobilityThreshold(scales.getImmobilityThreshold(LEVEL));
        settings.setImmobilityMinDuration(scales.getImmobilityMinDuration(LEVEL));
        // Only the sampling period takes no level: one value serves every scale.
        settings.setSamplingPeriodUs(scales.getSamplingPeriodUs());
        return settings;
    }

    private static <S extends AlgoFall2020Settings> S fill(S settings, ScalesParameters scales, int version) {
        // Any version other than 2020 takes the 2021 getters, so passing 2022 here would give the
        // 2021 values.
        boolean v2020 = version == 2020;
        // The same fifteen fields are set for both versions; only the family of getters changes.
        settings.setSamplesBuffer(v2020 ? scales.getAlgoFall2020SamplesBuffer(LEVEL) : scales.getAlgoFall2021SamplesBuffer(LEVEL));
        settings.setFallDetectionTimeout(v2020 ? scales.getAlgoFall2020FallDetectionTimeout(LEVEL) : scales.getAlgoFall2021FallDetectionTimeout(LEVEL));
        settings.setFreeFallThreshold(v2020 ? scales.getAlgoFall2020FreeFallThreshold(LEVEL) : scales.getAlgoFall2021FreeFallThreshold(LEVEL));
        settings.setFreeFallMaxDuration(v2020 ? scales.getAlgoFall2020FreeFallMaxDuration(LEVEL) : scales.getAlgoFall2021FreeFallMaxDuration(LEVEL));
        settings.setFreeFallMinDuration(v2020 ? scales.getAlgoFall2020FreeFallMinDuration(LEVEL) : scales.getAlgoFall2021FreeFallMinDuration(LEVEL));
        settings.setMinDelayBeforeCheckRotation(v2020 ? scales.getAlgoFall2020MinDelayBeforeCheckRotation(LEVEL) : scales.getAlgoFall2021MinDelayBeforeCheckRotation(LEVEL));
        settings.setImmobilityThreshold(v2020 ? scales.getAlgoFall2020ImmobilityThreshold(LEVEL) : scales.getAlgoFall2021ImmobilityThreshold(LEVEL));
        settings.setImmobilityMinDuration(v2020 ? scales.getAlgoFall2020ImmobilityMinDuration(LEVEL) : scales.getAlgoFall2021ImmobilityMinDuration(LEVEL));
        settings.setPscalarTimeout(v2020 ? scales.getAlgoFall2020PscalarTimeout(LEVEL) : scales.getAlgoFall2021PscalarTimeout(LEVEL));
        settings.setPscalarInterval(v2020 ? scales.getAlgoFall2020PscalarInterval(LEVEL) : scales.getAlgoFall2021PscalarInterval(LEVEL));
        settings.setPscalarThreshold(v2020 ? scales.getAlgoFall2020PscalarThreshold(LEVEL) : scales.getAlgoFall2021PscalarThreshold(LEVEL));
        settings.setSumThreshold(v2020 ? scales.getAlgoFall2020SumThreshold(LEVEL) : scales.getAlgoFall2021SumThreshold(LEVEL));
        settings.setMaxDelayForCheckLevel(v2020 ? scales.getAlgoFall2020MaxDelayForCheckLevel(LEVEL) : scales.getAlgoFall2021MaxDelayForCheckLevel(LEVEL));
        settings.setMaxDiffThreshold(v2020 ? scales.getAlgoFall2020MaxDiffThreshold(LEVEL) : scales.getAlgoFall2021MaxDiffThreshold(LEVEL));
        settings.setMaxDynDiffThreshold(v2020 ? scales.getAlgoFall2020MaxDynDiffThreshold(LEVEL) : scales.getAlgoFall2021MaxDynDiffThreshold(LEVEL));
        return settings;
    }

    private static AlgoFall2022Settings settings2022(ScalesParameters scales) {
        // Read once, then passed with LEVEL to every 2022 getter below.
        String scale = scales.getAlgoFall2022Scales();
        AlgoFall2022Settings settings = new AlgoFall2022Settings();
        settings.setSamplesBuffer(scales.getAlgoFall2022SamplesBuffer(LEVEL, scale));
        settings.setFallDetectionTimeout(scales.getAlgoFall2022FallDetectionTimeout(LEVEL, scale));
        settings.setLevelThreshold(scales.getAlgoFall2022LevelThreshold(LEVEL, scale));
        settings.setPscalarInterval(scales.getAlgoFall2022PscalarInterval(LEVEL, scale));
        settings.setPscalarThreshold(scales.getAlgoFall2022PscalarThreshold(LEVEL, scale));
        settings.setFreeFallThreshold(scales.getAlgoFall2022FreeFallThreshold(LEVEL, scale));
        settings.setFreeFallMinDuration(scales.getAlgoFall2022FreeFallMinDuration(LEVEL, scale));
        settings.setFreeFallMaxDuration(scales.getAlgoFall2022FreeFallMaxDuration(LEVEL, scale));
        settings.setMinDelayBeforeCheckRotation(scales.getAlgoFall2022MinDelayBeforeCheckRotation(LEVEL, scale));
        settings.setImmobilityThreshold(scales.getAlgoFall2022ImmobilityThreshold(LEVEL, scale));
        settings.setImmobilityMinDuration(scales.getAlgoFall2022ImmobilityMinDuration(LEVEL, scale));
        settings.setPscalarTimeout(scales.getAlgoFall2022PscalarTimeout(LEVEL, scale));
        settings.setMaxDelayForCheckLevel(scales.getAlgoFall2022MaxDelayForCheckLevel(LEVEL, scale));
        // The level threshold and the area time interval belong to 2022 alone and are not in fill,
        // which has the sum and diff thresholds instead. No sampling period is set here, unlike
        // the 2018 settings.
        settings.setAreaTimeInterval(scales.getAlgoFall2022AreaTimeInterval(LEVEL, scale));
        return settings;
    }

    /**
     * Inner rather than static, so its callbacks can count in the test's falls array. The slots go
     * 0 to 4 in the order the detectors are started above.
     */
    private class Falls implements AlgoFallListener, AlgoFall2018Listener, AlgoFall2020Listener, AlgoFall2021Listener, AlgoFall2022Listener {
        @Override
        public void onAlgoFallDetected() {
            falls[0]++;
        }

        @Override
        public void onAlgoFall2018Detected() {
            falls[1]++;
        }

        @Override
        public void onAlgoFall2020Detected() {
            falls[2]++;
        }

        @Override
        public void onAlgoFall2021Detected() {
            falls[3]++;
        }

        @Override
        public void onAlgoFall2022Detected() {
            falls[4]++;
        }

        /**
         * The log callbacks are ignored; only detections are counted.
         */
        @Override
        public void onAlgoFallLog(String str) {
        }

        @Override
        public void onAlgoFall2018Log(String str) {
        }

        @Override
        public void onAlgoFall2020Log(String str) {
        }

        @Override
        public void onAlgoFall2021Log(String str) {
        }

        @Override
        public void onAlgoFall2022Log(String str) {
        }
    }
}
