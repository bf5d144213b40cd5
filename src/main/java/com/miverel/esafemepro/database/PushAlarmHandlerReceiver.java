package com.miverel.esafemepro.database;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.miverel.esafemepro.models.PushAlarm;

import java.util.ArrayList;

/**
 * Carries PushAlarmHandler's answers to a listener on the thread of the given Handler.
 */
public class PushAlarmHandlerReceiver extends ResultReceiver {

    static final int RESULT_PUSH_ALARM_LOADED = 1;
    static final int RESULT_PUSH_ALARMS_LOADED = 2;
    static final int RESULT_PUSH_ALARMS_DELETED = 3;
    static final int RESULT_PUSH_ALARM_SAVED = 4;
    static final int RESULT_PUSH_ALARM_ACK = 5;
    static final int RESULT_PUSH_ALARM_ERROR = 6;

    static final String EXTRA_PUSH_ALARM = "push_alarm";
    static final String EXTRA_PUSH_ALARMS = "push_alarms";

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
        super(handler);
    }

    public void setListener(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver == null)
            return;
        switch (resultCode) {
            case RESULT_PUSH_ALARM_LOADED:
                receiver.onPushAlarmLoaded(resultData.getParcelable(EXTRA_PUSH_ALARM));
                break;
            case RESULT_PUSH_ALARMS_LOADED:
                receiver.onPushAlarmsLoaded(resultData.getParcelableArrayList(EXTRA_PUSH_ALARMS));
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
