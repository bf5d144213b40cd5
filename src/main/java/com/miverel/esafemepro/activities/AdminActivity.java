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
 * Admin screen: asks the service for what only it knows (battery 16 → 17/18, Wi-Fi BSSID 33 → 34,
 * accelerometer log 38 → 39/40) and shows the answers. Its button switches the log (37).
 */
public class AdminActivity extends AppCompatActivity {

    private Messenger mainService;
    private boolean isBound = false;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new IncomingHandlerCallback()));
    private TextView tvBattery;
    private TextView tvWifiBssid;
    private TextView tvAccLog;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            isBound = true;
            mainService = new Messenger(serviceBinder);
            sendMessage2Service(1);
            sendMessage2Service(16);
            sendMessage2Service(33);
            sendMessage2Service(38);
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
        setContentView(R.layout.activity_admin);
        tvBattery = findViewById(R.id.tv_battery);
        tvWifiBssid = findViewById(R.id.tv_wifi_bssid);
        tvAccLog = findViewById(R.id.tv_acc_log);
        Button btnAccLog = findViewById(R.id.btn_acc_log);
        btnAccLog.setOnClickListener(v -> sendMessage2Service(37));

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
                case 17:
                    tvBattery.setText(R.string.battery_low);
                    return true;
                case 18:
                    tvBattery.setText(R.string.battery_ok);
                    return true;
                case 34:
                    tvWifiBssid.setText(msg.obj != null ? (String) msg.obj : "");
                    return true;
                case 39:
                    tvAccLog.setText(R.string.acc_log_in_progress);
                    return true;
                case 40:
                    tvAccLog.setText(R.string.no_acc_log);
                    return true;
                default:
                    return false;
            }
        }
    }
}
