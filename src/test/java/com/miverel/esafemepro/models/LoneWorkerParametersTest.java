/*
 * Checks how LoneWorkerParameters turns loneworker.xml in the app's files directory into typed
 * getters when load() runs. It also checks that missing or unreadable values fall back to
 * defaults. The first test writes the file before loading and the second deletes it, so each sets
 * the file state it relies on. A timer value set in code must survive a reload of the file, but
 * only when settings exist.
 */
package com.miverel.esafemepro.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miverel.esafemepro.utils.SettingsManageable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoneWorkerParametersTest {

    /**
     * Both tests write or delete this file before load(), so neither depends on what the other
     * left behind.
     */
    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "loneworker.xml");

    @Test
    public void loadedFileReachesGettersAndTimerValueIsKept() throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            // The values cover several readings: "1" and "false" as booleans, a padded " 7 " that
            // still gives 7, and "x", which is not a number. timerValue is left out entirely.
            writer.write("<xmlLONEWORKER><alarmEnable>1</alarmEnable><alarmTimeout>5</alarmTimeout>"
                    + "<alarmPhoneNumber>0600000001,0600000002</alarmPhoneNumber><prealarmVibrator>false</prealarmVibrator>"
                    + "<algoFallScale> 7 </algoFallScale><prealarmDuration>x</prealarmDuration></xmlLONEWORKER>");
        }
        LoneWorkerParameters parameters = LoneWorkerParameters.getInstance();
        parameters.load();

        assertTrue(parameters.exists());
        assertTrue(parameters.getAlarmEnable());
        assertEquals(5, parameters.getAlarmTimeout());
        assertEquals("0600000001,0600000002", parameters.getAlarmPhoneNumber());
        assertFalse(parameters.getPrealarmVibrator());
        assertEquals(7, parameters.getAlgoFallScale());
        // Unreadable and missing values give the defaults.
        assertEquals(30, parameters.getPrealarmDuration());
        assertEquals(-1, parameters.getTimerValue());

        // The timer value is not in the file, yet after a second load() it still reads 90 and the
        // file's values are read again, so load() keeps this field across reloads.
        parameters.setTimerValue(90);
        parameters.load();
        assertEquals(90, parameters.getTimerValue());
        assertTrue(parameters.getAlarmEnable());
    }

    @Test
    public void absentFileLeavesDefaultsAndIsNotAnnounced() {
        file.delete();
        List<Class<?>> heard = new ArrayList<>();
        SettingsManageable.ISettingsListener listener = heard::add;
        LoneWorkerParameters parameters = LoneWorkerParameters.getInstance();
        parameters.addListener(listener);
        parameters.load();
        // Runs queued main-looper messages, so a notification that was posted rather than sent
        // directly would also have reached the listener before the check.
        shadowOf(Looper.getMainLooper()).idle();
        parameters.removeListener(listener);

        assertTrue(heard.isEmpty());
        assertFalse(parameters.exists());
        assertFalse(parameters.getAlarmEnable());
        assertEquals(-1, parameters.getTimerValue());
        // An absent phone number reads as an empty string rather than null.
        assertEquals("", parameters.getAlarmPhoneNumber());
        // Without settings, a timer value cannot be stored.
        parameters.setTimerValue(90);
        assertFalse(parameters.exists());
    }
}
