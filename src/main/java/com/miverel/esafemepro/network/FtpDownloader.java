/*
 * Downloads one APK named in the start intent from an FTP server into the shared Downloads
 * directory, then opens the system package installer on it. onStartCommand creates a Handler on
 * the main thread, and onHandleBlockingIntent runs the blocking transfer. The transfer's result is
 * shared with that Handler through mSuccess. A notification is shown while the transfer runs, and
 * a success or error toast is posted through the Handler after the installer has been launched or
 * skipped.
 */
package com.miverel.esafemepro.network;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.utils.BlockingIntentService;
import com.miverel.esafemepro.utils.Notification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpDownloader extends BlockingIntentService {
    private static final String TAG = FtpDownloader.class.getSimpleName();
    private Handler mHandler;
    /**
     * Reset at the start of each intent, then read by both the install step and the posted toast.
     */
    private boolean mSuccess = false;

    public FtpDownloader() {
        super("FtpDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A Handler built without a looper binds to the calling thread, and services receive
        // onStartCommand on the main thread, so the toast in onHandleBlockingIntent is shown on
        // the main thread.
        mHandler = new Handler();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleBlockingIntent(Intent intent) {

        String server = intent.getStringExtra("server");
        // Falls back to the standard FTP control port 21 when the intent carries no port.
        int port = intent.getIntExtra("port", 21);
        String username = intent.getStringExtra("username");
        String password = intent.getStringExtra("password");

        String label = intent.getStringExtra("label");
        String apk = intent.getStringExtra("apk");

        Notification notification = new Notification(getApplicationContext(), 4);
        notification.setContentTitle(getApplicationContext().getResources().getString(R.string.download_of) + " " + label);
        notification.setSmallIcon(R.drawable.download_anim);
        notification.start();

        mSuccess = false;

        FTPClient client = new FTPClient();
        try {
            File downloadDir = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS);
            File apkFile = new File(downloadDir, apk);
            // Rejects names that resolve outside Downloads once canonicalised, e.g. an apk of
            // "../x.apk"; the IOException goes to the catch below, so no connection is made and
            // mSuccess stays false.
            if (!apkFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                throw new IOException("invalid file name " + apk);
            }

            if (!client.isConnected()) {
                client.connect(server, port);
            }
            client.login(username, password);

            // Binary mode keeps the APK bytes unaltered, and passive mode makes the client open
            // the data connection itself.
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.setBufferSize(1024 * 1024);
            client.enterLocalPassiveMode();

            try (FileOutputStream os = new FileOutputStream(apkFile)) {
                Log.i(TAG, "download of file " + apk);
                // retrieveFile returns false when the server reports a failed transfer, so
                // mSuccess is true only when the transfer completed without an exception.
                mSuccess = client.retrieveFile(apk, os);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        notification.cancel();

        if (mSuccess) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + apk));
            } else {
                uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + apk));
            }
            // NEW_TASK is required because the activity is started from a service rather than an
            // activity.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(installIntent);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSuccess) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.download_complete), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.download_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
