/*
 * Inflates screen layouts under the app theme and asserts that each holds views of the types its
 * screens look up by id. It also checks the menu row adapter, the popup menu's entries, a bundled
 * HTML asset, and the radio behaviour of the badge position grid. Every inflation goes through the
 * themed wrapper, so theme attributes used by the layouts resolve.
 */
package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.Item;
import com.miverel.esafemepro.models.StringView;
import com.miverel.esafemepro.utils.ItemArrayAdapter;
import com.miverel.esafemepro.utils.ToggleButtonGroupTableLayout;
import com.miverel.esafemepro.utils.blurlockview.BlurLockView;
import com.ncorti.slidetoact.SlideToActView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

import at.grabner.circleprogress.CircleProgressView;

/**
 * The layouts of the menu, prealarm and badge screens inflate with the views their code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenResourcesTest {

    /**
     * Wrapping the application in AppTheme lets the layouts and the material views in them resolve
     * theme attributes; FloatingActionButton, among others, needs a suitable theme to inflate.
     */
    private final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        // With a null parent the root's layout params are not applied, which is fine here because
        // only the view tree, ids and view types are checked.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Test
    public void menuAndPrealarmLayoutsHoldTheirViews() throws Exception {
        View menu = inflate(R.layout.activity_menu);
        assertTrue(menu.findViewById(R.id.menu) instanceof ListView);
        assertTrue(menu.findViewById(R.id.circle_progress) instanceof ProgressBar);
        assertTrue(menu.findViewById(R.id.fab_pti) instanceof FloatingActionButton);
        // Each of these ids must resolve to a TextView; a missing id gives null, which also fails
        // instanceof.
        for (int id : new int[]{R.id.message, R.id.status_indoor_outdoor, R.id.tv_error}) {
            assertTrue(menu.findViewById(id) instanceof TextView);
        }
        assertNotNull(menu.findViewById(R.id.layout));
        // One row item with a red icon, the title SOS in red, the descriptor Alarm in blue, and
        // alpha 20; the checks below trace where each value lands in the row view.
        Item item = new Item(new ColorDrawable(Color.RED), new StringView("SOS", Color.RED), new StringView("Alarm", Color.BLUE));
        item.setAlpha(20);
        // Passing no recycled view makes the adapter build a fresh row, with the menu ListView as
        // its parent.
        View row = new ItemArrayAdapter(context, List.of(item)).getView(0, null, (ListView) menu.findViewById(R.id.menu));
        assertEquals("SOS", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The descriptor's text colour must be blue, which shows the adapter applies the
        // StringView colour and not only its text.
        assertEquals(Color.BLUE, ((TextView) row.findViewById(R.id.descriptor)).getCurrentTextColor());
        // setAlpha(20) on the item must reach the ImageView as its image alpha.
        assertEquals(20, ((ImageView) row.findViewById(R.id.image)).getImageAlpha());
        assertTrue(inflate(R.layout.checkbox).findViewById(R.id.skip) instanceof CheckBox);
        View picker = inflate(R.layout.timer_picker_view);
        assertTrue(picker.findViewById(R.id.picker_hour) instanceof NumberPicker);
        assertTrue(picker.findViewById(R.id.picker_min) instanceof NumberPicker);
        // The options menu resource is inflated into a PopupMenu, which needs only a context and
        // an anchor view rather than a running activity; every action id must exist in it.
        PopupMenu popup = new PopupMenu(context, menu);
        popup.getMenuInflater().inflate(R.menu.menu_menu, popup.getMenu());
        for (int id : new int[]{R.id.action_admin, R.id.action_badge_sos, R.id.action_confidentiality,
                R.id.action_about, R.id.action_push_alarm_history, R.id.action_exit_application}) {
            assertNotNull(popup.getMenu().findItem(id));
        }

        View prealarm = inflate(R.layout.prealarm_view);
        assertEquals(R.id.prealarm_view, prealarm.getId());
        assertTrue(prealarm instanceof ConstraintLayout);
        // PrealarmActivity reads both backgrounds as plain colours.
        assertTrue(prealarm.getBackground() instanceof ColorDrawable);
        assertTrue(prealarm.findViewById(R.id.tv_title).getBackground() instanceof ColorDrawable);
        assertTrue(prealarm.findViewById(R.id.circle_progress) instanceof CircleProgressView);
        assertTrue(prealarm.findViewById(R.id.blur_lock_view) instanceof BlurLockView);
        assertTrue(prealarm.findViewById(R.id.slide_to_act) instanceof SlideToActView);
        assertTrue(prealarm.findViewById(R.id.slide_to_act_2) instanceof SlideToActView);
        // For the map and mute buttons only the presence of a background is checked.
        assertNotNull(((ImageButton) prealarm.findViewById(R.id.btn_map)).getBackground());
        assertNotNull(((ImageButton) prealarm.findViewById(R.id.btn_mute)).getBackground());
        assertNotNull(prealarm.findViewById(R.id.webview));
        assertTrue(inflate(R.layout.badge_sos_view) instanceof CircleProgressView);
        // open throws if the asset is missing, and read returns -1 on an empty stream, so the
        // check fails for a missing or empty page.
        try (InputStream page = context.getAssets().open("Carto.html")) {
            assertTrue(page.read() > 0);
        }
    }

    @Test
    public void badgePositionsFormOneGroupAcrossRows() {
        View screen = inflate(R.layout.activity_badge_sos);
        ToggleButtonGroupTableLayout group = screen.findViewById(R.id.rad_group);
        RadioButton topLeft = screen.findViewById(R.id.rad_top_left);
        RadioButton midRight = screen.findViewById(R.id.rad_mid_right);
        RadioButton bottomRight = screen.findViewById(R.id.rad_bottom_right);
        // As set in the layout, the size seekbar has a maximum of 2 and the opacity seekbar a
        // maximum of 10.
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar_size)).getMax());
        assertEquals(10, ((SeekBar) screen.findViewById(R.id.seekbar_opacity)).getMax());

        // group.onClick is called directly with topLeft, the way a click would reach it; after
        // midRight is clicked, topLeft must be unchecked.
        group.onClick(topLeft);
        midRight.performClick();
        assertFalse(topLeft.isChecked());
        assertTrue(midRight.isChecked());
        // A second move, to a button in another row, must uncheck midRight too.
        bottomRight.performClick();
        assertFalse(midRight.isChecked());
        assertTrue(bottomRight.isChecked());
    }
}
