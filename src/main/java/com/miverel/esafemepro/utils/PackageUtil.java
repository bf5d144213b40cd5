/*
 * Static helpers over PackageManager and UsageStatsManager. Launching and uninstalling start
 * activities with FLAG_ACTIVITY_NEW_TASK, so they also work from a service or the application
 * context. The foreground lookup replays the last hour of usage events and keeps the last
 * MOVE_TO_FOREGROUND.
 */
package com.miverel.esafemepro.utils;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;

/**
 * Installed applications: list, launch, uninstall, version, and which one is in the foreground.
 */
public class PackageUtil {

    /**
     * Window of usage events searched for the last application brought to the foreground.
     */
    private static final long FOREGROUND_WINDOW_MS = 60 * 60 * 1000;

    /**
     * Installed applications, package name to label.
     */
    public static HashMap<String, String> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        // Package names are unique, so each app appears once. On API 30 and later, which apps the
        // list holds depends on the app's package visibility.
        HashMap<String, String> apps = new HashMap<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            apps.put(info.packageName, pm.getApplicationLabel(info).toString());
        }
        return apps;
    }

    /**
     * Starts the launcher screen of the package; does nothing when it has none.
     */
    public static void launch(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Asks the user to uninstall the package.
     */
    public static void delete(Context context, String packageName) {
        // The system shows its own confirmation, and the package is removed only if the user
        // agrees.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Version code of the installed package, -1 when it is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            // versionCode holds only the low 32 bits of the package's long version code.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Package of the application last brought to the foreground (usage access needed), "" when
     * unknown.
     */
    public static String getForegroundTaskPackageName(Context context) {
        String packageName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents events = usm.queryEvents(now - FOREGROUND_WINDOW_MS, now);
            // One Event object is reused, and getNextEvent overwrites it on each pass.
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                // Events come oldest first, so the last match wins. If A and then B moved to the
                // foreground within the hour, B is returned.
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    packageName = event.getPackageName();
            }
        }
        return packageName;
    }
}
