/*
 * Reports two separate signals to one callback. A ContentObserver on the secure setting that lists
 * enabled accessibility services drives enabled and disabled. An AccessibilityStateChangeListener
 * drives available and unavailable. The enabled field is shared between listen() and the observer,
 * which runs on the main looper. unlisten() removes both registrations.
 */
package com.miverel.esafemepro.utils;

import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

/**
 * Watches the app's accessibility service. Enabled: the user has switched it on in the system
 * settings. Available: accessibility is running on the device, so the service can work.
 */
public class AccessibilityServiceStatusListener {

    public interface IAccessibilityServiceStatusListener {
        void onAccessibilityServiceEnabled();

        void onAccessibilityServiceDisabled();

        void onAccessibilityServiceAvailable();

        void onAccessibilityServiceUnavailable();
    }

    private final Context context;
    private final AccessibilityManager accessibilityManager;
    private ContentObserver observer;
    /**
     * Last state reported, so that a change of another app's service is not reported.
     */
    private boolean enabled;
    private AccessibilityManager.AccessibilityStateChangeListener stateListener;

    public AccessibilityServiceStatusListener(Context context) {
        this.context = context;
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Reports each later change of the two states.
     */
    public void listen(final IAccessibilityServiceStatusListener listener) {
        // Seeds the last reported state, so the first settings change is compared with the state
        // at registration and not reported blindly.
        enabled = isAccessibilityServiceEnabled();
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                if (isAccessibilityServiceEnabled() == enabled)
                    return;
                // A plain flip is enough, because the check above has shown that the new state
                // differs from the old one.
                enabled = !enabled;
                if (enabled)
                    listener.onAccessibilityServiceEnabled();
                else
                    listener.onAccessibilityServiceDisabled();
            }
        };
        // With false, only this exact setting URI is watched and not the URIs below it.
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false, observer);

        // The lambda's enabled parameter hides the field. It is the system-wide accessibility
        // state, and the field is left untouched here.
        stateListener = enabled -> {
            if (enabled)
                listener.onAccessibilityServiceAvailable();
            else
                listener.onAccessibilityServiceUnavailable();
        };
        accessibilityManager.addAccessibilityStateChangeListener(stateListener);
    }

    /**
     * Each registration is removed at most once, so a call before listen() or a second call does
     * nothing.
     */
    public void unlisten() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        if (stateListener != null) {
            accessibilityManager.removeAccessibilityStateChangeListener(stateListener);
            stateListener = null;
        }
    }

    public boolean isAccessibilityServiceAvailable() {
        return accessibilityManager.isEnabled();
    }

    /**
     * True when a service of this app is in the list of services the user has enabled.
     */
    public boolean isAccessibilityServiceEnabled() {
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services))
            return false;
        // The setting is a colon-separated list of flattened component names such as pkg/cls. An
        // entry that does not parse gives null and is skipped.
        for (String service : services.split(":")) {
            ComponentName component = ComponentName.unflattenFromString(service);
            // Any service of this package matches, whatever its class.
            if (component != null && component.getPackageName().equals(context.getPackageName()))
                return true;
        }
        return false;
    }
}
