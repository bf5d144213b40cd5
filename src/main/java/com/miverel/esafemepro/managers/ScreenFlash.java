/*
 * Shows a full-screen overlay window and switches its background between white and transparent
 * every half period, as a loop on the main looper that posts itself again. start() and stop() only
 * post work to that looper, so they can be called from any thread, and their effects run in call
 * order. The view field is the single shared state: it is non-null exactly while the overlay is
 * attached.
 */
package com.miverel.esafemepro.managers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.miverel.esafemepro.utils.OverlayView;

/**
 * Flashes the whole screen white at 1 Hz through an overlay window that lets touches through,
 * until stop().
 */
public class ScreenFlash {

    /**
     * With 500 ms, one white phase plus one transparent phase makes a 1 s cycle.
     */
    private static final long HALF_PERIOD_MS = 500;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;
    /**
     * stop() does not reset this, so after a restart the first phase can be white or transparent.
     */
    private boolean lit = false;

    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            lit = !lit;
            view.setBackgroundColor(lit ? Color.WHITE : Color.TRANSPARENT);
            // The loop never ends by itself; only removeCallbacks in stop() breaks it.
            handler.postDelayed(this, HALF_PERIOD_MS);
        }
    };

    public ScreenFlash(Context context) {
        this.context = context;
    }

    public void start() {
        handler.post(() -> {
            // A second start() while flashing does nothing, so there is never more than one
            // overlay or more than one blink loop.
            if (view != null)
                return;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // The application context keeps the window from being tied to any activity.
            view = new View(context.getApplicationContext());
            WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.addView(view, params);
            handler.post(blink);
        });
    }

    public void stop() {
        handler.post(() -> {
            // Runs on the same looper as blink, so once it is removed no blink can still touch the
            // view being taken down.
            handler.removeCallbacks(blink);
            if (view != null) {
                new OverlayView(context).remove(view);
                // Cleared so that a later start() adds a fresh overlay.
                view = null;
            }
        });
    }
}
