/*
 * Stores, prunes and reads back received event messages in one SQLite table through a single
 * process-wide instance. The nested helper creates the table on first open, and on a version bump
 * it drops and recreates it, losing every row. Each public method opens a writable or readable
 * handle on its first use and keeps it in a field, so later calls reuse it until destroyInstance
 * closes both handles and the helper and clears the instance. Rows are matched by their serial
 * string, and reads come back newest first by send time before being grouped, trimmed or reversed.
 */
package com.dralenia.android.routerutility.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.dralenia.android.routerutility.entity.data.SerialNumber;

import java.util.ArrayList;

public class DatabaseManager {
    /**
     * Column names for the event table; the inherited _ID serves as the primary key.
     */
    class EventLogColumns implements BaseColumns {
        static final String TABLE_NAME = "event";
        static final String COLUMN_NAME_TYPE = "type";
        static final String COLUMN_NAME_TIME_STR = "event_time";
        static final String COLUMN_NAME_SN = "serial";
        static final String COLUMN_NAME_MESSAGE = "message";
        static final String COLUMN_NAME_SENT_TIME = "send_time";
    }

    class EventLogSQLiteOpenHelper extends SQLiteOpenHelper {

        /**
         * Declaring _ID as INTEGER PRIMARY KEY makes it an alias of SQLite's ROWID, which the
         * pruning query selects and compares against.
         */
        static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + EventLogColumns.TABLE_NAME + " (" +
                        EventLogColumns._ID + " INTEGER PRIMARY KEY, " +
                        EventLogColumns.COLUMN_NAME_SN + " TEXT, " +
                        EventLogColumns.COLUMN_NAME_TYPE + " INTEGER, " +
                        EventLogColumns.COLUMN_NAME_SENT_TIME + " INTEGER, " +
                        EventLogColumns.COLUMN_NAME_TIME_STR + " TEXT, " +
                        EventLogColumns.COLUMN_NAME_MESSAGE + " TEXT)";


        static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + EventLogColumns.TABLE_NAME;

        // If you change the database schema, you must increment the database version.
        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "EventLog.db";

        EventLogSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Discard the data and start over
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }
    }

    /**
     * Created by the first getInstance call, so the helper keeps the Context given at that moment;
     * contexts passed to later calls are ignored.
     */
    private static DatabaseManager me;

    private final EventLogSQLiteOpenHelper eventLogSQLiteOpenHelper;
    private SQLiteDatabase eventLogWriteDb = null;
    private SQLiteDatabase eventLogReadDb = null;

    private DatabaseManager(Context context) {
        eventLogSQLiteOpenHelper = new EventLogSQLiteOpenHelper(context);
    }

    /**
     * After destroyInstance has cleared the field, the next call builds a fresh manager with a new
     * helper.
     */
    public static DatabaseManager getInstance(Context context) {
        if (me == null) {
            me = new DatabaseManager(context);
        }

        return me;
    }

    /**
     * Closes the read handle, then the write handle, then the helper, and clears the field so the
     * next getInstance call reopens everything lazily.
     */
    public static void destroyInstance() {
        if (me != null) {
            if (me.eventLogReadDb != null) {
                me.eventLogReadDb.close();
            }
            if (me.eventLogWriteDb != null) {
                me.eventLogWriteDb.close();
            }
            if (me.eventLogSQLiteOpenHelper != null) {
                me.eventLogSQLiteOpenHelper.close();
            }

            me = null;
        }
    }

    /**
     * Inserts one row, storing the serial as the data string of the message's SerialNumber; the
     * row id or -1 returned by insert is discarded.
     */
    public void addEventLog(ReceivedMessage log) {
        if (eventLogWriteDb == null) {
            eventLogWriteDb = eventLogSQLiteOpenHelper.getWritableDatabase();
        }

        ContentValues values = new ContentValues();
        values.put(EventLogColumns.COLUMN_NAME_SENT_TIME, log.getSentTime());
        values.put(EventLogColumns.COLUMN_NAME_TIME_STR, log.getEventTime());
        values.put(EventLogColumns.COLUMN_NAME_SN, log.getSerialNumber().getDataString());
        values.put(EventLogColumns.COLUMN_NAME_TYPE, log.getType());
        values.put(EventLogColumns.COLUMN_NAME_MESSAGE, log.getMessage());
        eventLogWriteDb.insert(EventLogColumns.TABLE_NAME, null, values);
    }

    /**
     * Within the rows of one serial, keeps the maxRecord newest by send time and deletes the rest,
     * returning the number of rows deleted.
     */
    public int removeOldEventLogs(String sn, int maxRecord) {
        if (eventLogWriteDb == null) {
            eventLogWriteDb = eventLogSQLiteOpenHelper.getWritableDatabase();
        }

        // maxRecord is formatted straight into the LIMIT clause while the serial is bound twice
        // through the arguments below. Example: a serial with 12 rows and maxRecord 10 makes the
        // subquery return the 10 newest ROWIDs, so the 2 oldest are deleted and 2 is returned. A
        // maxRecord of 0 keeps nothing, and a negative one means no limit in SQLite, so nothing is
        // deleted.
        String selection = String.format(
                "%2$s=? AND ROWID NOT IN (SELECT ROWID FROM %1$s WHERE %2$s=? ORDER BY %3$s DESC LIMIT %4$d)",
                EventLogColumns.TABLE_NAME, EventLogColumns.COLUMN_NAME_SN,
                EventLogColumns.COLUMN_NAME_SENT_TIME, maxRecord);

        String[] selectionArgs = {sn, sn};
        return eventLogWriteDb.delete(EventLogColumns.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Runs the per-serial pruning once for each distinct serial found in the table and sums the
     * deleted counts.
     */
    public int removeOldEventLogs(int maxRecord) {
        int countDeleted = 0;
        for (String sn : getSerialsWithEventLogMessages()) {
            countDeleted += removeOldEventLogs(sn, maxRecord);
        }
        return countDeleted;
    }

    /**
     * Deletes every row for the serial and returns how many were removed.
     */
    public int removeEventLog(String sn) {
        if (eventLogWriteDb == null) {
            eventLogWriteDb = eventLogSQLiteOpenHelper.getWritableDatabase();
        }

        String selection = EventLogColumns.COLUMN_NAME_SN + "=?";
        String[] selectionArgs = {sn};
        return eventLogWriteDb
                .delete(EventLogColumns.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Looks columns up by name, so the projection's column order does not matter; _ID is never
     * read, and the first constructor argument is passed as null.
     */
    private ReceivedMessage createReceivedMessage(Cursor cursor) {
        long sentTime = cursor.getLong(cursor.getColumnIndex(EventLogColumns.COLUMN_NAME_SENT_TIME));
        int type = cursor.getInt(cursor.getColumnIndex(EventLogColumns.COLUMN_NAME_TYPE));
        String sn = cursor.getString(cursor.getColumnIndex(EventLogColumns.COLUMN_NAME_SN));
        String timeStr = cursor.getString(cursor.getColumnIndex(EventLogColumns.COLUMN_NAME_TIME_STR));
        String message = cursor.getString(cursor.getColumnIndex(EventLogColumns.COLUMN_NAME_MESSAGE));
        return new ReceivedMessage(null, sentTime, type, timeStr, sn, message);
    }

    public ArraySet<String> getSerialsWithEventLogMessages() {
        if (eventLogReadDb == null) {
            eventLogReadDb = eventLogSQLiteOpenHelper.getReadableDatabase();
        }
        // collect distinct serial numbers
        String[] columns = {EventLogColumns.COLUMN_NAME_SN};
        // Grouping by the serial column yields one row per distinct serial, and the set drops any
        // repeat as well.
        Cursor cursor = eventLogReadDb.query(
                EventLogColumns.TABLE_NAME, columns, null, null,
                EventLogColumns.COLUMN_NAME_SN, null, null);
        ArraySet<String> serials = new ArraySet<>();
        while (cursor.moveToNext()) {
            serials.add(cursor.getString(cursor.getColumnIndex(EventLogColumns.COLUMN_NAME_SN)));
        }
        cursor.close();

        return serials;
    }

    /**
     * Returns one list per serial, capped at maxMessagePerSerial, where a value below 1 means no
     * cap. The outer list is ordered by each serial's newest message.
     */
    public ArrayList<ArrayList<ReceivedMessage>> getEventLogMessagesBySerial(boolean fifo, int maxMessagePerSerial) {
        if (eventLogReadDb == null) {
            eventLogReadDb = eventLogSQLiteOpenHelper.getReadableDatabase();
        }

        if (maxMessagePerSerial < 1) {
            maxMessagePerSerial = Integer.MAX_VALUE;
        }
        // collect messages
        Cursor cursor = eventLogReadDb.query(
                EventLogColumns.TABLE_NAME, eventLogProjection, null, null,
                null, null, EventLogColumns.COLUMN_NAME_SENT_TIME + " DESC");

        ArrayMap<String, ArrayList<ReceivedMessage>> logGroupedBySerial = new ArrayMap<>();
        ArrayList<ArrayList<ReceivedMessage>> messages = new ArrayList<>();
        while (cursor.moveToNext()) {
            ReceivedMessage receivedMessage = createReceivedMessage(cursor);
            String sn = receivedMessage.getSerialNumber().getDataString();

            ArrayList<ReceivedMessage> log = logGroupedBySerial.get(sn);
            // A serial's first row always goes into its new, empty list, so the size check is
            // needed only in the other branch.
            if (log == null) {
                log = new ArrayList<>();
                logGroupedBySerial.put(sn, log);
                messages.add(log);
            } else {
                // skip messages that exceed the limit
                if (log.size() >= maxMessagePerSerial) {
                    continue;
                }
            }

            // Inserting at the front reverses the newest-first order. Example: serial rows sent at
            // 30, 20 and 10 with a cap of 2 keep 30 and 20, giving [20, 30] when fifo is true and
            // [30, 20] otherwise.
            if (fifo) {
                log.add(0, receivedMessage);
            } else {
                log.add(receivedMessage);
            }
        }
        cursor.close();

        return messages;
    }

    /**
     * An instance field initialised at construction, so it is ready before any query method runs;
     * it leaves out _ID.
     */
    private final String[] eventLogProjection = {
            EventLogColumns.COLUMN_NAME_SENT_TIME,
            EventLogColumns.COLUMN_NAME_TIME_STR,
            EventLogColumns.COLUMN_NAME_SN,
            EventLogColumns.COLUMN_NAME_TYPE,
            EventLogColumns.COLUMN_NAME_MESSAGE
    };

    /**
     * A null profile, or a profile without a serial number, reads across all serials. A limit
     * below 1 passes a null limit, returning every row newest first.
     */
    public ArrayList<ReceivedMessage> getEventLogMessagesBySentTime(DeviceProfile profile,
                                                                    int limit) {
        if (eventLogReadDb == null) {
            eventLogReadDb = eventLogSQLiteOpenHelper.getReadableDatabase();
        }

        String selection = null;
        String[] selectionArgs = null;
        if (profile != null) {
            SerialNumber serialNumber = profile.getSerialNumber();
            if (serialNumber != null) {
                selection = EventLogColumns.COLUMN_NAME_SN + "=?";
                selectionArgs = new String[]{serialNumber.getDataString()};
            }
        }
        String limitStr = null;
        if (limit >= 1) {
            limitStr = String.valueOf(limit);
        }
        Cursor cursor = eventLogReadDb.query(EventLogColumns.TABLE_NAME,
                eventLogProjection, selection, selectionArgs, null, null,
                EventLogColumns.COLUMN_NAME_SENT_TIME + " DESC", limitStr);

        ArrayList<ReceivedMessage> messages = new ArrayList<>();
        while (cursor.moveToNext()) {
            messages.add(createReceivedMessage(cursor));
        }
        cursor.close();

        return messages;
    }

    /**
     * A null profile counts every row, but a profile whose serial number is null returns 0 without
     * querying, unlike getEventLogMessagesBySentTime, which then reads every serial.
     */
    public int getEventLogMessageCount(DeviceProfile profile) {
        String sn = null;
        String selection = null;
        String[] selectionArgs = null;
        if (profile != null) {
            SerialNumber serialNumber = profile.getSerialNumber();
            if (serialNumber == null) {
                return 0;
            }

            sn = serialNumber.getDataString();
            selection = EventLogColumns.COLUMN_NAME_SN + "=?";
            selectionArgs = new String[]{sn};
        }

        if (eventLogReadDb == null) {
            eventLogReadDb = eventLogSQLiteOpenHelper.getReadableDatabase();
        }
        // queryNumEntries returns a long, which is cast down to int here.
        return (int) DatabaseUtils.queryNumEntries(
                eventLogReadDb, EventLogColumns.TABLE_NAME, selection, selectionArgs);
    }
}
