/*
 * SQLite store for push alarms, kept in its own database file. Every public call queues a task on
 * one worker thread, opens the database through a new OpenHelper and closes it when the task ends.
 * Rows are mapped to and from PushAlarm by write and read, with booleans kept as 0 and 1. Each
 * task answers once, through answer, with a result code and an optional object. A row's ack column
 * is 0 while pending and 1 once acknowledged, and deletePushAlarms removes every row either way.
 */
package com.miverel.esafemepro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miverel.esafemepro.models.PushAlarm;
import com.miverel.esafemepro.utils.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Store of the push alarms received (pushalarms.db). Each call runs on a worker thread, one at a
 * time, and answers through the PushAlarmHandlerReceiver; a failing database answers
 * onPushAlarmError. An alarm stays pending, and is what loadPushAlarm returns, until it is
 * acknowledged.
 */
public class PushAlarmHandler {
    private static final String TAG = PushAlarmHandler.class.getSimpleName();

    private static final String DATABASE_NAME = "pushalarms.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "push_alarms";
    private static final String COL_ID = "id";
    private static final String COL_ACK = "ack";

    /**
     * The columns of the PushAlarm fields, besides id and ack, by SQL type (see write and read).
     */
    private static final String[] TEXT_COLUMNS = {"title_text", "message_text", "button_ack_text", "button_nack_text", "metadata"};
    /**
     * Each name here becomes an INTEGER NOT NULL column, and write fills every one, booleans
     * included.
     */
    private static final String[] INT_COLUMNS = {"title_color", "title_background", "title_style", "message_color", "message_background",
            "message_style", "button_ack_color", "button_ack_background", "button_nack_color", "button_nack_background", "duration",
            "volume", "sound", "vibrator", "flash_camera", "flash_screen", "button_mute", "button_mute_background",
            "button_mute_icon_color", "button_map_background", "button_map_icon_color", "date", "indoor", "identification"};
    private static final String[] REAL_COLUMNS = {"title_size", "message_size"};

    /**
     * One thread serialises all tasks, so a save queued before a load is always visible to it, and
     * two writers never share the file.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Answers onPushAlarmLoaded with the oldest alarm not yet acknowledged, or null.
     */
    public static void loadPushAlarm(final Context context, final PushAlarmHandlerReceiver receiver) {
        executor.execute(() -> {
            // Try-with-resources closes the cursor first, then the database, even when an
            // exception is thrown.
            try (SQLiteDatabase db = open(context);
                 Cursor cursor = db.query(TABLE, null, COL_ACK + "=?", new String[]{"0"}, null, null, COL_ID + " ASC", "1")) {
                // No pending row is not an error: moveToFirst returns false and null is answered
                // as RESULT_PUSH_ALARM_LOADED.
                answer(receiver, PushAlarmHandlerReceiver.RESULT_PUSH_ALARM_LOADED, cursor.moveToFirst() ? read(cursor) : null);
            } catch (SQLException e) {
                error(receiver, e);
            }
        });
    }

    /**
     * Answers onPushAlarmsLoaded with every stored alarm, oldest first.
     */
    public static void loadPushAlarms(final Context context, final PushAlarmHandlerReceiver receiver) {
        executor.execute(() -> {
            try (SQLiteDatabase db = open(context);
                 Cursor cursor = db.query(TABLE, null, null, null, null, null, COL_ID + " ASC")) {
                ArrayList<PushAlarm> pushAlarms = new ArrayList<>();
                while (cursor.moveToNext())
                    pushAlarms.add(read(cursor));
                // An empty table answers an empty list, never null.
                answer(receiver, PushAlarmHandlerReceiver.RESULT_PUSH_ALARMS_LOADED, pushAlarms);
            } catch (SQLException e) {
                error(receiver, e);
            }
        });
    }

    /**
     * Stores the alarm as pending under a new id; a date of 0 is replaced by the current time.
     */
    public static void savePushAlarm(final Context context, final PushAlarm pushAlarm, final PushAlarmHandlerReceiver receiver) {
        executor.execute(() -> {
            try (SQLiteDatabase db = open(context)) {
                // The date put must follow write, because ContentValues keeps the last value per
                // key. For example, a date of 0 becomes the current time in milliseconds.
                ContentValues values = write(pushAlarm);
                if (pushAlarm.getDate() == 0)
                    values.put("date", System.currentTimeMillis());
                // Every new row starts pending, whatever the alarm carries, since ack is not part
                // of write.
                values.put(COL_ACK, 0);
                // insertOrThrow turns a failed insert, such as null given for a NOT NULL text
                // column, into an SQLException that is answered as an error.
                db.insertOrThrow(TABLE, null, values);
                answer(receiver, PushAlarmHandlerReceiver.RESULT_PUSH_ALARM_SAVED, null);
            } catch (SQLException e) {
                error(receiver, e);
            }
        });
    }

