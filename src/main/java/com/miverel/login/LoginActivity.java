/*
 * One activity class in two roles, chosen in onCreate by whether a PhoneInputLayout is already in
 * the content view. As the chooser, it starts a registration screen for result and passes server
 * and alias on. When that screen returns RESULT_OK, onActivityResult sends its id, server and
 * licence back through onLoginSuccess, so the chooser's caller gets the same extras. As a
 * registration screen, it wires the login button to disable itself and call login().
 * onLoginSuccess ends the screen, while onLoginFailed enables the button again.
 */
package com.miverel.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Registration screen. Started itself (MainActivity), it lets the user choose registration by
 * licence number or by a code sent by SMS, and relays the chosen screen's result. The two
 * registration screens extend it: they set their layout before onCreate and get the phone field,
 * the login button and the result handling from here.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The only request code used here; other results are ignored in onActivityResult.
     */
    private static final int LOGIN_REQUEST = 2;

    protected String server;
    protected String alias;

    protected PhoneInputLayout phoneInputLayout;
    protected Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Either extra may be missing, leaving the field null; it is passed on unchanged.
        this.server = intent.getStringExtra("server");
        this.alias = intent.getStringExtra("alias");

        // Also null when a subclass layout lacks R.id.phone_input_layout, and that screen then
        // shows the chooser.
        phoneInputLayout = findViewById(R.id.phone_input_layout);
        if (phoneInputLayout == null) {
            // No registration layout set by a subclass: show the choice of the two ways.
            setContentView(R.layout.activity_login);
            findViewById(R.id.btn_login_with_licence).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLogin(LoginWithLicenceActivity.class);
                }
            });
            findViewById(R.id.btn_login_with_sms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLogin(LoginWithSmsActivity.class);
                }
            });
            // Returns early, so the chooser never looks for a login button.
            return;
        }

        loginButton = findViewById(R.id.btn_login);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled before login() so a second tap cannot start another attempt;
                    // onLoginFailed enables it again, and success finishes the activity.
                    loginButton.setEnabled(false);
                    login();
                }
            });
        }
    }

    private void startLogin(Class<? extends LoginActivity> activity) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("server", server);
        intent.putExtra("alias", alias);
        startActivityForResult(intent, LOGIN_REQUEST);
    }

    /**
     * A phone number is digits, with an optional leading "+".
     */
    protected boolean validate() {
        boolean valid = true;
        if (phoneInputLayout != null) {
            // Example: "+33612345678" passes, while "12345" (five digits) and "06-12" fail; spaces
            // were already removed by getPhoneNumber().
            if (!phoneInputLayout.getPhoneNumber().matches("\\+?[0-9]{6,15}")) {
                phoneInputLayout.setError(getResources().getString(R.string.invalid_phone_number));
                valid = false;
            } else {
                phoneInputLayout.setError(null);
            }
        }
        return valid;
    }

    void login() {
    }

    protected void onLoginFailed(String message) {
        if (loginButton != null) {
            loginButton.setEnabled(true);
        }
        // A null or empty message only enables the button again and shows no toast.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    protected void onLoginSuccess(String ID, String server, String licence) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("id", ID);
        returnIntent.putExtra("server", server);
        returnIntent.putExtra("licence", licence);
        setResult(Activity.RESULT_OK, returnIntent);
        // finish() after setResult returns the extras to the activity that started this one.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed registration leaves the chooser open so another way can be picked.
        if (requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            onLoginSuccess(data.getStringExtra("id"), data.getStringExtra("server"), data.getStringExtra("licence"));
        }
    }
}
