/*
 * Reads and writes the "groups" table and the "groupsdevices" link table through the database from
 * DatabaseHelper, turning rows into Group2 objects. Each loader maps the same columns, then fills
 * in the group's devices by resolving linked device ids through DeviceDao and its rules through
 * TriggerTable, both keyed by the group's local _id. Groups can be looked up by local _id or by
 * server group_id, and a lookup that finds no row returns null. insert writes the generated key
 * back onto the group, and delete removes both the group row and its links.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;

import java.util.ArrayList;

public class GroupDao {
    /**
     * The cursor is returned open and the caller must close it, as Group2.deleteGroup does after
     * reading the count.
     */
    public static Cursor queryAllCursor() {
        Cursor cursor = DatabaseHelper.getDatabase().query("groups", null, null, null, null, null, null);
        return cursor;
    }

    public static ArrayList<Group2> loadAll() {
        ArrayList<Group2> groups = new ArrayList<>();

        // Every row is loaded fully, with a query for link rows, one lookup per linked device and
        // a rules query for each group.
        Cursor cursor = DatabaseHelper.getDatabase().query("groups", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            Group2 group = new Group2();
            group.id = cursor.getLong(cursor.getColumnIndex("_id"));
            group.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
            group.name = cursor.getString(cursor.getColumnIndex("name"));
            group.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
            // ContentValues stores the boolean as an integer, and only 1 reads back as true.
            group.favourite = cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1;
            group.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            group.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            // Devices and rules are keyed by the local id, not by groupId.
            group.devices = loadDevices(group.id);
            group.rules = TriggerTable.getByDeviceAndType(group.id, 1);

            groups.add(group);
        }
        cursor.close();
        return groups;
    }

    public static Group2 findByGroupId(long id) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        // Matches the server-assigned group_id column, and only the first matching row is used.
        Cursor cursor = db.query("groups", null, "group_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            Group2 group = new Group2();
            group.id = cursor.getLong(cursor.getColumnIndex("_id"));
            group.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
            group.name = cursor.getString(cursor.getColumnIndex("name"));
            group.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
            group.favourite = cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1;
            group.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            group.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            group.devices = loadDevices(group.id);
            group.rules = TriggerTable.getByDeviceAndType(group.id, 1);
            cursor.close();
            return group;
        }
        // With no matching row the cursor is still closed before null is returned.
        cursor.close();
        return null;
    }

    // Same as findById, but leaves the group's devices unloaded
    public static Group2 findByIdShallow(long id) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("groups", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            Group2 group = new Group2();
            group.id = cursor.getLong(cursor.getColumnIndex("_id"));
            group.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
            group.name = cursor.getString(cursor.getColumnIndex("name"));
            group.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
            group.favourite = cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1 ? true : false;
            group.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            group.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            // devices stays the empty list from Group2's field initializer, so hasActiveDevice on
            // this result is always false, while rules are still loaded.
            group.rules = TriggerTable.getByDeviceAndType(group.id, 1);
            cursor.close();
            return group;
        }
        cursor.close();
        return null;
    }

    public static Group2 findById(long id) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        // Matches the local primary key that insert wrote back onto the group.
        Cursor cursor = db.query("groups", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            Group2 group = new Group2();
            group.id = cursor.getLong(cursor.getColumnIndex("_id"));
            group.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
            group.name = cursor.getString(cursor.getColumnIndex("name"));
            group.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
            group.favourite = cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1 ? true : false;
            group.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            group.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            group.devices = loadDevices(group.id);
            group.rules = TriggerTable.getByDeviceAndType(group.id, 1);
            cursor.close();
            return group;
        }
        cursor.close();
        return null;
    }

    public static ArrayList<Device2> loadDevices(long id) {
        ArrayList<Device2> devices = new ArrayList<>();

        // Link rows are keyed by the local group id, and each device_id is resolved with its own
        // DeviceDao lookup.
        Cursor cursor = DatabaseHelper.getDatabase().query("groupsdevices", null, "group_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        while (cursor.moveToNext()) {
            Device2 device = DeviceDao.getDeviceById(cursor.getInt(cursor.getColumnIndex("device_id")));
            // A link whose device no longer resolves is skipped, so the list can be shorter than
            // the number of link rows.
            if (device != null) {
                devices.add(device);
            }
        }
        cursor.close();
        return devices;
    }

    /**
     * Writes only the group row: no link rows or rules are created here.
     */
    public static long insert(Group2 group) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();

        ContentValues values = new ContentValues();
        values.put("name", group.name);
        values.put("group_id", group.groupId);
        values.put("user_id", group.userId);
        values.put("isFavourite", group.favourite);
        values.put("latitude", group.latitude);
        values.put("longitude", group.longitude);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and either value is
        // stored in group.id for later update and delete calls.
        group.id = db.insert("groups", null, values);
        return group.id;
    }

    /**
     * Only name, favourite flag and coordinates are rewritten, matched by local _id, so group_id
     * and user_id keep their inserted values, and an id with no row changes nothing.
     */
    public static void update(Group2 group) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("name", group.name);
        values.put("isFavourite", group.favourite);
        values.put("latitude", group.latitude);
        values.put("longitude", group.longitude);
        db.update("groups", values, "_id = ?", new String[]{String.valueOf(group.id)});
    }

    public static void delete(Group2 group) {
        // Both deletes use the local id: first the group row, then every link row pointing at it.
        DatabaseHelper.getDatabase().delete("groups", "_id = ?", new String[]{String.valueOf(group.id)});
        DatabaseHelper.getDatabase().delete("groupsdevices", "group_id = ?", new String[]{String.valueOf(group.id)});
    }
}
