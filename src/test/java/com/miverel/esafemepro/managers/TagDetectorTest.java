/*
 * Feeds a mock NFC tag through the NFC adapter shadow and checks that TagDetector reports the
 * tag's id as an uppercase hex string.
 */
package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagDetectorTest {
    @Test
    public void tagReadGivesItsId() {
        Application app = RuntimeEnvironment.getApplication();
        // Both the adapter hardware and the package feature are switched on before the detector is
        // created and started.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        List<String> ids = new ArrayList<>();
        TagDetector tagDetector = new TagDetector(app);
        tagDetector.addListener(ids::add);
        tagDetector.start();

        // The tag is dispatched through the NFC adapter of an activity that has been created and
        // resumed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA2, 0x1F, 0x00}, new int[0], new Bundle[0], 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
        shadowOf(Looper.getMainLooper()).idle();

        // Each id byte becomes two hex digits, with the leading zero kept: 0x04, 0xA2, 0x1F and
        // 0x00 give "04A21F00".
        assertEquals(List.of("04A21F00"), ids);
        tagDetector.stop();
    }
}
