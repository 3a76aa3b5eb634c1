/*
 * Maps Nest objects to rows of the nest_devices table, and ThermostatOverride objects to rows of
 * nest_overrides, using the database returned by DataBaseHelper.getDB. Writes fill a ContentValues
 * with every column, then either insert it and store the new row id back on the object, or update
 * or delete by that _id. Reads query on one column and copy each named column into a new object.
 * Single-row lookups return the first match or null and close their cursor, while getNests and
 * getOverrides return an open cursor to the caller.
 */
package db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

import java.util.ArrayList;

public class NestDataHelper {
	
	/**
	 * Deletes only by local row id, so the object must carry the _id set by saveNest or by one of
	 * the lookups here.
	 */
	public static void deleteNest(Nest n) {
		SQLiteDatabase db = DataBaseHelper.getDB();

		db.delete("nest_devices",
				"_id = ?",
				new String[] { String.valueOf(n._id) });

	}

	/**
	 * Overwrites every column of the row whose _id matches, including fields the caller did not
	 * change. The id column is rewritten too, so changing n.id changes which thermostat id that
	 * row answers to in getNestById.
	 */
	public static void updateNest(Nest n) {
		SQLiteDatabase db = DataBaseHelper.getDB();

		ContentValues cv = new ContentValues();
		cv.put("id", n.id);
		cv.put("name", n.name);
		cv.put("structure_id", n.structure_id);
		cv.put("structure_name", n.structure_name);
		cv.put("structure_status", n.structure_status);
		cv.put("target_temperature", n.target_temperature);
		cv.put("ambient_temperature", n.ambient_temperature);
		cv.put("user_id", n.user_id);
		cv.put("device_id", n.device_id);
		cv.put("hvac_mode", n.hvac);
		// Booleans go into SQLite as the integers 1 or 0, which is why every reader below compares
		// the stored value with 1.
		cv.put("is_locked", n.isLocked);
		cv.put("locked_temp_min_c", n.locked_temp_min);
		cv.put("locked_temp_max_c", n.locked_temp_max);
		cv.put("isFavourite", n.isFavourite);

		db.update("nest_devices", cv, "_id = ?", new String[] { String.valueOf(n._id) });
	}
	
	/**
	 * Inserts a new row without checking for an existing row with the same thermostat id. Saving
	 * the same thermostat twice therefore gives two rows, and the single-row lookups then map only
	 * the first one the query returns.
	 */
	public static long saveNest(Nest n) {
		SQLiteDatabase db = DataBaseHelper.getDB();

		ContentValues cv = new ContentValues();
		cv.put("id", n.id);
		cv.put("name", n.name);
		cv.put("structure_id", n.structure_id);
		cv.put("structure_name", n.structure_name);
		cv.put("structure_status", n.structure_status);
		cv.put("target_temperature", n.target_temperature);
		cv.put("ambient_temperature", n.ambient_temperature);
		cv.put("user_id", n.user_id);
		cv.put("device_id", n.device_id);
		cv.put("hvac_mode", n.hvac);
		cv.put("is_locked", n.isLocked);
		cv.put("locked_temp_min_c", n.locked_temp_min);
		cv.put("locked_temp_max_c", n.locked_temp_max);
		cv.put("isFavourite", n.isFavourite);

		// SQLiteDatabase.insert returns -1 when the insert fails. That value is stored in _id too,
		// so later update or delete calls for this object match no row.
		n._id = db.insert("nest_devices", null, cv);

		return n._id;
	}

	/**
	 * Returns every row and column with no ordering. The caller owns the cursor and must close it.
	 */
	public static Cursor getNests() {
		SQLiteDatabase db = DataBaseHelper.getDB();
		return db.query("nest_devices", null, null, null, null, null, null);
	}
	
	/*
	 * Get Nest Instance by Thermostat Id
	 */
	
