/*
 * Static checks the app runs before it relies on a permission or setting, plus thin ActivityCompat
 * wrappers for asking. Each check reads the current system state and caches nothing. On API levels
 * where a feature does not exist, the check counts it as granted.
 */
package com.miverel.esafemepro.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks of the runtime permissions and system settings the app needs, and the permission request.
 */
public class PermissionUtils {

    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first missing permission; an empty list counts as all granted.
        for (String permission : permissions) {
            if (!hasPermission(context, permission))
                return false;
        }
        return true;
    }

    /**
     * Background location exists only from API 29; below, location is granted for the background
     * with the foreground permission, so it counts as granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Any other result, such as services that need an update or are disabled, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // LocationManagerCompat also covers API levels that lack
        // LocationManager.isLocationEnabled, by checking the location providers.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Usage access is an app-op the user grants in the system settings; with the op at its default
     * mode the PACKAGE_USAGE_STATS permission decides.
     */
    public static boolean isUsageStatsGranted(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null)
            return false;
        // checkOpNoThrow returns the mode for this app's uid and package and returns an error mode
        // instead of throwing.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT)
            return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
        // MODE_IGNORED, MODE_ERRORED or any other mode means not granted.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * True when the service is in the list of accessibility services the user turned on.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> service) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled))
            return false;
        // Unlike AccessibilityServiceStatusListener, this needs this exact class, so another
        // service of the same app does not match.
        ComponentName expected = new ComponentName(context, service);
        for (String name : enabled.split(":")) {
            // Calling equals on expected copes with the null that an unparsable entry gives.
            if (expected.equals(ComponentName.unflattenFromString(name)))
                return true;
        }
        return false;
    }

    public static boolean isPermissionOverlayGranted(Context context) {
        // Below API 23 the overlay permission is granted at install, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Battery optimisation arrived with API 23, so before it there is nothing to ignore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean shouldShowRational(Activity activity, String permission) {
        // True when the user has denied the permission before without choosing not to be asked
        // again, so the caller can show its reason first.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The answer arrives later, in the activity's onRequestPermissionsResult, with this
        // request code.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
