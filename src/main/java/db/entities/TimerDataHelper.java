/*
 * Persists timer rows in the SQLite "timers" table and maps them to and from Timer objects. Writes
 * go through createContentValues and reads through createTimerFromCursor, so the column names in
 * those two methods must stay in step. Every method fetches the database from DataBaseHelper.getDB
 * on each call and holds no state of its own. The query methods that return a Cursor leave closing
 * it to the caller, while the ones that return Timer objects, lists or counts close their cursor
 * themselves.
 */
package db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class TimerDataHelper {
    /**
     * Deletes by the row key _id, so the Timer must already have been saved or loaded for its _id
     * to match a row.
     */
    public static void deleteTimer(Timer timer)
    {

        deleteTimer(timer._id);
    }

    public static void deleteTimer(long timerId)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        db.delete("timers", "_id = ?", new String[] { String.valueOf(timerId) });
    }

    /**
     * Writes every column except device_id, because isNew is false, so a timer cannot be moved to
     * another device through an update. Rows are matched on _id.
     */
    public static void updateTimer(Timer timer)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        db.update("timers", createContentValues(timer, false), "_id = ?", new String[] { String.valueOf(timer._id) });
    }

    /**
     * The new row id is written back into timer._id so later update or delete calls on the same
     * object hit this row. SQLiteDatabase.insert returns -1 on failure, and that -1 is then stored
     * and returned.
     */
    public static long saveTimer(Timer timer)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        timer._id = db.insert("timers", null, createContentValues(timer, true));

        return timer._id;
    }

    /**
     * device_id is only written when isNew is true, which makes it fixed once the row exists. A
     * null value is stored as an empty string, so reading it back through createTimerFromCursor
     * gives "" rather than null.
     */
    private static ContentValues createContentValues(Timer timer, boolean isNew)
    {
        ContentValues contentValues = new ContentValues();

        if(isNew)
        {
            contentValues.put("device_id", timer.device_id);
        }

        contentValues.put("timer_id", timer.timer_id);
        contentValues.put("type", timer.type);
        contentValues.put("onTime", timer.onTime);
        contentValues.put("offTime", timer.offTime);
        contentValues.put("isEnabled", timer.isEnabled);
        contentValues.put("isMonday", timer.isMonday);
        contentValues.put("isTuesday", timer.isTuesday);
        contentValues.put("isWednesday", timer.isWednesday);
        contentValues.put("isThursday", timer.isThursday);
        contentValues.put("isFriday", timer.isFriday);
        contentValues.put("isSaturday", timer.isSaturday);
        contentValues.put("isSunday", timer.isSunday);
        contentValues.put("value", timer.value == null ? "" : timer.value);
        contentValues.put("socket_number", timer.socketNumber);
        return contentValues;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor getTimers(long deviceId)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        return db.query("timers", null, "device_id = ?", new String[] { String.valueOf(deviceId) }, null, null, null);
    }

    public static Cursor getSocketTimers(long deviceId, int socketNumber)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        return db.query("timers", null, "device_id = ? and socket_number = ?", new String[] { String.valueOf(deviceId), String.valueOf(socketNumber) }, null, null, null);
    }

    /**
     * Thermostats and TRVs have their timers keyed by the device's device_id field, while other
     * devices use the local _id. For example, a TRV with _id 5 and device_id 900 loads the rows
     * where device_id = 900. The cursor is read fully and closed before the list is returned.
     */
    public static ArrayList<Timer> getArrayTimers(Device device)
    {
        long deviceId = device.isThermostat() || device.isTRV() ? device.device_id : device._id;

        ArrayList<Timer> allTimers = new ArrayList<>();
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("timers", null, "device_id = ?", new String[] { String.valueOf(deviceId) }, null, null, null);

        while(cursor.moveToNext())
            allTimers.add(createTimerFromCursor(cursor));

        cursor.close();
        return allTimers;
    }

    private static ArrayList<Timer> reverseTimers(ArrayList<Timer> timers)
    {
        ArrayList<Timer> reverseArrayList = new ArrayList<>();

        for(int i = timers.size() - 1; i >= 0; i --)
            reverseArrayList.add(timers.get(i));

        return reverseArrayList;
    }

    /**
     * Matches on all three of device, timer_id and type. If several rows match, only the first is
     * returned, and null is returned when none do. The cursor is closed on both paths.
     */
    public static Timer getTimerByDeviceIdAndTimerId(long deviceId, long timerId, int type)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("timers", null, "device_id = ? and timer_id= ? and type = ?",
                new String[] { String.valueOf(deviceId),  String.valueOf(timerId), String.valueOf(type) }, null, null, null);

        if(cursor.moveToFirst())
        {
            Timer timer = createTimerFromCursor(cursor);
            cursor.close();
            return timer;
        }

        cursor.close();
        return null;
    }

    public static Timer getTimerById(long timerId)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("timers", null, "_id = ?", new String[]{ String.valueOf(timerId) }, null, null, null);

        if(cursor.moveToFirst())
        {
            Timer timer = createTimerFromCursor(cursor);
            cursor.close();
            return timer;
        }

        cursor.close();
        return null;
    }

    /**
     * Filters on timer_id alone across all devices, so when two devices share a timer_id the first
     * row found wins.
     */
    public static Timer getTimerByTimerId(long timerId)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("timers", null, "timer_id = ?", new String[] { String.valueOf(timerId) }, null, null, null);

        if(cursor.moveToFirst())
        {
            Timer timer = createTimerFromCursor(cursor);
            cursor.close();
            return timer;
        }

        cursor.close();
        return null;
    }

    /**
     * Boolean columns count as true only when the stored integer is exactly 1. ContentValues
     * stores Java booleans as 1 or 0, so values written by createContentValues come back
     * unchanged.
     */
    private static Timer createTimerFromCursor(Cursor cursor)
    {
        Timer timer = new Timer();
        timer._id = cursor.getLong(cursor.getColumnIndex("_id"));
        timer.timer_id = cursor.getInt(cursor.getColumnIndex("timer_id"));
        timer.device_id = cursor.getLong(cursor.getColumnIndex("device_id"));
        timer.type = cursor.getInt(cursor.getColumnIndex("type"));
        timer.onTime = cursor.getString(cursor.getColumnIndex("onTime"));
        timer.offTime = cursor.getString(cursor.getColumnIndex("offTime"));
        timer.isEnabled = cursor.getInt(cursor.getColumnIndex("isEnabled")) == 1;

        timer.isMonday = cursor.getInt(cursor.getColumnIndex("isMonday")) == 1;
        timer.isTuesday = cursor.getInt(cursor.getColumnIndex("isTuesday")) == 1;
        timer.isWednesday = cursor.getInt(cursor.getColumnIndex("isWednesday")) == 1;
        timer.isThursday = cursor.getInt(cursor.getColumnIndex("isThursday")) == 1;
        timer.isFriday = cursor.getInt(cursor.getColumnIndex("isFriday")) == 1;
        timer.isSaturday = cursor.getInt(cursor.getColumnIndex("isSaturday")) == 1;
        timer.isSunday = cursor.getInt(cursor.getColumnIndex("isSunday")) == 1;
        timer.value = cursor.getString(cursor.getColumnIndex("value"));
        timer.socketNumber = cursor.getInt(cursor.getColumnIndex("socket_number"));

        return timer;
    }

    /**
     * Builds a map from socket number to the number of timers on that socket. For example, rows
     * with sockets 1, 1 and 2 give {1=2, 2=1}. Sockets with no timers have no entry, so a lookup
     * returns null rather than 0.
     */
    public static HashMap<Integer, Integer> getSocketTimerCounts(long deviceId)
    {
        HashMap<Integer, Integer> timerCount = new HashMap<>();
        Cursor cursor = Timer.getCursor(deviceId);

        while(cursor.moveToNext())
        {
            int socketNumber = cursor.getInt(cursor.getColumnIndex("socket_number"));

            Integer count = timerCount.get(socketNumber);

            if(count != null)
                timerCount.put(socketNumber, count + 1);
            else
                timerCount.put(socketNumber, 1);
        }

        cursor.close();
        return timerCount;
    }
}
