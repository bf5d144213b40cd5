/*
 * Checks that choosing a corner on the badge screen moves the overlay badge there. The service
 * runs with a menu whose SOS item enables a badge, and its binder is registered so the screen can
 * reach it. After each radio click, the latest window's layout parameters give the badge's
 * position.
 */
package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.support.RunningService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BadgeSosActivityTest {

    private final RunningService rs = new RunningService();

    @After
    public void tearDown() throws Exception {
        rs.close();
    }

    /**
     * Reads the last view added through the window manager, taking the badge to be the newest
     * window. It is called again after each move to get fresh parameters.
     */
    private WindowManager.LayoutParams badge() {
        ShadowWindowManagerImpl wm = Shadow.extract(rs.app.getSystemService(Context.WINDOW_SERVICE));
        return (WindowManager.LayoutParams) wm.getViews().get(wm.getViews().size() - 1).getLayoutParams();
    }

    @Test
    public void changingThePositionSendsTheBadgeToThatCorner() throws Exception {
        // The SOS item enables the badge, so the service has a badge window for the screen to
        // move.
        rs.settings("menu.xml", "<xmlMENU><item><title>SOS</title>"
                        + "<intention><action>com.miverel.esafeme.loneworker.SOS</action></intention>"
                        + "<badge><enable>1</enable></badge></item></xmlMENU>")
                .settings("loneworker.xml", "<xmlLONEWORKER/>").start();
        shadowOf(rs.app).setComponentNameAndServiceForBindService(
                new ComponentName(rs.app, MainService.class), rs.service.onBind(null));
        rs.send(44);
        ActivityController<BadgeSosActivity> controller = Robolectric.buildActivity(BadgeSosActivity.class).setup();
        RunningService.idle();
        BadgeSosActivity screen = controller.get();

        screen.findViewById(R.id.rad_top_left).performClick();
        RunningService.idle();
        // Top left places the badge at offset 8 from both the left and the top edge.
        assertEquals(8, badge().x);
        assertEquals(8, badge().y);

        screen.findViewById(R.id.rad_bottom_right).performClick();
        RunningService.idle();
        Point display = new Point();
        ((WindowManager) rs.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(display);
        WindowManager.LayoutParams params = badge();
        // Bottom right is measured from the far edges. On a 1080 by 1920 display, the badge's
        // right edge lands at 1072 and its bottom edge at 1888, which is 8 and 32 in from those
        // edges.
        assertEquals(display.x - 8, params.x + params.width);
        assertEquals(display.y - 32, params.y + params.height);
        controller.pause().stop().destroy();
    }
}
