/*
 * Shows the main menu of actions and the live safety status while talking to MainService through a
 * bound Messenger. onCreate binds the service and registers for settings loads; on connection, and
 * again on every resume, the activity sends a batch of status queries. The service's replies reach
 * IncomingHandlerCallback, which shows permission and device dialogs, the timer banner, the
 * indoor/outdoor strip and error text. The list is rebuilt from MenuParameters and
 * LoneWorkerParameters through onSettingsLoaded. Order matters at both ends: the client is
 * registered only once the binder exists, and it is unregistered before unbinding.
 */
package com.miverel.esafemepro.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.ble.BluetoothLEDeviceScanActivity;
import com.miverel.esafemepro.models.Item;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.models.StringView;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.ItemArrayAdapter;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.SettingsManageable;

import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends AppCompatActivity implements SettingsManageable.ISettingsListener {

    /**
     * Log tag shared by the activity, the restart handler and the service connection.
     */
    private static final String TAG = MenuActivity.class.getSimpleName();
    /**
     * Set true only in onServiceConnected and false on disconnect or destroy; sendMessage2Service
     * silently drops every command while it is false.
     */
    private boolean isBound = false;
    /**
     * Messenger over the service binder; null until onServiceConnected and again after
     * onServiceDisconnected.
     */
    private Messenger mainService;
    private ListView lv;
    /**
     * Action bar menu kept so updateMenu can toggle the badge SOS entry; null until
     * onCreateOptionsMenu has run.
     */
    private Menu menuActionBar;
    private ProgressBar circleProgress;
    private TextView message;
    private FloatingActionButton fabPti;
    /**
     * Reply channel handed to the service as replyTo; the Handler is built during construction on
     * the main thread, so every reply is handled on the UI thread.
     */
    private final Messenger messenger = new Messenger(new Handler(new IncomingHandlerCallback()));
    /**
     * Timer banner; non-null exactly while a timer is shown, and updateFabPti hides the PTI button
     * for as long as it exists.
     */
    private Snackbar snackbar;
    private TextView statusIndoorOutdoor;
    /**
     * True between onResume and onPause; dialogs built for service messages are shown only when
     * this is true and are otherwise dropped.
     */
    private boolean isVisible;
    /**
     * Gates the change-duration prompt in MSG_TIMER_STARTED: cleared after the user starts a timer
     * from the picker, so the next MSG_TIMER_STARTED skips the prompt, then set back to true after
     * that message is handled.
     */
    private boolean authModifyTimer = true;
    /**
     * Error strip driven only by MSG_ERROR; an empty string hides it.
     */
    private TextView tvError;

    /**
     * Public static restart hook, set in onCreate and nulled in onDestroy, so it is null whenever
     * no live instance exists and anyone posting to it has to check first.
     */
    public static Handler hRestartApp;


    /**
     * Sets up the views hidden, binds the service, subscribes to settings loads, and either builds
     * the menu at once or shows a loading state until the settings arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        lv = findViewById(R.id.menu);
        circleProgress = findViewById(R.id.circle_progress);
        // The progress spinner, message, PTI button, status strip and error strip all start
        // hidden; later service messages or settings loads reveal them.
        circleProgress.setVisibility(View.GONE);
        message = findViewById(R.id.message);
        message.setVisibility(View.GONE);
        fabPti = findViewById(R.id.fab_pti);
        fabPti.hide();
        statusIndoorOutdoor = findViewById(R.id.status_indoor_outdoor);
        statusIndoorOutdoor.setVisibility(View.GONE);
        tvError = findViewById(R.id.tv_error);
        tvError.setVisibility(View.GONE);

        // Flags 0 means no BIND_AUTO_CREATE: the binding does not create MainService;
        // onServiceConnected fires only once the service is running by other means.
        bindService(new Intent(this, MainService.class), serviceConnection, 0);
        // Both singletons call onSettingsLoaded on this activity; the matching removeListener
        // calls are in onDestroy.
        MenuParameters.getInstance().addListener(this);
        LoneWorkerParameters.getInstance().addListener(this);
        // With menu settings already present the list is built now; otherwise the title reads the
        // connection text with an ellipsis and the spinner stays up until onSettingsLoaded calls
        // updateMenu.
        if (MenuParameters.getInstance().exists()) {
            updateMenu();
        } else {
            setTitle(getResources().getString(R.string.connection) + "...");
            lv.setVisibility(View.GONE);
            circleProgress.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
            fabPti.hide();
        }
        // Any message posted here relaunches the app: it clears the task, starts the launcher
        // activity and ends the process. Any exception along the way ends the handler without
        // restarting.
        hRestartApp = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                android.util.Log.d(TAG, "GmsPackageReceiver - restart from MenuActivity");
                try {
                    PackageManager packageManager = getPackageManager();
                    android.util.Log.d(TAG, "GmsPackageReceiver - restart from MenuActivity1");
                    // The launch intent names the package's launcher activity, whose component
                    // becomes the root of the new task.
                    Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
                    android.util.Log.d(TAG, "GmsPackageReceiver - restart from MenuActivity2");
                    ComponentName componentName = intent.getComponent();
                    android.util.Log.d(TAG, "GmsPackageReceiver - restart from MenuActivity3");
                    // makeRestartActivityTask sets the flags that clear the existing task and
                    // start this component as its root.
                    Intent mainIntent = Intent.makeRestartActivityTask(componentName);
                    android.util.Log.d(TAG, "GmsPackageReceiver - restart from MenuActivity4");
                    mainIntent.setPackage(getPackageName());
                    android.util.Log.d(TAG, "GmsPackageReceiver - restart from MenuActivity5");
                    startActivity(mainIntent);
                    android.util.Log.d(TAG, "GmsPackageReceiver - restart from MenuActivity6");
                    // Exits the current process right after queuing the new activity, so the app
                    // comes back up in a fresh process.
                    Runtime.getRuntime().exit(0);
                    android.util.Log.d(TAG, "GmsPackageReceiver - restart from MenuActivity7");
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Keeps the menu reference for updateMenu and sets the visibility of the admin, badge SOS and
     * exit entries from the settings as they are now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menuActionBar) {
        this.menuActionBar = menuActionBar;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_menu, menuActionBar);
        this.menuActionBar.findItem(R.id.action_admin).setVisible(LoneWorkerParameters.getInstance(this).getAdmin());
        // Visible only when the badge list holds an item titled exactly SOS.
        this.menuActionBar.findItem(R.id.action_badge_sos).setVisible(isBadgeSosEnabled());
        this.menuActionBar.findItem(R.id.action_exit_application).setVisible(MenuParameters.getInstance(this).getExitAppEnable());
        return true;
    }

    /**
     * Opens the matching screen, shows the about box, or confirms exit. It returns true for every
     * id, so even unknown items count as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_admin) {
            Intent intent = new Intent(this, AdminActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_badge_sos) {
            Intent intent = new Intent(this, BadgeSosActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_confidentiality) {
            Intent intent = new Intent(this, ConfidentialityActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_about) {
            // The about text joins the app name, the versionName read from this app's own package
            // info, and the licence from Preferences; a NameNotFoundException only logs its stack
            // trace.
            PackageInfo pinfo;
            try {
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.about)
                        .setMessage(getResources().getString(R.string.app_name) + " v" + pinfo.versionName + "\r\nLicence " + Preferences.getLicence())
                        .setPositiveButton("OK", null).create();
                alertDialog.show();
                // getButton returns null until the dialog has been shown, so the colour is applied
                // after show().
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (item.getItemId() == R.id.action_push_alarm_history) {
            Intent intent = new Intent(this, PushAlarmHistoryActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_exit_application)
            new AlertDialog.Builder(this, R.style.AlertDialog)
                    .setMessage(getResources().getString(R.string.exit_application) + " ?")
                    .setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
                        // Start-at-boot is stored as true for any boot status other than 2; for
                        // example 0 or 1 store true and 2 stores false.
                        Preferences.setStartServiceAtBoot(ProParameters.getInstance().getOthersPtiStatusAfterBoot() != 2);
                        sendMessage2Service(Constant.MSG_EXIT_APP);
                    })
                    .setNegativeButton(getResources().getString(R.string.no), null)
                    .create().show();
        return true;
    }

    /**
     * Marks the screen visible and queries the service again, so dialogs and banners reflect
     * changes made while it was away, such as returning from a settings screen. Before the service
     * connects, sendMessage2Service drops these calls, and onServiceConnected sends the same list
     * instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        sendMessage2Service(Constant.MSG_GET_TIMER);
        sendMessage2Service(28);
        sendMessage2Service(Constant.MSG_GET_WIFI);
        sendMessage2Service(Constant.MSG_GET_ACCESS_SERVICE);
        sendMessage2Service(Constant.MSG_GET_POWER_SAVE_MODE);
        sendMessage2Service(Constant.MSG_GET_APP_POWER_WHITELIST);
        sendMessage2Service(Constant.MSG_GET_LOCATION);
        sendMessage2Service(Constant.MSG_GET_SMARTBAND);
        sendMessage2Service(Constant.MSG_GET_MEDALLION);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, dialogs triggered by service messages are built but not shown.
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Command 2 has to go out before unbinding, because sendMessage2Service drops anything
        // once isBound is false. The connection is unbound even when the service never connected
        // or has disconnected, as bindService registered it either way.
        sendMessage2Service(Constant.MSG_UNREGISTER_CLIENT);
        unbindService(serviceConnection);
        isBound = false;
        // Unsubscribing stops later settings loads from calling updateMenu or updateFabPti on a
        // destroyed activity.
        MenuParameters.getInstance().removeListener(this);
        LoneWorkerParameters.getInstance().removeListener(this);
        // Clearing the static field means it no longer points at a handler whose callbacks use
        // this destroyed activity.
        hRestartApp = null;
    }

    /**
     * Rebuilds the list in a fixed order: one scan entry if either Bluetooth SOS device is
     * enabled, then the installed companion apps, then the configured menu items. It also sets the
     * title, shows the list and attaches click handlers that suspend items. It is called from
     * onCreate and whenever menu settings load.
     */
    private void updateMenu() {
        List<Item> menuItems = new ArrayList<>();

        // Null when called from onCreate before the action bar menu exists; onCreateOptionsMenu
        // then sets the same visibility itself.
        if (menuActionBar != null) {
            menuActionBar.findItem(R.id.action_badge_sos).setVisible(isBadgeSosEnabled());
        }
        // A single scan entry covers both devices: with the medallion and the smartband both
        // enabled, only one item is added.
        if (LoneWorkerParameters.getInstance(getApplicationContext()).getMedallionSosEnable() || LoneWorkerParameters.getInstance(getApplicationContext()).getSmartbandSosEnable()) {
            StringView medallionName = new StringView(getResources().getString(R.string.medallion), ContextCompat.getColor(this, R.color.orange));
            StringView findMedallionNow = new StringView(getResources().getString(R.string.find_medallions), ContextCompat.getColor(this, R.color.orange));
            Drawable medallionIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.medallion);
            Item medallionItem = new Item(medallionIcon, medallionName, findMedallionNow);
            medallionItem.setOnClickListener(() -> {
                Intent intent = new Intent(this, BluetoothLEDeviceScanActivity.class);
                // NEW_TASK starts the scan screen in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });
            menuItems.add(medallionItem);
        }
        // Companion apps are listed only when the applications setting is on, and only those
        // actually installed, as decided in getItemsApp.
        if (MenuParameters.getInstance(this).getApplications()) {
            menuItems.addAll(getItemsApp());
        }
        // A null list from the settings adds nothing.
        List<Item> tempMenu = MenuParameters.getInstance(this).getItemsMenu(this);
        if (tempMenu != null) {
            menuItems.addAll(tempMenu);
        }

        setTitle(MenuParameters.getInstance(this).getPtiName());
        lv.setVisibility(View.VISIBLE);
        circleProgress.setVisibility(View.GONE);
        message.setVisibility(View.GONE);

        // When the list is empty no adapter is set, so the list view keeps whatever adapter it had
        // before, none on the first call.
        if (!menuItems.isEmpty() && lv != null) {
            ItemArrayAdapter itemArrayAdapter = new ItemArrayAdapter(this, menuItems);
            lv.setAdapter(itemArrayAdapter);
            // onClick returns true when the item acted. The user then gets a toast, and with a
            // positive suspend value the item fades to alpha 20 until Item reports the suspension
            // over, then returns to 255. notifyDataSetChanged redraws the row each time.
            lv.setOnItemClickListener((parent, view, position, id) -> {
                final Item item = itemArrayAdapter.getItem(position);
                if (item != null && item.onClick()) {
                    Toast.makeText(this, getResources().getString(R.string.action_taken_into_account), Toast.LENGTH_SHORT).show();
                    if (MenuParameters.getInstance().getSuspend() > 0) {
                        item.suspend(MenuParameters.getInstance().getSuspend(), new Item.OnStatusChangeListener() {
                            @Override
                            public void onSuspend() {
                                item.setAlpha(20);
                                itemArrayAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onSuspendFinish() {
                                item.setAlpha(255);
                                itemArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            // Same flow as a click but driven by onLongClick. Returning true consumes the long
            // press in every case, so the list does not also deliver a click.
            lv.setOnItemLongClickListener((parent, view, position, id) -> {
                final Item item = itemArrayAdapter.getItem(position);
                if (item != null && item.onLongClick()) {
                    Toast.makeText(this, getResources().getString(R.string.action_taken_into_account), Toast.LENGTH_SHORT).show();
                    if (MenuParameters.getInstance().getSuspend() > 0) {
                        item.suspend(MenuParameters.getInstance().getSuspend(), new Item.OnStatusChangeListener() {
                            @Override
                            public void onSuspend() {
                                item.setAlpha(20);
                                itemArrayAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onSuspendFinish() {
                                item.setAlpha(255);
                                itemArrayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                return true;
            });
        }
    }

    /**
     * Shows the PTI button only when the stop button is enabled and no timer banner exists. With
     * PTI off it is gray and a tap sends MSG_START_PTI; with PTI on it is green and a tap sends
     * MSG_STOP_PTI. The state is read from Preferences at call time, so callers rerun this after
     * every start, stop or timer change.
     */
    private void updateFabPti() {
        if (LoneWorkerParameters.getInstance(getApplicationContext()).getButtonStopEnable() && snackbar == null) {
            if (!Preferences.getPtiStatus()) {
                fabPti.setImageResource(R.drawable.ic_pti_off);
                fabPti.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
                fabPti.setOnClickListener(arg0 -> sendMessage2Service(Constant.MSG_START_PTI));
            } else {
                fabPti.setImageResource(R.drawable.ic_pti_on);
                fabPti.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
                fabPti.setOnClickListener(arg0 -> sendMessage2Service(Constant.MSG_STOP_PTI));
            }
            fabPti.show();
        } else
            fabPti.hide();
    }


    /**
     * Dispatches replies from MainService on the main thread. Each handled code returns true and
     * unknown codes return false. Most warning dialogs are built every time but shown only when
     * isVisible is true.
     */
    @SuppressLint("BatteryLife")
    private class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.MSG_SMARTBAND_LOST: // smartband disconnected
                    // A checkbox layout sits in the dialog. OK with the box ticked sends
                    // MSG_STOP_SMARTBAND; OK without it, or cancelling, asks for the smartband
                    // state again, so the service can report the loss again.
                    View containerSmartband = LayoutInflater.from(MenuActivity.this).inflate(R.layout.checkbox, null);
                    CheckBox checkboxSmartband = containerSmartband.findViewById(R.id.skip);
                    AlertDialog alertDialogSmartband = new AlertDialog.Builder(MenuActivity.this)
                            .setView(containerSmartband)
                            .setTitle(getResources().getString(R.string.warning))
                            .setMessage(getString(R.string.smartband_disconnected_message))
                            .setPositiveButton("OK", (dialog, which) -> {
                                if (checkboxSmartband.isChecked())
                                    sendMessage2Service(Constant.MSG_STOP_SMARTBAND);
                                else
                                    sendMessage2Service(Constant.MSG_GET_SMARTBAND);
                            }).setOnCancelListener(dialog -> sendMessage2Service(Constant.MSG_GET_SMARTBAND))
                            .create();
                    if (isVisible)
                        alertDialogSmartband.show();
                    return true;
                case Constant.MSG_MEDALLION_LOST: // medallion disconnected
                    // Same pattern as the smartband case: a ticked box stops medallion monitoring,
                    // anything else queries it again.
                    View containerMedallion = LayoutInflater.from(MenuActivity.this).inflate(R.layout.checkbox, null);
                    CheckBox checkboxMedallion = containerMedallion.findViewById(R.id.skip);
                    AlertDialog alertDialogMedallion = new AlertDialog.Builder(MenuActivity.this)
                            .setView(containerMedallion)
                            .setTitle(getResources().getString(R.string.warning))
                            .setMessage(getString(R.string.medallion_disconnected_message))
                            .setPositiveButton("OK", (dialog, which) -> {
                                if (checkboxMedallion.isChecked())
                                    sendMessage2Service(Constant.MSG_STOP_MEDALLION);
                                else
                                    sendMessage2Service(Constant.MSG_GET_MEDALLION);
                            }).setOnCancelListener(dialog -> sendMessage2Service(Constant.MSG_GET_MEDALLION))
                            .create();
                    if (isVisible)
                        alertDialogMedallion.show();
                    return true;
                // Informational only; nothing is sent back, and the check is requested again only
                // when the service reconnects.
                case Constant.MSG_ERROR_PLAY_SERVICES: // play services error
                    AlertDialog alertDialogPlayServices = new AlertDialog.Builder(MenuActivity.this)
                            .setTitle(getResources().getString(R.string.warning))
                            .setMessage(getString(R.string.play_services_not_functioning_properly))
                            .setPositiveButton("OK", null)
                            .create();
                    if (isVisible) {
                        alertDialogPlayServices.show();
                        alertDialogPlayServices.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorPrimary));
                    }
                    return true;
                // Final step of the exit flow started from the menu: the activity finishes and its
                // task is removed from recents.
                case Constant.MSG_APP_EXITED: // finish application
                    finishAndRemoveTask();
                    return true;
                // Both states refresh the button, which reads the current PTI status from
                // Preferences.
                case Constant.MSG_PTI_STARTED:
                case Constant.MSG_PTI_STOPPED:
                    updateFabPti();
                    return true;
                // Open settings goes to the system location screen; returning triggers onResume,
                // which sends MSG_GET_LOCATION again. Cancelling requests it directly. All
                // settings dialogs here share request code 1.
                case Constant.MSG_LOCATION_DISABLED: // location disabled
                    AlertDialog alertDialogGpsAutorization = new AlertDialog.Builder(MenuActivity.this)
                            .setTitle(getResources().getString(R.string.warning))
                            .setMessage(getString(R.string.enable_location_message))
                            .setPositiveButton(getResources().getString(R.string.open_settings), (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 1);
                            })
                            .setOnCancelListener(dialog -> sendMessage2Service(Constant.MSG_GET_LOCATION))
                            .create();
                    if (isVisible) {
                        alertDialogGpsAutorization.show();
                        alertDialogGpsAutorization.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorPrimary));
                    }
                    return true;
                // Opens the system request to ignore battery optimisation for this package,
                // addressed with a package: URI. BatteryLife is suppressed because lint flags that
                // action.
                case Constant.MSG_APP_POWER_SAVE_WHITELIST: // battery optimizations
                    final String packageName = MenuActivity.this.getPackageName();
                    @SuppressLint("BatteryLife") AlertDialog alertDialogDozeAutorization = new AlertDialog.Builder(MenuActivity.this)
                            .setTitle(getResources().getString(R.string.warning))
                            .setMessage(getString(R.string.allow_background_activity))
                            .setPositiveButton(getResources().getString(R.string.open_settings), (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivityForResult(intent, 1);
                            })
                            .setOnCancelListener(dialog -> sendMessage2Service(Constant.MSG_GET_APP_POWER_WHITELIST))
                            .create();
                    if (isVisible) {
                        alertDialogDozeAutorization.show();
                        alertDialogDozeAutorization.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorPrimary));
                    }
                    return true;
                // Sends the user to the battery saver settings; cancelling asks the service for
                // the power save state again.
                case Constant.MSG_POWER_SAVE_MODE: // power save mode
                    AlertDialog alertDialogPowerSaveModeAutorization = new AlertDialog.Builder(MenuActivity.this)
                            .setTitle(getResources().getString(R.string.warning))
                            .setMessage(getString(R.string.remove_power_save_mode))
                            .setPositiveButton(getResources().getString(R.string.open_settings), (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                                startActivityForResult(intent, 1);
                            })
                            .setOnCancelListener(dialog -> sendMessage2Service(Constant.MSG_GET_POWER_SAVE_MODE))
                            .create();
                    if (isVisible) {
                        alertDialogPowerSaveModeAutorization.show();
                        alertDialogPowerSaveModeAutorization.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorPrimary));
                    }
                    return true;
                // Sends the user to the accessibility settings; cancelling asks the service for
                // the accessibility service state again.
                case Constant.MSG_ERROR_ACCESS_SERVICE: // accessibility service
                    AlertDialog alertDialogAccessServicesAutorization = new AlertDialog.Builder(MenuActivity.this)
                            .setTitle(getResources().getString(R.string.warning))
                            .setMessage(getString(R.string.access_service_not_functioning_properly))
                            .setPositiveButton(getResources().getString(R.string.open_settings), (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                startActivityForResult(intent, 1);
                            })
                            .setOnCancelListener(dialog -> sendMessage2Service(Constant.MSG_GET_ACCESS_SERVICE))
                            .create();
                    if (isVisible) {
                        alertDialogAccessServicesAutorization.show();
                        alertDialogAccessServicesAutorization.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorPrimary));
                    }
                    return true;
                case Constant.MSG_TIMER_STARTED:
                    // The duration prompt needs the on-phone timer setting and the flag. In every
                    // case control falls through to MSG_TIMER to refresh the banner.
                    if (LoneWorkerParameters.getInstance(MenuActivity.this).getTimerTimerOnPhone() && authModifyTimer) {
                        // arg1 is the running timer in seconds, used to preset the pickers: 5400
                        // gives hour 1 and minute 30.
                        final int val = msg.arg1;
                        AlertDialog timerChange = new AlertDialog.Builder(MenuActivity.this)
                                .setTitle(getResources().getString(R.string.safety_positive))
                                .setMessage(getResources().getString(R.string.change_duration))
                                .setNegativeButton(getResources().getString(R.string.no), null)
                                .setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, i) -> {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                                    View dialogView = getLayoutInflater().inflate(R.layout.timer_picker_view, null);
                                    builder.setView(dialogView);
                                    final NumberPicker hourPicker = dialogView.findViewById(R.id.picker_hour);
                                    final NumberPicker minPicker = dialogView.findViewById(R.id.picker_min);

                                    // The maximum is in minutes, so the hour picker's top value is
                                    // timerMax/60, and at that hour minutes stop at timerMax%60.
                                    // For example, 150 allows up to 2h30.
                                    final int timerMax = LoneWorkerParameters.getInstance().getTimerMaxTime();
                                    hourPicker.setMinValue(0);
                                    int time = (timerMax / 60);
                                    hourPicker.setMaxValue(time);
                                    hourPicker.setValue(val / 3600);

                                    minPicker.setMinValue(0);
                                    // The minute limit follows the preset hour, because the change
                                    // listener below fires only on later user changes.
                                    if (hourPicker.getValue() < time)
                                        minPicker.setMaxValue(59);
                                    else
                                        minPicker.setMaxValue(timerMax % 60);
                                    minPicker.setValue((val % 3600) / 60);
                                    hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                                        if (newVal == (timerMax / 60))
                                            minPicker.setMaxValue(timerMax % 60);
                                        else
                                            minPicker.setMaxValue(59);
                                    });

                                    builder.setTitle(getResources().getString(R.string.safety_positive));
                                    builder.setPositiveButton("OK", (dialog, id) -> {
                                        // 0h0m is refused with a toast; the dialog still closes,
                                        // as AlertDialog buttons dismiss it.
                                        if (hourPicker.getValue() == 0 && minPicker.getValue() == 0)
                                            Toast.makeText(MenuActivity.this, getResources().getString(R.string.invalid_duration) + " !", Toast.LENGTH_SHORT).show();
                                        else {
                                            // Stores the value and sends it in minutes as text, so
                                            // 1h30 becomes "90" in the bundle's data entry.
                                            LoneWorkerParameters.getInstance().setTimerValue(hourPicker.getValue() * 60 + minPicker.getValue());
                                            sendMessage2Service(Constant.MSG_START_TIMER, String.valueOf(hourPicker.getValue() * 60 + minPicker.getValue()));
                                            authModifyTimer = false;
                                        }
                                    });
                                    builder.setNegativeButton(MenuActivity.this.getResources().getString(R.string.cancel), (dialog, id) -> {
                                    });
                                    builder.create().show();
                                })
                                .create();
                        if (isVisible)
                            timerChange.show();
                    }
                    authModifyTimer = true;
                    // falls through to the timer display (no break)
                case Constant.MSG_TIMER:
                    // The banner is created once per timer, lasts indefinitely and cannot be
                    // swiped away; each later message only updates its text.
                    if (snackbar == null) {
                        snackbar = Snackbar.make(findViewById(R.id.layout), getResources().getString(R.string.safety_positive_enabled), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setBehavior(new NoSwipeBehavior());
                    }

                    // arg1 holds the remaining seconds, and the display drops leading zero units
                    // without padding: 3725 shows 1h2m5s, 3605 shows 1h0m5s, 125 shows 2m5s and 45
                    // shows 45s.
                    if (msg.arg1 > 0) {
                        View view = snackbar.getView();
                        TextView txtv = view.findViewById(R.id.snackbar_text);
                        view.setBackgroundColor(getResources().getColor(R.color.lime));
                        txtv.setTextSize(20);
                        txtv.setTextColor(getResources().getColor(R.color.colorPrimary));
                        int hours = msg.arg1 / 3600;
                        int minutes = msg.arg1 % 3600 / 60;
                        int seconds = msg.arg1 % 60;
                        if (hours > 0)
                            txtv.setText(getResources().getString(R.string.safety_positive_enabled_for) + " " + hours + "h" + minutes + "m" + seconds + "s");
                        else if (minutes > 0)
                            txtv.setText(getResources().getString(R.string.safety_positive_enabled_for) + " " + minutes + "m" + seconds + "s");
                        else
                            txtv.setText(getResources().getString(R.string.safety_positive_enabled_for) + " " + seconds + "s");
                        snackbar.show();
                    } else { //timer off
                        // Zero or less ends the banner; nulling it lets the next positive value
                        // build a fresh one and lets updateFabPti show the button again.
                        snackbar.dismiss();
                        snackbar = null;
                    }
                    // The button is hidden while a banner exists, so its visibility is recomputed
                    // after every banner change.
                    updateFabPti();
                    return true;
                case Constant.MSG_STATUS_UNKNOWN: // location indoor/outdoor unknown
                    // Unknown location gets white on red; indoor and outdoor below use the same
                    // lime and primary colours, differing only in the text taken from settings.
                    statusIndoorOutdoor.setVisibility(View.VISIBLE);
                    statusIndoorOutdoor.setText(LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackUnknownText());
                    statusIndoorOutdoor.setBackgroundColor(getResources().getColor(R.color.red));
                    statusIndoorOutdoor.setTextColor(getResources().getColor(R.color.white));
                    return true;
                case Constant.MSG_STATUS_INDOOR: // indoor
                    statusIndoorOutdoor.setVisibility(View.VISIBLE);
                    statusIndoorOutdoor.setText(LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackIndoorText());
                    statusIndoorOutdoor.setBackgroundColor(getResources().getColor(R.color.lime));
                    statusIndoorOutdoor.setTextColor(getResources().getColor(R.color.colorPrimary));
                    return true;
                case Constant.MSG_STATUS_OUTDOOR: // outdoor
                    statusIndoorOutdoor.setVisibility(View.VISIBLE);
                    statusIndoorOutdoor.setText(LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackOutdoorText());
                    statusIndoorOutdoor.setBackgroundColor(getResources().getColor(R.color.lime));
                    statusIndoorOutdoor.setTextColor(getResources().getColor(R.color.colorPrimary));
                    return true;
                case Constant.MSG_CLEAR_STATUS_INDOOR_OUTDOOR:
                    statusIndoorOutdoor.setVisibility(View.GONE);
                    return true;
                case 49: // subscription required
                    // Replaces the list with the subscription message and hides the button; a
                    // later updateFabPti call may show the button again.
                    showMessageUnauthorized();
                    if (fabPti != null)
                        fabPti.hide();
                    return true;
                case Constant.MSG_TIMER_STOPPED:
                    // Guarded because a stop can arrive when no banner was ever created.
                    if (snackbar != null) {
                        snackbar.dismiss();
                        snackbar = null;
                    }
                    updateFabPti();
                    return true;
                case Constant.MSG_START_PREALARM: // prealarm asked by an SMS ALERT=: its timeout confirms an SOS with the data
                    // The prealarm screen counts down for the configured prealarm duration and
                    // then sends MSG_SOS. It expects msg.obj to be a Bundle, whose data entry is
                    // passed along as metadata.
                    Intent prealarm = new Intent(MenuActivity.this, PrealarmActivity.class);
                    prealarm.putExtra("title_text", getResources().getString(R.string.sos_detected));
                    prealarm.putExtra("message_text", getResources().getString(R.string.alert_in));
                    prealarm.putExtra("slider1_text", getResources().getString(R.string.cancel));
                    prealarm.putExtra("show_circle_progress", true);
                    prealarm.putExtra("timeout", LoneWorkerParameters.getInstance().getPrealarmDuration());
                    prealarm.putExtra("msg_timeout", Constant.MSG_SOS);
                    prealarm.putExtra("metadata", ((Bundle) msg.obj).getString("data"));
                    startActivity(prealarm);
                    return true;
                case Constant.MSG_ERROR: // error message
                    // Only String payloads are used; any other type leaves the strip unchanged.
                    if(msg.obj.getClass() == String.class) {
                        if(((String) msg.obj).isEmpty()) {
                            tvError.setVisibility(View.GONE);
                            tvError.setText("");
                        }
                        else {
                            tvError.setVisibility(View.VISIBLE);
                            tvError.setText(((String) msg.obj));
                        }
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Hides the list and spinner and shows the subscription text built from three resource
     * strings, with the app name as title.
     */
    private void showMessageUnauthorized() {
        setTitle(getResources().getString(R.string.app_name));
        lv.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        String messageToDisplay = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.app_requires_subscription) + ". " + getResources().getString(R.string.contact_miverel);
        message.setText(messageToDisplay);
    }

    /**
     * Walks a fixed table of package name, label and description, keeping table order. Each
     * package that is installed gets a list item with its own icon; the rest are skipped.
     */
    private List<Item> getItemsApp() {
        final String[][] appList = {
                {"com.miverel.esafeme_picture", "Picture", getResources().getString(R.string.message_picture)},
                {"com.miverel.esafeme_text", "Text", getResources().getString(R.string.message_text)},
                {"com.miverel.esafeme_guard", "Guard", getResources().getString(R.string.message_guard)},
                {"com.miverel.esafeme_address", "Address", getResources().getString(R.string.message_address)},
                {"com.miverel.esafeme_forms", "Forms", getResources().getString(R.string.message_forms)},
                {"com.miverel.esafeme.timer", "Timer", getResources().getString(R.string.message_timer)}};
        List<Item> menuItems = new ArrayList<>();

        for (final String[] anAppList : appList) {
            try {
                // Serves only as an existence check: a package that is not installed throws
                // NameNotFoundException and the empty catch skips it.
                getPackageManager().getApplicationInfo(anAppList[0], 0);

                StringView appName = new StringView(anAppList[1], ContextCompat.getColor(this, R.color.colorPrimary));
                StringView appDesc = new StringView(anAppList[2], ContextCompat.getColor(this, R.color.colorPrimary));
                Drawable appIcon = getPackageManager().getApplicationIcon(anAppList[0]);
                Item appItem = new Item(appIcon, appName, appDesc);
                Item.OnClickListener onClickApp = () -> {
                    // The launch intent is looked up on each tap, so an app removed since the menu
                    // was built does nothing. The launcher extra and NEW_TASK are added before
                    // starting it.
                    Intent intentApp = getPackageManager().getLaunchIntentForPackage(anAppList[0]);
                    if (intentApp != null) {
                        intentApp.putExtra("launcher", "com.miverel.esafemepro");
                        intentApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentApp);
                    }
                };
                appItem.setOnClickListener(onClickApp);
                menuItems.add(appItem);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return menuItems;
    }

    /**
     * Scans the badge items for a title whose text equals "SOS" exactly, case included; a null
     * list or no match gives false.
     */
    private boolean isBadgeSosEnabled() {
        List<Item> tempMenu = MenuParameters.getInstance(this).getItemsBadge(this);
        if (tempMenu != null) {
            for (int i = 0; i < tempMenu.size(); i++) {
                Item item = tempMenu.get(i);
                if (item.getTitle().getText().equals("SOS")) return true;
            }
        }
        return false;
    }

    /**
     * Send message to the service with no data.
     *
     * @param command Command to send to the service.
     */
    private void sendMessage2Service(int command) {
        // Commands sent before connection, after disconnection or after onDestroy are dropped
        // without error.
        if (!isBound || mainService == null)
            return;

        try {
            Message msg = Message.obtain(null, command);
            // replyTo lets the service answer to this activity's handler; a RemoteException from a
            // dead service is swallowed.
            msg.replyTo = messenger;
            mainService.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Send message to the service with a data.
     *
     * @param command Command to send to the service.
     * @param data    Data to be sent with the command.
     */
    private void sendMessage2Service(int command, String data) {
        // An empty string falls back to the plain command with no bundle.
        if (data.isEmpty()) {
            sendMessage2Service(command);
            return;
        }

        if (!isBound || mainService == null)
            return;

        try {
            Bundle b = new Bundle();
            b.putString("data", data);
            // The text travels under the key data in a Bundle, with arg1 and arg2 both 0.
            Message msg = Message.obtain(null, command, 0, 0, b);
            mainService.send(msg);
        } catch (RemoteException e) {
        }
    }

    /*
     * Service connection.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "MainService is connected");
            isBound = true;
            mainService = new Messenger(service);
            sendMessage2Service(Constant.MSG_REGISTER_CLIENT);
            sendMessage2Service(Constant.MSG_GET_TIMER);
            sendMessage2Service(28);
            sendMessage2Service(Constant.MSG_GET_WIFI);
            sendMessage2Service(Constant.MSG_GET_ACCESS_SERVICE);
            sendMessage2Service(Constant.MSG_GET_POWER_SAVE_MODE);
            sendMessage2Service(Constant.MSG_GET_APP_POWER_WHITELIST);
            sendMessage2Service(Constant.MSG_GET_LOCATION);
            sendMessage2Service(Constant.MSG_GET_SMARTBAND);
            sendMessage2Service(Constant.MSG_GET_MEDALLION);
            sendMessage2Service(Constant.MSG_GET_PLAY_SERVICES);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i(TAG, "MainService is disconnected");
            isBound = false;
            mainService = null;
        }
    };

    /**
     * Snackbar behavior that disables swipe to dismiss
     */
    private static class NoSwipeBehavior extends BaseTransientBottomBar.Behavior {
        @Override
        public boolean canSwipeDismissView(View view) {
            return false;
        }
    }

    @Override
    public void onSettingsLoaded(Class<?> cls) {
        if(cls == MenuParameters.class) {
            Log.i(TAG, "Menu settings are loaded");
            updateMenu();
        }
        else if(cls == LoneWorkerParameters.class) {
            Log.i(TAG, "LoneWorker settings are loaded");
            updateFabPti();
        }
    }
}
