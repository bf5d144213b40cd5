package com.miverel.esafemepro.activities;

import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.miverel.esafemepro.R;

/**
 * Admin screen: asks the service for what only it knows (battery 16 → 17/18, Wi-Fi BSSID 33 → 34,
 * accelerometer log 38 → 39/40) and shows the answers. Its button switches the log (37).
 */
public class AdminActivity extends ServiceClientActivity {

    private TextView tvBattery;
    private TextView tvWifiBssid;
    private TextView tvAccLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        tvBattery = findViewById(R.id.tv_battery);
        tvWifiBssid = findViewById(R.id.tv_wifi_bssid);
        tvAccLog = findViewById(R.id.tv_acc_log);
        Button btnAccLog = findViewById(R.id.btn_acc_log);
        btnAccLog.setOnClickListener(v -> sendMessage2Service(37));

        bindMainService();
    }

    @Override
    protected void onServiceConnected() {
        sendMessage2Service(16);
        sendMessage2Service(33);
        sendMessage2Service(38);
    }

    @Override
    protected boolean handleMessage(Message msg) {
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
