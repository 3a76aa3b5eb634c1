/*
 * Moves AlertTrigger objects between memory and the alert_triggers table. save inserts a row and
 * writes the new row id into localId. update and both delete methods then find the row by that
 * _id. The readers select either by device_id, returning a raw cursor (getTriggers) or a list
 * (listByDevice), or by _id (getTriggerById). The column-to-field mapping is written out
 * separately in save, update, listByDevice and getTriggerById, so a new column needs adding in
 * each. Every method is static and keeps no state between calls.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;

import java.util.ArrayList;

/**
 * Static SQLite access for the alert_triggers table. Booleans are written through ContentValues
 * and read back as integers compared with 1.
 */
public class TriggerTypeHelper {

	/**
	 * Deletes by local row _id, not by trigger_id.
	 */
	public static void delete(AlertTrigger trigger) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		String selection = "_id = ?";
		// AUTOINCREMENT ids start at 1. A trigger whose localId is still 0, or -1 after a failed
		// insert, matches no row, and nothing is deleted.
		db.delete("alert_triggers", selection,
				new String[] { String.valueOf(trigger.localId) });
	}

	/**
	 * The value is matched against _id, as in the other overload, so it must be a localId and not
	 * the server's trigger id.
	 */
	public static void delete(long trigger_id) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		String selection = "_id = ?";
		db.delete("alert_triggers", selection,
				new String[] { String.valueOf(trigger_id) });
	}

	/**
	 * device_id is not written, so an update never moves a row to another device. Rows are matched
	 * by _id.
	 */
	public static void update(AlertTrigger trigger) {
		// Writes the same columns as save except device_id.
		SQLiteDatabase db = DatabaseHelper.getDatabase();
		ContentValues values = new ContentValues();
		values.put("triggerType",
				trigger.triggerType);
		// trigger_id is overwritten on every update, so the row takes whatever id the object holds
		// at that moment.
		values.put("trigger_id",
				trigger.triggerId);
		values.put("isEnabled",
				trigger.enabled);

		// startTime and endTime are written even when always is true, so the times survive a
		// switch back to a limited period.
		values.put("isAllDay",
				trigger.always);
		values.put("startTime",
				trigger.startTime);
		values.put("endTime",
				trigger.endTime);
		values.put("isMonday",
				trigger.monday);
		values.put("isTuesday",
				trigger.tuesday);
		values.put("isWednesday",
				trigger.wednesday);
		values.put("isThursday",
				trigger.thursday);
		values.put("isFriday",
				trigger.friday);
		values.put("isSaturday",
				trigger.saturday);
		values.put("isSunday",
				trigger.sunday);

		String selection = "_id = ?";
		// db.update returns how many rows changed. That count is not passed back to the caller,
		// who cannot tell whether a row matched.
		db.update("alert_triggers", values, selection,
				new String[] { String.valueOf(trigger.localId) });

	}

	/**
	 * Inserts a new row and stores the returned row id back on the trigger. SQLiteDatabase.insert
	 * returns -1 when the insert fails.
	 */
	public static long save(AlertTrigger trigger) {

		SQLiteDatabase db = DatabaseHelper.getDatabase();

		ContentValues values = new ContentValues();
		// device_id is written only here. Later updates keep the device chosen at insert.
		values.put("device_id",
				trigger.deviceId);
		values.put("trigger_id",
				trigger.triggerId);
		values.put("triggerType",
				trigger.triggerType);
		values.put("isEnabled",
				trigger.enabled);
		values.put("isAllDay",
				trigger.always);
		values.put("startTime",
				trigger.startTime);
		values.put("endTime",
				trigger.endTime);
		values.put("isMonday",
				trigger.monday);
		values.put("isTuesday",
				trigger.tuesday);
		values.put("isWednesday",
				trigger.wednesday);
		values.put("isThursday",
				trigger.thursday);
		values.put("isFriday",
				trigger.friday);
		values.put("isSaturday",
				trigger.saturday);
		values.put("isSunday",
				trigger.sunday);

		// AUTOINCREMENT never reuses the id of a deleted row, so an old localId cannot come to
		// point at a newer trigger.
		trigger.localId = db.insert("alert_triggers", null, values);

		return trigger.localId;
	}

	/**
	 * Returns an open cursor over the device's triggers. The caller must close it.
	 */
	public static Cursor getTriggers(long device_id) {

		SQLiteDatabase db = DatabaseHelper.getDatabase();

		String selection = "device_id = ?";

		// A null column list selects every column, including _id. device_id is bound as a string,
		// but SQLite converts it for comparison against the INTEGER column, so "42" matches a
		// stored 42.
		Cursor cursor = db
				.query("alert_triggers", null, selection,
						new String[] { String.valueOf(device_id) }, null, null,
						null);

		return cursor;
	}

	/**
	 * Builds a list of objects for one device and closes the cursor. An empty list means no rows
	 * were found.
	 */
	public static ArrayList<AlertTrigger> listByDevice(long device_id) {

		ArrayList<AlertTrigger> alertTriggers = new ArrayList<>();
		SQLiteDatabase db = DatabaseHelper.getDatabase();

		String selection = "device_id = ?";

		// There is no ORDER BY, so the order of the list is not guaranteed.
		Cursor cursor = db
				.query("alert_triggers", null, selection,
						new String[] { String.valueOf(device_id) }, null, null,
						null);

		while (cursor.moveToNext()) {
			AlertTrigger alertTrigger = new AlertTrigger();
			// getColumnIndex is looked up again for each row. A misspelt column name gives -1, and
			// the read that follows it fails.
			alertTrigger.localId = cursor
					.getLong(cursor
							.getColumnIndex("_id"));
			alertTrigger.deviceId = cursor
					.getInt(cursor
							.getColumnIndex("device_id"));
			alertTrigger.triggerId = cursor
					.getInt(cursor
							.getColumnIndex("trigger_id"));
			alertTrigger.triggerType = cursor
					.getString(cursor
							.getColumnIndex("triggerType"));
			// isEnabled and isAllDay map to enabled and always. Any stored value other than 1
			// gives false.
			alertTrigger.enabled = cursor
					.getInt(cursor
							.getColumnIndex("isEnabled")) == 1;
			alertTrigger.always = cursor
					.getInt(cursor
							.getColumnIndex("isAllDay")) == 1;
			alertTrigger.startTime = cursor
					.getString(cursor
							.getColumnIndex("startTime"));
			alertTrigger.endTime = cursor
					.getString(cursor
							.getColumnIndex("endTime"));
			alertTrigger.monday = cursor
					.getInt(cursor
							.getColumnIndex("isMonday")) == 1;
			alertTrigger.tuesday = cursor
					.getInt(cursor
							.getColumnIndex("isTuesday")) == 1;
			alertTrigger.wednesday = cursor
					.getInt(cursor
							.getColumnIndex("isWednesday")) == 1;
			alertTrigger.thursday = cursor
					.getInt(cursor
							.getColumnIndex("isThursday")) == 1;
			alertTrigger.friday = cursor
					.getInt(cursor
							.getColumnIndex("isFriday")) == 1;
			alertTrigger.saturday = cursor
					.getInt(cursor
							.getColumnIndex("isSaturday")) == 1;
			alertTrigger.sunday = cursor
					.getInt(cursor
							.getColumnIndex("isSunday")) == 1;

			alertTriggers.add(alertTrigger);
		}
		cursor.close();
		return alertTriggers;
	}

	/**
	 * Returns null when no row has this _id. saveOrUpdate relies on that to choose between insert
	 * and update. The cursor is closed on both paths.
	 */
	public static AlertTrigger getTriggerById(long trigger_id) {

		SQLiteDatabase db = DatabaseHelper.getDatabase();

		String selection = "_id = ?";

		// _id is the primary key, so at most one row can match, and moveToFirst is enough.
		Cursor cursor = db.query("alert_triggers", null, selection,
				new String[] { String.valueOf(trigger_id) }, null, null, null);

		if (cursor.moveToFirst()) {
			AlertTrigger alertTrigger = new AlertTrigger();
			alertTrigger.localId = cursor
					.getLong(cursor
							.getColumnIndex("_id"));
			alertTrigger.deviceId = cursor
					.getInt(cursor
							.getColumnIndex("device_id"));
			alertTrigger.triggerId = cursor
					.getInt(cursor
							.getColumnIndex("trigger_id"));
			alertTrigger.triggerType = cursor
					.getString(cursor
							.getColumnIndex("triggerType"));
			alertTrigger.enabled = cursor
					.getInt(cursor
							.getColumnIndex("isEnabled")) == 1;
			alertTrigger.always = cursor
					.getInt(cursor
							.getColumnIndex("isAllDay")) == 1;
			alertTrigger.startTime = cursor
					.getString(cursor
							.getColumnIndex("startTime"));
			alertTrigger.endTime = cursor
					.getString(cursor
							.getColumnIndex("endTime"));
			alertTrigger.monday = cursor
					.getInt(cursor
							.getColumnIndex("isMonday")) == 1;
			alertTrigger.tuesday = cursor
					.getInt(cursor
							.getColumnIndex("isTuesday")) == 1;
			alertTrigger.wednesday = cursor
					.getInt(cursor
							.getColumnIndex("isWednesday")) == 1;
			alertTrigger.thursday = cursor
					.getInt(cursor
							.getColumnIndex("isThursday")) == 1;
			alertTrigger.friday = cursor
					.getInt(cursor
							.getColumnIndex("isFriday")) == 1;
			alertTrigger.saturday = cursor
					.getInt(cursor
							.getColumnIndex("isSaturday")) == 1;
			alertTrigger.sunday = cursor
					.getInt(cursor
							.getColumnIndex("isSunday")) == 1;
			cursor.close();
			return alertTrigger;
		} else {
			cursor.close();
			return null;
		}
	}

}
