/*
 * Wraps DevicePolicyManager.resetPassword for the AdminReceiver component. One instance is kept,
 * built from the first context passed to get(); contexts passed later are ignored.
 */
package com.miverel.esafemepro.managers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.miverel.esafemepro.receivers.AdminReceiver;
import com.miverel.esafemepro.utils.Log;

/**
 * The device's screen lock password, through the device policy service. Works only once the
 * user has made the app a device administrator (AdminReceiver); otherwise it does nothing.
 */
public class DPManager {

    private static final String TAG = DPManager.class.getSimpleName();

    private static DPManager instance;

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName admin;

    private DPManager(Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(context.getApplicationContext(), AdminReceiver.class);
    }

    /**
     * Synchronized, so two threads calling it first at the same moment still create a single
     * instance.
     */
    public static synchronized DPManager get(Context context) {
        if (instance == null)
            instance = new DPManager(context);
        return instance;
    }

    /**
     * Removes the screen lock password.
     */
    public void unlock() {
        setPassword("");
    }

    @SuppressWarnings("deprecation")
    public void setPassword(String password) {
        // Checked first, so on a device where the app is not an active administrator no policy
        // call is made at all.
        if (!devicePolicyManager.isAdminActive(admin))
            return;
        try {
            devicePolicyManager.resetPassword(password, 0);
        } catch (SecurityException e) {
            // From Android 7 a device administrator may no longer change an existing password.
            Log.e(TAG, "password not changed: " + e.getMessage());
        }
    }
}
