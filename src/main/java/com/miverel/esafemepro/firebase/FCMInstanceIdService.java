/*
 * On each token refresh it first broadcasts the PUSH_TOKEN action inside the app, then reads the
 * current token from FirebaseInstanceId only to log it; the broadcast carries no extras.
 */
package com.miverel.esafemepro.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = FCMInstanceIdService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent("com.miverel.esafemepro.PUSH_TOKEN");

        sendBroadcast(intent);

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
    }
}
