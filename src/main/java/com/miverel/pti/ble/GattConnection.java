/*
 * Keeps one Bluetooth LE link up and turns its GATT callbacks into listener calls on the main
 * thread. open() resets the attempt count and calls connect(). A failed start or a dropped link
 * goes through lost(), which closes the link, clears the queue, counts the attempt and posts
 * connect() again after retryMs. Once connected, services are discovered and watch() queues a
 * subscription and a read for each watched characteristic. Operations run one at a time from a
 * queue: busy stays true from an operation's start until its completion callback calls next().
 */
package com.miverel.pti.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * A Bluetooth LE link to one device, kept up from open() to close(): when the link drops or an
 * attempt fails, the attempts since the last connection are counted and a new attempt is made after
 * the retry delay. Once connected, each watched characteristic is subscribed to when it notifies and
 * read when it is readable. GATT operations run one at a time, as Android requires. The listener is
 * called on the main thread.
 */
@SuppressLint("MissingPermission")
public class GattConnection {
    private static final String TAG = GattConnection.class.getSimpleName();

    // Standard Bluetooth services and characteristics
    public static final UUID HEART_RATE_SERVICE = uuid16(0x180D);
    public static final UUID HEART_RATE_MEASUREMENT = uuid16(0x2A37);
    public static final UUID BATTERY_SERVICE = uuid16(0x180F);
    public static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid16(0x2902);
    /** A battery level at or under this percentage is low **/
    public static final int LOW_BATTERY_LEVEL = 20;

    public interface Listener {
        void onConnected();

        /**
         * @param attempts the failed attempts since the last connection: 1 when the link drops or
         *                 the first attempt fails, then one more at each failed attempt
         */
        void onDisconnected(int attempts);

        void onValue(UUID characteristic, byte[] value);
    }

    private interface Operation {
        /** @return true when started: a GATT callback will end it **/
        boolean run(BluetoothGatt gatt);
    }

    private final Context context;
    private final String address;
    private final long retryMs;
    private final Listener listener;
    /** Pairs of service and characteristic **/
    private final UUID[][] watched;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Operations waiting for the link; the head runs when none is in progress, and the queue is
     * emptied when the link is lost or closed.
     */
    private final Queue<Operation> operations = new LinkedList<>();
    private final Runnable reconnect = this::connect;
    private BluetoothGatt gatt;
    /**
     * False after close(), so a loss reported later schedules no reconnection.
     */
    private boolean open;
    /**
     * True from an operation's start until its completion callback runs next().
     */
    private boolean busy;
    /**
     * Reset by open() and on each connection.
     */
    private int attempts;

    public GattConnection(Context context, String address, long retryMs, Listener listener, UUID[]... watched) {
        this.context = context.getApplicationContext();
        this.address = address;
        this.retryMs = retryMs;
        this.listener = listener;
        // Each pair is {service, characteristic}; watch() reads pair[0] and pair[1].
        this.watched = watched;
    }

