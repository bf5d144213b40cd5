/*
 * First step of the SMS login, where the user enters a phone number and login calls
 * APPS_EnregistrementParSMS with an empty sSMS. On an OK status it opens CodeActivity for result,
 * passing the server, alias and phone, and CodeActivity later calls the same service with the
 * typed code. When that screen returns RESULT_OK, onActivityResult forwards its id, server and
 * licence extras to the inherited onLoginSuccess.
 */
package com.miverel.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.miverel.wsoutdoor.WSOutDoor;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithSmsActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base onCreate runs with this screen's
        // views in place.
        setContentView(R.layout.activity_login_with_sms);
        super.onCreate(savedInstanceState);

        Button autofillButton = findViewById(R.id.btn_autofill);
        if (autofillButton != null) {
            autofillButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phoneInputLayout != null) {
                        phoneInputLayout.setPhoneNumber("0700000000");
                    }
                }
            });
        }
    }

    @Override
    void login() {

        if (!validate()) {
            onLoginFailed("");
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(LoginWithSmsActivity.this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.authenticating) + "...");
        progressDialog.show();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sNumTel", phoneInputLayout.getPhoneNumber().replace("+", "00"));
        params.put("sOrigin", alias);
        // The code is sent empty here; CodeActivity sends the same three parameters with the typed
        // code in sSMS.
        params.put("sSMS", "");
        WSOutDoor wsOutDoor = new WSOutDoor(LoginWithSmsActivity.this, server, "APPS_EnregistrementParSMS", params, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.getString("Status").equals("OK")) {
                        if (loginButton != null) {
                            // No failure path runs on this branch, so the button is re-enabled
                            // here; the user can then request a code again after leaving the code
                            // screen.
                            loginButton.setEnabled(true);
                        }
                        Intent intent = new Intent(LoginWithSmsActivity.this, CodeActivity.class);
                        intent.putExtra("server", server);
                        intent.putExtra("alias", alias);
                        // The number is passed with its "+", so CodeActivity shows it as typed and
                        // does its own "+" to "00" rewrite.
                        intent.putExtra("phone", phoneInputLayout.getPhoneNumber());
                        startActivityForResult(intent, CodeActivity.CONFIRM_CODE_REQUEST);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CodeActivity.CONFIRM_CODE_REQUEST) {
            // Only RESULT_OK for this request code completes the login; a cancelled code screen
            // leaves this screen open.
            if (resultCode == Activity.RESULT_OK) {
                String ID = data.getStringExtra("id");
                // The server forwarded is the one named in the code check's reply, not the server
                // this screen was started with.
                String Server = data.getStringExtra("server");
                String SerialNumber = data.getStringExtra("licence");
                onLoginSuccess(ID, Server, SerialNumber);
            }
        }
    }
}
