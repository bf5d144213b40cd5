/*
 * Stand-in for HyperLog (com.hypertrack:hyperlog, not served): only the calls the app makes.
 * Lines at or above the set level are appended to hyperlog.log in the files dir of the context
 * given to initialize(); nothing is written before that.
 */
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HyperLog {

    private static File file = null;
    private static int logLevel = Log.WARN;

    public static synchronized void initialize(Context context) {
        file = new File(context.getApplicationContext().getFilesDir(), "hyperlog.log");
    }

    /**
     * One of android.util.Log's levels (VERBOSE to ASSERT).
     */
    public static synchronized void setLogLevel(int level) {
        logLevel = level;
    }

    public static void d(String tag, String message) {
        write(Log.DEBUG, "D", tag, message);
    }

    public static void i(String tag, String message) {
        write(Log.INFO, "I", tag, message);
    }

    public static void w(String tag, String message) {
        write(Log.WARN, "W", tag, message);
    }

    public static void e(String tag, String message) {
        write(Log.ERROR, "E", tag, message);
    }

    /**
     * HyperLog itself also prints each line to Logcat and keeps its lines in a database. This stub
     * writes only to the file, so nothing reaches Logcat.
     */
    private static synchronized void write(int level, String letter, String tag, String message) {
        if (file == null || level < logLevel) {
            return;
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(date + " " + letter + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("HyperLog", "Cannot write " + file + ": " + e.getMessage());
        }
    }
}
