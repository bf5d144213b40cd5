/*
 * Second step of the SMS login, where the typed code is checked with the APPS_EnregistrementParSMS
 * service. The server address, alias and phone arrive as extras. The check button disables itself,
 * then check validates the field and sends the request through WSOutDoor. Every outcome either
 * re-enables the button through onLoginFailed or ends the activity with RESULT_OK, whose id,
 * server and licence extras LoginWithSmsActivity reads.
 */
package com.miverel.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.wsoutdoor.WSOutDoor;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeActivity extends AppCompatActivity {

    /**
     * Request code the caller passes to startActivityForResult and matches in onActivityResult.
     */
    public static final int CONFIRM_CODE_REQUEST = 1;

    private String server;
    private String alias;
    private String phone;

    private EditText codeText;
    private Button checkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        Intent intent = getIntent();
        this.alias = intent.getStringExtra("alias");
        this.server = intent.getStringExtra("server");
        this.phone = intent.getStringExtra("phone");

        TextView textView = (TextView) findViewById(R.id.tv_enter_code);
        if (textView != null) {
            // The phone number is wrapped in a bold tag and the whole prompt is parsed as HTML.
            textView.setText(Html.fromHtml(getResources().getString(R.string.enter_code_sent_by_sms) + " <b>" + intent.getStringExtra("phone") + "</b>"));
        }

        codeText = (EditText) findViewById(R.id.et_code);

        checkButton = (Button) findViewById(R.id.btn_check);
        if (checkButton != null) {
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled before sending so a second tap cannot issue a duplicate request;
                    // onLoginFailed is the only place that enables it again.
                    checkButton.setEnabled(false);
                    check();
                }
            });
        }
    }

    /**
     * Accepts exactly six characters of any kind, e.g. "123456" passes and "12345" fails; with no
     * field present it reports valid.
     */
    private boolean validate() {
        if (codeText != null) {
            if (codeText.getText().toString().length() != 6) {
                codeText.setError(getResources().getString(R.string.invalid_code));
                return false;
            } else {
                codeText.setError(null);
            }
        }
        return true;
    }

    private void check() {
        if (!validate()) {
            // An empty message re-enables the button without a toast, since the field already
            // shows its error.
            onLoginFailed("");
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(CodeActivity.this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.checking) + "...");
        progressDialog.show();

        HashMap<String, String> params = new HashMap<String, String>();
        // The international prefix is rewritten, e.g. "+41…" is sent as "0041…".
        params.put("sNumTel", phone.replace("+", "00"));
        params.put("sOrigin", alias);
        params.put("sSMS", codeText.getText().toString());
        WSOutDoor wsOutDoor = new WSOutDoor(CodeActivity.this, server, "APPS_EnregistrementParSMS", params, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    // Only an exact "OK" status counts as success, and any other status shows the
                    // server's Message. A reply that is not JSON, or that lacks a key read here,
                    // ends in the generic login-failed toast.
                    if (json.getString("Status").equals("OK")) {
                        String ID = json.getString("ID");
                        String Server = json.getString("Serveur");
                        String SerialNumber = json.getString("SerialNumber");
                        onLoginSuccess(ID, Server, SerialNumber);
                    } else {
                        String message = json.getString("Message");
                        onLoginFailed(message);
                    }
                } catch (JSONException ex) {
                    onLoginFailed(getResources().getString(R.string.login_failed) + ".");
                }
            }

            @Override
            public void onErrorReceived(String error) {
                progressDialog.dismiss();
                onLoginFailed(getResources().getString(R.string.connection_too_weak_or_server_not_reachable) + ".");
            }
        });
        wsOutDoor.send();
    }

    private void onLoginFailed(String message) {
        checkButton.setEnabled(true);
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The reply's SerialNumber is returned under the "licence" key, beside the ID and the server
     * address the reply names.
     */
    private void onLoginSuccess(String ID, String server, String licence) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("id", ID);
        returnIntent.putExtra("server", server);
        returnIntent.putExtra("licence", licence);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
