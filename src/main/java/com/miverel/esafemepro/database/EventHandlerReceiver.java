/*
 * ResultReceiver that turns EventHandler's numeric result codes back into typed callbacks. With a
 * Handler given, onReceiveResult runs on that Handler's thread. The listener may be set or
 * replaced at any time.
 */
package com.miverel.esafemepro.database;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries EventHandler's answers to a listener on the thread of the given Handler.
 */
public class EventHandlerReceiver extends ResultReceiver {

    static final int RESULT_EVENT_SAVED = 1;
    static final int RESULT_EVENTS_COUNT = 2;

    static final String EXTRA_PRIORITY = "priority";
    static final String EXTRA_COUNT = "count";

    private Receiver receiver;

    public interface Receiver {
        void onEventSaved(int priority);

        /**
         * count is -1 when the store could not be read.
         */
        void onEventsCount(int count);
    }

    public EventHandlerReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Without a listener, answers are dropped, not queued for a later setListener.
        if (receiver == null)
            return;
        if (resultCode == RESULT_EVENT_SAVED) {
            // getInt returns 0 if the extra is missing; unknown result codes fall through and are
            // ignored.
            receiver.onEventSaved(resultData.getInt(EXTRA_PRIORITY));
        } else if (resultCode == RESULT_EVENTS_COUNT) {
            receiver.onEventsCount(resultData.getInt(EXTRA_COUNT));
        }
    }
}
