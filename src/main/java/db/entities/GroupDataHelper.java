/*
 * Maps Group objects to and from the groups table and finds their members through the
 * groupsdevices link table, whose group_id column holds the local groups._id. Each loader rebuilds
 * a Group column by column, then fills devices by looking up each linked device id, and fills
 * triggers through TriggerDataHelper. Writes and deletes are keyed on the local _id, while
 * getGroup looks up by the API group id. None of the group queries filter by user.
 */
package db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

import java.util.ArrayList;

public class GroupDataHelper {

    public static void deleteGroup(Group group) {
        // Removes the group row and then its link rows, which use the local _id as their group_id;
        // the devices themselves are kept.
        DataBaseHelper.getDB().delete("groups", "_id = ?", new String[]{String.valueOf(group._id)});
        DataBaseHelper.getDB().delete("groupsdevices", "group_id = ?", new String[]{String.valueOf(group._id)});
    }

    public static void deleteGroup(long id) {
        DataBaseHelper.getDB().delete("groups", "_id = ?", new String[]{String.valueOf(id)});
        DataBaseHelper.getDB().delete("groupsdevices", "group_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Keyed on local _id and writes only the name, favourite flag and coordinates; group_id and
     * user_id are set only on insert.
     */
    public static void updateGroup(Group group) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("name", group.name);
        // The boolean is stored as an integer, and the loaders read it back as true only when it
        // equals 1.
        values.put("isFavourite", group.isFavourite);
        values.put("latitude", group.latitude);
        values.put("longitude", group.longitude);

        db.update("groups", values, "_id = ?", new String[]{String.valueOf(group._id)});
    }

    public static long saveGroup(Group group) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("name", group.name);
        values.put("group_id", group.group_id);
        values.put("user_id", group.user_id);
        values.put("isFavourite", group.isFavourite);
        values.put("latitude", group.latitude);
        values.put("longitude", group.longitude);

        // insert returns the new row id, or -1 on failure, and that value becomes the group's _id.
        group._id = db.insert("groups", null, values);

        return group._id;
    }

    /**
     * Returns every group in the table as an open cursor; the caller must close it, as
     * Group.deleteGroup does after counting.
     */
    public static Cursor getGroups() {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor c = db.query("groups", null, null, null, null, null, null);
        return c;
    }

    /**
     * Looks up by the API group id and returns the first match with devices and triggers loaded,
     * or null if there is no match.
     */
    public static Group getGroup(long group_id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor c = db.query("groups", null, "group_id = ?", new String[]{String.valueOf(group_id)}, null, null, null);
        if (c.moveToFirst()) {
            Group d = new Group();
            d._id = c.getLong(c.getColumnIndex("_id"));
            d.group_id = c.getInt(c.getColumnIndex("group_id"));
            d.name = c.getString(c.getColumnIndex("name"));
            d.user_id = c.getLong(c.getColumnIndex("user_id"));
            d.isFavourite = c.getInt(c.getColumnIndex("isFavourite")) == 1;
            d.latitude = c.getDouble(c.getColumnIndex("latitude"));
            d.longitude = c.getDouble(c.getColumnIndex("longitude"));
            d.devices = getDevices(d._id);
            d.triggers = TriggerDataHelper.getArrayTriggers(d._id, 1);
            c.close();
            return d;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Same as getGroup, but keyed on the local _id.
     */
    public static Group getGroupById(long id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor c = db.query("groups", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            Group d = new Group();
            d._id = c.getLong(c.getColumnIndex("_id"));
            d.group_id = c.getInt(c.getColumnIndex("group_id"));
            d.name = c.getString(c.getColumnIndex("name"));
            d.user_id = c.getLong(c.getColumnIndex("user_id"));
            d.isFavourite = c.getInt(c.getColumnIndex("isFavourite")) == 1;
            d.latitude = c.getDouble(c.getColumnIndex("latitude"));
            d.longitude = c.getDouble(c.getColumnIndex("longitude"));
            d.devices = getDevices(d._id);
            d.triggers = TriggerDataHelper.getArrayTriggers(d._id, 1);
            c.close();
            return d;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Like getGroupById but skips member devices, so devices stays the empty list from Group's
     * field initialiser; triggers are still loaded.
     */
    public static Group getGroupByIdDevice(long id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor c = db.query("groups", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            Group d = new Group();
            d._id = c.getLong(c.getColumnIndex("_id"));
            d.group_id = c.getInt(c.getColumnIndex("group_id"));
            d.name = c.getString(c.getColumnIndex("name"));
            d.user_id = c.getLong(c.getColumnIndex("user_id"));
            d.isFavourite = c.getInt(c.getColumnIndex("isFavourite")) == 1;
            d.latitude = c.getDouble(c.getColumnIndex("latitude"));
            d.longitude = c.getDouble(c.getColumnIndex("longitude"));
            d.triggers = TriggerDataHelper.getArrayTriggers(d._id, 1);
            c.close();
            return d;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Returns plain Objects holding only the groups flagged as favourite, each with devices and
     * triggers. moveToNext from the start position visits every row and leaves an empty list when
     * none match.
     */
    public static ArrayList<Object> getFavourites() {
        ArrayList<Object> list = new ArrayList<>();
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor c = db.query("groups", null, "isFavourite=1", null, null, null, null);
        while (c.moveToNext()) {
            Group d = new Group();
            d._id = c.getLong(c.getColumnIndex("_id"));
            d.group_id = c.getInt(c.getColumnIndex("group_id"));
            d.name = c.getString(c.getColumnIndex("name"));
            d.user_id = c.getLong(c.getColumnIndex("user_id"));
            d.isFavourite = c.getInt(c.getColumnIndex("isFavourite")) == 1;
            d.latitude = c.getDouble(c.getColumnIndex("latitude"));
            d.longitude = c.getDouble(c.getColumnIndex("longitude"));
            d.devices = getDevices(d._id);
            d.triggers = TriggerDataHelper.getArrayTriggers(d._id, 1);
            list.add(d);
        }
        c.close();
        return list;
    }

    /**
     * Expects a local group _id. It runs one device lookup per link row, so the cost grows with
     * the group's size, and link rows whose device no longer exists are skipped instead of being
     * returned as null.
     */
    public static ArrayList<Device> getDevices(long group_id) {
        ArrayList<Device> list = new ArrayList<Device>();
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("groupsdevices", null, "group_id = ?", new String[]{String.valueOf(group_id)}, null, null, null);
        while (cursor.moveToNext()) {
            int device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            Device d = DeviceDataHelper.getDeviceById(device_id);
            if (d != null) {
                list.add(d);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Loads every group in the table with devices and triggers, which takes several further
     * queries per group plus one per member device.
     */
    public static ArrayList<Group> getGroupsArray() {
        ArrayList<Group> groupsArr = new ArrayList<Group>();
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("groups", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            Group d = new Group();
            d._id = cursor.getLong(cursor.getColumnIndex("_id"));
            d.group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
            d.name = cursor.getString(cursor.getColumnIndex("name"));
            d.user_id = cursor.getLong(cursor.getColumnIndex("user_id"));
            d.isFavourite = cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1;
            d.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            d.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            d.devices = getDevices(d._id);
            d.triggers = TriggerDataHelper.getArrayTriggers(d._id, 1);
            groupsArr.add(d);
        }
        cursor.close();
        return groupsArr;
    }
}
