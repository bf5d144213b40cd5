/*
 * An IntentService that runs each start request on its worker thread: onHandleIntent keeps only
 * intents carrying the unlock action, and handleActionUnlock calls DPManager only when the code
 * extra is present and not empty.
 */
package com.miverel.esafemepro.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.miverel.esafemepro.managers.DPManager;

/**
 * Started by the delete intent of the unlock notification (MainService's ScreenOnReceiver) with
 * the MDM password as code: unlocks the phone through the device policy.
 */
public class UnlockService extends IntentService {
    private static final String ACTION_UNLOCK = "com.miverel.esafemepro.services.action.UNLOCK";
    private static final String EXTRA_CODE = "com.miverel.esafemepro.services.extra.CODE";

    public UnlockService() {
        super("UnlockService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an intent with any other action, does nothing.
        if (intent != null && ACTION_UNLOCK.equals(intent.getAction())) {
            handleActionUnlock(intent.getStringExtra(EXTRA_CODE));
        }
    }

    private void handleActionUnlock(String code) {
        if (!TextUtils.isEmpty(code))
            DPManager.get(this).unlock();
    }
}
