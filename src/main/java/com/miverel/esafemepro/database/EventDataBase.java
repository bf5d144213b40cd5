/*
 * Wraps the SQLite event store as a queue of events kept in two tables of the same layout, read
 * and removed oldest first by id. The caller creates the wrapper, calls open() to get a writable
 * handle from the open helper, and only then uses insert, get, update, count or the delete
 * methods, which all go through that one handle; close() releases it. Rows are turned back into
 * Event objects by column position, so the column order the helper creates must match the position
 * constants here.
 */
package com.miverel.esafemepro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.miverel.esafemepro.models.Event;

import java.util.ArrayList;

public class EventDataBase {

    /**
     * Passed to the helper, so raising it makes the helper drop and recreate both tables, and
     * every stored row is lost.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DB_NAME = "events.db";

    /**
     * Callers pass these names as the table argument to every method; they must equal the names
     * the helper creates.
     */
    public static final String TABLE_EVENTS = "Table_events";
    public static final String TABLE_EVENTS_SMS = "Table_events_sms";

    private static final String COL_TYPE = "type";
    private static final String COL_DATA = "data";
    private static final String COL_SYSDATE = "sysdate";
    private static final String COL_VALIDGPS = "validgps";
    private static final String COL_GPSDATE = "gpsdate";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";
    private static final String COL_ALTITUDE = "altitude";
    private static final String COL_SPEED = "speed";
    private static final String COL_BEARING = "bearing";
    private static final String COL_DEST = "dest";
    private static final String COL_SMS = "sms";

    /**
     * Positions in a full-row cursor: 0 is id, these follow the create order of the helper, and
     * the sms column at 12 is not read back into the Event.
     */
    private static final int NUM_COL_TYPE = 1;
    private static final int NUM_COL_DATA = 2;
    private static final int NUM_COL_SYSDATE = 3;
    private static final int NUM_COL_VALIDGPS = 4;
    private static final int NUM_COL_GPSDATE = 5;
    private static final int NUM_COL_LATITUDE = 6;
    private static final int NUM_COL_LONGITUDE = 7;
    private static final int NUM_COL_ALTITUDE = 8;
    private static final int NUM_COL_SPEED = 9;
    private static final int NUM_COL_BEARING = 10;
    private static final int NUM_COL_DEST = 11;

    /**
     * Null until open() succeeds, and every other method uses it, so they all need a successful
     * open() first.
     */
    private SQLiteDatabase bdd;
    private EventDataBaseOpenHelper eventDataBaseOpenHelper;

    public EventDataBase(Context context) {
        eventDataBaseOpenHelper = new EventDataBaseOpenHelper(context, DB_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns false instead of throwing when the database file cannot be opened or created for
     * writing.
     */
    public boolean open() {
        try {
            bdd = eventDataBaseOpenHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return false;
        }
        return true;
    }

    public void close() {
        bdd.close();
    }

    private SQLiteDatabase getBdd() {
        return bdd;
    }

    public boolean insert(String table, Event event) {
        ContentValues values = new ContentValues();
        values.put(COL_TYPE, event.getType());
        values.put(COL_DATA, event.getData());
        values.put(COL_SYSDATE, event.getSysDate());
        values.put(COL_VALIDGPS, event.getValidGps());
        values.put(COL_GPSDATE, event.getGpsDate());
        values.put(COL_LATITUDE, event.getLatitude());
        values.put(COL_LONGITUDE, event.getLongitude());
        values.put(COL_ALTITUDE, event.getAltitude());
        values.put(COL_SPEED, event.getSpeed());
        values.put(COL_BEARING, event.getBearing());
        values.put(COL_DEST, event.getDest());
        // Every new row starts with sms set to "0"; update() can change it later through its
        // column argument.
        values.put(COL_SMS, "0");
        // SQLiteDatabase.insert returns the new row id or -1 on error; AUTOINCREMENT ids start at
        // 1, so any success gives true.
        return getBdd().insert(table, null, values) > 0;
    }

    public boolean delete(String table) {
        // The scalar subquery yields the first id in ascending order, so only the oldest row is
        // removed; on an empty table nothing matches and the result is false.
        return getBdd().delete(table, "id = (SELECT id FROM " + table + " ORDER BY id ASC)", null) > 0;
    }

    public boolean delete(String table, int type) {
        // Removes every row of that type at once; type is an int, so the clause is a plain number
        // comparison.
        return getBdd().delete(table, "type=" + type, null) > 0;
    }

    public boolean deleteId(String table, long id) {
        // Deletes by bound argument, typically with the id that getEventAtCursor stored in the
        // Event.
        return getBdd().delete(table, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public int count(String table) {
        // queryNumEntries returns the row count as a long, narrowed here to int.
        return (int) DatabaseUtils.queryNumEntries(getBdd(), table);
    }

    public Event get(String table, String where) {
        // where is raw SQL text with no bound arguments, or null for all rows; limit 1 with id
        // ascending gives the oldest match, or null when none matches.
        Cursor c = getBdd().query(table, null, where, null, null, null, "id ASC", "1");
        Event res = null;
        if (c.moveToFirst()) {
            res = getEventAtCursor(c);
        }
        c.close();
        return res;
    }

    public ArrayList<Event> get(String table, String where, String limit) {
        Cursor c = getBdd().query(table, null, where, null, null, null, "id ASC", limit);
        // Stays null when no row matches, so callers get null rather than an empty list; a limit
        // of "10" gives at most the ten oldest matches.
        ArrayList<Event> res = null;
        if (c.moveToFirst()) {
            res = new ArrayList<>();
            while (!c.isAfterLast()) {
                res.add(getEventAtCursor(c));
                c.moveToNext();
            }
        }
        c.close();
        return res;
    }

    public Event update(String table, String where, String col, String value) {
        // The oldest matching row is found first so that only that one row, picked by its id, is
        // changed even when where matches many.
        Cursor c = getBdd().query(table, null, where, null, null, null, "id ASC", "1");
        Event res = null;
        if (c.moveToFirst()) {
            ContentValues values = new ContentValues();
            // value is stored as text under whichever column col names.
            values.put(col, value);
            if (getBdd().update(table, values, "id = " + c.getInt(0), null) > 0) {
                // The Event is built from the cursor read before the update, so it carries the
                // column's previous value.
                res = getEventAtCursor(c);
            }
        }
        c.close();
        return res;
    }

    private Event getEventAtCursor(Cursor c) {
        Event res = null;
        // An empty cursor yields null; callers only reach here after moveToFirst succeeded.
        if (c.getCount() != 0) {
            res = new Event();
            // The columns are TEXT in the schema, so each typed getter has SQLite convert the
            // stored text back into a number.
            res.setId(c.getLong(0));
            res.setType(c.getInt(NUM_COL_TYPE));
            res.setData(c.getBlob(NUM_COL_DATA));
            res.setSysDate(c.getLong(NUM_COL_SYSDATE));
            res.setValidGps(c.getInt(NUM_COL_VALIDGPS));
            res.setGpsDate(c.getLong(NUM_COL_GPSDATE));
            res.setLatitude(c.getFloat(NUM_COL_LATITUDE));
            res.setLongitude(c.getFloat(NUM_COL_LONGITUDE));
            res.setAltitude(c.getDouble(NUM_COL_ALTITUDE));
            res.setSpeed(c.getFloat(NUM_COL_SPEED));
            res.setBearing(c.getFloat(NUM_COL_BEARING));
            res.setDest(c.getString(NUM_COL_DEST));
        }
        return res;
    }

}
