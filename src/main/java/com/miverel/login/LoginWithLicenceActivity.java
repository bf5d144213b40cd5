/*
 * Registers the device with a licence number and phone number through the APPS_Enregistrement
 * service. It extends LoginActivity, adding a licence check to validate. login validates, sends
 * the request with WSOutDoor and hands the reply to the inherited onLoginSuccess or onLoginFailed.
 * An autofill button fills both fields with fixed values that pass validation.
 */
package com.miverel.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.miverel.wsoutdoor.WSOutDoor;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithLicenceActivity extends LoginActivity {

    private EditText licenceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base onCreate already runs with this
        // screen's views inflated.
        setContentView(R.layout.activity_login_with_licence);
        super.onCreate(savedInstanceState);

        licenceText = findViewById(R.id.et_licence);

        Button autofillButton = findViewById(R.id.btn_autofill);
        if (autofillButton != null) {
            autofillButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (licenceText != null) {
                        // "MA0000000" starts with MA and has nine characters, so it passes
                        // validate below.
                        licenceText.setText("MA0000000");
                    }
                    if (phoneInputLayout != null) {
                        phoneInputLayout.setPhoneNumber("0700000000");
                    }
                }
            });
        }
    }

    @Override
    protected boolean validate() {
        // The base result is kept and the licence is still checked, so base errors and the licence
        // error can show together.
        boolean valid = super.validate();
        if (licenceText != null) {
            String licence = licenceText.getText().toString();
            // A licence must be nine characters starting with MA, e.g. "MA1234567"; "MA12345"
            // fails on length and "XA1234567" on prefix.
            if (licence.isEmpty() || !licence.startsWith("MA") || licence.length() != 9) {
                licenceText.setError(getResources().getString(R.string.invalid_licence_number));
                valid = false;
            } else {
                licenceText.setError(null);
            }
        }
        return valid;
    }

    @Override
    void login() {

        if (!validate()) {
            // The field errors set by validate already explain the problem, so the failure is
            // reported with an empty message.
            onLoginFailed("");
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(LoginWithLicenceActivity.this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.authenticating) + "...");
        progressDialog.show();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sSerial", licenceText.getText().toString());
        params.put("sNumTel", phoneInputLayout.getPhoneNumber().replace("+", "00"));
        params.put("sOrigin", alias);
        WSOutDoor wsOutDoor = new WSOutDoor(LoginWithLicenceActivity.this, server, "APPS_Enregistrement", params, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.getString("Status").equals("OK")) {
                        String ID = json.getString("ID");
                        String Server = json.getString("Serveur");
                        // The licence passed on is the typed text, not a value read from the
                        // reply.
                        onLoginSuccess(ID, Server, licenceText.getText().toString());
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
}
