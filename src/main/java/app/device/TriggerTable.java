/*
 * Maps Trigger objects to and from rows of the "triggers" SQLite table and runs queries, inserts,
 * updates and deletes on it. toContentValues and fromCursor translate between Trigger fields and
 * column names, and the methods that reach the database directly get it from
 * DatabaseHelper.getDatabase(). The list and single-row readers walk a cursor through fromCursor
 * and close it themselves. queryByDeviceAndType and queryBySocket instead hand the open cursor to
 * the caller, who must close it. insert writes the generated row id back into the Trigger, and
 * update and delete later use that id to find the row.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import app.database.DatabaseHelper;

public class TriggerTable {

    /**
     * The includeDeviceId flag lets insert write device_id while update leaves it untouched.
     * Booleans are put as Java booleans, which SQLite stores as 1 or 0, matching the == 1 checks
     * in fromCursor.
     */
    public static ContentValues toContentValues(Trigger trigger, boolean includeDeviceId) {
        ContentValues values = new ContentValues();
        if (includeDeviceId) {
            values.put("device_id", trigger.deviceId);
        }
        values.put("leaving_distance", trigger.leavingDistance);
        values.put("leaving_unit", trigger.leavingUnit);
        values.put("returning_distance", trigger.returningDistance);
        values.put("returning_unit", trigger.returningUnit);
        values.put("isEnabled", trigger.enabled);
        values.put("isOn", trigger.on);
        values.put("triggerType", trigger.triggerType);
        values.put("socket_number", trigger.socketNumber);
        return values;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor first.
     * Columns are looked up by name, so the query must return all of them; the readers here pass
     * null for the column list to get every column.
     */
    public static Trigger fromCursor(Cursor cursor) {
        Trigger trigger = new Trigger();
        trigger.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        trigger.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
        trigger.leavingDistance = cursor.getInt(cursor.getColumnIndex("leaving_distance"));
        trigger.leavingUnit = cursor.getInt(cursor.getColumnIndex("leaving_unit"));
        trigger.returningDistance = cursor.getInt(cursor.getColumnIndex("returning_distance"));
        trigger.returningUnit = cursor.getInt(cursor.getColumnIndex("returning_unit"));
        // Only a stored 1 counts as true; 0 or any other number gives false.
        trigger.enabled = cursor.getInt(cursor.getColumnIndex("isEnabled")) == 1;
        trigger.on = cursor.getInt(cursor.getColumnIndex("isOn")) == 1;
        trigger.triggerType = cursor.getInt(cursor.getColumnIndex("triggerType"));
        trigger.socketNumber = cursor.getInt(cursor.getColumnIndex("socket_number"));
        return trigger;
    }

    /**
     * If no row has this id, nothing is deleted and no error is raised.
     */
    public static void deleteById(long id) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        db.delete("triggers",
                "_id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Uses rowId, which insert and fromCursor fill in.
     */
    public static void delete(Trigger trigger) {
        deleteById(trigger.rowId);
    }
    public static ArrayList<Trigger> getAll() {
        ArrayList<Trigger> all = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        // With every argument null, the query returns all columns of all rows, in no set order.
        Cursor cursor = db.query("triggers", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            Trigger trigger = fromCursor(cursor);
            all.add(trigger);
        }
        cursor.close();
        return all;
    }

    /**
     * Returns an empty list when no trigger matches both the device and the type.
     */
    public static ArrayList<Trigger> getByDeviceAndType(long deviceId, int triggerType) {
        ArrayList<Trigger> all = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("triggers",
                null,
                "device_id = ? and triggerType = ?",
                new String[]{String.valueOf(deviceId), String.valueOf(triggerType)},
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            Trigger trigger = fromCursor(cursor);
            all.add(trigger);
        }
        cursor.close();
        return all;
    }

    /**
     * Counts socket-type triggers per socket for one device. For example, rows with socket_number
     * 1, 1 and 3 give {1=2, 3=1}. Sockets with no triggers are absent from the map rather than
     * mapped to 0.
     */
    public static HashMap<Integer, Integer> countBySocketNumber(long deviceId) {
        HashMap<Integer, Integer> counts = new HashMap<>();
        Cursor cursor = Trigger.queryByDeviceSocket(deviceId, Trigger.TriggerType.SOCKET.getValue());
        while (cursor.moveToNext()) {
            int currentSocket = cursor.getInt(cursor.getColumnIndex("socket_number"));
            // A missing key means this is the socket's first row, so counting starts at 1. The
            // count is put back because incrementing a boxed Integer makes a new object.
            Integer count = counts.get(currentSocket);
            if (count != null) {
                count += 1;
            } else {
                count = 1;
            }
            counts.put(currentSocket, count);
        }
        cursor.close();
        return counts;
    }

    /**
     * Returns null when no row has this id; otherwise it uses the first row the cursor yields. The
     * cursor is closed on both paths.
     */
    public static Trigger getById(long id) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("triggers",
                null,
                "_id = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            Trigger trigger = fromCursor(cursor);
            cursor.close();
            return trigger;
        }
        cursor.close();
        return null;
    }

    /**
     * Same filter as getByDeviceAndType, but it returns the open cursor unread; the caller must
     * close it.
     */
    public static Cursor queryByDeviceAndType(long deviceId, int triggerType) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        return db.query("triggers",
                null,
                "device_id = ? and triggerType = ?",
                new String[]{String.valueOf(deviceId), String.valueOf(triggerType)},
                null,
                null,
                null);
    }

    /**
     * Narrows queryByDeviceAndType to one socket_number; the caller owns and must close the
     * returned cursor.
     */
    public static Cursor queryBySocket(long deviceId, int triggerType, int socketNumber) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        return db.query("triggers",
                null,
                "device_id = ? and triggerType = ? and socket_number = ?",
                new String[]{String.valueOf(deviceId), String.valueOf(triggerType), String.valueOf(socketNumber)},
                null,
                null,
                null);
    }

    /**
     * On failure db.insert returns -1, and that value is both stored in trigger.rowId and
     * returned.
     */
    public static long insert(Trigger trigger) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = toContentValues(trigger, true);
        long rowId = db.insert("triggers", null, values);
        trigger.rowId = rowId;
        return rowId;
    }

    /**
     * device_id is omitted from the values, so update cannot move a trigger to another device. The
     * row is matched by rowId, and if no row matches, nothing changes.
     */
    public static void update(Trigger trigger) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = toContentValues(trigger, false);
        db.update("triggers", values, "_id = ?", new String[]{String.valueOf(trigger.rowId)});
    }
}
