/*
 * Persists Trigger objects in the SQLite "triggers" table. createContentValues and
 * createTriggerFromCursor are the two mappings between objects and rows and must use the same
 * column names. The query methods either return an open Cursor, which the caller must close, or
 * read it into Trigger objects or counts and close it themselves. Trigger's own save, update,
 * delete and lookup methods delegate here.
 */
package db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class TriggerDataHelper {
    public static void deleteTrigger(Trigger trigger)
    {
        deleteTrigger(trigger._id);
    }

    public static void deleteTrigger(long triggerId)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        db.delete("triggers", "_id = ?", new String[] { String.valueOf(triggerId) });
    }

    /**
     * device_id is only included for inserts, so updateTrigger never changes the device or group a
     * trigger belongs to.
     */
    public static ContentValues createContentValues(Trigger trigger, boolean isNew)
    {
        ContentValues contentValues = new ContentValues();

        if(isNew)
            contentValues.put("device_id", trigger.device_id);

        contentValues.put("leaving_distance", trigger.leaving_distance);
        contentValues.put("leaving_unit", trigger.leaving_unit);
        contentValues.put("returning_distance", trigger.returning_distance);
        contentValues.put("returning_unit", trigger.returning_unit);
        contentValues.put("isEnabled", trigger.isEnabled);
        contentValues.put("isOn", trigger.isOn);
        contentValues.put("triggerType", trigger.triggerType);
        contentValues.put("socket_number", trigger.socketNumber);

        return contentValues;
    }

    public static void updateTrigger(Trigger trigger)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        db.update("triggers", createContentValues(trigger, false), "_id = ?", new String[] { String.valueOf(trigger._id) });
    }

    /**
     * Copies the new row id, or -1 if SQLiteDatabase.insert fails, into trigger._id so later
     * update and delete calls target the inserted row.
     */
    public static long saveTrigger(Trigger trigger)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        trigger._id = db.insert("triggers", null, createContentValues(trigger, true));

        return trigger._id;
    }

    public static Cursor getTriggers(long deviceId, int triggerType)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        return db.query("triggers", null, "device_id = ? and triggerType = ?", new String[]{String.valueOf(deviceId), String.valueOf(triggerType)}, null, null, null);
    }

    public static Cursor getTriggers(long deviceId, int triggerType, int socketNumber)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        return db.query("triggers", null, "device_id = ? and triggerType = ? and socket_number = ?", new String[] { String.valueOf(deviceId), String.valueOf(triggerType), String.valueOf(socketNumber) }, null, null, null);
    }

    /**
     * Only SOCKET-type triggers are counted, read through Trigger.getCursor, which uses
     * getTriggers. The map goes from socket number to count, for example rows on sockets 2, 2 and
     * 3 give {2=2, 3=1}, and a socket with no triggers has no entry.
     */
    public static HashMap<Integer, Integer> getSocketTriggerCounts(long deviceId)
    {
        HashMap<Integer, Integer> triggerCount = new HashMap<>();
        Cursor cursor = Trigger.getCursor(deviceId, Trigger.TriggerType.SOCKET.getValue());

        while(cursor.moveToNext())
        {
            int socketNumber = cursor.getInt(cursor.getColumnIndex("socket_number"));

            Integer count = triggerCount.get(socketNumber);

            if(count != null)
                triggerCount.put(socketNumber, count + 1);
            else
                triggerCount.put(socketNumber, 1);
        }

        cursor.close();
        return triggerCount;
    }

    /**
     * Loads every trigger for every device and group, in the order the database returns them.
     */
    public static ArrayList<Trigger> getArrayTriggers()
    {
        ArrayList<Trigger> allTriggers = new ArrayList<>();
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("triggers", null, null, null, null, null, null);

        while(cursor.moveToNext())
            allTriggers.add(createTriggerFromCursor(cursor));

        cursor.close();
        return allTriggers;
    }

    public static ArrayList<Trigger> getArrayTriggers(long deviceId, int type)
    {
        ArrayList<Trigger> allTriggers = new ArrayList<>();
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("triggers", null, "device_id = ? and triggerType = ?", new String[] { String.valueOf(deviceId), String.valueOf(type) }, null, null, null);

        while(cursor.moveToNext())
            allTriggers.add(createTriggerFromCursor(cursor));

        cursor.close();
        return allTriggers;
    }

    public static Trigger getTriggerById(long triggerId)
    {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("triggers", null, "_id = ?", new String[] { String.valueOf(triggerId) }, null, null, null);

        if(cursor.moveToFirst())
        {
            Trigger trigger = createTriggerFromCursor(cursor);
            cursor.close();
            return trigger;
        }

        cursor.close();
        return null;
    }

    /**
     * isEnabled and isOn are true only when the stored integer is exactly 1, which matches the 1
     * or 0 that ContentValues writes for booleans.
     */
    public static Trigger createTriggerFromCursor(Cursor cursor)
    {
        Trigger trigger = new Trigger();

        trigger._id = cursor.getLong(cursor.getColumnIndex("_id"));
        trigger.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
        trigger.leaving_distance = cursor.getInt(cursor.getColumnIndex("leaving_distance"));
        trigger.leaving_unit = cursor.getInt(cursor.getColumnIndex("leaving_unit"));
        trigger.returning_distance = cursor.getInt(cursor.getColumnIndex("returning_distance"));
        trigger.returning_unit = cursor.getInt(cursor.getColumnIndex("returning_unit"));
        trigger.isEnabled = cursor.getInt(cursor.getColumnIndex("isEnabled")) == 1;
        trigger.isOn = cursor.getInt(cursor.getColumnIndex("isOn")) == 1;
        trigger.triggerType = cursor.getInt(cursor.getColumnIndex("triggerType"));
        trigger.socketNumber = cursor.getInt(cursor.getColumnIndex("socket_number"));

        return trigger;
    }
}
