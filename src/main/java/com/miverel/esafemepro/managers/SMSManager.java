/*
 * Registers an SMS receiver as soon as it is built and keeps it until stop(), which must then be
 * called exactly once, because unregistering a receiver that is not registered throws
 * IllegalArgumentException. For each delivery it joins the message parts, takes the sender from
 * the first part, and passes both to the listener. The listener decides whether the text is an app
 * command; this class only logs the senders of commands.
 */
package com.miverel.esafemepro.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.utils.Log;

/**
 * Receives the incoming SMS and hands each sender and text to the listener, which answers whether
 * it was a command for the app.
 */
public class SMSManager {
    private static final String TAG = SMSManager.class.getSimpleName();

    public interface ISMSListener {
        void onSMSSent();

        /**
         * Returns true when the text was taken as a command; only then is the sender logged.
         */
        boolean onSMSReceived(String sender, String message);
    }

    private final Context context;
    private final ISMSListener listener;

    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            // The sender comes from the first part, so a delivery with no parts, or with a null
            // first part, is dropped.
            if (messages == null || messages.length == 0 || messages[0] == null)
                return;
            // The parts of a long SMS arrive together and are joined into one text.
            StringBuilder text = new StringBuilder();
            for (SmsMessage message : messages) {
                // Null parts and null bodies are skipped, since StringBuilder would otherwise
                // append the text "null".
                if (message != null && message.getMessageBody() != null)
                    text.append(message.getMessageBody());
            }
            String sender = messages[0].getOriginatingAddress();
            if (listener.onSMSReceived(sender, text.toString()))
                Log.i(TAG, "SMS command from " + sender);
        }
    };

    public SMSManager(Context context, ISMSListener listener) {
        this.context = context;
        this.listener = listener;
        ContextCompat.registerReceiver(context, smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), ContextCompat.RECEIVER_EXPORTED);
    }

    public void stop() {
        context.unregisterReceiver(smsReceiver);
    }
}
