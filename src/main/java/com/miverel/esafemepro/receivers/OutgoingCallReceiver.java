package com.miverel.esafemepro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.MdmParameters;

import java.util.Arrays;

/**
 * Blocks outgoing calls to numbers missing from the MDM white list while white listing is enabled;
 * listed emergency numbers always pass.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    private final static String TAG = OutgoingCallReceiver.class.getSimpleName();

    /**
     * Compared exactly against the dialed string before trimming, so a number with a prefix or
     * spaces is not treated as an emergency number.
     */
    private static final String[] EMERGENCY_PHONE_NUMBERS = {
            "15",           // SAMU
            "17",           // Police
            "18",           // Pompiers
            "112",          // Numéro d'appel d'urgence européen
            "114",          // Numéro d'appel d'urgence pour personnes déficientes auditives
            "115",
            "119",
            "116000",
            "196",          // Secours en mer
            "197",
            "911"           // Services d'urgence
    };

    @Override
    public void onReceive(Context context, Intent intent) {


        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {

            Bundle bundle = intent.getExtras();
            if(bundle==null) return;

            String phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
            Log.i(TAG, "outgoing call is detected to : " + phoneNumber);

            if (MdmParameters.getInstance(context).getWhiteListEnable()) {

                /* check if the number is authorized */
                if (!Arrays.asList(EMERGENCY_PHONE_NUMBERS).contains(phoneNumber)) {

                    // Example: "+33612345678" and "0612345678" both become "612345678", so one
                    // white list entry matches either form.
                    if (phoneNumber.length()>9)    // on ne conserve que les neuf derniers chiffres
                        phoneNumber = phoneNumber.substring(phoneNumber.length()-9,phoneNumber.length());

                    String phoneNumberList = MdmParameters.getInstance(context).getWhiteList();
                    // Each comma-separated entry is cut to its last nine digits the same way and
                    // must equal the number. An empty list or an empty number always blocks.
                    boolean listed = false;
                    for (String entry : phoneNumberList.split(",")) {
                        entry = entry.trim();
                        if (entry.substring(Math.max(0, entry.length() - 9)).equals(phoneNumber)) listed = true;
                    }
                    if (!phoneNumberList.equals("") && !phoneNumber.equals("") && listed) {
                        // phone number is authorized
                    } else {
                        // phone number is not authorized
                        Toast.makeText(context, R.string.phone_number_not_authorized, Toast.LENGTH_SHORT).show();
                        // Clearing the result data cancels the call for this ordered broadcast.
                        this.setResultData( null );
                    }
                }
            }
        }
    }
}
