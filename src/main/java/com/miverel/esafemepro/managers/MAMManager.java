/*
 * Keeps the device's applications in line with the list held by MamParameters, installing,
 * updating or removing at most one package per pass. start() registers a receiver for package add,
 * remove and replace broadcasts, a receiver for ACTION_PROCESS_APPS and a repeating two-minute
 * alarm, and each of these calls process(), which runs installApps(); stop() undoes all three.
 * installApps() walks the list until it meets the first package out of line, then either shows a
 * prompt or acts on that package and returns, so later packages wait for the next trigger. The
 * mamIsOk flag chooses between prompting and acting: ACTION_PROCESS_APPS clears it, and a pass
 * that reaches the end of the list sets it again.
 */
package com.miverel.esafemepro.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.AlertDialogActivity;
import com.miverel.esafemepro.models.MamApp;
import com.miverel.esafemepro.models.MamParameters;
import com.miverel.esafemepro.network.FtpDownloader;
import com.miverel.esafemepro.utils.Alarm;
import com.miverel.esafemepro.utils.PackageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MAMManager {
    private static final String TAG = MAMManager.class.getSimpleName();

    /**
     * Guarded by its own monitor in addListener, removeListener and the notification loop in
     * installApps(); listeners are called while that monitor is held.
     */
    private final List<IMAMListener> listeners = new ArrayList<>();
    /**
     * Set by start() and cleared by stop(), it lets start() tear down an earlier registration
     * first and makes stop() do nothing when not started.
     */
    private boolean running = false;

    /**
     * Broadcasting this action clears mamIsOk, so the pass it triggers acts on out-of-line
     * packages instead of only prompting.
     */
    public final static String ACTION_PROCESS_APPS = "com.miverel.esafemepro.PROCESS_APPS";
    private final static String ACTION_ALARM_PROCESS_APPS = "com.miverel.esafemepro.ALARM_PROCESS_APPS";

    private Context context;
    private PackageReceiver packageReceiver;
    private ProcessReceiver processReceiver;

    //Check periodically that all applications are in correct state
    private Alarm alarm = null;

    /**
     * Listener interface to handle MAM events.
     */
    public interface IMAMListener {
        void onBadStatusServerDetected(String pkg, int action, int versionCode);
    }

    /**
     * Add a MAM listener to receive events.
     */
    public final void addListener(final IMAMListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Remove an already registered listener.
     */
    public final void removeListener(final IMAMListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * While true, a pass that meets an out-of-line package only shows the update prompt; while
     * false, it deletes or installs that package. It starts true, so nothing is changed until
     * ACTION_PROCESS_APPS arrives.
     */
    private boolean mamIsOk = true;

    /**
     * Constructor
     */
    public MAMManager(final Context context) {
        this.context = context;
    }

    /**
     * Start the Mobile Application Manager
     */
    public void start() {
        Log.i(TAG, "start");

        if (running) {
            Log.i(TAG, "restart");
            // Stopping first avoids registering the receivers a second time and leaving the old
            // alarm running.
            stop();
        }

        //Register the package receiver
        packageReceiver = new PackageReceiver();
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, so the filter matches them only with this
        // scheme added.
        packageFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, packageFilter);

        //Register the process receiver
        processReceiver = new ProcessReceiver();
        IntentFilter processFilter = new IntentFilter(ACTION_PROCESS_APPS);
        context.registerReceiver(processReceiver, processFilter);

        //Alarm to check process every two minutes
        alarm = new Alarm(new Alarm.AlarmReceiverCallback() {
            @Override
            public void onAlarmReceived(Context context, Intent intent) {
                Log.i(TAG, "Alarm to check if there are still applications to install or remove is triggered");
                process();
            }
        });

        // The alarm repeats every 1000 * 60 * 2 = 120000 ms, so out-of-line packages are retried
        // without any broadcast, for example once Wi-Fi is back for a Wi-Fi-only app.
        alarm.startRepeating(context, 0L, 1000L * 60 * 2, ACTION_ALARM_PROCESS_APPS);

        running = true;
    }

    /**
     * Stop the Mobile Application Manager
     */
    public void stop() {
        Log.i(TAG, "stop");

        if (!running) {
            return;
        }

        //Cancel the process alarm
        if (alarm != null) {
            // Each resource is released only if it is held and is then nulled, so a second stop()
            // cannot release it again.
            alarm.cancel(context);
            alarm = null;
        }

        //Unregister the package receiver
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

        //Unregister the process receiver
        if (processReceiver != null) {
            context.unregisterReceiver(processReceiver);
            processReceiver = null;
        }

        running = false;
    }

    private class PackageReceiver extends BroadcastReceiver {
        /**
         * This is called with the intent for package events
         * @param context the receiving context
         * @param intent the received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any package change on the device triggers a pass, not only changes to managed
            // packages; installApps() re-checks the whole list anyway.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                    || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
                    || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                process();
            }
        }
    }

    private class ProcessReceiver extends BroadcastReceiver {
        /**
         * This is called with the intent for process service
         * @param context the receiving context
         * @param intent the received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_PROCESS_APPS)) {
                // Clearing the flag before process() makes this pass act on the first out-of-line
                // package instead of showing the prompt.
                mamIsOk = false;
                process();
            }
        }
    }

    /**
     * Walks the list in order. For a package in its wanted state whose server status is false, it
     * tells the listeners, sets the status and writes the parameters, so each package is reported
     * once. At the first package not in its wanted state, it returns after a single action. A null
     * or empty list does nothing and leaves mamIsOk unchanged.
     */
    private void installApps() {
        List<MamApp> applications = MamParameters.getInstance(context).getApplications();

        if (applications != null) {
            for (int i = 0; i < applications.size(); i++) {
                MamApp application = applications.get(i);

                //The application is installed (with good version code !)
                if (isApplicationStatusCorrect(context, application)) {
                    if (!application.isStatusServer()) {
                        Log.i(TAG, "Bad status server for package " + application.getPkg());
                        synchronized(listeners) {
                            for (IMAMListener listener : listeners) {
                                listener.onBadStatusServerDetected(application.getPkg(), application.getAction(), application.getVersionCode());
                            }
                        }

                        MamParameters.getInstance(context).setApplicationStatusServer(application.getPkg(), true);

                        MamParameters.getInstance(context).write(context);
                    }
                } else {//The application is not installed (or with bad version code !)
                    if (mamIsOk) {
                        //Ask the user to update the applications
                        Intent dummyIntent = new Intent(context, AlertDialogActivity.class);

                        // The prompt activity gets its title, message, positive button label and
                        // an integer extra through this bundle.
                        Bundle args = new Bundle();
                        args.putString("title", context.getResources().getString(R.string.update_applications));
                        args.putString("message", context.getResources().getString(R.string.popup_install));
                        args.putString("button_positive", "OK");
                        args.putInt("msg_button_positive", 42);

                        dummyIntent.putExtras(args);

                        dummyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(dummyIntent);

                        // Returning ends the pass at the first out-of-line package, so one prompt
                        // is shown per pass, not one per package.
                        return;
                    }
                    else {
                        // These two packages are removed whenever present, whatever their action
                        // value; this matches isApplicationStatusCorrect(), which counts them
                        // correct only when absent.
                        if (application.getPkg().equals("com.miverel.esafeme.menu") || application.getPkg().equals("com.miverel.esafeme.loneworker")) {
                            //uninstall "esafeme" and/or "esafeme lone worker" application if needed
                            Log.i(TAG, "Package " + application.getPkg() + " will be deleted");
                            PackageUtil.delete(context, application.getPkg());
                            return;
                        }
                        else {
                            // Action 0 removes and actions 1 or 2 install or update. Any other
                            // action does nothing here, and the loop moves on to the next package.
                            if (application.getAction() == 0) {
                                Log.i(TAG, "Package " + application.getPkg() + " will be deleted");
                                PackageUtil.delete(context, application.getPkg());

                                return;
                            } else if (application.getAction() == 1 || application.getAction() == 2) {
                                installApp(application);

                                return;
                            }
                        }
                    }
                }

                // Reached only when no earlier package made the pass return; for a list of 3 this
                // runs at i = 2.
                if (applications.size() > 0 && i == applications.size() - 1) {
                    Log.i(TAG, context.getResources().getString(R.string.all_applications_installed));

                    if (!mamIsOk) {
                        // The toast is posted to the main looper so it is shown on the main thread
                        // whichever thread runs the pass. It appears only when the pass was
                        // acting, that is when mamIsOk was false.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.all_applications_installed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    mamIsOk = true;
                }
            }
        }

    }

    /**
     * Installs from a cached APK when a file with the wanted version code is already in the
     * Downloads folder. Otherwise it starts the FtpDownloader service, and a later pass installs
     * the package if the file is then found there.
     */
    private void installApp(MamApp application) {
        //The apk is already in the download folder
        if (isApkInDownloadDirectory(application.getApk(), application.getVersionCode())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri applicationUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                applicationUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + application.getApk()));
            }
            else {
                applicationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + application.getApk()));
            }

            // addFlags keeps the read grant set above. NEW_TASK is needed because the context may
            // not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(applicationUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
        else {
            // Equivalent to !isOnlyWifi() || isWifiConnected(): a Wi-Fi-only app on mobile data is
            // skipped and retried on a later pass.
            if (application.isOnlyWifi() == false || (application.isOnlyWifi() && isWifiConnected(context))) {
                Log.i(TAG, "Package " + application.getPkg() + " will be installed");

                // The server, port and credentials come from MamParameters on every call, so
                // changes to them apply to the next download.
                Intent i = new Intent(context, FtpDownloader.class);
                i.putExtra("server", MamParameters.getInstance(context).getServer());
                i.putExtra("port", MamParameters.getInstance(context).getPort());
                i.putExtra("username", MamParameters.getInstance(context).getUserName());
                i.putExtra("password", MamParameters.getInstance(context).getPassword());
                i.putExtra("label", application.getLabel());
                i.putExtra("apk", application.getApk());

                context.startService(i);
            }
        }
    }

    private void process() {
        installApps();
    }

    /**
     * Decides whether a package is in its wanted state. The two listed packages count as correct
     * only when absent. For other packages, action 0 is correct when getVersionCode returns -1,
     * and actions 1 and 2 are correct when the installed code equals the wanted one. For example,
     * wanted 12 with 11 installed gives false, and the package gets installed. Any other action
     * returns false.
     */
    private boolean isApplicationStatusCorrect(Context context, MamApp application) {
        int versionCodeInContext = -1;
        boolean ret = false;

        if (application.getPkg().equals("com.miverel.esafeme.menu") || application.getPkg().equals("com.miverel.esafeme.loneworker")) {
            try {
                context.getPackageManager().getPackageInfo(application.getPkg(), 0);
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                return true;
            }
        }
        else {
            versionCodeInContext = PackageUtil.getVersionCode(context, application.getPkg());

            if (application.getAction() == 0/*MAM Uninstall*/) {
                return (versionCodeInContext == -1);
            } else if (application.getAction() == 1 /*MAM Install*/ || application.getAction() == 2 /*MAM Update*/) {
                return (versionCodeInContext == application.getVersionCode());
            }
        }

        return ret;
    }

    private boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network the info is null, which counts as not Wi-Fi.
        return (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private boolean isApkInDownloadDirectory(String filename, int versionCode) {
        PackageManager packageManager = context.getPackageManager();
        // getPackageArchiveInfo returns null for a missing or unreadable file, so either case
        // gives false, as does a version code mismatch.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + filename, 0);
        return (packageInfo !=  null && packageInfo.versionCode == versionCode);
    }
}
