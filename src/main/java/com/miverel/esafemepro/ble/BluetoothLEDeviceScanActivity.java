/*
 * Bluetooth LE picker. While the screen is in the foreground it scans and adds each newly seen
 * device to the list once. A tap stores that device's address in Preferences as the medallion or
 * the smartband, then closes the screen. Scanning starts in onResume only when permissions are
 * granted and Bluetooth is on, and stops in onPause, so it never runs in the background.
 */
package com.miverel.esafemepro.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.LoneWorkerParameters;

/**
 * Lists the Bluetooth LE devices found while the screen is shown. The device picked becomes the
 * SOS medallion or the smartband, which PtiController connects to at the next protection start.
 * When both features are enabled, or neither, the user says which it is.
 */
@SuppressLint("MissingPermission")
public class BluetoothLEDeviceScanActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * From Android 12 (API 31), scanning and reading device names need BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT at run time. Below that the array is empty, so hasPermissions is always
     * true and nothing is requested.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[0];

    private TextView status;
    private ArrayAdapter<BluetoothDevice> devices;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // getPosition matches with BluetoothDevice.equals, which compares addresses, so
            // repeated advertisements from one device add no second row.
            if (devices.getPosition(result.getDevice()) < 0)
                devices.add(result.getDevice());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The list keeps the devices found so far; only the status line changes.
            status.setText(R.string.ble_scan_failed);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_scan);
        setTitle(R.string.ble_scan_title);
        status = findViewById(R.id.tv_status);
        // Two-line rows: text1 shows the name, or the unknown-device label, and text2 the address.
        // super.getView first fills text1 with toString, which the next line then overwrites.
        devices = new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(name(getItem(position)));
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getAddress());
                return view;
            }
        };
        ListView list = findViewById(R.id.lv_devices);
        list.setAdapter(devices);
        list.setOnItemClickListener((parent, view, position, id) -> pick(devices.getItem(position)));

        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        // No permission result callback is handled here. The outcome is picked up in onResume,
        // which runs again once the permission dialog closes.
        if (!hasPermissions())
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!hasPermissions()) {
            status.setText(R.string.ble_permission_denied);
        } else if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            status.setText(R.string.ble_bluetooth_off);
        } else {
            // A new scan starts on every resume, paired with the stop in onPause.
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
            status.setText(R.string.ble_scanning);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping a scan throws once Bluetooth is off, and the scan has ended then anyway.
        if (scanner != null && bluetoothAdapter.isEnabled())
            scanner.stopScan(scanCallback);
        // Cleared so that a later pause without a running scan, such as with Bluetooth off, does
        // not try to stop one.
        scanner = null;
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    private String name(BluetoothDevice device) {
        return device.getName() == null ? getString(R.string.ble_unknown_device) : device.getName();
    }

    private void pick(BluetoothDevice device) {
        boolean medallion = LoneWorkerParameters.getInstance(this).getMedallionSosEnable();
        boolean smartband = LoneWorkerParameters.getInstance(this).getSmartbandSosEnable();
        // With exactly one feature enabled, the choice is made without asking: medallion only
        // passes smartband false, and smartband only passes true. With both or neither enabled,
        // the choice dialog opens.
        if (medallion != smartband) {
            save(device, smartband);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(name(device))
                    .setItems(new String[]{getString(R.string.ble_use_as_medallion), getString(R.string.ble_use_as_smartband)},
                            (dialog, which) -> save(device, which == 1))
                    .show();
        }
    }

    private void save(BluetoothDevice device, boolean smartband) {
        if (smartband) {
            Preferences.setSmartbandSos(device.getAddress());
            // Only the smartband's name is stored; a device without a name is saved with an empty
            // one.
            Preferences.setNameSmartbandSos(device.getName() == null ? "" : device.getName());
        } else {
            // Storing the address is the whole pairing; any earlier medallion address is
            // overwritten.
            Preferences.setMedallionSos(device.getAddress());
        }
        Toast.makeText(this, smartband ? R.string.ble_smartband_saved : R.string.ble_medallion_saved, Toast.LENGTH_LONG).show();
        finish();
    }
}
