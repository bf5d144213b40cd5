/*
 * Builds a raw SMS-DELIVER PDU, broadcasts it as an incoming SMS and checks that SMSManager passes
 * the decoded sender and the full text to its listener.
 */
package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMSManagerTest {

    @Test
    public void aCommandSmsReachesTheListenerWithItsSender() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        new SMSManager(context, new SMSManager.ISMSListener() {
            @Override
            public void onSMSSent() {
            }

            @Override
            public boolean onSMSReceived(String sender, String message) {
                received.add(sender + " " + message);
                return true;
            }
        });

        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{deliverPdu("33612345678", "ESAFEME#SPEECH=hello")});
        intent.putExtra("format", "3gpp");
        // The "pdus" and "format" extras are how the platform's incoming-SMS broadcast carries the
        // message. The main looper is idled so the manager's receiver runs.
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // The international type octet makes the decoded sender start with "+". The text arrives
        // whole, prefix included.
        assertEquals(Collections.singletonList("+33612345678 ESAFEME#SPEECH=hello"), received);
    }

    /**
     * GSM SMS-DELIVER PDU from an international number, text in UCS-2.
     */
    private static byte[] deliverPdu(String digits, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: 11 for "33612345678".
        pdu.write(digits.length());
        pdu.write(0x91); // international
        for (int i = 0; i < digits.length(); i += 2) {
            // Digits are packed two per byte, with the second digit in the high nibble. "33" gives
            // 0x33 and "61" gives 0x16. The odd last "8" is padded with 0xF to give 0xF8.
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        byte[] timestamp = {0x42, 0x10, 0x51, 0x21, 0x00, 0x00, 0x00}; // 2024-01-15 12:00:00 UTC
        pdu.write(timestamp, 0, timestamp.length);
        byte[] userData = text.getBytes(StandardCharsets.UTF_16BE);
        // The length octet of UCS-2 data counts bytes, two per character, so the 20-character test
        // message gives 40. Since write keeps only the low 8 bits, the text must stay under 128
        // characters.
        pdu.write(userData.length);
        pdu.write(userData, 0, userData.length);
        return pdu.toByteArray();
    }
}
