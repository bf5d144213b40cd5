/*
 * Holds what a menu entry shows (image, title, descriptor, alpha, SOS flag) and routes taps to up
 * to three listeners. onClick tells single from double clicks with SystemClock.elapsedRealtime,
 * which keeps counting through deep sleep and ignores wall-clock changes. onLongClick runs the
 * long-click listener. suspend blocks both until a timer on the main Looper clears the flag, so
 * the main thread must be looping for a suspension to end.
 */
package com.miverel.esafemepro.models;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A menu entry. A click runs the single-click listener; with a double-click listener, a second
 * click within DOUBLE_CLICK_DELAY ms runs that one. While suspended, clicks do nothing.
 */
public class Item {

    private static final long DOUBLE_CLICK_DELAY = 500L;

    public interface OnClickListener {
        void onClick();
    }

    public interface OnStatusChangeListener {
        void onSuspend();

        void onSuspendFinish();
    }

    private Drawable image = null;
    private StringView title = null;
    private StringView descriptor = null;
    private OnClickListener onClickListener = null;
    private OnClickListener onDoubleClickListener = null;
    private OnClickListener onLongClickListener = null;
    private boolean sos = false;
    /**
     * Starts at 255, so a new entry is drawn fully opaque. The setter does no range check.
     */
    private int alpha = 255;
    private boolean suspended = false;
    /**
     * A value of 0 means no first click is pending. A click sets it, and a completed double click
     * clears it.
     */
    private long lastClickTime = 0;

    public Item() {
    }

    public Item(Drawable image, StringView title, StringView descriptor) {
        this.image = image;
        this.title = title;
        this.descriptor = descriptor;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public StringView getTitle() {
        return title;
    }

    public void setTitle(StringView title) {
        this.title = title;
    }

    public StringView getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(StringView descriptor) {
        this.descriptor = descriptor;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnDoubleClickListener(OnClickListener onDoubleClickListener) {
        this.onDoubleClickListener = onDoubleClickListener;
    }

    public void setOnLongClickListener(OnClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public boolean isSos() {
        return sos;
    }

    public void setSos(boolean sos) {
        this.sos = sos;
    }

    /**
     * 0 (transparent) to 255 (opaque).
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * True when a listener ran.
     */
    public boolean onClick() {
        if (suspended) {
            return false;
        }
        // Double-click timing is tracked only when a double-click listener exists. Otherwise every
        // click goes straight to the single-click listener.
        if (onDoubleClickListener != null) {
            long now = SystemClock.elapsedRealtime();
            // Example: clicks at 1000 and 1400 ms differ by 400, which is within 500, so the
            // double-click listener runs. A click at 1600 instead of 1400 differs by 600, so it
            // counts as a new first click.
            if (lastClickTime != 0 && now - lastClickTime <= DOUBLE_CLICK_DELAY) {
                // Clearing the time makes a third quick click start a new pair instead of firing a
                // second double click.
                lastClickTime = 0;
                onDoubleClickListener.onClick();
                return true;
            }
            // Stored whether or not a single-click listener is set, so the next click can complete
            // a pair.
            lastClickTime = now;
        }
        // The first click of a pair reaches this point, so the single-click listener runs at once,
        // before any double click can follow.
        if (onClickListener != null) {
            onClickListener.onClick();
            return true;
        }
        return false;
    }

    /**
     * True when the long-click listener ran.
     */
    public boolean onLongClick() {
        if (suspended || onLongClickListener == null) {
            return false;
        }
        onLongClickListener.onClick();
        return true;
    }

    /**
     * Ignores clicks for the given time in ms; the listener hears the start and the end, on the
     * main thread.
     */
    public void suspend(int duration, OnStatusChangeListener listener) {
        // The listener is called without a null check, so it must not be null.
        suspended = true;
        // onSuspend runs synchronously on the calling thread. Only the end of the suspension is
        // posted to the main thread.
        listener.onSuspend();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            suspended = false;
            listener.onSuspendFinish();
        }, duration);
    }
}
