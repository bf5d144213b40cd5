/*
 * Moves result codes and their payloads onto the thread of a caller-supplied Handler, then turns
 * each code into one call on the registered Receiver. send only posts a Runnable. onReceiveResult
 * runs later on that Handler's thread, so the Receiver is always called there and never on the
 * sender's thread.
 */
package com.miverel.esafemepro.database;

import android.os.Handler;

import com.miverel.esafemepro.models.PushAlarm;

import java.util.ArrayList;

/**
 * Carries PushAlarmHandler's answers to a listener on the thread of the given Handler.
 */
public class PushAlarmHandlerReceiver {

    /**
     * Codes passed to send. Any value outside 1 to 5, RESULT_PUSH_ALARM_ERROR included, reaches
     * onPushAlarmError through the default branch.
     */
    static final int RESULT_PUSH_ALARM_LOADED = 1;
    static final int RESULT_PUSH_ALARMS_LOADED = 2;
    static final int RESULT_PUSH_ALARMS_DELETED = 3;
    static final int RESULT_PUSH_ALARM_SAVED = 4;
    static final int RESULT_PUSH_ALARM_ACK = 5;
    static final int RESULT_PUSH_ALARM_ERROR = 6;

    private final Handler handler;
    /**
     * Not final, because setListener may replace or clear it at any time. The value read when a
     * posted result runs is the one that gets called.
     */
    private Receiver receiver;

    public interface Receiver {
        /**
         * pushAlarm is the oldest alarm not yet acknowledged, or null if there is none.
         */
        void onPushAlarmLoaded(PushAlarm pushAlarm);

        void onPushAlarmsLoaded(ArrayList<PushAlarm> pushAlarms);

        void onPushAlarmsDeleted();

        void onPushAlarmSaved();

        void onPushAlarmAck();

        void onPushAlarmError();
    }

    public PushAlarmHandlerReceiver(Handler handler) {
        this.handler = handler;
    }

    public void setListener(Receiver receiver) {
        this.receiver = receiver;
    }

    /**
     * result is the PushAlarm or the list for the two loads, null otherwise.
     */
    void send(final int resultCode, final Object result) {
        handler.post(() -> onReceiveResult(resultCode, result));
    }

    @SuppressWarnings("unchecked")
    private void onReceiveResult(int resultCode, Object result) {
        // A result that arrives while no listener is set is dropped, not kept for a later
        // listener.
        if (receiver == null)
            return;
        switch (resultCode) {
            case RESULT_PUSH_ALARM_LOADED:
                receiver.onPushAlarmLoaded((PushAlarm) result);
                break;
            case RESULT_PUSH_ALARMS_LOADED:
                receiver.onPushAlarmsLoaded((ArrayList<PushAlarm>) result);
                break;
            case RESULT_PUSH_ALARMS_DELETED:
                receiver.onPushAlarmsDeleted();
                break;
            case RESULT_PUSH_ALARM_SAVED:
                receiver.onPushAlarmSaved();
                break;
            case RESULT_PUSH_ALARM_ACK:
                receiver.onPushAlarmAck();
                break;
            default:
                receiver.onPushAlarmError();
                break;
        }
    }
}