	public static Nest getNestById(String thermostatId) {
		// Matches the server thermostat id held in the id column, not the local _id.
		SQLiteDatabase db = DataBaseHelper.getDB();
		Cursor cursor = db.query("nest_devices", null,
				"id = ?",
				new String[] { String.valueOf(thermostatId) }, null, null, null);

		// Only the first matching row is mapped, and null means no row has this id. The cursor is
		// closed on both paths before returning.
		if (cursor.moveToFirst()) {
			Nest nest = new Nest();

			// Each column is found by name, so the mapping does not depend on the column order of
			// the table.
			nest._id = cursor.getLong(cursor.getColumnIndex("_id"));
			nest.id = cursor.getString(cursor.getColumnIndex("id"));
			nest.name = cursor.getString(cursor.getColumnIndex("name"));
			nest.structure_id = cursor.getString(cursor.getColumnIndex("structure_id"));
			nest.structure_name = cursor.getString(cursor.getColumnIndex("structure_name"));
			nest.structure_status = cursor.getString(cursor.getColumnIndex("structure_status"));
			nest.target_temperature = cursor.getDouble(cursor.getColumnIndex("target_temperature"));
			nest.ambient_temperature = cursor.getDouble(cursor.getColumnIndex("ambient_temperature"));
			nest.user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
			nest.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
			nest.hvac = cursor.getString(cursor.getColumnIndex("hvac_mode"));
			nest.isLocked = cursor.getInt(cursor.getColumnIndex("is_locked")) == 1;
			nest.locked_temp_min = cursor.getDouble(cursor.getColumnIndex("locked_temp_min_c"));
			nest.locked_temp_max = cursor.getDouble(cursor.getColumnIndex("locked_temp_max_c"));
			nest.isFavourite = cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1;

			cursor.close();
			return nest;
		} else {
			cursor.close();
			return null;
		}
	}
	
	/*
	 * Get Nest Instance by Database Id
	 */
	
	public static Nest getNestByDatabaseId(long databaseId) {
		// Same row-to-Nest mapping as getNestById, keyed on the local _id column. A column added
		// to the table must be read in all four Nest readers.
		SQLiteDatabase db = DataBaseHelper.getDB();
		Cursor cursor = db.query("nest_devices", null,
				"_id = ?",
				new String[] { String.valueOf(databaseId) }, null, null, null);

		if (cursor.moveToFirst()) {
			Nest nest = new Nest();

			nest._id = cursor.getLong(cursor.getColumnIndex("_id"));
			nest.id = cursor.getString(cursor.getColumnIndex("id"));
			nest.name = cursor.getString(cursor.getColumnIndex("name"));
			nest.structure_id = cursor.getString(cursor.getColumnIndex("structure_id"));
			nest.structure_name = cursor.getString(cursor.getColumnIndex("structure_name"));
			nest.structure_status = cursor.getString(cursor.getColumnIndex("structure_status"));
			nest.target_temperature = cursor.getDouble(cursor.getColumnIndex("target_temperature"));
			nest.ambient_temperature = cursor.getDouble(cursor.getColumnIndex("ambient_temperature"));
			nest.user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
			nest.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
			nest.hvac = cursor.getString(cursor.getColumnIndex("hvac_mode"));
			nest.isLocked = cursor.getInt(cursor.getColumnIndex("is_locked")) == 1;
			nest.locked_temp_min = cursor.getDouble(cursor.getColumnIndex("locked_temp_min_c"));
			nest.locked_temp_max = cursor.getDouble(cursor.getColumnIndex("locked_temp_max_c"));
			nest.isFavourite = cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1;

			cursor.close();
			return nest;
		} else {
			cursor.close();
			return null;
		}
	}
	
	/*
	 * Get Nest Instance by device Id
	 */
	
