/*
 * Opens the admin screen against a running MainService and checks its battery and
 * accelerometer-log labels. The service is started with an accelerometer present and its binder
 * registered before the screen is built. The test then clicks the log button twice to see the
 * label switch to in-progress and back.
 */
package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.support.RunningService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {

    private final RunningService rs = new RunningService();

    @After
    public void tearDown() throws Exception {
        rs.close();
    }

    @Test
    public void showsTheServiceStateAndSwitchesTheAccelerometerLog() throws Exception {
        // Registered before start() runs, so the accelerometer is already listed when the service
        // and the screen look for sensors.
        shadowOf(rs.app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        rs.settings("loneworker.xml", "<xmlLONEWORKER/>").start();
        // Hands the running service's binder to any bindService call for MainService, so the
        // screen built below receives it.
        shadowOf(rs.app).setComponentNameAndServiceForBindService(
                new ComponentName(rs.app, MainService.class), rs.service.onBind(null));
        rs.send(44);
        ActivityController<AdminActivity> controller = Robolectric.buildActivity(AdminActivity.class).setup();
        // Each assertion follows RunningService.idle() after the step that should change the
        // label.
        RunningService.idle();
        AdminActivity admin = controller.get();
        TextView accLog = admin.findViewById(R.id.tv_acc_log);
        assertEquals(admin.getString(R.string.battery_ok), ((TextView) admin.findViewById(R.id.tv_battery)).getText().toString());
        assertEquals(admin.getString(R.string.no_acc_log), accLog.getText().toString());

        // The first click must switch the label to in-progress and the second back to no log, so
        // the button toggles rather than only starting the log.
        admin.findViewById(R.id.btn_acc_log).performClick();
        RunningService.idle();
        assertEquals(admin.getString(R.string.acc_log_in_progress), accLog.getText().toString());
        admin.findViewById(R.id.btn_acc_log).performClick();
        RunningService.idle();
        assertEquals(admin.getString(R.string.no_acc_log), accLog.getText().toString());
        // Takes the screen down before the @After method closes the service.
        controller.pause().stop().destroy();
    }
}