    /**
     * Marks the alarm of this id acknowledged; an unknown id answers onPushAlarmError.
     */
    public static void ackPushAlarm(final Context context, final int id, final PushAlarmHandlerReceiver receiver) {
        executor.execute(() -> {
            try (SQLiteDatabase db = open(context)) {
                ContentValues values = new ContentValues();
                values.put(COL_ACK, 1);
                // update returns the number of rows changed. 0 means no row has this id, and the
                // thrown SQLException sends that case down the same error path. Acking an id that
                // is already acknowledged still changes one row and succeeds.
                if (db.update(TABLE, values, COL_ID + "=?", new String[]{String.valueOf(id)}) == 0)
                    throw new SQLException("no push alarm " + id);
                answer(receiver, PushAlarmHandlerReceiver.RESULT_PUSH_ALARM_ACK, null);
            } catch (SQLException e) {
                error(receiver, e);
            }
        });
    }

    public static void deletePushAlarms(final Context context, final PushAlarmHandlerReceiver receiver) {
        executor.execute(() -> {
            try (SQLiteDatabase db = open(context)) {
                // Clears pending and acknowledged alarms alike; AUTOINCREMENT keeps new ids above
                // the deleted ones.
                db.delete(TABLE, null, null);
                answer(receiver, PushAlarmHandlerReceiver.RESULT_PUSH_ALARMS_DELETED, null);
            } catch (SQLException e) {
                error(receiver, e);
            }
        });
    }

    /**
     * With no receiver (the service has let it go) there is no answer.
     */
    private static void answer(PushAlarmHandlerReceiver receiver, int resultCode, Object result) {
        if (receiver != null)
            receiver.send(resultCode, result);
    }

    private static SQLiteDatabase open(Context context) {
        // A fresh helper per call. getWritableDatabase creates the file and runs onCreate on first
        // use. Its failures surface as SQLiteException, a subclass of SQLException, and so reach
        // the catch blocks.
        return new OpenHelper(context).getWritableDatabase();
    }

    private static void error(PushAlarmHandlerReceiver receiver, SQLException e) {
        // Only the message is logged; the receiver learns that the call failed but not why.
        Log.e(TAG, "push alarm database error: " + e.getMessage());
        answer(receiver, PushAlarmHandlerReceiver.RESULT_PUSH_ALARM_ERROR, null);
    }

    private static ContentValues write(PushAlarm p) {
        ContentValues v = new ContentValues();
        v.put("title_text", p.getTitleText());
        v.put("message_text", p.getMessageText());
        v.put("button_ack_text", p.getButtonAckText());
        v.put("button_nack_text", p.getButtonNackText());
        v.put("metadata", p.getMetadata());
        v.put("title_color", p.getTitleColor());
        v.put("title_background", p.getTitleBackground());
        v.put("title_style", p.getTitleStyle());
        v.put("message_color", p.getMessageColor());
        v.put("message_background", p.getMessageBackground());
        v.put("message_style", p.getMessageStyle());
        v.put("button_ack_color", p.getButtonAckColor());
        v.put("button_ack_background", p.getButtonAckBackground());
        v.put("button_nack_color", p.getButtonNackColor());
        v.put("button_nack_background", p.getButtonNackBackground());
        v.put("duration", p.getDuration());
        v.put("volume", p.getVolume());
        v.put("sound", p.getSound());
        // Booleans become 1 or 0 because SQLite has no boolean type, and read maps any non-zero
        // value back to true.
        v.put("vibrator", p.isVibrator() ? 1 : 0);
        v.put("flash_camera", p.isFlashCamera() ? 1 : 0);
        v.put("flash_screen", p.isFlashScreen() ? 1 : 0);
        v.put("button_mute", p.isButtonMute() ? 1 : 0);
        v.put("button_mute_background", p.getButtonMuteBackground());
        v.put("button_mute_icon_color", p.getButtonMuteIconColor());
        v.put("button_map_background", p.getButtonMapBackground());
        v.put("button_map_icon_color", p.getButtonMapIconColor());
        // date and identification are read back with getLong, so their full 64-bit values survive
        // the INTEGER columns.
        v.put("date", p.getDate());
        v.put("indoor", p.isIndoor() ? 1 : 0);
        v.put("identification", p.getIdentification());
        v.put("title_size", p.getTitleSize());
        v.put("message_size", p.getMessageSize());
        return v;
    }

