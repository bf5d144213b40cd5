/*
 * Robolectric runner that replays an app launch and prints each screen it reaches. start() can
 * first seed a registered phone with every permission granted. It then builds MainActivity from
 * the launcher intent and advances the main looper by the splash timeout so delayed work runs. Any
 * service and activity started by that work are built in turn, with the service's binder
 * registered so the next screen can bind. Every visible text of each screen is printed
 * depth-first.
 */
package com.miverel.esafemepro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.miverel.esafemepro.activities.MainActivity;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.services.MainAccessService;
import com.miverel.esafemepro.services.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import java.time.Duration;

/**
 * Starts the app under Robolectric as the launcher does and prints the screens that open with
 * their visible texts (not a test: run it with {@code mvn -B -ntp test -Dtest=StartApp}).
 * {@code -Dregistered=true} first sets up a registered phone on which the user granted every
 * permission and setting; the app then goes on to the service and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads the system property and is true only when it is set to "true",
        // in any letter case. Without the property nothing is seeded.
        if (Boolean.getBoolean("registered"))
            registeredPhoneWithEverythingGranted(app);

        // The launch intent from the package manager carries the MAIN action and LAUNCHER
        // category, so MainActivity starts as it would from a home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, post-create and resume and makes the window visible, so the
        // texts printed next belong to a laid-out screen.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        print(main);
        // Advancing the looper clock by the splash timeout runs every task delayed by up to that
        // time before the started service and activity are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Preferences.getTimeoutSplashScreen()));

        // Robolectric records startService calls instead of running them, so the service is built
        // by hand below, and only when one was started.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            System.out.println("== service started: " + service.getComponent().getClassName());
            // Runs create() and then onStartCommand with flags 0 and start id 1, as for a first
            // start.
            MainService running = Robolectric.buildService(MainService.class, service).create().startCommand(0, 1).get();
            // Screens that bind to the service get its binder, as on a phone.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    service.getComponent(), running.onBind(service));
        }
        // This is null when nothing called startActivity during the launch above.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            System.out.println("== no screen opens next");
            return;
        }
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        // Runs what the new screen posted while starting, so texts it sets after setup() are
        // printed too.
        shadowOf(Looper.getMainLooper()).idle();
        print(screen);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The recorded intent only names the class, so the class is loaded by name. A missing
            // class ends the run with IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A past login, and the user's answers in the system settings. */
    private static void registeredPhoneWithEverythingGranted(Application app) {
        // What a login stores; the monitoring server is the stand-in on this machine.
        Preferences.setRegistrationId("1");
        Preferences.setServerIp("127.0.0.1");
        Preferences.setServerPort(9003);
        shadowOf(app).grantPermissions(App.getPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ((ShadowGoogleApiAvailability) Shadow.extract(GoogleApiAvailability.getInstance())).setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        // The secure setting lists enabled services as flattened component names, so the short
        // form of MainAccessService's name is written there.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MainAccessService.class).flattenToShortString());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    private static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // isShown() is false when the view or any ancestor is not visible. Returning here
        // therefore also skips the whole subtree.
        if (!view.isShown())
            return;
        // Only non-empty texts print, and TextView subclasses such as buttons and edit fields
        // count too, each indented under its screen line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
