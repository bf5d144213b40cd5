/*
 * Creates and versions the event store file used by EventDataBase: two tables, one named for
 * events and one for SMS, with the same thirteen columns. SQLiteOpenHelper calls onCreate when the
 * file has no tables yet and onUpgrade when the stored version is older than the one passed in.
 * onUpgrade simply drops both tables and rebuilds them, so any queued events are lost on a version
 * change.
 */
package com.miverel.esafemepro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDataBaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Must equal the public names in EventDataBase, which callers pass as the table argument.
     */
    private static final String TABLE_EVENTS = "Table_events";
    private static final String TABLE_EVENTS_SMS = "Table_events_sms";

    private static final String COL_ID = "id";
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
     * Column order here fixes the cursor positions EventDataBase reads by number: id 0, type 1
     * through dest 11, sms 12. Every column but data is TEXT, so numbers written by insert are
     * stored as text, and every column is NOT NULL, so an insert with a null dest or data fails.
     */
    private static final String CREATE_TABLE_EVENTS = "CREATE TABLE " + TABLE_EVENTS + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_TYPE + " TEXT NOT NULL, " + COL_DATA + " BLOB NOT NULL, " + COL_SYSDATE + " TEXT NOT NULL, " + COL_VALIDGPS + " TEXT NOT NULL, " + COL_GPSDATE + " TEXT NOT NULL, " + COL_LATITUDE + " TEXT NOT NULL, " + COL_LONGITUDE + " TEXT NOT NULL, " + COL_ALTITUDE + " TEXT NOT NULL, " + COL_SPEED + " TEXT NOT NULL, " + COL_BEARING + " TEXT NOT NULL, " + COL_DEST + " TEXT NOT NULL, " + COL_SMS + " TEXT NOT NULL);";

    /**
     * Same layout as the events table, so one reader and one set of position constants serve both
     * tables.
     */
    private static final String CREATE_TABLE_EVENTS_SMS = "CREATE TABLE " + TABLE_EVENTS_SMS + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_TYPE + " TEXT NOT NULL, " + COL_DATA + " BLOB NOT NULL, " + COL_SYSDATE + " TEXT NOT NULL, " + COL_VALIDGPS + " TEXT NOT NULL, " + COL_GPSDATE + " TEXT NOT NULL, " + COL_LATITUDE + " TEXT NOT NULL, " + COL_LONGITUDE + " TEXT NOT NULL, " + COL_ALTITUDE + " TEXT NOT NULL, " + COL_SPEED + " TEXT NOT NULL, " + COL_BEARING + " TEXT NOT NULL, " + COL_DEST + " TEXT NOT NULL, " + COL_SMS + " TEXT NOT NULL);";

    public EventDataBaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_EVENTS);
        // Both tables are created together, and onUpgrade reuses this method after dropping them.
        db.execSQL(CREATE_TABLE_EVENTS_SMS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS_SMS + ";");
        onCreate(db);
    }

}
