/*
 * Shows the stored push alarms in a list and lets the user reload or erase them. onCreate links a
 * RecyclerView adapter to a list the activity owns, and sets up a PushAlarmHandlerReceiver whose
 * callbacks land back in this activity. A load can start from onResume, the swipe gesture, the
 * refresh menu item or a finished delete; each one goes through updatePushAlarmHistory to
 * PushAlarmHandler.loadPushAlarms. The result comes back in onPushAlarmsLoaded, which refills the
 * list and stops the spinner. A delete reports through onPushAlarmsDeleted, which starts a new
 * load.
 */
package com.miverel.esafemepro.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.database.PushAlarmHandler;
import com.miverel.esafemepro.database.PushAlarmHandlerReceiver;
import com.miverel.esafemepro.models.PushAlarm;
import com.miverel.esafemepro.utils.PushAlarmHistoryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushAlarmHistoryActivity extends AppCompatActivity implements PushAlarmHandlerReceiver.Receiver, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The adapter was given this exact instance in onCreate, so the list is changed in place with
     * clear and addAll and never reassigned.
     */
    private List<PushAlarm> pushAlarms;

    private PushAlarmHistoryAdapter adapter;
    private PushAlarmHandlerReceiver pushAlarmHandlerReceiver;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_alarm_history);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        pushAlarms = new ArrayList<>();
        adapter = new PushAlarmHistoryAdapter(pushAlarms);
        RecyclerView recyclerView = findViewById(R.id.rv_push_alarm);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // new Handler() binds to the looper of the thread running onCreate, which is the main
        // thread.
        pushAlarmHandlerReceiver = new PushAlarmHandlerReceiver(new Handler());
        pushAlarmHandlerReceiver.setListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_push_alarms);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post runs the load from the view's queue once the layout is attached. Unlike the other
        // triggers, this path does not turn the spinner on first.
        swipeRefreshLayout.post(this::updatePushAlarmHistory);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_push_alarm_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            swipeRefreshLayout.setRefreshing(true);
            updatePushAlarmHistory();
            return true;
        } else if (item.getItemId() == R.id.menu_erase) {
            // The list is not cleared here; the screen only changes once onPushAlarmsDeleted fires
            // and reloads.
            PushAlarmHandler.deletePushAlarms(this, pushAlarmHandlerReceiver);
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void updatePushAlarmHistory() {
        // The receiver is assigned in onCreate, so after that this check always passes.
        if (pushAlarmHandlerReceiver != null)
            PushAlarmHandler.loadPushAlarms(PushAlarmHistoryActivity.this, pushAlarmHandlerReceiver);
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        updatePushAlarmHistory();
    }

    @Override
    public void onPushAlarmLoaded(PushAlarm pushAlarm) {
        // Not used
    }

    @Override
    public void onPushAlarmsLoaded(final ArrayList<PushAlarm> pushAlarms) {
        // The spinner is stopped before the null check, so a null result does not leave it
        // spinning; in that case the old list stays as it was.
        swipeRefreshLayout.setRefreshing(false);
        if ((pushAlarms != null) && (adapter != null)) {
            this.pushAlarms.clear();
            this.pushAlarms.addAll(pushAlarms);
            // The list is sorted in reverse of PushAlarm's own ordering, so items that compare A <
            // B < C are shown as C, B, A.
            Collections.sort(this.pushAlarms, Collections.reverseOrder());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPushAlarmsDeleted() {
        swipeRefreshLayout.setRefreshing(true);
        updatePushAlarmHistory();
    }

    @Override
    public void onPushAlarmSaved() {
        // Not used
    }

    @Override
    public void onPushAlarmAck() {
        // Not used
    }

    @Override
    public void onPushAlarmError() {
        // Not used
    }
}
