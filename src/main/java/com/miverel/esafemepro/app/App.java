/*
 * Holds process-wide static state: the Application instance set in onCreate, a map of installed
 * apps keyed by package name, and a permission list chosen by Android version. getContext
 * dereferences the stored Application, so calling it before onCreate runs throws a
 * NullPointerException. onCreate also starts HyperLog at VERBOSE level when
 * Preferences.isHyperLog() is true.
 */
package com.miverel.esafemepro.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.hypertrack.hyperlog.HyperLog;
import com.miverel.esafemepro.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class App extends Application {

    private static Application app;
    /**
     * setInstalledApps stores the caller's map by reference, so later add and remove calls change
     * that same map object.
     */
    private static HashMap<String, String> installedApps = new HashMap<>(); // Key: package, Value: name
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] PERMISSIONS_O = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ANSWER_PHONE_CALLS};
    /**
     * This Android Q list is the only one that includes ACCESS_BACKGROUND_LOCATION.
     */
    private static final String[] PERMISSIONS_Q = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ANSWER_PHONE_CALLS};
    private static final String[] PERMISSIONS_R = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ANSWER_PHONE_CALLS};
    private static final String[] PERMISSIONS_S = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    /**
     * The Tiramisu list drops WRITE_EXTERNAL_STORAGE and adds POST_NOTIFICATIONS.
     */
    private static final String[] PERMISSIONS_TIRAMISU = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS};


    public static Application getApplication() {
        return app;
    }

    public static Context getContext() {
        return getApplication().getApplicationContext();
    }

    public static String[] getPermissions() {
        // The checks run from newest to oldest, so the first match is the highest level the device
        // reaches. For example, API 32 fails the Tiramisu test (33) but passes S (31), so it gets
        // PERMISSIONS_S.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return PERMISSIONS_TIRAMISU;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return PERMISSIONS_S;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return PERMISSIONS_R;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return PERMISSIONS_Q;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PERMISSIONS_O;
        else
            return PERMISSIONS;
    }

    public static void setInstalledApps(HashMap<String, String> apps) {
        // Passing null here makes every later add, remove or get call throw.
        installedApps = apps;
    }

    public static void addInstalledApp(String packageName, String name) {
        installedApps.put(packageName, name);
    }

    public static void removeInstalledApp(String packageName) {
        installedApps.remove(packageName);
    }

    /**
     * Builds entries of the form name;package joined by commas. For example, {"a.b"->"Foo",
     * "c.d"->"Bar"} gives "Foo;a.b,Bar;c.d", in HashMap iteration order, which is not fixed. An
     * empty map gives "".
     */
    public static String getInstalledApps() {
        StringBuilder apkNames = new StringBuilder();
        for (Map.Entry<String, String> entry : installedApps.entrySet()) {
            // Every entry appends at least ";", so the builder is non-empty after the first entry
            // and commas only go between entries.
            if (!apkNames.toString().isEmpty())
                apkNames.append(",");
            apkNames.append(entry.getValue());
            apkNames.append(";");
            apkNames.append(entry.getKey());
        }
        return apkNames.toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the static getters work for anything that runs after this point.
        app = this;

        if (Preferences.isHyperLog()) {
            // Initialize HyperLog framework
            HyperLog.initialize(this);
            // Setting log level
            HyperLog.setLogLevel(android.util.Log.VERBOSE);
            // Logged only after HyperLog has been set up, and only when the preference is on.
            Log.i("App", "HyperLog is enabled");
        }
    }
}
