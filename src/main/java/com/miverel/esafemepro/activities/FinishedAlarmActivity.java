package com.miverel.esafemepro.activities;

import android.os.Bundle;
import android.os.Message;

import com.miverel.esafemepro.R;
import com.ncorti.slidetoact.SlideToActView;

/**
 * Shown while the alarm runs. One slider ends the alarm (message 41), the other ends it as a false
 * alarm (message 51). The screen closes when the service reports the alarm stopped (43).
 */
public class FinishedAlarmActivity extends ServiceClientActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finished_alarm);

        SlideToActView slideStop = findViewById(R.id.slide_stop_alarm);
        slideStop.setOnSlideCompleteListener(view -> sendMessage2Service(41));
        SlideToActView slideFalseAlarm = findViewById(R.id.slide_false_alarm);
        slideFalseAlarm.setOnSlideCompleteListener(view -> sendMessage2Service(51));

        bindMainService();
    }

    @Override
    protected boolean handleMessage(Message msg) {
        if (msg.what == 43) { // alarm stopped
            finish();
            return true;
        }
        return false;
    }
}
