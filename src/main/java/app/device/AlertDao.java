package app.device;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import app.database.DatabaseHelper;

/**
 * Maps Alert to the alerts table; the armed flag is the isRead column.
 */
public class AlertDao {

    private static ArrayList<Alert> query(String selection, long deviceId) {
        ArrayList<Alert> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("alerts", null, selection, new String[]{String.valueOf(deviceId)}, null, null, null);
        while (cursor.moveToNext()) {
            Alert alert = new Alert();
            alert.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            alert.deviceId = cursor.getLong(cursor.getColumnIndex("device_id"));
            alert.armed = cursor.getInt(cursor.getColumnIndex("isRead")) == 1;
            list.add(alert);
        }
        cursor.close();
        return list;
    }

    public static ArrayList<Alert> listByDevice(long deviceId) {
        return query("device_id = ?", deviceId);
    }

    /**
     * Only the alerts not yet seen.
     */
    public static ArrayList<Alert> findByDevice(long deviceId) {
        return query("device_id = ? and isRead = 0", deviceId);
    }

    public static long insert(Alert alert) {
        ContentValues values = new ContentValues();
        values.put("device_id", alert.deviceId);
        values.put("isRead", alert.armed);
        alert.rowId = DatabaseHelper.getDatabase().insert("alerts", null, values);
        return alert.rowId;
    }

    public static void update(Alert alert) {
        ContentValues values = new ContentValues();
        values.put("device_id", alert.deviceId);
        values.put("isRead", alert.armed);
        DatabaseHelper.getDatabase().update("alerts", values, "_id = ?", new String[]{String.valueOf(alert.rowId)});
    }

    public static void delete(Alert alert) {
        DatabaseHelper.getDatabase().delete("alerts", "_id = ?", new String[]{String.valueOf(alert.rowId)});
    }
}
