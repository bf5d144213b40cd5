/*
 * Serves event storage requests for two tables, Table_events and Table_events_sms, on an
 * EventDataBase. handleMessage() maps each request code to a private method. That method takes the
 * lock, opens the database, runs one load, insert, delete or update, closes the database and
 * releases the lock. Only after unlocking does it post a result code, with the loaded Event or
 * null, through notifyOutboxHandlers(). Every operation starts from MESSAGE_EVENT_ERROR, so a
 * failed open or a failed query is reported as that code.
 */
package com.miverel.esafemepro.controllers;

import android.util.Log;

import com.miverel.esafemepro.database.EventDataBase;
import com.miverel.esafemepro.models.Event;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EventController extends Controller {
    private static final String TAG = EventController.class.getSimpleName();

    private EventDataBase model;

    /**
     * Serialises each open, query and close sequence so two requests never interleave on the
     * shared model.
     */
    private Lock lock = new ReentrantLock();

    public EventDataBase getModel() {
        return model;
    }
    private ControllerState state;

    public EventController(EventDataBase model) {
        this.model = model;
    }

    @Override
    public void dispose() {
        super.dispose();
        // No state is set on this controller, so there is none to dispose of.
        if (state != null) {
            state.dispose();
        }
    }

    //Controller messages actions
    public static final int MESSAGE_LOAD_EVENT = 1;
    public static final int MESSAGE_SAVE_EVENT = 2;
    public static final int MESSAGE_DELETE_EVENT = 3;
    public static final int MESSAGE_LOAD_PTI_EVENT = 4;
    public static final int MESSAGE_LOAD_EVENT_SMS = 5;
    public static final int MESSAGE_SAVE_EVENT_SMS = 6;
    public static final int MESSAGE_DELETE_EVENT_SMS = 7;
    /**
     * Requests use 1 to 7 and 16, and replies use 8 to 15 and 17, so handleMessage() never
     * mistakes a reply code for a request.
     */
    public static final int MESSAGE_DELETE_TAG_EVENTS = 16;

    //View messages actions
    public static final int MESSAGE_EVENT_LOADED = 8;
    public static final int MESSAGE_EVENT_SAVED = 9;
    public static final int MESSAGE_EVENT_DELETED = 10;
    public static final int MESSAGE_PTI_EVENT_LOADED = 11;
    public static final int MESSAGE_EVENT_SMS_LOADED = 12;
    public static final int MESSAGE_EVENT_SMS_SAVED = 13;
    public static final int MESSAGE_EVENT_SMS_DELETED = 14;
    public static final int MESSAGE_EVENT_ERROR = 15;
    public static final int MESSAGE_TAG_EVENTS_DELETED = 17;

    /**
     * Implementation of the handler of incoming messages
     *
     * @param code
     *            a Message action
     * @param object
     *            a Message object
     * @return true if treatment ok
     */
    @Override
    public boolean handleMessage(int code, Object object) {
        Log.i(TAG, "handling message code of " + code);
        // The object is read only for the two save codes, where it must be an Event or the cast
        // throws; the other codes ignore it. Every handled code returns true whatever the outcome,
        // which is reported through the outbox instead, and unknown codes return false.
        switch (code) {
            case MESSAGE_LOAD_EVENT:
                loadEvent("Table_events");
                return true;
            case MESSAGE_SAVE_EVENT:
                saveEvent("Table_events", (Event) object);
                return true;
            case MESSAGE_DELETE_EVENT:
                deleteEvent("Table_events");
                return true;
            case MESSAGE_LOAD_PTI_EVENT:
                loadPtiEvent();
                return true;
            case MESSAGE_LOAD_EVENT_SMS:
                loadEvent("Table_events_sms");
                return true;
            case MESSAGE_SAVE_EVENT_SMS:
                saveEvent("Table_events_sms", (Event) object);
                return true;
            case MESSAGE_DELETE_EVENT_SMS:
                deleteEvent("Table_events_sms");
                return true;
            case MESSAGE_DELETE_TAG_EVENTS:
                deleteTagEvents("Table_events");
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the table's event with an empty second argument. The reply is chosen by table name:
     * Table_events gives MESSAGE_EVENT_LOADED and any other name gives MESSAGE_EVENT_SMS_LOADED.
     * That reply is sent once open() succeeds, even if the event is null.
     */
    private void loadEvent(String table) {
        Event event = null;
        int action_ret = MESSAGE_EVENT_ERROR;

        lock.lock();

        if (getModel().open()) {
            event = getModel().get(table, "");
            getModel().close();

            action_ret = (table.equals("Table_events")) ? MESSAGE_EVENT_LOADED : MESSAGE_EVENT_SMS_LOADED;

            if (event != null) {
                Log.i(TAG, "event " + event.getTypeName() + " loaded from " + table);
            }
        }

        lock.unlock();

        // The notification comes after unlock, so the lock covers only the database work.
        notifyOutboxHandlers(action_ret, 0, 0, event);
    }

    /**
     * The success code is sent only when insert returns true, so a failed insert after a good open
     * still reports MESSAGE_EVENT_ERROR. No event is sent back.
     */
    private void saveEvent(String table, Event event) {
        int action_ret = MESSAGE_EVENT_ERROR;

        lock.lock();
        if (getModel().open()) {
            if (getModel().insert(table, event)) {
                action_ret = (table.equals("Table_events")) ? MESSAGE_EVENT_SAVED : MESSAGE_EVENT_SMS_SAVED;
            }
            getModel().close();
        }

        lock.unlock();

        notifyOutboxHandlers(action_ret, 0, 0, null);
    }

    /**
     * Same pattern as saveEvent, but with the one-argument delete on the whole table.
     */
    private void deleteEvent(String table) {
        int action_ret = MESSAGE_EVENT_ERROR;

        lock.lock();
        if (getModel().open()) {
            if (getModel().delete(table)) {
                action_ret = (table.equals("Table_events")) ? MESSAGE_EVENT_DELETED : MESSAGE_EVENT_SMS_DELETED;
            }
            getModel().close();
        }

        lock.unlock();

        notifyOutboxHandlers(action_ret, 0, 0, null);
    }

    /**
     * Deletes the Table_events rows selected by Event.TAG and answers MESSAGE_TAG_EVENTS_DELETED
     * on success; handleMessage() has no SMS-table variant of this request.
     */
    private void deleteTagEvents(String table) {
        int action_ret = MESSAGE_EVENT_ERROR;

        lock.lock();
        if (getModel().open()) {
            if (getModel().delete(table, Event.TAG)) {
                action_ret = MESSAGE_TAG_EVENTS_DELETED;
            }
            getModel().close();
        }

        lock.unlock();

        notifyOutboxHandlers(action_ret, 0, 0, null);
    }

    /**
     * Calls update on Table_events with the given selection, setting sms to 1, and sends back the
     * Event it returns. MESSAGE_PTI_EVENT_LOADED is reported whenever open succeeds, so that Event
     * may be null.
     */
    private void loadPtiEvent() {
        Event event = null;
        int action_ret = MESSAGE_EVENT_ERROR;

        lock.lock();
        if (getModel().open()) {
            event = getModel().update("Table_events",
                    "(type='3' OR type='4' OR type='5' OR type='9') AND sms='0'",
                    "sms", "1");

            action_ret = MESSAGE_PTI_EVENT_LOADED;

            getModel().close();
        }

        lock.unlock();

        notifyOutboxHandlers(action_ret, 0, 0, event);
    }
}
