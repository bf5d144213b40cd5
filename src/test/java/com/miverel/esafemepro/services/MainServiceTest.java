/*
 * Tests MainService creation and its Messenger protocol. setUp gives the shadow SensorManager an
 * accelerometer and writes loneworker.xml with shake SOS on. createWithBootRule writes pro.xml
 * with an after-boot rule, loads the parameter singletons, creates the service and drains the
 * looper. Every controller has to go through destroy(), because the singletons keep the service as
 * a listener.
 */
package com.miverel.esafemepro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MdmParameters;
import com.miverel.esafemepro.models.ProParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The later check that exactly one sensor listener is registered needs an accelerometer to
        // exist here.
        shadowOf((SensorManager) app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        write("loneworker.xml", "<xmlLONEWORKER><shakeSosEnable>1</shakeSosEnable></xmlLONEWORKER>");
    }

    private void write(String name, String xml) throws IOException {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), name))) {
            w.write(xml);
        }
    }

    private ServiceController<MainService> createWithBootRule(int rule) throws IOException {
        // The expected status for each rule: 0 turns protection off, 1 turns it on, and 2 keeps
        // whatever status was stored before create.
        write("pro.xml", "<xmlPRO><othersPtiStatusAfterBoot>" + rule + "</othersPtiStatusAfterBoot></xmlPRO>");
        // Loaded before the service is built, so that its create step sees this file's rule and
        // the shake setting.
        ProParameters.getInstance(app).load();
        LoneWorkerParameters.getInstance(app).load();
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        // Runs work that create posts, so the status has settled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void createLoadsSettingsAndAppliesTheAfterBootRule() throws IOException {
        // Status is set to true first, so rule 0 turning it off is visible.
        Preferences.setPtiStatus(true);
        destroy(createWithBootRule(0));
        assertFalse("0: protection off after boot", Preferences.getPtiStatus());

        ServiceController<MainService> controller = createWithBootRule(1);
        assertTrue(LoneWorkerParameters.getInstance().getShakeSosEnable());
        assertTrue("1: protection on after boot", Preferences.getPtiStatus());
        destroy(controller);

        // Rule 2 is run once with true and once with false stored, because keeping one value alone
        // would not prove the status is preserved.
        Preferences.setPtiStatus(true);
        controller = createWithBootRule(2);
        assertTrue("2: on as before", Preferences.getPtiStatus());
        destroy(controller);
        Preferences.setPtiStatus(false);
        controller = createWithBootRule(2);
        assertFalse("2: off as before", Preferences.getPtiStatus());
        destroy(controller);
    }

    @Test
    public void clientStartsAndStopsProtection() {
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        // onBind is called directly instead of bindService, and the Messenger wraps the returned
        // binder for sending requests.
        IBinder binder = controller.get().onBind(new Intent(app, MainService.class));
        Messenger service = new Messenger(binder);
        List<Integer> replies = new ArrayList<>();
        // Collects the what code of each reply, and replies are handled only when the main looper
        // is idled inside send.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.what)));

        send(service, client, 1);
        // 44 is expected to switch protection on, reply 46 and register the shake listener on the
        // accelerometer.
        send(service, client, 44);
        assertTrue(replies.contains(46));
        assertTrue(Preferences.getPtiStatus());
        assertEquals("the shake SOS listens to the accelerometer", 1,
                shadowOf((SensorManager) app.getSystemService(SensorManager.class)).getListeners().size());

        // 45 switches protection off and is expected to reply 47.
        send(service, client, 45);
        assertTrue(replies.contains(47));
        assertFalse(Preferences.getPtiStatus());
        destroy(controller);
    }

    /**
     * The settings are process-wide singletons and the service stays their listener after
     * onDestroy: take it off so the next test's loads don't reach it.
     */
    private void destroy(ServiceController<MainService> controller) {
        controller.destroy();
        ProParameters.getInstance().removeListener(controller.get());
        LoneWorkerParameters.getInstance().removeListener(controller.get());
        MdmParameters.getInstance().removeListener(controller.get());
    }

    private void send(Messenger service, Messenger client, int what) {
        try {
            Message msg = Message.obtain(null, what);
            // The service's replies can reach the replies list only through this replyTo.
            msg.replyTo = client;
            service.send(msg);
        } catch (android.os.RemoteException e) {
            // Rethrown unchecked so the failing send ends the test without a checked exception on
            // every caller.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
