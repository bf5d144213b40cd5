/*
 * Lets another app take a file from this app's private files directory. The caller names the file
 * in the "filename" extra, and the activity answers through setResult with a content URI that
 * carries a temporary read grant, or with RESULT_CANCELED. It shows nothing and finishes inside
 * onCreate, so every path sets its result before finish() runs.
 */
package com.miverel.esafemepro.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class FileProviderActivity extends AppCompatActivity {
    private static final String TAG = FileProviderActivity.class.getSimpleName();

    private Intent mResultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResultIntent = new Intent();
        Uri uri = null;

        String filename = getIntent().getStringExtra("filename");
        if (filename != null) {
            File newFile = new File(getFilesDir(), filename);

            // Canonical paths resolve ".." and links, so a name like "../shared_prefs/a.xml" ends
            // up outside the files directory and is refused before any URI is made.
            if (isInsideDirectory(getFilesDir(), newFile)) {
                try {
                    uri = FileProvider.getUriForFile(this, "com.miverel.esafemepro.fileprovider", newFile);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.e(TAG, "The selected file can't be shared: " + filename);
                }
            } else {
                Log.e(TAG, "The selected file can't be shared: " + filename);
            }

            if (uri != null) {
                // Without this flag the receiving app would get the URI but no permission to open
                // it through the provider.
                mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                mResultIntent.setDataAndType(uri, getContentResolver().getType(uri));

                // Set the result
                this.setResult(Activity.RESULT_OK, mResultIntent);
            } else {
                mResultIntent.setDataAndType(null, "");
                this.setResult(Activity.RESULT_CANCELED, mResultIntent);
            }
        }else{
            mResultIntent.setDataAndType(null, "");
            this.setResult(Activity.RESULT_CANCELED, mResultIntent);
        }

        finish();
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String directoryPath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator stops a sibling such as ".../files2/a" from passing the
            // prefix test against ".../files", and also refuses the directory itself. An
            // IOException while resolving counts as outside.
            return filePath.startsWith(directoryPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
