/*
 * RecyclerView adapter that inflates row_push_alarm for each PushAlarm and fills its three text
 * views; the view holder finds the views once at creation, so binding only sets text.
 */
package com.miverel.esafemepro.utils;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.PushAlarm;

import java.util.Date;
import java.util.List;

/**
 * Shows each push alarm of the list as its date, title and message, in the list's order.
 */
public class PushAlarmHistoryAdapter extends RecyclerView.Adapter<PushAlarmHistoryAdapter.ViewHolder> {

    /**
     * Held by reference, so the caller's changes show only after the adapter is notified.
     */
    private final List<PushAlarm> pushAlarms;

    public PushAlarmHistoryAdapter(List<PushAlarm> pushAlarms) {
        this.pushAlarms = pushAlarms;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params apply.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_push_alarm, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PushAlarm pushAlarm = pushAlarms.get(position);
        // getDate() is read as epoch milliseconds; date and time follow the device's locale and
        // 12/24-hour setting, joined by a space.
        Date date = new Date(pushAlarm.getDate());
        holder.date.setText(DateFormat.getDateFormat(holder.itemView.getContext()).format(date) + " "
                + DateFormat.getTimeFormat(holder.itemView.getContext()).format(date));
        holder.title.setText(pushAlarm.getTitleText());
        holder.message.setText(pushAlarm.getMessageText());
    }

    @Override
    public int getItemCount() {
        return pushAlarms.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView title;
        final TextView message;

        ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tv_push_alarm_date);
            title = itemView.findViewById(R.id.tv_push_alarm_title);
            message = itemView.findViewById(R.id.tv_push_alarm_message);
        }
    }
}
