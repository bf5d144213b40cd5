/*
 * Persists outgoing events to EventDataBase under one lock on the EventHandler class. The
 * asynchronous calls queue on a single worker thread, while loadEvent and deleteEvent are static
 * synchronized and take the same lock. A read or delete from the sender's thread therefore never
 * overlaps a write. Each operation opens its own EventDataBase and closes it before leaving the
 * lock.
 */
package com.miverel.esafemepro.database;

import android.content.Context;
import android.os.Bundle;

import com.miverel.esafemepro.models.Event;
import com.miverel.esafemepro.utils.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Store of the events not yet delivered to the monitoring server (EventDataBase.TABLE_EVENTS).
 * Saving and counting run one at a time on a worker thread and answer through an
 * EventHandlerReceiver; loadEvent and deleteEvent are for the sender's own thread.
 */
public class EventHandler {
    private static final String TAG = EventHandler.class.getSimpleName();

    /**
     * A single thread, so saves and counts run in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void saveEvent(final Context context, final Event event, final EventHandlerReceiver receiver) {
        executor.execute(() -> save(context, event, false, receiver));
    }

    /**
     * Replaces the tag events (type 10) still waiting by this one.
     */
    public static void saveLastTagEvent(final Context context, final Event event, final EventHandlerReceiver receiver) {
        executor.execute(() -> save(context, event, true, receiver));
    }

    public static void getEventsCount(final Context context, final EventHandlerReceiver receiver) {
        executor.execute(() -> {
            // -1 stays as the answer when open fails, telling the receiver that the count is
            // unknown rather than zero.
            int count = -1;
            synchronized (EventHandler.class) {
                EventDataBase eventDataBase = new EventDataBase(context);
                if (eventDataBase.open()) {
                    count = eventDataBase.count(EventDataBase.TABLE_EVENTS);
                    eventDataBase.close();
                }
            }
            Log.i(TAG, count + " events waiting");
            Bundle bundle = new Bundle();
            bundle.putInt(EventHandlerReceiver.EXTRA_COUNT, count);
            receiver.send(EventHandlerReceiver.RESULT_EVENTS_COUNT, bundle);
        });
    }

    /**
     * Returns the oldest waiting event, or null if there is none.
     */
    public static synchronized Event loadEvent(Context context) {
        Event event = null;
        EventDataBase eventDataBase = new EventDataBase(context);
        if (eventDataBase.open()) {
            event = eventDataBase.get(EventDataBase.TABLE_EVENTS, null);
            eventDataBase.close();
        }
        return event;
    }

    /**
     * Returns false when the database cannot be opened or deleteId reports failure; the event then
     * stays stored.
     */
    public static synchronized boolean deleteEvent(Context context, Event event) {
        boolean res = false;
        EventDataBase eventDataBase = new EventDataBase(context);
        if (eventDataBase.open()) {
            res = eventDataBase.deleteId(EventDataBase.TABLE_EVENTS, event.getId());
            eventDataBase.close();
        }
        return res;
    }

    private static void save(Context context, Event event, boolean lastTagOnly, EventHandlerReceiver receiver) {
        boolean saved = false;
        synchronized (EventHandler.class) {
            EventDataBase eventDataBase = new EventDataBase(context);
            if (eventDataBase.open()) {
                if (lastTagOnly)
                    eventDataBase.delete(EventDataBase.TABLE_EVENTS, Event.TAG);
                saved = eventDataBase.insert(EventDataBase.TABLE_EVENTS, event);
                eventDataBase.close();
            }
        }
        // A failed save only logs; the receiver gets no answer at all, so callers must not wait
        // for one.
        if (!saved) {
            Log.e(TAG, "event " + event.getType() + " not saved");
            return;
        }
        Bundle bundle = new Bundle();
        // Only the event's priority travels back, not the event or its id.
        bundle.putInt(EventHandlerReceiver.EXTRA_PRIORITY, event.getPriority());
        receiver.send(EventHandlerReceiver.RESULT_EVENT_SAVED, bundle);
    }
}
