/*
 * Holds the application's WindowManager so overlays can be removed whatever context created this
 * object. Views that are already detached are ignored.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Views added as windows of their own (overlays) through the application's window manager.
 */
public class OverlayView {

    private final WindowManager windowManager;

    public OverlayView(Context context) {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Removes the overlay, if it is still shown.
     */
    public void remove(View view) {
        // Without this check, removeView on a detached view throws IllegalArgumentException.
        if (view.isAttachedToWindow())
            windowManager.removeView(view);
    }
}
