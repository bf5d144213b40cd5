/*
 * Checks that the push alarm history screen lists stored alarms with the latest saved first,
 * reloads when the refresh menu item is clicked, and empties after the erase item. Alarms are
 * stored through PushAlarmHandler with a receiver built on the main looper, and the save calls are
 * not awaited. titles reads the rows by forcing a layout, and waitFor idles the main looper until
 * a condition holds or five seconds pass.
 */
package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.database.PushAlarmHandler;
import com.miverel.esafemepro.database.PushAlarmHandlerReceiver;
import com.miverel.esafemepro.models.PushAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushAlarmHistoryActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every save; its Handler is on the main looper, and in this test that looper only
     * advances when waitFor idles it.
     */
    private final PushAlarmHandlerReceiver receiver = new PushAlarmHandlerReceiver(new Handler(Looper.getMainLooper()));

    @Test
    public void listsTheSavedAlarmsNewestFirstRefreshReloadsEraseEmpties() {
        save("first");
        save("second");
        PushAlarmHistoryActivity activity = Robolectric.setupActivity(PushAlarmHistoryActivity.class);
        RecyclerView list = activity.findViewById(R.id.rv_push_alarm);
        // The rows are polled rather than asserted right after setup, since save and loading are
        // not awaited here; two rows mean both saves were read.
        waitFor(() -> titles(list).size() == 2);
        // The later save comes first, so second sits above first.
        assertEquals(List.of("second", "first"), titles(list));

        save("third");
        // The third alarm is saved after the list was loaded, so it shows only once refresh
        // reloads; three rows with third on top confirm both the reload and the order.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> titles(list).size() == 3);
        assertEquals(List.of("third", "second", "first"), titles(list));

        shadowOf(activity).clickMenuItem(R.id.menu_erase);
        // No assert follows, because waitFor's own final assertTrue is the check that no rows
        // remain after erase.
        waitFor(() -> titles(list).isEmpty());
    }

    private void save(String title) {
        PushAlarm alarm = new PushAlarm();
        alarm.setTitleText(title);
        PushAlarmHandler.savePushAlarm(context, alarm, receiver);
    }

    /**
     * RecyclerView creates child views only during layout, so the list is measured and laid out in
     * a 1000 by 2000 box first; getChildCount then counts only the rows that layout attached,
     * those that fit in that box.
     */
    private static List<String> titles(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_push_alarm_title)).getText().toString());
        return titles;
    }

    /**
     * Polls the condition, idling the main looper and sleeping 5 ms between tries, for at most
     * 5000 ms; if the deadline passes first, the final assertTrue fails the test. An interrupt is
     * rethrown unchecked so the helper needs no throws clause.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs whatever is queued on the main looper, where UI updates and the receiver's
            // Handler messages run, before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
