package com.miverel.esafemepro.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.services.MainService;
import com.ncorti.slidetoact.SlideToActView;

/**
 * Shown while the alarm runs. One slider ends the alarm (message 41), the other ends it as a false
 * alarm (message 51). The screen closes when the service reports the alarm stopped (43).
 */
public class FinishedAlarmActivity extends AppCompatActivity {

    private Messenger mainService;
    private boolean isBound = false;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new IncomingHandlerCallback()));

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            isBound = true;
            mainService = new Messenger(serviceBinder);
            sendMessage2Service(1);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
            mainService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finished_alarm);

        SlideToActView slideStop = findViewById(R.id.slide_stop_alarm);
        slideStop.setOnSlideCompleteListener(view -> sendMessage2Service(41));
        SlideToActView slideFalseAlarm = findViewById(R.id.slide_false_alarm);
        slideFalseAlarm.setOnSlideCompleteListener(view -> sendMessage2Service(51));

        // Flags 0 binds only to a MainService that is already running.
        bindService(new Intent(this, MainService.class), serviceConnection, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isBound) {
            sendMessage2Service(2);
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    private void sendMessage2Service(int what) {
        if (!isBound || mainService == null)
            return;
        try {
            Message message = Message.obtain(null, what);
            message.replyTo = messenger;
            mainService.send(message);
        } catch (RemoteException ignored) {
        }
    }

    private class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 43) { // alarm stopped
                finish();
                return true;
            }
            return false;
        }
    }
}
