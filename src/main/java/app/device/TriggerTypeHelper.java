package app.device;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import app.database.DatabaseHelper;

/**
 * Maps AlertTrigger to the alert_triggers table; device_id is the device's row _id.
 */
public class TriggerTypeHelper {

    private static ContentValues toValues(AlertTrigger trigger) {
        ContentValues values = new ContentValues();
        values.put("device_id", trigger.deviceId);
        values.put("trigger_id", trigger.triggerId);
        values.put("triggerType", trigger.triggerType);
        values.put("isEnabled", trigger.enabled);
        values.put("isAllDay", trigger.always);
        values.put("startTime", trigger.startTime);
        values.put("endTime", trigger.endTime);
        values.put("isMonday", trigger.monday);
        values.put("isTuesday", trigger.tuesday);
        values.put("isWednesday", trigger.wednesday);
        values.put("isThursday", trigger.thursday);
        values.put("isFriday", trigger.friday);
        values.put("isSaturday", trigger.saturday);
        values.put("isSunday", trigger.sunday);
        return values;
    }

    private static AlertTrigger fromCursor(Cursor cursor) {
        AlertTrigger trigger = new AlertTrigger();
        trigger.localId = cursor.getLong(cursor.getColumnIndex("_id"));
        trigger.deviceId = cursor.getLong(cursor.getColumnIndex("device_id"));
        trigger.triggerId = cursor.getInt(cursor.getColumnIndex("trigger_id"));
        trigger.triggerType = cursor.getString(cursor.getColumnIndex("triggerType"));
        trigger.enabled = cursor.getInt(cursor.getColumnIndex("isEnabled")) == 1;
        trigger.always = cursor.getInt(cursor.getColumnIndex("isAllDay")) == 1;
        trigger.startTime = cursor.getString(cursor.getColumnIndex("startTime"));
        trigger.endTime = cursor.getString(cursor.getColumnIndex("endTime"));
        trigger.monday = cursor.getInt(cursor.getColumnIndex("isMonday")) == 1;
        trigger.tuesday = cursor.getInt(cursor.getColumnIndex("isTuesday")) == 1;
        trigger.wednesday = cursor.getInt(cursor.getColumnIndex("isWednesday")) == 1;
        trigger.thursday = cursor.getInt(cursor.getColumnIndex("isThursday")) == 1;
        trigger.friday = cursor.getInt(cursor.getColumnIndex("isFriday")) == 1;
        trigger.saturday = cursor.getInt(cursor.getColumnIndex("isSaturday")) == 1;
        trigger.sunday = cursor.getInt(cursor.getColumnIndex("isSunday")) == 1;
        return trigger;
    }

    public static ArrayList<AlertTrigger> listByDevice(long deviceRowId) {
        ArrayList<AlertTrigger> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("alert_triggers", null, "device_id = ?", new String[]{String.valueOf(deviceRowId)}, null, null, null);
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    public static AlertTrigger findById(long localId) {
        Cursor cursor = DatabaseHelper.getDatabase().query("alert_triggers", null, "_id = ?", new String[]{String.valueOf(localId)}, null, null, null);
        AlertTrigger trigger = cursor.moveToFirst() ? fromCursor(cursor) : null;
        cursor.close();
        return trigger;
    }

    public static long insert(AlertTrigger trigger) {
        trigger.localId = DatabaseHelper.getDatabase().insert("alert_triggers", null, toValues(trigger));
        return trigger.localId;
    }

    public static void update(AlertTrigger trigger) {
        DatabaseHelper.getDatabase().update("alert_triggers", toValues(trigger), "_id = ?", new String[]{String.valueOf(trigger.localId)});
    }

    public static void delete(AlertTrigger trigger) {
        DatabaseHelper.getDatabase().delete("alert_triggers", "_id = ?", new String[]{String.valueOf(trigger.localId)});
    }
}
