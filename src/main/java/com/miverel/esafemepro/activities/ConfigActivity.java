/*
 * Guides the user through a fixed chain of checks before starting MainService and opening
 * MenuActivity. The button first requests the runtime permissions from App.getPermissions. Once
 * all are granted, start() checks, in this order, Play Services, background location, whether
 * location is on, usage stats access, overlay, the accessibility service and the battery
 * optimization exemption. Each failed check opens a dialog or a settings screen and returns. The
 * result comes back through onActivityResult or onRequestPermissionsResult, which call start()
 * again, so the chain resumes at the first step still missing. Both view helpers reuse one layout
 * by changing its constraints, texts and button listener.
 */
package com.miverel.esafemepro.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.services.MainAccessService;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.PermissionUtils;

public class ConfigActivity extends AppCompatActivity {
    private static final String TAG = "ConfigActivity";

    /**
     * PERMISSIONS_REQUEST_CODE and PERMISSION_REQUEST_BACKGROUND_LOCATION are matched in
     * onRequestPermissionsResult, and the others in onActivityResult. LOCATION_REQUEST_CODE is
     * also used for the Play Store screen.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 101;
    private static final int LOCATION_REQUEST_CODE = 1;
    private static final int USAGE_STATS_REQUEST_CODE = 2;
    private static final int OVERLAY_REQUEST_CODE = 3;
    private static final int ACCESSIBILITY_SETTINGS_REQUEST_CODE = 5;
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 6;
    private static final int IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_CODE = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        showRequestPermissionView(getResources().getString(R.string.configuration_message), getResources().getString(R.string.start));

        // Marks permissions as not yet confirmed each time this screen is created.
        Preferences.setPermissionsOk(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult with requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not looked at. start() tests the real state again, so returning from a
        // settings screen without changing anything simply shows the same step again.
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
            case USAGE_STATS_REQUEST_CODE:
            case OVERLAY_REQUEST_CODE:
            case ACCESSIBILITY_SETTINGS_REQUEST_CODE:
                // Reruns the whole chain from the top; steps already passed fall through at once.
                start();
                break;
            case IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_CODE:
                // The battery prompt has no dialog of its own before it, so a refusal waits on the
                // retry view; start() would reopen the prompt at once.
                if (PermissionUtils.isIgnoringBatteryOptimizations(this)) {
                    start();
                } else {
                    showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry));
                }
                break;
        }
    }

    /**
     * Resets the view first, so any step that returns leaves the default message and Start button
     * behind its dialog. Only when every check passes does it reach the service start at the end.
     */
    private void start() {
        showRequestPermissionView(getResources().getString(R.string.configuration_message), getResources().getString(R.string.start));

        if (!PermissionUtils.isGooglePlayServicesAvailable(this)) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setTitle(getResources().getString(R.string.update_play_services))
                    .setMessage(Html.fromHtml(getResources().getString(R.string.update_play_services_message)))
                    .setPositiveButton(getResources().getString(R.string.update), (dlg, which) -> {
                        try {
                            // The market: scheme opens the store app. If no app handles it, the
                            // ActivityNotFoundException falls back to the web page. Both routes
                            // return with LOCATION_REQUEST_CODE, which reruns start().
                            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), LOCATION_REQUEST_CODE);
                        } catch (ActivityNotFoundException anfe) {
                            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")), LOCATION_REQUEST_CODE);
                        }
                    })
                    .setOnCancelListener(dialog1 -> showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry)))
                    .create();
            dialog.show();
            return;
        }

        // Checked before location services are switched on. This step does not open a dialog; it
        // swaps the layout to the explanation view with an image, and that view's button makes the
        // request.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            showRequestBackgroundLocationPermissionView(getResources().getString(R.string.app_must_access_position_to_locate_in_background) + ". " + getResources().getString(R.string.after_clicking_button_select_always_allow) + ".");
            return;
        }

        // Location services being off sends the user to the system location settings, and the
        // return reruns start().
        if (!PermissionUtils.isLocationEnabled(this)) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setTitle(getResources().getString(R.string.enable_location))
                    .setMessage(Html.fromHtml(getResources().getString(R.string.enable_location_message)))
                    .setPositiveButton(getResources().getString(R.string.open_settings), (dlg, which) -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_REQUEST_CODE))
                    .setOnCancelListener(dialog1 -> showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry)))
                    .create();
            dialog.show();
            return;
        }

        // Usage access is granted in a system settings list, not through a runtime permission
        // request, so it goes through onActivityResult.
        if (!PermissionUtils.isUsageStatsGranted(this)) {
            new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setTitle(getResources().getString(R.string.allow_usage_stats))
                    .setMessage(Html.fromHtml(getResources().getString(R.string.allow_usage_stats_message)))
                    .setPositiveButton(getResources().getString(R.string.open_settings), (dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), USAGE_STATS_REQUEST_CODE))
                    .setOnCancelListener(dialog1 -> showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry)))
                    .create()
                    .show();
            return;
        }

        if (!PermissionUtils.isPermissionOverlayGranted(this)) {
            new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setTitle(getResources().getString(R.string.allow_overlay))
                    .setMessage(Html.fromHtml(getResources().getString(R.string.allow_overlay_message)))
                    .setPositiveButton(getResources().getString(R.string.open_settings), (dialog, which) -> {
                        // The package: URI opens this app's own entry in the overlay settings.
                        startActivityForResult(
                                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())),
                                OVERLAY_REQUEST_CODE);
                    })
                    .setOnCancelListener(dialog1 -> showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry)))
                    .create()
                    .show();
            return;
        }

        // This dialog cannot be cancelled, and Deny only shows a toast. The Start button beneath
        // then restarts the chain and reaches this dialog again.
        if (!PermissionUtils.isAccessibilityServiceEnabled(this, MainAccessService.class)) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.enable_accessibility_service))
                    .setMessage(getResources().getString(R.string.accessibility_service_description) + "\n" + getResources().getString(R.string.accept_and_activate_in_accessibility_menu) + ".")
                    .setNegativeButton(getResources().getString(R.string.deny), (dlg, which) -> Toast.makeText(this, R.string.must_allow_all_permissions, Toast.LENGTH_LONG).show())
                    .setPositiveButton(getResources().getString(R.string.accept), (dlg, which) -> startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), ACCESSIBILITY_SETTINGS_REQUEST_CODE))
                    .setCancelable(false)
                    .create();
            dialog.show();
            return;
        }

        // Ignore battery optimizations
        if (!PermissionUtils.isIgnoringBatteryOptimizations(this)) {
            // The system's own prompt for this app's package. Its result is checked in
            // onActivityResult before start() is called.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_CODE);
            return;
        }


        // MainService is started here, so it keeps running without a binding and
        // BadgeSosActivity's non-creating bind can connect to it. Calling finish() removes this
        // screen from the back stack, and the transition is skipped.
        startService(new Intent(this, MainService.class));
        startActivity(new Intent(this, MenuActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The toast is shown first, then the default back handling finishes the screen.
        Toast.makeText(App.getContext(), R.string.configuration_not_completed, Toast.LENGTH_LONG).show();
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_BACKGROUND_LOCATION:
                // An empty grantResults counts as a refusal here, unlike in the
                // PERMISSIONS_REQUEST_CODE branch below.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    start();
                } else {
                    //Show alert dialog to inform that you need to open settings and authorize the permission
                    if (!PermissionUtils.shouldShowRational(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        AlertDialog dialog = new AlertDialog.Builder(ConfigActivity.this, R.style.AlertDialog)
                                .setTitle(getResources().getString(R.string.authorization_required))
                                .setMessage(Html.fromHtml(getResources().getString(R.string.app_must_access_position_to_locate_in_background) + ". " + getResources().getString(R.string.open_settings_then_in_permissions_location_select_always_allow) + "."))
                                .setPositiveButton(getResources().getString(R.string.open_settings), (dialog1, which) -> {
                                    dialog1.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    // Opened with startActivity, not for a result, so returning
                                    // does not rerun start(); the user taps Retry.
                                    startActivity(intent);
                                })
                                .create();
                        dialog.show();
                    }

                    showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry));
                }
                break;
            case PERMISSIONS_REQUEST_CODE:
                // Stops at the first refused permission, so only that one gets a dialog. i equals
                // grantResults.length only when none was refused. An empty array (an interrupted
                // request) leaves the view as it is.
                int i = 0;
                while (i < grantResults.length) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        //Show alert dialog to inform that you need to open settings and authorize the permission
                        if (!PermissionUtils.shouldShowRational(this, permissions[i])) {
                            //Compute message
                            String message = "";
                            // Any other permission leaves message empty, so the dialog text holds
                            // only the general sentence.
                            switch (permissions[i]) {
                                case Manifest.permission.ACCESS_FINE_LOCATION:
                                    message = getResources().getString(R.string.open_settings_then_allow_location);
                                    break;
                                // Both phone permissions share one settings hint.
                                case Manifest.permission.ANSWER_PHONE_CALLS:
                                case Manifest.permission.READ_PHONE_STATE:
                                    message = getResources().getString(R.string.open_settings_then_allow_phone);
                                    break;
                                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                    message = getResources().getString(R.string.open_settings_then_allow_storage);
                                    break;
                                case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                                    message = getResources().getString(R.string.open_settings_then_in_permissions_location_select_always_allow);
                                    break;
                            }
                            AlertDialog dialog = new AlertDialog.Builder(ConfigActivity.this, R.style.AlertDialog)
                                    .setTitle(getResources().getString(R.string.authorization_required))
                                    .setMessage(Html.fromHtml(getResources().getString(R.string.must_allow_all_permissions) + ". " + message + "."))
                                    .setPositiveButton(getResources().getString(R.string.open_settings), (dialog1, which) -> {
                                        dialog1.dismiss();
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        startActivity(intent);
                                    })
                                    .create();
                            dialog.show();
                        }

                        //Stay in current view
                        showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry));
                        break;
                    }
                    i++;
                }
                // For grantResults {GRANTED, DENIED, GRANTED}, the loop stops at i = 1, which is
                // not 3, so start() is not called. For {GRANTED, GRANTED}, i reaches 2, which
                // equals the length, and the chain continues.
                if ((grantResults.length > 0) && (i == grantResults.length)) {
                    start();
                }
                break;
        }
    }

    /**
     * Default view: it hides the image and chains the message straight to the button. It is used
     * on creation, at the top of start() and whenever a step is refused or cancelled.
     */
    private void showRequestPermissionView(String message, String buttonString) {
        setTitle(getResources().getString(R.string.configuration));

        TextView tv = findViewById(R.id.message);
        if (tv != null) {
            tv.setText(Html.fromHtml(message));
        }

        ImageView iv = findViewById(R.id.iv_image);
        if (iv != null) {
            iv.setVisibility(View.GONE);
        }

        ConstraintLayout constraintLayout = findViewById(R.id.activity_config);
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        // Both ends are connected so that, with the image hidden, the message and the button sit
        // directly against each other.
        set.connect(R.id.message, ConstraintSet.BOTTOM, R.id.btn_start, ConstraintSet.TOP, 0);
        set.connect(R.id.btn_start, ConstraintSet.TOP, R.id.message, ConstraintSet.BOTTOM, 0);
        set.applyTo(constraintLayout);

        Button btStart = findViewById(R.id.btn_start);
        if (btStart != null) {
            btStart.setText(buttonString);
            // Each call replaces the listener, so only the layout's latest mode responds. If
            // permissions are missing, the result arrives with PERMISSIONS_REQUEST_CODE; otherwise
            // the chain runs at once.
            btStart.setOnClickListener(v -> {
                if (PermissionUtils.hasPermissions(ConfigActivity.this, App.getPermissions())) {
                    start();
                } else {
                    PermissionUtils.requestPermissions(ConfigActivity.this, App.getPermissions(), PERMISSIONS_REQUEST_CODE);
                }
            });
        }
    }

    /**
     * Background location view: it shows the guide image and places it between the message and the
     * button.
     */
    private void showRequestBackgroundLocationPermissionView(String message) {
        setTitle(getResources().getString(R.string.using_your_location));

        TextView tv = findViewById(R.id.message);
        if (tv != null) {
            tv.setText(Html.fromHtml(message));
        }

        ImageView iv = findViewById(R.id.iv_image);
        if (iv != null) {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.always_allow_location);
        }

        ConstraintLayout constraintLayout = findViewById(R.id.activity_config);
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        set.connect(R.id.message, ConstraintSet.BOTTOM, R.id.iv_image, ConstraintSet.TOP, 0);
        set.connect(R.id.btn_start, ConstraintSet.TOP, R.id.iv_image, ConstraintSet.BOTTOM, 0);
        set.applyTo(constraintLayout);

        Button btStart = findViewById(R.id.btn_start);
        if (btStart != null) {
            btStart.setText(getResources().getString(R.string.parameters));
            btStart.setOnClickListener(v -> {
                if (!PermissionUtils.hasPermission(ConfigActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    // The request is only made on Q and above, where this permission exists. On
                    // older versions, a click in this state does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        PermissionUtils.requestPermissions(ConfigActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_BACKGROUND_LOCATION);
                    }
                } else {
                    // Already granted, for example after a visit to settings, so the chain moves
                    // on.
                    start();
                }
            });
        }
    }
}
