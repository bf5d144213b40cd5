/*
 * Drives the app's start from the launcher under Robolectric. MainActivity is expected to open
 * LoginActivity while no registration id is stored, the setup wizard ConfigActivity while any
 * condition is missing, and otherwise MainService, which opens MenuActivity. Each test begins from
 * freshPhone, which denies all device state, and turns on only what it needs through the one-step
 * helpers. The wizard test walks the prompts in order, answering each settings screen by changing
 * the shadowed state and returning a cancelled result.
 */
package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.services.MainAccessService;
import com.miverel.esafemepro.services.MainService;
import com.miverel.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import java.time.Duration;

/** The launcher's way in: login, setup wizard, or the service and the menu at once. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    /** A fresh phone: nothing granted, location and usage access off, no Play services. */
    @Before
    public void freshPhone() {
        app = RuntimeEnvironment.getApplication();
        // SERVICE_MISSING makes GoogleApiAvailability report no Play services, so the wizard has
        // to ask for them.
        playServices().setIsGooglePlayServicesAvailable(ConnectionResult.SERVICE_MISSING);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // MODE_IGNORED for usage stats, for this app's uid and package, reads as usage access not
        // granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    /** The stand-in outlives the test: back to absent. */
    @After
    public void removePlayServices() {
        playServices().setIsGooglePlayServicesAvailable(ConnectionResult.SERVICE_MISSING);
    }

    private static ShadowGoogleApiAvailability playServices() {
        // Shadow.extract gives the Robolectric shadow of the GoogleApiAvailability singleton,
        // through which availability is set.
        return Shadow.extract(GoogleApiAvailability.getInstance());
    }

    /** What the user turns on, one step each. */
    private void grantPermissions() {
        // App.getPermissions is the batch the wizard requests at once; background location is
        // granted in its own helper because Android requires it to be requested separately.
        shadowOf(app).grantPermissions(App.getPermissions());
    }

    private void grantBackgroundLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private void installPlayServices() {
        playServices().setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS);
    }

    private void turnLocationOn() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    private void allowUsageAccess() {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private void allowOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void turnAccessibilityServiceOn() {
        // Enabling means listing MainAccessService's short component name in the
        // ENABLED_ACCESSIBILITY_SERVICES secure setting, the system's record of enabled services.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MainAccessService.class).flattenToShortString());
    }

    private void allowBackgroundActivity() {
        // Marks this package as exempt from battery optimizations in the shadowed PowerManager.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * Turns on all eight conditions these tests use, so a launch after this meets no prompts.
     */
    private void grantEverything() {
        grantPermissions();
        grantBackgroundLocation();
        installPlayServices();
        turnLocationOn();
        allowUsageAccess();
        allowOverlay();
        turnAccessibilityServiceOn();
        allowBackgroundActivity();
    }

    /** Opens the app from the launcher and lets the splash delay pass. */
    private Activity launch() {
        // The package manager's launch intent resolves the launcher activity, and MainActivity is
        // built with it so it receives the launcher's intent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Advances the main looper clock by the splash timeout, which runs the delayed step that
        // decides where to go next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Preferences.getTimeoutSplashScreen()));
        return main;
    }

    private static void assertStarted(Class<?> expected, Intent intent) {
        // Compares class names, because the started Intent carries only a component.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void freshInstallOpensLoginAndRegistrationLeadsToWizard() {
        Activity main = launch();

        // Login must be started for a result; receiveResult feeds that result back below.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertStarted(LoginActivity.class, login.intent);
        assertEquals("ESAFEMEPRO", login.intent.getStringExtra("alias"));

        // A successful login carrying id, server and licence extras; afterwards id 4711 must be
        // stored, the port must be 9003, the wizard must open, and main must finish.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "4711").putExtra("server", "127.0.0.1").putExtra("licence", "MA1234567"));

        assertEquals("4711", Preferences.getRegistrationId());
        assertEquals(9003, Preferences.getServerPort());
        assertStarted(ConfigActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginCancelledClosesTheApp() {
        Activity main = launch();
        // getNextStartedActivity takes the login intent, which is then answered with
        // RESULT_CANCELED and no data.
        Intent login = shadowOf(main).getNextStartedActivity();

        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);

        // Nothing else is started, because a cancelled login finishes MainActivity instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    /** Clicks the positive button of the dialog on show, and checks its title. */
    private static void acceptDialog(String title) {
        // ShadowAlertDialog keeps the most recently shown dialog, so this checks whichever prompt
        // the wizard showed last.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the click queued on the main looper before the next step is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings screen the wizard opened: checks it, lets the user act there, comes back. */
    private static void inSettings(ConfigActivity config, String action, Runnable userAction) {
        // Each prompt opens settings for a result, and the action shows which screen it was.
        // userAction changes the shadowed state as the user would there, and RESULT_CANCELED is
        // returned, so moving on depends on the re-checked state and not on the result code.
        ShadowActivity.IntentForResult settings = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(action, settings.intent.getAction());
        userAction.run();
        shadowOf(config).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wizardAsksEachMissingStepInTurnThenStartsServiceAndMenu() {
        // A stored registration id skips login; with nothing granted, MainActivity must open the
        // wizard and start no service.
        Preferences.setRegistrationId("4711");
        Activity main = launch();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertStarted(ConfigActivity.class, wizard);
        assertNull(shadowOf(app).getNextStartedService());

        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, wizard).setup().get();
        // The start button first reads start; it reads retry after a refusal and parameters at the
        // background location step.
        assertEquals(app.getString(R.string.start), text(config, R.id.btn_start));

        // Runtime permissions: a refusal keeps the wizard on a retry.
        config.findViewById(R.id.btn_start).performClick();
        String[] asked = shadowOf(config).getLastRequestedPermission().requestedPermissions;
        assertEquals(App.getPermissions().length, asked.length);
        // An int array starts filled with 0, which is PERMISSION_GRANTED, so only the first
        // permission is refused here; the later new int[] grants them all.
        int[] refused = new int[asked.length];
        refused[0] = PackageManager.PERMISSION_DENIED;
        // Robolectric does not answer permission requests by itself, so the callback is called by
        // hand with request code 101.
        config.onRequestPermissionsResult(101, asked, refused);
        assertEquals(app.getString(R.string.retry), text(config, R.id.btn_start));

        config.findViewById(R.id.btn_start).performClick();
        // The shadow grant is made before the callback so the granted state agrees with the
        // all-granted result array.
        grantPermissions();
        config.onRequestPermissionsResult(101, asked, new int[asked.length]);

        // With permissions done, the first prompt is for Play services, and its screen opens with
        // ACTION_VIEW.
        acceptDialog(app.getString(R.string.update_play_services));
        inSettings(config, Intent.ACTION_VIEW, this::installPlayServices);

        // Background location: its own view with the picture, then the system request.
        assertEquals(app.getString(R.string.parameters), text(config, R.id.btn_start));
        // 0 is View.VISIBLE, so the picture is shown on the background location step.
        assertEquals(0, config.findViewById(R.id.iv_image).getVisibility());
        config.findViewById(R.id.btn_start).performClick();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(config).getLastRequestedPermission().requestedPermissions[0]);
        grantBackgroundLocation();
        config.onRequestPermissionsResult(6, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Location, usage access, overlay and accessibility follow in this order, each as a dialog
        // and then its settings screen; the battery step after them opens its screen with no
        // dialog.
        acceptDialog(app.getString(R.string.enable_location));
        inSettings(config, Settings.ACTION_LOCATION_SOURCE_SETTINGS, this::turnLocationOn);
        acceptDialog(app.getString(R.string.allow_usage_stats));
        inSettings(config, Settings.ACTION_USAGE_ACCESS_SETTINGS, this::allowUsageAccess);
        acceptDialog(app.getString(R.string.allow_overlay));
        inSettings(config, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, this::allowOverlay);
        acceptDialog(app.getString(R.string.enable_accessibility_service));
        inSettings(config, Settings.ACTION_ACCESSIBILITY_SETTINGS, this::turnAccessibilityServiceOn);
        inSettings(config, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, this::allowBackgroundActivity);

        // Once the last condition holds, the wizard must start MainService, open MenuActivity and
        // finish.
        assertStarted(MainService.class, shadowOf(app).getNextStartedService());
        assertStarted(MenuActivity.class, shadowOf(config).getNextStartedActivity());
        assertTrue(config.isFinishing());
    }

    @Test
    public void batteryPromptRefusedWaitsForRetry() {
        grantEverything();
        // Every condition but the battery exemption holds, so the start click goes straight to the
        // battery request.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        config.findViewById(R.id.btn_start).performClick();

        inSettings(config, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, () -> { });
        // Coming back with the exemption still off must not reopen the request at once; the button
        // turns to retry instead.
        assertNull("not asked again at once", shadowOf(config).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.retry), text(config, R.id.btn_start));
    }

    @Test
    public void registeredDeviceWithEverythingGrantedStartsServiceAndMenuAtOnce() {
        Preferences.setRegistrationId("4711");
        grantEverything();
        Activity main = launch();

        // With a registration id and every condition met, MainActivity opens no activity and only
        // starts MainService.
        assertNull(shadowOf(main).getNextStartedActivity());
        Intent service = shadowOf(app).getNextStartedService();
        assertStarted(MainService.class, service);
        assertTrue(main.isFinishing());

        // The service opens the menu.
        Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
        assertStarted(MenuActivity.class, shadowOf(app).getNextStartedActivity());
    }
}