	public static Nest getNestByGallatroId(int gallatroId) {
		// Compares against the device_id column, which updateFromJSON fills from the
		// nest_thermostat_id JSON key.
		SQLiteDatabase db = DataBaseHelper.getDB();
		Cursor cursor = db.query("nest_devices", null,
				"device_id = ?",
				new String[] { String.valueOf(gallatroId) }, null, null, null);

		if (cursor.moveToFirst()) {
			Nest nest = new Nest();

			nest._id = cursor.getLong(cursor.getColumnIndex("_id"));
			nest.id = cursor.getString(cursor.getColumnIndex("id"));
			nest.name = cursor.getString(cursor.getColumnIndex("name"));
			nest.structure_id = cursor.getString(cursor.getColumnIndex("structure_id"));
			nest.structure_name = cursor.getString(cursor.getColumnIndex("structure_name"));
			nest.structure_status = cursor.getString(cursor.getColumnIndex("structure_status"));
			nest.target_temperature = cursor.getDouble(cursor.getColumnIndex("target_temperature"));
			nest.ambient_temperature = cursor.getDouble(cursor.getColumnIndex("ambient_temperature"));
			nest.user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
			nest.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
			nest.hvac = cursor.getString(cursor.getColumnIndex("hvac_mode"));
			nest.isLocked = cursor.getInt(cursor.getColumnIndex("is_locked")) == 1;
			nest.locked_temp_min = cursor.getDouble(cursor.getColumnIndex("locked_temp_min_c"));
			nest.locked_temp_max = cursor.getDouble(cursor.getColumnIndex("locked_temp_max_c"));
			nest.isFavourite = cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1;

			cursor.close();
			return nest;
		} else {
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Builds one Nest per row of the whole table. The cursor starts before the first row, so
	 * moveToNext visits each row once and an empty table gives an empty list rather than null.
	 */
	public static ArrayList<Nest> getNestsArray() {
		ArrayList<Nest> result = new ArrayList<Nest>();
		Cursor cursor = DataBaseHelper.getDB().query("nest_devices", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			Nest nest = new Nest();
			
			nest._id = cursor.getLong(cursor.getColumnIndex("_id"));
			nest.id = cursor.getString(cursor.getColumnIndex("id"));
			nest.name = cursor.getString(cursor.getColumnIndex("name"));
			nest.structure_id = cursor.getString(cursor.getColumnIndex("structure_id"));
			nest.structure_name = cursor.getString(cursor.getColumnIndex("structure_name"));
			nest.structure_status = cursor.getString(cursor.getColumnIndex("structure_status"));
			nest.target_temperature = cursor.getDouble(cursor.getColumnIndex("target_temperature"));
			nest.ambient_temperature = cursor.getDouble(cursor.getColumnIndex("ambient_temperature"));
			nest.user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
			nest.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
			nest.hvac = cursor.getString(cursor.getColumnIndex("hvac_mode"));
			nest.isLocked = cursor.getInt(cursor.getColumnIndex("is_locked")) == 1;
			nest.locked_temp_min = cursor.getDouble(cursor.getColumnIndex("locked_temp_min_c"));
			nest.locked_temp_max = cursor.getDouble(cursor.getColumnIndex("locked_temp_max_c"));
			nest.isFavourite = cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1;

			result.add(nest);
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Reads every override row for every subdevice, using the same column-by-name mapping as the
	 * single-override lookups below.
	 */
	public static ArrayList<ThermostatOverride> getOverridesArray() {
		ArrayList<ThermostatOverride> result = new ArrayList<ThermostatOverride>();
		Cursor cursor = DataBaseHelper.getDB().query("nest_overrides", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ThermostatOverride o = new ThermostatOverride();
			
			o._id = cursor.getLong(cursor.getColumnIndex("_id"));
			o.overrideId = cursor.getInt(cursor.getColumnIndex("override_id"));
			o.subdeviceId = cursor.getInt(cursor.getColumnIndex("subdevice_id"));
			o.onTime = cursor.getString(cursor.getColumnIndex("onTime"));
			o.offTime = cursor.getString(cursor.getColumnIndex("offTime"));
			o.isMonday = cursor.getInt(cursor.getColumnIndex("isMonday")) == 1;
			o.isTuesday = cursor.getInt(cursor.getColumnIndex("isTuesday")) == 1;
			o.isWednesday = cursor.getInt(cursor.getColumnIndex("isWednesday")) == 1;
			o.isThursday = cursor.getInt(cursor.getColumnIndex("isThursday")) == 1;
			o.isFriday = cursor.getInt(cursor.getColumnIndex("isFriday")) == 1;
			o.isSaturday = cursor.getInt(cursor.getColumnIndex("isSaturday")) == 1;
			o.isSunday = cursor.getInt(cursor.getColumnIndex("isSunday")) == 1;
			// target_temperature is read back as text. Rows written by saveOverride hold an empty
			// string, never null, when no target was set.
			o.targetTemp = cursor.getString(cursor.getColumnIndex("target_temperature"));

			result.add(o);
		}
		
		cursor.close();
		
		return result;
	}
	
	/*
	 * Save an override
	 */
	
	public static long saveOverride(ThermostatOverride o) {

		// Inserts a new row and stores the returned row id, or -1 on failure, on the object.
		// override_id is not checked for duplicates, so getOverrideByOverrideId maps only the
		// first of any repeats.
		SQLiteDatabase db = DataBaseHelper.getDB();
		
		ContentValues cv = new ContentValues();
		cv.put("override_id", o.overrideId);
		cv.put("subdevice_id", o.subdeviceId);
		cv.put("onTime", o.onTime);
		cv.put("offTime", o.offTime);
		cv.put("isMonday", o.isMonday);
		cv.put("isTuesday", o.isTuesday);
		cv.put("isWednesday", o.isWednesday);
		cv.put("isThursday", o.isThursday);
		cv.put("isFriday", o.isFriday);
		cv.put("isSaturday", o.isSaturday);
		cv.put("isSunday", o.isSunday);
		// A null target becomes an empty string, so reading the row back gives an empty string
		// rather than null.
		cv.put("target_temperature", o.targetTemp != null ? o.targetTemp : "");
		o._id = db.insert("nest_overrides", null, cv);

		return o._id;
		
	}
	
	/*
	 * Update an Override
	 */

	public static void updateOverride(ThermostatOverride o) {

		// Rewrites every column of the row whose _id equals o._id. The target temperature follows
		// the same null-to-empty rule as saveOverride.
		SQLiteDatabase db = DataBaseHelper.getDB();
		
		ContentValues cv = new ContentValues();
		cv.put("override_id", o.overrideId);
		cv.put("subdevice_id", o.subdeviceId);
		cv.put("onTime", o.onTime);
		cv.put("offTime", o.offTime);
		cv.put("isMonday", o.isMonday);
		cv.put("isTuesday", o.isTuesday);
		cv.put("isWednesday", o.isWednesday);
		cv.put("isThursday", o.isThursday);
		cv.put("isFriday", o.isFriday);
		cv.put("isSaturday", o.isSaturday);
		cv.put("isSunday", o.isSunday);
		cv.put("target_temperature", o.targetTemp != null ? o.targetTemp : "");

		db.update("nest_overrides", cv, "_id = ?", new String[] { String.valueOf(o._id) });

	}
	
	/*
	 * Delete an Override
	 */

	public static void deleteOverride(ThermostatOverride o) {

		// Removes the row by local _id only. override_id and subdevice_id play no part in the
		// match.
		SQLiteDatabase db = DataBaseHelper.getDB();

        db.delete("nest_overrides",
                "_id = ?",
                new String[] { String.valueOf(o._id) });

	}
	
	/*
	 * Get overrides for a certain subdevice
	 */
	
	public static Cursor getOverrides(int subdeviceId) {
		
		// Returns an open cursor over the overrides of one subdevice, which the caller must close.
		// No match gives an empty cursor rather than null.
		Cursor cursor = DataBaseHelper.getDB().query("nest_overrides", null, "subdevice_id = ?", new String[] { String.valueOf(subdeviceId) }, null, null, null);
		return cursor;
		
	}
	
	/*
	 * Get an override by its database row id
	 */
	
	public static ThermostatOverride getOverrideByDatabaseId(long databaseId) {
		
		// Finds one override by local row id and returns null when none exists. The cursor is
		// closed on both paths.
		SQLiteDatabase db = DataBaseHelper.getDB();
		
		Cursor cursor = db.query("nest_overrides", null,
                "_id = ?",
                new String[] { String.valueOf(databaseId) }, null, null, null);

        if (cursor.moveToFirst()) {
            ThermostatOverride o = new ThermostatOverride();

            o._id = cursor.getLong(cursor.getColumnIndex("_id"));
            o.overrideId = cursor.getInt(cursor.getColumnIndex("override_id"));
            o.subdeviceId = cursor.getInt(cursor.getColumnIndex("subdevice_id"));
            o.onTime = cursor.getString(cursor.getColumnIndex("onTime"));
            o.offTime = cursor.getString(cursor.getColumnIndex("offTime"));
            o.isMonday = cursor.getInt(cursor.getColumnIndex("isMonday")) == 1;
            o.isTuesday = cursor.getInt(cursor.getColumnIndex("isTuesday")) == 1;
            o.isWednesday = cursor.getInt(cursor.getColumnIndex("isWednesday")) == 1;
            o.isThursday = cursor.getInt(cursor.getColumnIndex("isThursday")) == 1;
            o.isFriday = cursor.getInt(cursor.getColumnIndex("isFriday")) == 1;
            o.isSaturday = cursor.getInt(cursor.getColumnIndex("isSaturday")) == 1;
            o.isSunday = cursor.getInt(cursor.getColumnIndex("isSunday")) == 1;
            o.targetTemp = cursor.getString(cursor.getColumnIndex("target_temperature"));

            cursor.close();
            return o;
        } else {
            cursor.close();
            return null;
        }
		
	}
	
	/*
	 * Get an override by its override Id
	 */
	
	public static ThermostatOverride getOverrideByOverrideId(int overrideId) {
		
		// Finds an override by override_id. When several rows share that value, only the first row
		// the query returns is mapped.
		SQLiteDatabase db = DataBaseHelper.getDB();
		
		Cursor cursor = db.query("nest_overrides", null,
                "override_id = ?",
                new String[] { String.valueOf(overrideId) }, null, null, null);

        if (cursor.moveToFirst()) {
            ThermostatOverride o = new ThermostatOverride();

            o._id = cursor.getLong(cursor.getColumnIndex("_id"));
            o.overrideId = cursor.getInt(cursor.getColumnIndex("override_id"));
            o.subdeviceId = cursor.getInt(cursor.getColumnIndex("subdevice_id"));
            o.onTime = cursor.getString(cursor.getColumnIndex("onTime"));
            o.offTime = cursor.getString(cursor.getColumnIndex("offTime"));
            o.isMonday = cursor.getInt(cursor.getColumnIndex("isMonday")) == 1;
            o.isTuesday = cursor.getInt(cursor.getColumnIndex("isTuesday")) == 1;
            o.isWednesday = cursor.getInt(cursor.getColumnIndex("isWednesday")) == 1;
            o.isThursday = cursor.getInt(cursor.getColumnIndex("isThursday")) == 1;
            o.isFriday = cursor.getInt(cursor.getColumnIndex("isFriday")) == 1;
            o.isSaturday = cursor.getInt(cursor.getColumnIndex("isSaturday")) == 1;
            o.isSunday = cursor.getInt(cursor.getColumnIndex("isSunday")) == 1;
            o.targetTemp = cursor.getString(cursor.getColumnIndex("target_temperature"));

            cursor.close();
            return o;
        } else {
            cursor.close();
            return null;
        }
		
	}

}