    public static UUID uuid16(int shortUuid) {
        // Places the 16-bit value into the Bluetooth base UUID, e.g. 0x180D gives
        // 0000180d-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format(Locale.ROOT, "0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * Heart rate in beats per minute from a Heart Rate Measurement value, -1 when the sensor tells
     * it has no skin contact.
     */
    public static int heartRate(byte[] value) {
        // Bits 1 and 2 of the flags are the sensor contact status: 0x04 means contact is supported
        // but not detected.
        if (value == null || value.length < 2 || (value[0] & 0x06) == 0x04)
            return -1;
        // Bit 0 clear: the rate is one unsigned byte, e.g. {0x00, 72} gives 72.
        if ((value[0] & 0x01) == 0)
            return value[1] & 0xFF;
        // Bit 0 set: a little-endian 16-bit rate, e.g. {0x01, 0x2C, 0x01} gives 0x012C = 300; a
        // value too short for it gives -1.
        return value.length < 3 ? -1 : (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
    }

    public void open() {
        // Drops any earlier link and pending retry first, so one instance never runs two links.
        close();
        Log.i(TAG, "Open " + address);
        open = true;
        attempts = 0;
        connect();
    }

    public void close() {
        open = false;
        // Also removes posted callback events that have not run yet.
        handler.removeCallbacksAndMessages(null);
        operations.clear();
        busy = false;
        if (gatt != null) {
            BluetoothGatt closing = gatt;
            // Cleared before disconnect(), so the disconnection event this causes fails the
            // current-link check and starts no retry.
            gatt = null;
            closing.disconnect();
            closing.close();
        }
    }

    /**
     * Writes the value once connected, after the operations already queued.
     */
    public void write(UUID service, UUID characteristic, byte[] value) {
        enqueue(g -> {
            // Looked up when the operation runs; if the service or characteristic is missing,
            // returning false lets next() move on.
            BluetoothGattCharacteristic c = characteristic(g, service, characteristic);
            if (c == null)
                return false;
            c.setValue(value);
            return g.writeCharacteristic(c);
        });
    }

    private void connect() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(address))
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback);
        if (gatt == null)
            handler.post(this::lost);
    }

    private void lost() {
        if (!open)
            return;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        // Queued operations belong to the lost link, so they are dropped.
        operations.clear();
        busy = false;
        attempts++;
        Log.i(TAG, address + " disconnected, attempts " + attempts);
        listener.onDisconnected(attempts);
        // Checked again because onDisconnected may have called close().
        if (open)
            handler.postDelayed(reconnect, retryMs);
    }

    private void watch() {
        // Runs after a successful discovery; pairs absent from the device are skipped. A
        // characteristic that notifies and is readable gets its subscription queued before its
        // read.
        for (UUID[] pair : watched) {
            BluetoothGattCharacteristic c = characteristic(gatt, pair[0], pair[1]);
            if (c == null)
                continue;
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                enqueue(g -> {
                    BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    // setCharacteristicNotification enables delivery on the phone side; the
                    // descriptor write asks the device to send notifications.
                    if (!g.setCharacteristicNotification(c, true) || d == null)
                        return false;
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return g.writeDescriptor(d);
                });
            }
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
                enqueue(g -> g.readCharacteristic(c));
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt g, UUID service, UUID characteristic) {
        BluetoothGattService s = g.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private void enqueue(Operation operation) {
        operations.add(operation);
        if (!busy)
            next();
    }

    private void next() {
        busy = false;
        // Operations that fail to start are skipped until one starts or the queue is empty; with
        // no current link nothing runs and the queue is kept.
        while (!busy && gatt != null && !operations.isEmpty())
            busy = operations.poll().run(gatt);
    }

    /**
     * Called on a binder thread: each event is handed to the main thread, where it is dropped if
     * its link has been closed meanwhile.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (g != gatt)
                    return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, address + " connected");
                    attempts = 0;
                    listener.onConnected();
                    // onConnected may have closed the link, which sets gatt to null.
                    if (gatt != null)
                        gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    lost();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                // On a failed discovery no characteristic is watched on this connection.
                if (g == gatt && status == BluetoothGatt.GATT_SUCCESS)
                    watch();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                // The queue moves on whatever the status, so a failed subscription does not stall
                // later operations.
                if (g == gatt)
                    next();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> {
                if (g == gatt)
                    next();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The older form carries no value, so the characteristic's stored value is passed on
            // and both forms end in one handling.
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            handler.post(() -> {
                if (g != gatt)
                    return;
                // A failed read reports nothing but still frees the queue.
                if (status == BluetoothGatt.GATT_SUCCESS)
                    listener.onValue(c.getUuid(), value);
                next();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            handler.post(() -> {
                // Notifications are not queued operations, so they do not call next().
                if (g == gatt)
                    listener.onValue(c.getUuid(), value);
            });
        }
    };
}
