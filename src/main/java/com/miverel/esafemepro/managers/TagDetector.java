/*
 * Registers activity lifecycle callbacks on the Application while started. Each resumed activity
 * gets NFC reader mode, which is switched off again when that activity pauses or when stop() runs.
 * Tag ids arrive on a binder thread, are turned into hex, and are then posted to the main thread,
 * where the listeners are called under the list's lock. The activity field records which activity
 * currently holds reader mode, so only that one is switched off.
 */
package com.miverel.esafemepro.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads location tags (NFC) and reports the id of each one read, in upper-case hex. The NFC reader
 * mode needs an activity in front, so it is turned on in each activity of the app while it is
 * resumed.
 */
public class TagDetector {
    private static final String TAG = TagDetector.class.getSimpleName();

    /**
     * Covers the A, B, F and V technologies, and skips the NDEF probe, because only the tag id is
     * read.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
            | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    private final Context context;
    private final List<ITagListener> listeners = new ArrayList<ITagListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only guards start() against registering the callbacks twice.
     */
    private boolean running = false;
    /**
     * The activity that currently has reader mode on, or null.
     */
    private Activity activity;

    public TagDetector(Context context) {
        this.context = context;
    }

    public final void addListener(ITagListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ITagListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        if (running) {
            return;
        }
        Log.i(TAG, "Start tag detection");
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        running = true;
    }

    public void stop() {
        Log.i(TAG, "Stop tag detection");
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Once the callbacks are unregistered, no onActivityPaused will arrive, so reader mode on
        // the front activity has to be switched off here.
        if (activity != null) {
            disableReaderMode(activity);
        }
        running = false;
    }

    private void disableReaderMode(Activity a) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(a);
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(a);
        }
        activity = null;
    }

    /**
     * Called on a binder thread: the listeners are told on the main thread.
     */
    private void onTagDiscovered(Tag tag) {
        // Each byte becomes two upper-case hex digits, and a negative byte is formatted as
        // unsigned: {0x04, (byte) 0xA1, 0x2F} gives "04A12F".
        StringBuilder id = new StringBuilder();
        for (byte b : tag.getId()) {
            id.append(String.format("%02X", b));
        }
        String tagId = id.toString();
        Log.i(TAG, "Tag " + tagId + " is read");
        handler.post(() -> {
            synchronized (listeners) {
                // A listener that adds or removes listeners from inside onTagDetected changes this
                // list mid-loop, which throws ConcurrentModificationException.
                for (ITagListener listener : listeners) {
                    listener.onTagDetected(tagId);
                }
            }
        });
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity a) {
            // No NFC on this device: nothing can be read
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(a);
            if (nfcAdapter != null) {
                // The callback is this class's own method, and no extras are passed.
                nfcAdapter.enableReaderMode(a, TagDetector.this::onTagDiscovered, READER_FLAGS, null);
                activity = a;
            }
        }

        @Override
        public void onActivityPaused(Activity a) {
            // A pause of any other activity leaves reader mode alone.
            if (a == activity) {
                disableReaderMode(a);
            }
        }

        // The remaining callbacks are required by the interface and have nothing to do.
        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    };

    //--------------------------------------------------------------------------------------------------
//	Listener
//--------------------------------------------------------------------------------------------------
    public interface ITagListener {
        /**
         * Called on the main thread with the id in upper-case hex, once for each read.
         */
        void onTagDetected(String id);
    }
}