    private static PushAlarm read(Cursor c) {
        PushAlarm p = new PushAlarm();
        // Columns are looked up by name, so the column order of CREATE TABLE does not matter here.
        p.setId(c.getInt(c.getColumnIndexOrThrow(COL_ID)));
        p.setTitleText(c.getString(c.getColumnIndexOrThrow("title_text")));
        p.setMessageText(c.getString(c.getColumnIndexOrThrow("message_text")));
        p.setButtonAckText(c.getString(c.getColumnIndexOrThrow("button_ack_text")));
        p.setButtonNackText(c.getString(c.getColumnIndexOrThrow("button_nack_text")));
        p.setMetadata(c.getString(c.getColumnIndexOrThrow("metadata")));
        p.setTitleColor(c.getInt(c.getColumnIndexOrThrow("title_color")));
        p.setTitleBackground(c.getInt(c.getColumnIndexOrThrow("title_background")));
        p.setTitleStyle(c.getInt(c.getColumnIndexOrThrow("title_style")));
        p.setMessageColor(c.getInt(c.getColumnIndexOrThrow("message_color")));
        p.setMessageBackground(c.getInt(c.getColumnIndexOrThrow("message_background")));
        p.setMessageStyle(c.getInt(c.getColumnIndexOrThrow("message_style")));
        p.setButtonAckColor(c.getInt(c.getColumnIndexOrThrow("button_ack_color")));
        p.setButtonAckBackground(c.getInt(c.getColumnIndexOrThrow("button_ack_background")));
        p.setButtonNackColor(c.getInt(c.getColumnIndexOrThrow("button_nack_color")));
        p.setButtonNackBackground(c.getInt(c.getColumnIndexOrThrow("button_nack_background")));
        p.setDuration(c.getInt(c.getColumnIndexOrThrow("duration")));
        p.setVolume(c.getInt(c.getColumnIndexOrThrow("volume")));
        p.setSound(c.getInt(c.getColumnIndexOrThrow("sound")));
        p.setVibrator(c.getInt(c.getColumnIndexOrThrow("vibrator")) != 0);
        p.setFlashCamera(c.getInt(c.getColumnIndexOrThrow("flash_camera")) != 0);
        p.setFlashScreen(c.getInt(c.getColumnIndexOrThrow("flash_screen")) != 0);
        p.setButtonMute(c.getInt(c.getColumnIndexOrThrow("button_mute")) != 0);
        p.setButtonMuteBackground(c.getInt(c.getColumnIndexOrThrow("button_mute_background")));
        p.setButtonMuteIconColor(c.getInt(c.getColumnIndexOrThrow("button_mute_icon_color")));
        p.setButtonMapBackground(c.getInt(c.getColumnIndexOrThrow("button_map_background")));
        p.setButtonMapIconColor(c.getInt(c.getColumnIndexOrThrow("button_map_icon_color")));
        p.setDate(c.getLong(c.getColumnIndexOrThrow("date")));
        p.setIndoor(c.getInt(c.getColumnIndexOrThrow("indoor")) != 0);
        p.setIdentification(c.getLong(c.getColumnIndexOrThrow("identification")));
        // The REAL columns come back through getFloat.
        p.setTitleSize(c.getFloat(c.getColumnIndexOrThrow("title_size")));
        p.setMessageSize(c.getFloat(c.getColumnIndexOrThrow("message_size")));
        return p;
    }

    /**
     * Opened per call and not kept; the database file lives in the app's private databases
     * directory.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the table from the column arrays: id and ack first, then the TEXT, INTEGER
            // and REAL columns, all NOT NULL. A name added to an array must also be added in write
            // and read, or inserts fail on the missing value.
            StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_ACK + " INTEGER NOT NULL");
            for (String column : TEXT_COLUMNS)
                sql.append(", ").append(column).append(" TEXT NOT NULL");
            for (String column : INT_COLUMNS)
                sql.append(", ").append(column).append(" INTEGER NOT NULL");
            for (String column : REAL_COLUMNS)
                sql.append(", ").append(column).append(" REAL NOT NULL");
            db.execSQL(sql.append(")").toString());
        }

        /**
         * Version 1 has nothing to migrate. onCreate runs only when the file is new, so a later
         * schema change reaches existing installs only through this method and a higher
         * DATABASE_VERSION.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
