/*
 * Tests the screen that hands one file of the app's files directory to the app that asked for it.
 * request() builds the activity with a filename extra, requires it to finish during onCreate and
 * returns its shadow so the result can be read.
 */
package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileProviderActivityTest {

    /** Starts the activity as a companion app does, asking for the given file name. */
    private static ShadowActivity request(String filename) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileProviderActivity.class).putExtra("filename", filename);
        // Only create() runs, so the result must already be set and the activity must already be
        // finishing when onCreate returns.
        Activity activity = Robolectric.buildActivity(FileProviderActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    @Test
    public void fileOfTheFilesDirIsSharedForReading() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new File(app.getFilesDir(), "report.txt").createNewFile();

        ShadowActivity result = request("report.txt");

        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Intent data = result.getResultIntent();
        Uri uri = data.getData();
        // The URI uses the content scheme and the app's fileprovider authority under the files
        // path. The result carries FLAG_GRANT_READ_URI_PERMISSION so the caller can read the file.
        assertEquals("content", uri.getScheme());
        assertEquals("com.miverel.esafemepro.fileprovider", uri.getAuthority());
        assertEquals("/files/report.txt", uri.getPath());
        assertTrue((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pathOutsideTheFilesDirIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The file really exists one level up, so the refusal comes from the name leaving the
        // files directory, not from a missing file.
        new File(app.getFilesDir().getParentFile(), "secret.txt").createNewFile();

        ShadowActivity result = request("../secret.txt");

        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        // The refusal still sets a result intent, only without data.
        assertNull(result.getResultIntent().getData());
    }
}
