/*
 * Reads and writes rows of the alerts table in the database returned by
 * DatabaseHelper.getDatabase(), mapping each row to an Alert with its _id, device_id and armed
 * flag. The armed flag is stored in the isRead column and read back as true only when that column
 * equals 1. save fills in alert._id from the new row id, and delete and update use that id as
 * their key.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;

import java.util.ArrayList;

/**
 * Static access to the "alerts" table through the shared database from DatabaseHelper.getDatabase().
 * Rows are keyed by _id and filtered by device_id.
 */
public class AlertDao {

    /**
     * Deletes by alert._id alone, so the alert must have been saved or loaded first to carry its
     * row id.
     */
    public static void delete(Alert alert){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        db.delete("alerts","_id = ?",new String[]{String.valueOf(alert._id)});
    }

    public static void delete(long id){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        db.delete("alerts","_id = ?",new String[]{String.valueOf(id)});
    }


    /**
     * Rewrites device_id and the armed flag of the row keyed by alert._id; when no row has that
     * id, nothing changes.
     */
    public static void update(Alert alert){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("device_id",alert.device_id);
        values.put("isRead",alert.armed);
        db.update("alerts",values,"_id = ?",new String[]{String.valueOf(alert._id)});
    }

    /**
     * db.insert returns -1 when the insert fails, and that value is then stored in alert._id as
     * well as returned.
     */
    public static long save(Alert alert){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("device_id",alert.device_id);
        values.put("isRead",alert.armed);
        alert._id = db.insert("alerts",null,values);
        return  alert._id;
    }

    /**
     * Returns the open cursor over every column of the device's alerts; the caller owns it and
     * must close it.
     */
    public static Cursor getAlerts(long device_id){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("alerts",null,"device_id = ?",new String[]{String.valueOf(device_id)},null,null,null);
        return cursor;
    }

    public static ArrayList<Alert> listByDevice(long device_id){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ArrayList<Alert> alerts = new ArrayList<>();
        Cursor cursor = db.query("alerts",null,"device_id = ?",new String[]{String.valueOf(device_id)},null,null,null);
        while (cursor.moveToNext()){
            Alert alert = new Alert();
            alert._id = cursor.getLong(cursor.getColumnIndex("_id"));
            alert.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            alert.armed = cursor.getInt(cursor.getColumnIndex("isRead")) == 1;
            alerts.add(alert);
        }
        cursor.close();
        return alerts;
    }

    /**
     * Uses the same mapping as listByDevice, but the isRead=0 condition keeps only alerts whose
     * armed flag was stored as false.
     */
    public static ArrayList<Alert> findByDevice(long device_id){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ArrayList<Alert> alerts = new ArrayList<>();
        Cursor cursor = db.query("alerts",null,"device_id = ? and isRead=0",new String[]{String.valueOf(device_id)},null,null,null);
        while (cursor.moveToNext()){
            Alert alert = new Alert();
            alert._id = cursor.getLong(cursor.getColumnIndex("_id"));
            alert.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            alert.armed = cursor.getInt(cursor.getColumnIndex("isRead")) == 1;
            alerts.add(alert);
        }
        cursor.close();
        return alerts;
    }

    /**
     * Returns the first row matching the id, or null when none does; the cursor is closed on both
     * paths.
     */
    public static Alert getAlertById(long id){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("alerts",null,"_id = ?",new String[]{String.valueOf(id)},null,null,null);
        if (cursor.moveToFirst()){
            Alert alert = new Alert();
            alert._id = cursor.getLong(cursor.getColumnIndex("_id"));
            alert.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            alert.armed = cursor.getInt(cursor.getColumnIndex("isRead")) == 1;
            cursor.close();
            return alert;
        }
        cursor.close();
        return null;
    }

}
