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
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.services.MainService;

/**
 * Dialog opened by the service and the controller with the extras title, message, button_positive
 * and, optionally, msg_button_positive. While bound to MainService, reply 11 replaces the message
 * and reply 19 closes the dialog. The button sends msg_button_positive, when given, then closes.
 */
public class AlertDialogActivity extends AppCompatActivity {

    private Messenger mainService;
    private boolean isBound = false;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new IncomingHandlerCallback()));
    private TextView tvMessage;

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
        setContentView(R.layout.activity_alert_dialog);
        setFinishOnTouchOutside(false);

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        setTitle(extras.getString("title", ""));
        tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(extras.getString("message", ""));
        Button btnPositive = findViewById(R.id.btn_positive);
        btnPositive.setText(extras.getString("button_positive", "OK"));
        int msgButtonPositive = extras.getInt("msg_button_positive", -1);
        btnPositive.setOnClickListener(v -> {
            if (msgButtonPositive != -1)
                sendMessage2Service(msgButtonPositive);
            finish();
        });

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
            switch (msg.what) {
                case 11: // new text for the message
                    if (msg.obj instanceof String)
                        tvMessage.setText((String) msg.obj);
                    return true;
                case 19: // close
                    finish();
                    return true;
                default:
                    return false;
            }
        }
    }
}
