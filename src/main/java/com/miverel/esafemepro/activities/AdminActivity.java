/*
 * Admin status screen bound to MainService through ServiceClientActivity. Once registered, it
 * requests the battery state, the Wi-Fi BSSID and the accelerometer log state. handleMessage then
 * writes each reply into its own text view as it arrives. Replies come asynchronously and in any
 * order, and each one updates only its own view.
 */
package com.miverel.esafemepro.activities;

import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Constant;

/**
 * Admin screen: asks the service for what only it knows (battery, Wi-Fi BSSID, accelerometer log)
 * and shows the answers. Its button switches the log.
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
        // A tap before the service is connected is dropped by sendMessage2Service, so the button
        // does nothing until binding succeeds.
        btnAccLog.setOnClickListener(v -> sendMessage2Service(Constant.MSG_LOG_ACC));

        bindMainService();
    }

    @Override
    protected void onServiceConnected() {
        // The base class has already sent MSG_REGISTER_CLIENT on this connection, so these
        // requests go out after registration.
        sendMessage2Service(Constant.MSG_GET_BAT);
        sendMessage2Service(Constant.MSG_GET_WIFI_BSSID);
        sendMessage2Service(Constant.MSG_GET_LOG_ACC);
    }

    @Override
    protected boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Constant.MSG_LOW_BAT:
                tvBattery.setText(R.string.battery_low);
                return true;
            case Constant.MSG_NO_LOW_BAT:
                tvBattery.setText(R.string.battery_ok);
                return true;
            case Constant.MSG_WIFI_BSSID:
                // A null BSSID clears the view instead of leaving the previous value shown.
                tvWifiBssid.setText(msg.obj != null ? (String) msg.obj : "");
                return true;
            case Constant.MSG_LOG_ACC_IN_PROGRESS:
                tvAccLog.setText(R.string.acc_log_in_progress);
                return true;
            case Constant.MSG_NO_LOG_ACC:
                tvAccLog.setText(R.string.no_acc_log);
                return true;
            default:
                return false;
        }
    }
}
