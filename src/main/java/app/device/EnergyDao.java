/*
 * Reads and writes rows of the SQLite "energy" table, each mapped to a Reading with id, deviceId,
 * timestamp and value, through the shared database from DatabaseHelper.getDatabase(). Every query
 * method opens a cursor, copies each row into a new Reading and closes the cursor before
 * returning. All list methods except listByDevice sort by date descending and then reverse, so
 * callers get the oldest row first. Filtering uses SQLite strftime over the date text, so each
 * string argument must match the exact format its method builds. insert puts the new row id on the
 * Reading, and update and delete later key on that id.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;

public class EnergyDao {
    /**
     * Deletes by the local row id, so the Reading must carry an id from insert or from one of the
     * list or find methods.
     */
    public static void delete(Reading reading) {
        DatabaseHelper.getDatabase().delete("energy", "_id = ?", new String[]{String.valueOf(reading.id)});
    }

    /**
     * Has no ORDER BY and is not reversed, so the list follows whatever order SQLite returns; an
     * unknown device gives an empty list.
     */
    public static ArrayList<Reading> listByDevice(long deviceId) {
        ArrayList<Reading> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("energy", null, "device_id = ?", new String[]{String.valueOf(deviceId)}, null, null, null);
        while (cursor.moveToNext()) {
            Reading reading = new Reading();
            reading.id = cursor.getLong(cursor.getColumnIndex("_id"));
            reading.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            reading.timestamp = cursor.getString(cursor.getColumnIndex("date"));
            reading.value = cursor.getDouble(cursor.getColumnIndex("value"));
            list.add(reading);
        }
        cursor.close();
        return list;
    }

    /**
     * Keeps only readings whose time part is exactly 00:00:00, and rows whose date strftime cannot
     * parse give NULL and are left out. The limit clause is "page,limit", which SQLite reads as
     * offset then count, so page is a number of rows to skip, not a page number. With page 20 and
     * limit 10 it returns the 21st to 30th newest midnight rows, reversed to oldest first.
     */
    public static ArrayList<Reading> listMidnightPage(long deviceId, int limit, int page) {
        ArrayList<Reading> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("energy", null, "device_id = ? and strftime('%H:%M:%S', date) = '00:00:00'", new String[]{String.valueOf(deviceId)}, null, null, "date DESC", String.valueOf(page) + "," + String.valueOf(limit));
        while (cursor.moveToNext()) {
            Reading reading = new Reading();
            reading.id = cursor.getLong(cursor.getColumnIndex("_id"));
            reading.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            reading.timestamp = cursor.getString(cursor.getColumnIndex("date"));
            reading.value = cursor.getDouble(cursor.getColumnIndex("value"));
            list.add(reading);
        }
        cursor.close();
        Collections.reverse(list);
        return list;
    }

    /**
     * Sums value per day for rows whose "%m %H:%M:%S" text equals dateTime, so "03 00:00:00"
     * selects March rows at midnight in any year. Rows are grouped by the dd-mm-yyyy day text, and
     * that text, not a full timestamp, becomes each Reading's timestamp. _id and device_id are
     * bare columns beside sum(), so SQLite takes them from one row of each group.
     */
    public static ArrayList<Reading> listDailyTotals(long deviceId, String dateTime) {
        ArrayList<Reading> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("energy", new String[]{"strftime('%d-%m-%Y', date) as day", "sum(value) as value", "device_id", BaseColumns._ID}, "device_id = ? and strftime('%m %H:%M:%S', date) = ?", new String[]{String.valueOf(deviceId), dateTime}, "day", null, "date DESC", null);
        while (cursor.moveToNext()) {
            Reading reading = new Reading();
            reading.id = cursor.getLong(cursor.getColumnIndex("_id"));
            reading.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            reading.timestamp = cursor.getString(cursor.getColumnIndex("day"));
            reading.value = cursor.getDouble(cursor.getColumnIndex("value"));
            list.add(reading);
        }
        cursor.close();
        Collections.reverse(list);
        return list;
    }

    /**
     * Runs the same query, mapping and reversal as listDailyTotals, so both return the same list
     * for the same arguments.
     */
    public static ArrayList<Reading> listDailyTotalsOrdered(long deviceId, String dateTime) {
        ArrayList<Reading> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("energy", new String[]{"strftime('%d-%m-%Y', date) as day", "sum(value) as value", "device_id", BaseColumns._ID}, "device_id = ? and strftime('%m %H:%M:%S', date) = ?", new String[]{String.valueOf(deviceId), dateTime}, "day", null, "date DESC", null);
        while (cursor.moveToNext()) {
            Reading reading = new Reading();
            reading.id = cursor.getLong(cursor.getColumnIndex("_id"));
            reading.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            reading.timestamp = cursor.getString(cursor.getColumnIndex("day"));
            reading.value = cursor.getDouble(cursor.getColumnIndex("value"));
            list.add(reading);
        }
        cursor.close();
        Collections.reverse(list);
        return list;
    }

    /**
     * Uses the same offset-then-count paging as listMidnightPage but over all readings of the
     * device. With limit 10, page 0 gives the ten newest rows, reversed so the newest comes last.
     */
    public static ArrayList<Reading> listPage(long deviceId, int limit, int page) {
        ArrayList<Reading> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("energy", null, "device_id = ?", new String[]{String.valueOf(deviceId)}, null, null, "date DESC", String.valueOf(page) + "," + String.valueOf(limit));
        while (cursor.moveToNext()) {
            Reading reading = new Reading();
            reading.id = cursor.getLong(cursor.getColumnIndex("_id"));
            reading.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            reading.timestamp = cursor.getString(cursor.getColumnIndex("date"));
            reading.value = cursor.getDouble(cursor.getColumnIndex("value"));
            list.add(reading);
        }
        cursor.close();
        Collections.reverse(list);
        return list;
    }

    /**
     * dateTime must be a day in strftime's zero-padded dd-mm-yyyy form, because the match is plain
     * text equality on that formatted string.
     */
    public static ArrayList<Reading> listByDay(long deviceId, String dateTime) {
        ArrayList<Reading> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("energy", null, "device_id = ? and strftime('%d-%m-%Y', date) = ?", new String[]{String.valueOf(deviceId), dateTime}, null, null, "date DESC", null);
        while (cursor.moveToNext()) {
            Reading reading = new Reading();
            reading.id = cursor.getLong(cursor.getColumnIndex("_id"));
            reading.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            reading.timestamp = cursor.getString(cursor.getColumnIndex("date"));
            reading.value = cursor.getDouble(cursor.getColumnIndex("value"));
            list.add(reading);
        }
        cursor.close();
        Collections.reverse(list);
        return list;
    }

    /**
     * Matches date as exact text, so dateTime must be in the same format as the stored value. Only
     * the first matching row is read, and null means no row matched.
     */
    public static Reading findByDeviceAndDate(long deviceId, String dateTime) {
        Cursor cursor = DatabaseHelper.getDatabase().query("energy", null, "device_id = ? and date = ?", new String[]{String.valueOf(deviceId), String.valueOf(dateTime)}, null, null, null);
        if (cursor.moveToFirst()) {
            Reading reading = new Reading();
            reading.id = cursor.getLong(cursor.getColumnIndex("_id"));
            reading.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            reading.timestamp = cursor.getString(cursor.getColumnIndex("date"));
            reading.value = cursor.getDouble(cursor.getColumnIndex("value"));
            cursor.close();
            return reading;
        }
        cursor.close();
        return null;
    }

    /**
     * Writes date, value and device_id, then stores the new row id on reading.id before returning
     * it. SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that -1 is stored
     * the same way.
     */
    public static long insert(Reading reading) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("date", reading.timestamp);
        values.put("value", reading.value);
        values.put("device_id", Long.valueOf(reading.deviceId));
        reading.id = db.insert("energy", null, values);
        return reading.id;
    }

    /**
     * Rewrites only date and value of the row with reading.id; device_id keeps its inserted value,
     * so a changed reading.deviceId is not saved.
     */
    public static void update(Reading reading) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("date", reading.timestamp);
        values.put("value", reading.value);
        db.update("energy", values, "_id = ?", new String[]{String.valueOf(reading.id)});
    }
}
