/*
 * Checks the white list on outgoing calls: mdm.xml turns the list on with two numbers, the MDM
 * settings load it, and dial() sends the call as an ordered broadcast. A number that is let
 * through keeps its result data, while a cancelled call ends with null data and a toast.
 */
package com.miverel.esafemepro.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miverel.esafemepro.models.MdmParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Dials as the phone app does: an ordered broadcast whose final result data is the number dialled. */
    private String dial(String number) {
        // The value is held in an array so that the anonymous final receiver can write it, and
        // "not finished" makes a final receiver that never ran show up as a mismatch instead of as
        // null.
        String[] dialled = {"not finished"};
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialled[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return dialled[0];
    }

    @Test
    public void whiteListLetsListedNumbersThroughAndCancelsOthers() throws Exception {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "mdm.xml"))) {
            w.write("<xmlMDM><whiteListEnable>1</whiteListEnable><whiteList>0612345678,0698765432</whiteList></xmlMDM>");
        }
        MdmParameters.getInstance().load();
        // Runs anything the load posts to the main looper before the first dial.
        shadowOf(Looper.getMainLooper()).idle();

        // The international form +336… passes even though the list holds 0612345678, and the test
        // expects no toast for it.
        assertEquals("+33612345678", dial("+33612345678"));
        assertNull(ShadowToast.getTextOfLatestToast());

        assertNull(dial("0711111111"));
        // A refused number ends with null data and this exact toast text.
        assertEquals("This phone number is not authorised", ShadowToast.getTextOfLatestToast());

        // A short number whose digits occur inside a listed number is not on the list
        assertNull(dial("345678"));
    }
}
