/*
 * A drop-in for android.util.Log at the four levels the app uses. Every call goes to logcat. The
 * preference is read again on each call, so switching it on or off takes effect from the next
 * message.
 */
package com.miverel.esafemepro.utils;

import com.hypertrack.hyperlog.HyperLog;
import com.miverel.esafemepro.app.Preferences;

/**
 * Logs to logcat, and also to HyperLog while Preferences.isHyperLog() is on.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        if (Preferences.isHyperLog()) {
            HyperLog.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        if (Preferences.isHyperLog()) {
            HyperLog.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        if (Preferences.isHyperLog()) {
            HyperLog.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        if (Preferences.isHyperLog()) {
            HyperLog.e(tag, msg);
        }
    }
}
