/*
 * Alarm end screen bound to MainService: each slider sends its own request, and the screen stays
 * open until the service confirms with MSG_MODE_ALARM_STOPPED.
 */
package com.miverel.esafemepro.activities;

import android.os.Bundle;
import android.os.Message;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Constant;
import com.ncorti.slidetoact.SlideToActView;

/**
 * Shown while the alarm runs. One slider ends the alarm, the other ends it as a false alarm. The
 * screen closes when the service reports the alarm stopped.
 */
public class FinishedAlarmActivity extends ServiceClientActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finished_alarm);

        SlideToActView slideStop = findViewById(R.id.slide_stop_alarm);
        // Sliding does not close the screen itself. If the service is not connected, the request
        // is dropped and the screen stays.
        slideStop.setOnSlideCompleteListener(view -> sendMessage2Service(Constant.MSG_STOP_MODE_ALARM_MANUAL));
        SlideToActView slideFalseAlarm = findViewById(R.id.slide_false_alarm);
        slideFalseAlarm.setOnSlideCompleteListener(view -> sendMessage2Service(Constant.MSG_FALSE_ALARM));

        bindMainService();
    }

    @Override
    protected boolean handleMessage(Message msg) {
        if (msg.what == Constant.MSG_MODE_ALARM_STOPPED) {
            // The screen closes only on the service's confirmation, whichever slider was used.
            finish();
            return true;
        }
        return false;
    }
}
