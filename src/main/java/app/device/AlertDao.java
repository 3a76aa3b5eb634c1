package db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

import java.util.ArrayList;

/**
 * Static access to the "alerts" table through the shared database from DataBaseHelper.getDB().
 * Rows are keyed by _id and filtered by device_id.
 */
public class DeviceAlertDataHelper {

    public static void delete(DeviceAlert alert){
        SQLiteDatabase db = DataBaseHelper.getDB();
        db.delete("alerts","_id = ?",new String[]{String.valueOf(alert._id)});
    }

    public static void delete(long id){
        SQLiteDatabase db = DataBaseHelper.getDB();
        db.delete("alerts","_id = ?",new String[]{String.valueOf(id)});
    }


    /**
     * Writes device_id and isRead to the row whose _id matches alert._id. If no row matches,
     * nothing changes.
     */
    public static void update(DeviceAlert alert){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("device_id",alert.device_id);
        values.put("isRead",alert.isRead);
        db.update("alerts",values,"_id = ?",new String[]{String.valueOf(alert._id)});
    }

    /**
     * Stores the new row id in alert._id. SQLiteDatabase.insert returns -1 on failure, and that -1
     * is kept in alert._id too.
     */
    public static long save(DeviceAlert alert){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("device_id",alert.device_id);
        values.put("isRead",alert.isRead);
        alert._id = db.insert("alerts",null,values);
        return  alert._id;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor getAlerts(long device_id){
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("alerts",null,"device_id = ?",new String[]{String.valueOf(device_id)},null,null,null);
        return cursor;
    }

    public static ArrayList<DeviceAlert> getArrayAlerts(long device_id){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ArrayList<DeviceAlert> alerts = new ArrayList<>();
        Cursor cursor = db.query("alerts",null,"device_id = ?",new String[]{String.valueOf(device_id)},null,null,null);
        while (cursor.moveToNext()){
            DeviceAlert alert = new DeviceAlert();
            alert._id = cursor.getLong(cursor.getColumnIndex("_id"));
            alert.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            // isRead is stored as an integer, and only 1 reads as true.
            alert.isRead = cursor.getInt(cursor.getColumnIndex("isRead")) == 1;
            alerts.add(alert);
        }
        cursor.close();
        return alerts;
    }

    public static ArrayList<DeviceAlert> getArrayAlertsUnread(long device_id){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ArrayList<DeviceAlert> alerts = new ArrayList<>();
        // An unread alert is one whose isRead is stored as 0.
        Cursor cursor = db.query("alerts",null,"device_id = ? and isRead=0",new String[]{String.valueOf(device_id)},null,null,null);
        while (cursor.moveToNext()){
            DeviceAlert alert = new DeviceAlert();
            alert._id = cursor.getLong(cursor.getColumnIndex("_id"));
            alert.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            alert.isRead = cursor.getInt(cursor.getColumnIndex("isRead")) == 1;
            alerts.add(alert);
        }
        cursor.close();
        return alerts;
    }

    /**
     * Returns null when no row has this id. The cursor is closed on both paths.
     */
    public static DeviceAlert getAlertById(long id){
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("alerts",null,"_id = ?",new String[]{String.valueOf(id)},null,null,null);
        if (cursor.moveToFirst()){
            DeviceAlert alert = new DeviceAlert();
            alert._id = cursor.getLong(cursor.getColumnIndex("_id"));
            alert.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            alert.isRead = cursor.getInt(cursor.getColumnIndex("isRead")) == 1;
            cursor.close();
            return alert;
        }
        cursor.close();
        return null;
    }

}
