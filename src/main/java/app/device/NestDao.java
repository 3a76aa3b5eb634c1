/*
 * Stores thermostat devices and their scheduled overrides in two SQLite tables, nest_devices and
 * nest_overrides, by mapping model fields to columns and back. Each method gets the shared
 * database from DatabaseHelper on every call. Writes build a ContentValues from the object's
 * public fields, and reads turn each cursor row into a fresh object through cursorToDevice or
 * cursorToOverride. Inserts write the new row id back into the object, and update and delete match
 * on that row id, so an object has to be inserted or loaded before it can be updated or deleted.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.database.DatabaseHelper;

public class NestDao {

    /**
     * Fetched again on each call rather than cached, so whichever database DatabaseHelper
     * currently returns is the one used.
     */
    private static SQLiteDatabase db() {
        return DatabaseHelper.getDatabase();
    }

    // ---- Devices ----

    public static Cursor queryAllDevicesCursor() {
        // Returns an open cursor over every device row; the caller must close it.
        return db().query("nest_devices", null, null, null, null, null, null);
    }

    /**
     * Looks up by the local SQLite row id (_id), not by the thermostat's own id; returns null when
     * no row matches.
     */
    public static Thermostat findDeviceById(long id) {
        Cursor c = db().query("nest_devices", null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            Thermostat t = cursorToDevice(c);
            c.close();
            return t;
        }
        c.close();
        return null;
    }

    public static Thermostat findDeviceByNestId(String nestId) {
        // Matches the string stored in the id column, which holds thermostatId; only the first
        // matching row is used.
        Cursor c = db().query("nest_devices", null, "id = ?",
                new String[]{String.valueOf(nestId)}, null, null, null);
        if (c.moveToFirst()) {
            Thermostat t = cursorToDevice(c);
            c.close();
            return t;
        }
        c.close();
        return null;
    }

    /**
     * Look up a device by its integer device_id.
     */
    public static Thermostat findDeviceByDeviceId(int deviceId) {
        // The device_id column holds the object's nestThermostatId; returns null when nothing
        // matches.
        Cursor c = db().query("nest_devices", null, "device_id = ?",
                new String[]{String.valueOf(deviceId)}, null, null, null);
        if (c.moveToFirst()) {
            Thermostat t = cursorToDevice(c);
            c.close();
            return t;
        }
        c.close();
        return null;
    }

    /**
     * Reads every row into a new list; an empty table gives an empty list, never null.
     */
    public static ArrayList<Thermostat> getAllDevices() {
        ArrayList<Thermostat> list = new ArrayList<>();
        Cursor c = db().query("nest_devices", null, null, null, null, null, null);
        while (c.moveToNext()) {
            list.add(cursorToDevice(c));
        }
        c.close();
        return list;
    }

    /**
     * Returns the new row id and also stores it in d.id, which later updateDevice and deleteDevice
     * calls rely on.
     */
    public static long insertDevice(Thermostat d) {
        ContentValues values = new ContentValues();
        values.put("id", d.thermostatId);
        values.put("name", d.name);
        values.put("structure_id", d.structureId);
        values.put("structure_name", d.structureName);
        values.put("structure_status", d.structureStatus);
        values.put("target_temperature", Double.valueOf(d.targetTemperature));
        values.put("ambient_temperature", Double.valueOf(d.ambientTemperature));
        // The object's status value is written to the user_id column, and cursorToDevice reads it
        // back from the same column.
        values.put("user_id", d.status);
        values.put("device_id", d.nestThermostatId);
        values.put("hvac_mode", d.hvacMode);
        values.put("is_locked", d.isLocked);
        values.put("locked_temp_min_c", d.lockedTempMin);
        values.put("locked_temp_max_c", d.lockedTempMax);
        // The loaded flag is kept in the isFavourite column.
        values.put("isFavourite", d.loaded);
        // SQLiteDatabase.insert returns -1 on failure, so d.id is -1 in that case.
        d.id = db().insert("nest_devices", null, values);
        return d.id;
    }

    /**
     * Rewrites every mapped column of the row whose _id equals d.id; if no row has that id,
     * nothing is changed and no error is raised.
     */
    public static void updateDevice(Thermostat d) {
        ContentValues values = new ContentValues();
        values.put("id", d.thermostatId);
        values.put("name", d.name);
        values.put("structure_id", d.structureId);
        values.put("structure_name", d.structureName);
        values.put("structure_status", d.structureStatus);
        values.put("target_temperature", Double.valueOf(d.targetTemperature));
        values.put("ambient_temperature", Double.valueOf(d.ambientTemperature));
        values.put("user_id", d.status);
        values.put("device_id", d.nestThermostatId);
        values.put("hvac_mode", d.hvacMode);
        values.put("is_locked", d.isLocked);
        values.put("locked_temp_min_c", d.lockedTempMin);
        values.put("locked_temp_max_c", d.lockedTempMax);
        values.put("isFavourite", d.loaded);
        db().update("nest_devices", values,
                "_id = ?",
                new String[]{String.valueOf(d.id)});
    }

    /**
     * Removes the row by d.id only; the other fields of d are ignored.
     */
    public static void deleteDevice(Thermostat d) {
        db().delete("nest_devices", "_id = ?",
                new String[]{String.valueOf(d.id)});
    }

    /**
     * Expects the cursor to be on a valid row that has all the named columns.
     */
    private static Thermostat cursorToDevice(Cursor c) {
        Thermostat d = new Thermostat();
        d.id = c.getLong(c.getColumnIndex("_id"));
        d.thermostatId = c.getString(c.getColumnIndex("id"));
        d.name = c.getString(c.getColumnIndex("name"));
        d.structureId = c.getString(c.getColumnIndex("structure_id"));
        d.structureName = c.getString(c.getColumnIndex("structure_name"));
        d.structureStatus = c.getString(c.getColumnIndex("structure_status"));
        d.targetTemperature = c.getDouble(c.getColumnIndex("target_temperature"));
        d.ambientTemperature = c.getDouble(c.getColumnIndex("ambient_temperature"));
        d.status = c.getInt(c.getColumnIndex("user_id"));
        d.nestThermostatId = c.getInt(c.getColumnIndex("device_id"));
        d.hvacMode = c.getString(c.getColumnIndex("hvac_mode"));
        // Booleans written through ContentValues are stored as integers, so only a stored 1 reads
        // back as true.
        d.isLocked = c.getInt(c.getColumnIndex("is_locked")) == 1;
        d.lockedTempMin = c.getDouble(c.getColumnIndex("locked_temp_min_c"));
        d.lockedTempMax = c.getDouble(c.getColumnIndex("locked_temp_max_c"));
        d.loaded = c.getInt(c.getColumnIndex("isFavourite")) == 1;
        return d;
    }

    // ---- Overrides ----

    public static Cursor queryOverridesBySubdevice(int subdeviceId) {
        // Returns an open cursor over the overrides with this subdevice id; the caller must close
        // it.
        return db().query("nest_overrides", null, "subdevice_id = ?",
                new String[]{String.valueOf(subdeviceId)}, null, null, null);
    }

    /**
     * Matches the override_id column, which holds the override's own id, as opposed to the local
     * row id used by findOverrideById.
     */
    public static NestOverride findOverrideByOverrideId(int overrideId) {
        Cursor c = db().query("nest_overrides", null, "override_id = ?",
                new String[]{String.valueOf(overrideId)}, null, null, null);
        if (c.moveToFirst()) {
            NestOverride o = cursorToOverride(c);
            c.close();
            return o;
        }
        c.close();
        return null;
    }

    public static NestOverride findOverrideById(long id) {
        Cursor c = db().query("nest_overrides", null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            NestOverride o = cursorToOverride(c);
            c.close();
            return o;
        }
        c.close();
        return null;
    }

    /**
     * Returns the new row id (-1 on failure) and stores it in o.rowId for later updates and
     * deletes.
     */
    public static long insertOverride(NestOverride o) {
        ContentValues values = new ContentValues();
        values.put("override_id", o.overrideId);
        values.put("subdevice_id", o.subdeviceId);
        values.put("onTime", o.onTime);
        values.put("offTime", o.offTime);
        values.put("isMonday", o.monday);
        values.put("isTuesday", o.tuesday);
        values.put("isWednesday", o.wednesday);
        values.put("isThursday", o.thursday);
        values.put("isFriday", o.friday);
        values.put("isSaturday", o.saturday);
        values.put("isSunday", o.sunday);
        // A null temperature is stored as an empty string, so it reads back as "" rather than
        // null.
        values.put("target_temperature", o.targetTemperature != null ? o.targetTemperature : "");
        o.rowId = db().insert("nest_overrides", null, values);
        return o.rowId;
    }

    public static void updateOverride(NestOverride o) {
        ContentValues values = new ContentValues();
        values.put("override_id", o.overrideId);
        values.put("subdevice_id", o.subdeviceId);
        values.put("onTime", o.onTime);
        values.put("offTime", o.offTime);
        values.put("isMonday", o.monday);
        values.put("isTuesday", o.tuesday);
        values.put("isWednesday", o.wednesday);
        values.put("isThursday", o.thursday);
        values.put("isFriday", o.friday);
        values.put("isSaturday", o.saturday);
        values.put("isSunday", o.sunday);
        values.put("target_temperature", o.targetTemperature != null ? o.targetTemperature : "");
        // Matches on o.rowId, so an override that was never inserted or loaded updates no row.
        db().update("nest_overrides", values, "_id = ?",
                new String[]{String.valueOf(o.rowId)});
    }

    /**
     * Deletes by o.rowId alone.
     */
    public static void deleteOverride(NestOverride o) {
        db().delete("nest_overrides", "_id = ?",
                new String[]{String.valueOf(o.rowId)});
    }

    /**
     * Loads every override from all subdevices; an empty table gives an empty list.
     */
    public static ArrayList<NestOverride> getAllOverrides() {
        ArrayList<NestOverride> list = new ArrayList<>();
        Cursor c = db().query("nest_overrides", null, null, null, null, null, null);
        while (c.moveToNext()) {
            list.add(cursorToOverride(c));
        }
        c.close();
        return list;
    }

    private static NestOverride cursorToOverride(Cursor c) {
        NestOverride o = new NestOverride();
        o.rowId = c.getLong(c.getColumnIndex("_id"));
        o.overrideId = c.getInt(c.getColumnIndex("override_id"));
        o.subdeviceId = c.getInt(c.getColumnIndex("subdevice_id"));
        o.onTime = c.getString(c.getColumnIndex("onTime"));
        o.offTime = c.getString(c.getColumnIndex("offTime"));
        o.monday = c.getInt(c.getColumnIndex("isMonday")) == 1;
        o.tuesday = c.getInt(c.getColumnIndex("isTuesday")) == 1;
        o.wednesday = c.getInt(c.getColumnIndex("isWednesday")) == 1;
        o.thursday = c.getInt(c.getColumnIndex("isThursday")) == 1;
        o.friday = c.getInt(c.getColumnIndex("isFriday")) == 1;
        o.saturday = c.getInt(c.getColumnIndex("isSaturday")) == 1;
        o.sunday = c.getInt(c.getColumnIndex("isSunday")) == 1;
        // May be "" when the temperature was stored as null, and NestOverride.wholeDegrees treats
        // that the same as null.
        o.targetTemperature = c.getString(c.getColumnIndex("target_temperature"));
        return o;
    }
}
