package com.miverel.esafemepro.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.services.MainAccessService;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.PermissionUtils;
import com.miverel.login.LoginActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText("9.9.6");

        // The login or permission check waits for the splash delay from Preferences.
        new Handler().postDelayed(() -> {
            if (isLogged()) {
                checkRuntimePermissionsAndStart();
            } else {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.putExtra("server", Preferences.getLoginServer());
                intent.putExtra("alias", "ESAFEMEPRO");
                startActivityForResult(intent, 1);
            }
        }, Preferences.getTimeoutSplashScreen());
    }

    private void checkRuntimePermissionsAndStart() {
        // Checks run left to right and stop at the first failure; MainService starts only when
        // every one passes, otherwise ConfigActivity opens.
        if (PermissionUtils.hasPermissions(this, App.getPermissions())
                && PermissionUtils.isGooglePlayServicesAvailable(this)
                && PermissionUtils.hasPermissions(this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                && PermissionUtils.isLocationEnabled(this)
                && PermissionUtils.isUsageStatsGranted(this)
                && PermissionUtils.isAccessibilityServiceEnabled(this, MainAccessService.class)
                && PermissionUtils.isPermissionOverlayGranted(this)
                && PermissionUtils.isIgnoringBatteryOptimizations(this)) {
            startService(new Intent(this, MainService.class));
        } else {
            startActivity(new Intent(this, ConfigActivity.class));
        }

        // This activity closes in both branches.
        finish();
    }

    private boolean isLogged() {
        boolean isLogged = false;

        if (!TextUtils.isEmpty(Preferences.getRegistrationId())) {
            isLogged = true;
        } else {
            // A stored IMEI becomes the registration id, so later launches pass the first check
            // directly.
            if (!TextUtils.isEmpty(Preferences.getImei())) {
                Preferences.setRegistrationId(Preferences.getImei());
                isLogged = true;
            } else {
                // On Android 9 (API 28) and below, a device with neither a registration id nor an
                // IMEI still counts as logged in.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    isLogged = true;
                }
            }
        }

        return isLogged;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the login launch in onCreate; any result other than RESULT_OK
        // just closes this activity.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String id = data.getStringExtra("id");
                String server = data.getStringExtra("server");
                String licence = data.getStringExtra("licence");

                Preferences.setRegistrationId(id);
                Preferences.setServerIp(server);
                // The port is always 9003, whatever server the login returned.
                Preferences.setServerPort(9003);
                Preferences.setLicence(licence);

                checkRuntimePermissionsAndStart();

            } else {
                finish();
            }
        }
    }

}
