/*
 * Keeps only the last lock acquired; release() frees it if still held and forgets it.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a wake lock of the given level and flags. A lock that wakes the screen
 * (ACQUIRE_CAUSES_WAKEUP) is held for a few seconds only, as its caller never releases it;
 * any other lock is held until release().
 */
public class Wakelock {

    private static final long WAKEUP_TIMEOUT_MS = 10000;

    private final Context context;
    private PowerManager.WakeLock wakeLock;

    public Wakelock(Context context) {
        this.context = context;
    }

    public void acquire(int levelAndFlags) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A new lock is made on every acquire and replaces the field; all locks share one tag.
        wakeLock = powerManager.newWakeLock(levelAndFlags, "esafemepro:wakelock");
        // Example: SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP ends after 10000 ms, while
        // PARTIAL_WAKE_LOCK alone is held until release().
        if ((levelAndFlags & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0)
            wakeLock.acquire(WAKEUP_TIMEOUT_MS);
        else
            wakeLock.acquire();
    }

    public void release() {
        // isHeld() covers a timed lock that has already expired, since releasing a lock that is
        // not held throws.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = null;
    }
}
