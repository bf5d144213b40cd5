/*
 * Generic message dialog: its text comes from intent extras, and while MainService is reachable
 * the service can rewrite the message or close the dialog through handleMessage. Touches outside
 * are ignored, so the positive button is the only way the user can leave.
 */
package com.miverel.esafemepro.activities;

import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Constant;

/**
 * Dialog opened by the service and the controller with the extras title, message, button_positive
 * and, optionally, msg_button_positive. While bound to MainService, MSG_SHOW_MESSAGE replaces the
 * message and MSG_CLOSE_MESSAGE closes the dialog. The button sends msg_button_positive, when
 * given, then closes.
 */
public class AlertDialogActivity extends ServiceClientActivity {

    private TextView tvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        setFinishOnTouchOutside(false);

        // Started without extras, the dialog falls back to an empty title and message and an OK
        // button.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        setTitle(extras.getString("title", ""));
        tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(extras.getString("message", ""));
        Button btnPositive = findViewById(R.id.btn_positive);
        btnPositive.setText(extras.getString("button_positive", "OK"));
        // -1 marks that the button has no service message. Any other value, including 0, is sent.
        int msgButtonPositive = extras.getInt("msg_button_positive", -1);
        // If the service is not connected, the message is dropped, yet the dialog still closes.
        btnPositive.setOnClickListener(v -> {
            if (msgButtonPositive != -1)
                sendMessage2Service(msgButtonPositive);
            finish();
        });

        bindMainService();
    }

    @Override
    protected boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Constant.MSG_SHOW_MESSAGE:
                // A payload that is not a String leaves the text as it is, but the message still
                // counts as handled.
                if (msg.obj instanceof String)
                    tvMessage.setText((String) msg.obj);
                return true;
            case Constant.MSG_CLOSE_MESSAGE:
                finish();
                return true;
            default:
                return false;
        }
    }
}
