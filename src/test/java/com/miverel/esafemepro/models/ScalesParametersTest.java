/*
 * Checks how ScalesParameters reads the algoFall2022 section of scales.xml. Each parameter of a
 * named scale can be one value for all levels, a comma list, or one l child per level. The getters
 * take a level index and a scale name, and fall back to defaults for a level past the given values
 * or an element left out. An empty section still counts as present and leaves top-level values
 * readable through the older getters.
 */
package com.miverel.esafemepro.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ScalesParametersTest {

    /**
     * Writes the given XML over scales.xml and reloads, so each test sees only the text it passes
     * in.
     */
    private ScalesParameters load(String xml) throws IOException {
        try (FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "scales.xml"))) {
            writer.write(xml);
        }
        ScalesParameters scales = ScalesParameters.getInstance();
        scales.load();
        return scales;
    }

    @Test
    public void algoFall2022SectionReachesGetters() throws IOException {
        ScalesParameters scales = load("<xmlSCALES><algoFall2022><medium>"
                + "<samplesBuffer>1500</samplesBuffer>"
                + "<levelThreshold>900,910,920,930,940,950,960,970,980,990</levelThreshold>"
                + "<freeFallMaxDuration><l>200</l><l>201</l><l>202.6</l></freeFallMaxDuration>"
                + "</medium></algoFall2022></xmlSCALES>");

        assertTrue(scales.isAlgoFall2022());
        // The file has no algoFall2021 section, so only the 2022 flag is set.
        assertFalse(scales.isAlgoFall2021());
        assertEquals("medium", scales.getAlgoFall2022Scales());
        // One value for every level, a list, one child per level (decimal text rounded).
        assertEquals(1500, scales.getAlgoFall2022SamplesBuffer(8, "medium"));
        // Level 2 is the third list entry, 920. The delta of 0 means the float must match exactly.
        assertEquals(920, scales.getAlgoFall2022LevelThreshold(2, "medium"), 0);
        // Level 2 is the third l child, 202.6, which is rounded to 203.
        assertEquals(203, scales.getAlgoFall2022FreeFallMaxDuration(2, "medium"));
        // A level past the children, and an element left out, give the defaults.
        assertEquals(220, scales.getAlgoFall2022FreeFallMaxDuration(5, "medium"));
        assertEquals(1000, scales.getAlgoFall2022PscalarTimeout(0, "medium"));
    }

    @Test
    public void emptyAlgoFall2022GivesDefaults() throws IOException {
        // samplesBuffer sits outside algoFall2022 here, so it feeds getSamplesBuffer and not the
        // algoFall2022 getter.
        ScalesParameters scales = load("<xmlSCALES><algoFall2022/><samplesBuffer>50</samplesBuffer></xmlSCALES>");

        assertTrue(scales.isAlgoFall2022());
        assertEquals("", scales.getAlgoFall2022Scales());
        // Passing back the empty scale name still yields the default, 2000, rather than failing.
        assertEquals(2000, scales.getAlgoFall2022SamplesBuffer(4, scales.getAlgoFall2022Scales()));
        assertEquals(50, scales.getSamplesBuffer(4));
    }
}
