/*
 * Reads and writes Timer2 rows in the timers table of the database returned by
 * DatabaseHelper.getDatabase(). toValues and fromCursor are the only two mappings between fields
 * and columns, and insert writes the new _id back into the timer so that a later save updates that
 * row. The find methods return the first matching row or null and close their cursor.
 * queryByDevice and queryBySocket return an open Cursor that the caller must close, as
 * countBySocket does.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import app.database.DatabaseHelper;

public class TimerStore {
    /**
     * device_id is included only when includeDeviceId is true (insert), so an update never moves a timer to
     * another device. _id is never written here.
     */
    private static ContentValues toValues(Timer2 timer2, boolean includeDeviceId) {
        ContentValues contentValues = new ContentValues();
        if (includeDeviceId) {
            contentValues.put("device_id", Long.valueOf(timer2.deviceId));
        }
        contentValues.put("timer_id", Integer.valueOf(timer2.timerId));
        contentValues.put("type", Integer.valueOf(timer2.type));
        contentValues.put("isEnabled", Boolean.valueOf(timer2.enabled));
        contentValues.put("onTime", timer2.onTime);
        contentValues.put("offTime", timer2.offTime);
        contentValues.put("isMonday", Boolean.valueOf(timer2.monday));
        contentValues.put("isTuesday", Boolean.valueOf(timer2.tuesday));
        contentValues.put("isWednesday", Boolean.valueOf(timer2.wednesday));
        contentValues.put("isThursday", Boolean.valueOf(timer2.thursday));
        contentValues.put("isFriday", Boolean.valueOf(timer2.friday));
        contentValues.put("isSaturday", Boolean.valueOf(timer2.saturday));
        contentValues.put("isSunday", Boolean.valueOf(timer2.sunday));
        String str = timer2.value;
        // With null stored as an empty string, fromCursor later reads "" back and not null.
        contentValues.put("value", str == null ? "" : str);
        contentValues.put("socket_number", Integer.valueOf(timer2.socketNumber));
        return contentValues;
    }

    /**
     * Expects a cursor already positioned on a row that has every column. Booleans are read as
     * integers where 1 means true, matching how SQLite stores the Boolean values that toValues
     * puts.
     */
    private static Timer2 fromCursor(Cursor cursor) {
        Timer2 timer2 = new Timer2();
        timer2.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        timer2.timerId = cursor.getInt(cursor.getColumnIndex("timer_id"));
        timer2.deviceId = cursor.getLong(cursor.getColumnIndex("device_id"));
        timer2.type = cursor.getInt(cursor.getColumnIndex("type"));
        timer2.onTime = cursor.getString(cursor.getColumnIndex("onTime"));
        timer2.offTime = cursor.getString(cursor.getColumnIndex("offTime"));
        timer2.enabled = cursor.getInt(cursor.getColumnIndex("isEnabled")) == 1;
        timer2.monday = cursor.getInt(cursor.getColumnIndex("isMonday")) == 1;
        timer2.tuesday = cursor.getInt(cursor.getColumnIndex("isTuesday")) == 1;
        timer2.wednesday = cursor.getInt(cursor.getColumnIndex("isWednesday")) == 1;
        timer2.thursday = cursor.getInt(cursor.getColumnIndex("isThursday")) == 1;
        timer2.friday = cursor.getInt(cursor.getColumnIndex("isFriday")) == 1;
        timer2.saturday = cursor.getInt(cursor.getColumnIndex("isSaturday")) == 1;
        timer2.sunday = cursor.getInt(cursor.getColumnIndex("isSunday")) == 1;
        timer2.value = cursor.getString(cursor.getColumnIndex("value"));
        timer2.socketNumber = cursor.getInt(cursor.getColumnIndex("socket_number"));
        return timer2;
    }

    public static void delete(Timer2 timer2) {
        // Deletes by rowId alone, so the timer must have been loaded from the table or inserted
        // first.
        DatabaseHelper.getDatabase().delete("timers", "_id = ?", new String[]{String.valueOf(timer2.rowId)});
    }

    /**
     * Timers are owned by the device's server id (deviceId), the key applyActions and applyTimers
     * store.
     */
    public static ArrayList<Timer2> listByDevice(Device2 device2) {
        ArrayList<Timer2> arrayList = new ArrayList<>();
        Cursor query = DatabaseHelper.getDatabase().query("timers", null, "device_id = ?", new String[]{String.valueOf(device2.deviceId)}, null, null, null);
        while (query.moveToNext()) {
            arrayList.add(fromCursor(query));
        }
        query.close();
        return arrayList;
    }

    /**
     * Counts the device's timers for each socket_number; sockets 1, 1 and -1 give {1=2, -1=1}. The
     * query runs through Timer2.queryByDevice, which returns every timer of the device.
     */
    public static HashMap<Integer, Integer> countBySocket(long deviceId) {
        HashMap<Integer, Integer> hashMap = new HashMap<>();
        Cursor queryByDevice = Timer2.queryByDevice(deviceId);
        while (queryByDevice.moveToNext()) {
            int socketNumber = queryByDevice.getInt(queryByDevice.getColumnIndex("socket_number"));
            Integer num = hashMap.get(socketNumber);
            hashMap.put(socketNumber, num != null ? Integer.valueOf(num.intValue() + 1) : Integer.valueOf(1));
        }
        queryByDevice.close();
        return hashMap;
    }

    public static Cursor queryBySocket(long deviceId, int socketNumber) {
        return DatabaseHelper.getDatabase().query("timers", null, "device_id = ? and socket_number = ?", new String[]{String.valueOf(deviceId), String.valueOf(socketNumber)}, null, null, null);
    }

    /**
     * Returns the first row that matches device, slot and type, or null; applyTimers passes type
     * 0.
     */
    public static Timer2 findByTimerAndType(long deviceId, long timerId, int type) {
        Cursor query = DatabaseHelper.getDatabase().query("timers", null, "device_id = ? and timer_id= ? and type = ?", new String[]{String.valueOf(deviceId), String.valueOf(timerId), String.valueOf(type)}, null, null, null);
        if (query.moveToFirst()) {
            Timer2 fromCursor = fromCursor(query);
            query.close();
            return fromCursor;
        }
        query.close();
        return null;
    }

    public static Timer2 findById(long rowId) {
        Cursor query = DatabaseHelper.getDatabase().query("timers", null, "_id = ?", new String[]{String.valueOf(rowId)}, null, null, null);
        if (query.moveToFirst()) {
            Timer2 fromCursor = fromCursor(query);
            query.close();
            return fromCursor;
        }
        query.close();
        return null;
    }

    /**
     * Matches on timer_id alone, with no device_id condition, and returns the first row found or
     * null.
     */
    public static Timer2 findByTimerId(long timerId) {
        Cursor query = DatabaseHelper.getDatabase().query("timers", null, "timer_id = ?", new String[]{String.valueOf(timerId)}, null, null, null);
        if (query.moveToFirst()) {
            Timer2 fromCursor = fromCursor(query);
            query.close();
            return fromCursor;
        }
        query.close();
        return null;
    }

    public static Cursor queryByDevice(long deviceId) {
        return DatabaseHelper.getDatabase().query("timers", null, "device_id = ?", new String[]{String.valueOf(deviceId)}, null, null, null);
    }

    /**
     * Writes device_id as well, then stores the returned row id in the timer;
     * SQLiteDatabase.insert returns -1 when the insert fails, and rowId is then -1.
     */
    public static long insert(Timer2 timer2) {
        long insert = DatabaseHelper.getDatabase().insert("timers", null, toValues(timer2, true));
        timer2.rowId = insert;
        return insert;
    }

    public static void update(Timer2 timer2) {
        // Rewrites every column except _id and device_id of the row whose _id equals rowId;
        // nothing changes when no row has that id.
        DatabaseHelper.getDatabase().update("timers", toValues(timer2, false), "_id = ?", new String[]{String.valueOf(timer2.rowId)});
    }
}
