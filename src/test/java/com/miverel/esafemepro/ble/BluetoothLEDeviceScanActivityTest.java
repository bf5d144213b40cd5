/*
 * Tests the BLE device picker: with Bluetooth on and scan and connect allowed, a device fed to the
 * shadowed LE scanner must appear once in the list, and a click stores it as an SOS device. The
 * lone-worker settings file written first decides which device kinds are enabled. That choice
 * decides whether a dialog asks which kind to store or whether the medallion is taken directly.
 * Pausing the activity must also unregister its scan callback.
 */
package com.miverel.esafemepro.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.LoneWorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEDeviceScanActivityTest {

    /**
     * The file loadSettings writes just before the shared LoneWorkerParameters instance loads.
     */
    private final File settings = new File(RuntimeEnvironment.getApplication().getFilesDir(), "loneworker.xml");

    @Before
    public void bluetoothOnAndAllowed() {
        // An enabled adapter plus granted BLUETOOTH_SCAN and BLUETOOTH_CONNECT let the activity
        // begin scanning during setup.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void deviceFoundIsListedAndPickedAsSmartbandWhenAsked() throws IOException {
        loadSettings("<medallionSosEnable>1</medallionSosEnable><smartbandSosEnable>1</smartbandSosEnable>");
        inRange("C0:FF:EE:00:00:01", "Polar OH1 1A2B3C4D");
        ActivityController<BluetoothLEDeviceScanActivity> controller = Robolectric.buildActivity(BluetoothLEDeviceScanActivity.class).setup();
        ListView list = listed(controller);

        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("Polar OH1 1A2B3C4D", row.getText().toString());
        // With both SOS kinds enabled, a click opens a chooser; clickOnItem(1) picks the second
        // entry, which the asserts below expect to store the smartband address and name.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);

        assertEquals("C0:FF:EE:00:00:01", Preferences.getSmartbandSos());
        assertEquals("Polar OH1 1A2B3C4D", Preferences.getNameSmartbandSos());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withOnlyTheMedallionOnThePickIsTheMedallion() throws IOException {
        loadSettings("<medallionSosEnable>1</medallionSosEnable>");
        // A null name checks that a device with no name is still listed and is picked by its
        // address.
        inRange("C0:FF:EE:00:00:02", null);
        ActivityController<BluetoothLEDeviceScanActivity> controller = Robolectric.buildActivity(BluetoothLEDeviceScanActivity.class).setup();
        ListView list = listed(controller);

        // A null view is enough because the click goes by position; with only the medallion
        // enabled, no dialog may appear.
        list.performItemClick(null, 0, 0);

        assertEquals("C0:FF:EE:00:00:02", Preferences.getMedallionSos());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Stopped when left.
        controller.pause();
        // After pause the shadowed scanner must hold no callbacks, which shows the scan was
        // stopped.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    private void loadSettings(String body) throws IOException {
        try (FileWriter writer = new FileWriter(settings)) {
            // The body is wrapped in the xmlLONEWORKER root; tags not passed in are simply absent
            // from the file.
            writer.write("<xmlLONEWORKER>" + body + "</xmlLONEWORKER>");
        }
        // Reloading puts this file's values into the shared instance before the activity is built.
        LoneWorkerParameters.getInstance().load();
    }

    /** The device advertises, and is seen twice by the scan **/
    private void inRange(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        // The second result for the same address, with RSSI -58 after -60, is what the single-row
        // count in listed checks against.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -58, 1));
    }

    private ListView listed(ActivityController<BluetoothLEDeviceScanActivity> controller) {
        // Idling delivers the queued scan results to the activity before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.ble_scanning),
                ((TextView) controller.get().findViewById(R.id.tv_status)).getText().toString());
        ListView list = controller.get().findViewById(R.id.lv_devices);
        // Exactly one row must appear even though the scan reported the device twice.
        assertEquals(1, list.getAdapter().getCount());
        return list;
    }
}
