/*
 * Runs the login activities under Robolectric against a local RegistrationServerStub, whose
 * request log is captured in a byte buffer. Each test fills the form and clicks. It then either
 * waits for the toast posted from the network thread and inspects the logged request, or checks
 * field errors and that nothing was logged. intent() stores the stub's URL as the loginServer
 * preference and reads it back through Preferences, so the activities are given the stub as their
 * server.
 */
package com.miverel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.stubs.RegistrationServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private RegistrationServerStub stub;
    private String server;

    @Before
    public void startStub() throws Exception {
        // Port 0 lets the stub take any free port. Its log goes to requests as UTF-8, with
        // autoflush so each request is visible at once.
        stub = new RegistrationServerStub(0, new PrintStream(requests, true, "UTF-8"));
        stub.start();
        // The URL is built after start() because the port is known only then.
        server = "http://127.0.0.1:" + stub.getPort();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** The extras MainActivity gives, the login server taken from the setting. */
    private Intent intent(Class<? extends Activity> activity) {
        Context app = RuntimeEnvironment.getApplication();
        // "<package>_preferences" is the file that default shared preferences use. commit() writes
        // before returning, so the read on the next lines sees the value.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("loginServer", server).commit();
        Intent intent = new Intent(app, activity);
        intent.putExtra("server", Preferences.getLoginServer());
        intent.putExtra("alias", "ESAFEMEPRO");
        return intent;
    }

    /** Runs the main looper until a toast shows (the answer of a network thread). */
    private static String awaitToast() throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s. The sleep gives the network thread time to
        // answer, and the idle runs the toast it posted to the main looper.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private String requests() throws Exception {
        // Decodes with the same charset the PrintStream writes.
        return requests.toString("UTF-8");
    }

    @Test
    public void licenceRegistrationReachesServiceAndShowsRefusal() throws Exception {
        LoginWithLicenceActivity activity = Robolectric.buildActivity(LoginWithLicenceActivity.class,
                intent(LoginWithLicenceActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.et_licence)).setText("MA1234567");
        ((PhoneInputLayout) activity.findViewById(R.id.phone_input_layout)).setText("+33 6 12 34 56 78");
        activity.findViewById(R.id.btn_login).performClick();

        // The request reached the stub, and the stub's refusal text is shown as the toast.
        assertEquals(RegistrationServerStub.REFUSAL, awaitToast());
        String sent = requests();
        assertTrue(sent, sent.startsWith("APPS_Enregistrement "));
        // The phone typed as "+33 6 12 34 56 78" is sent as 0033612345678: the plus becomes 00 and
        // the spaces are dropped.
        assertTrue(sent, sent.contains("sSerial=MA1234567") && sent.contains("sNumTel=0033612345678")
                && sent.contains("sOrigin=ESAFEMEPRO"));
        // After a refusal the button works again, and the activity stays open with no OK result.
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void wrongLicenceOrPhoneIsFlaggedAndNothingSent() throws Exception {
        LoginWithLicenceActivity activity = Robolectric.buildActivity(LoginWithLicenceActivity.class,
                intent(LoginWithLicenceActivity.class)).setup().get();
        EditText licence = activity.findViewById(R.id.et_licence);
        PhoneInputLayout phone = activity.findViewById(R.id.phone_input_layout);
        // Both fields are invalid, in contrast with the MA licence and the full number accepted in
        // the test above.
        licence.setText("MB1234567");
        phone.setText("06-12");
        activity.findViewById(R.id.btn_login).performClick();

        assertEquals(activity.getString(R.string.invalid_licence_number), licence.getError().toString());
        assertEquals(activity.getString(R.string.invalid_phone_number), phone.getError().toString());
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        // The wait and idle give a request or toast, if one were under way, time to appear before
        // asserting that there is none.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", requests());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unreachableServiceShowsConnectionMessage() throws Exception {
        // The stub is stopped before the activity starts, so the request cannot connect.
        stub.stop();
        LoginWithSmsActivity activity = Robolectric.buildActivity(LoginWithSmsActivity.class,
                intent(LoginWithSmsActivity.class)).setup().get();
        ((PhoneInputLayout) activity.findViewById(R.id.phone_input_layout)).setText("0612345678");
        activity.findViewById(R.id.btn_login).performClick();

        // The toast is the string resource followed by a period.
        assertEquals(activity.getString(R.string.connection_too_weak_or_server_not_reachable) + ".", awaitToast());
    }

    @Test
    public void smsRegistrationSendsPhoneAndShowsRefusal() throws Exception {
        LoginWithSmsActivity activity = Robolectric.buildActivity(LoginWithSmsActivity.class,
                intent(LoginWithSmsActivity.class)).setup().get();
        ((PhoneInputLayout) activity.findViewById(R.id.phone_input_layout)).setText("0612345678");
        activity.findViewById(R.id.btn_login).performClick();

        assertEquals(RegistrationServerStub.REFUSAL, awaitToast());
        String sent = requests();
        // The number typed in national form is sent as typed, and sSMS is present even before any
        // code exists.
        assertTrue(sent, sent.startsWith("APPS_EnregistrementParSMS ") && sent.contains("sNumTel=0612345678")
                && sent.contains("sSMS="));
        // A refusal leads to no code screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void codeIsSentAndRefusalShown() throws Exception {
        Intent intent = intent(CodeActivity.class);
        // The phone comes from the extra, and the code screen sends it with the code.
        intent.putExtra("phone", "0612345678");
        CodeActivity activity = Robolectric.buildActivity(CodeActivity.class, intent).setup().get();
        EditText code = activity.findViewById(R.id.et_code);

        code.setText("12345");
        activity.findViewById(R.id.btn_check).performClick();
        // Five digits are rejected locally, with an error on the field and no request sent.
        assertEquals(activity.getString(R.string.invalid_code), code.getError().toString());
        assertTrue(activity.findViewById(R.id.btn_check).isEnabled());
        assertEquals("", requests());

        code.setText("123456");
        activity.findViewById(R.id.btn_check).performClick();
        assertEquals(RegistrationServerStub.REFUSAL, awaitToast());
        String sent = requests();
        // Six digits are accepted and sent as sSMS, with the same request name as the SMS
        // registration.
        assertTrue(sent, sent.startsWith("APPS_EnregistrementParSMS ") && sent.contains("sSMS=123456")
                && sent.contains("sNumTel=0612345678"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginScreenLeadsToBothWaysAndRelaysResult() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent(LoginActivity.class)).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.btn_login_with_sms).performClick();
        // getNextStartedActivity takes the started intent from the queue, so the next call sees
        // only the licence screen.
        assertEquals(LoginWithSmsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_login_with_licence).performClick();
        Intent started = shadow.getNextStartedActivity();
        assertEquals(LoginWithLicenceActivity.class.getName(), started.getComponent().getClassName());
        // The licence screen gets the same server and alias extras that this activity was started
        // with.
        assertEquals(server, started.getStringExtra("server"));
        assertEquals("ESAFEMEPRO", started.getStringExtra("alias"));

        Intent result = new Intent().putExtra("id", "42").putExtra("server", "127.0.0.1").putExtra("licence", "MA1234567");
        // Simulates the licence screen finishing with OK. LoginActivity passes id, server and
        // licence on in its own result and finishes.
        shadow.receiveResult(started, Activity.RESULT_OK, result);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent returned = shadow.getResultIntent();
        assertNotNull(returned);
        assertEquals("42", returned.getStringExtra("id"));
        assertEquals("127.0.0.1", returned.getStringExtra("server"));
        assertEquals("MA1234567", returned.getStringExtra("licence"));
    }
}
