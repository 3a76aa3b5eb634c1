package db.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local copy of an alert trigger for a device. It is stored in the alert_triggers table through
 * AlertTriggerDataHelper and can be passed between components as a Parcelable.
 */
public class AlertTrigger implements Parcelable {

	public static final String API_TRIGGER_CREATE = "/triggers/create";
	public static final String API_TRIGGER_LIST = "/triggers/list";
	public static final String API_TRIGGER_UPDATE = "/triggers/update";
	public static final String API_TRIGGER_DELETE = "/triggers/delete";

	public long _id;
	public long device_id;
	public int trigger_id;
	public String triggerType;
	public boolean isEnabled;

	public boolean isAllDay;
	public String startTime;
	public String endTime;
	public boolean isMonday;
	public boolean isTuesday;
	public boolean isWednesday;
	public boolean isThursday;
	public boolean isFriday;
	public boolean isSaturday;
	public boolean isSunday;

	public AlertTrigger() {
	}

	public AlertTrigger(int device_id) {
		this.device_id = device_id;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Booleans travel as 1 or
	 * 0.
	 */
	private AlertTrigger(Parcel source) {
		_id = source.readLong();
		device_id = source.readLong();
		trigger_id = source.readInt();
		triggerType = source.readString();
		isEnabled = source.readInt() == 1 ? true : false;
		isAllDay = source.readInt() == 1 ? true : false;
		startTime = source.readString();
		endTime = source.readString();
		isMonday = source.readInt() == 1 ? true : false;
		isTuesday = source.readInt() == 1 ? true : false;
		isWednesday = source.readInt() == 1 ? true : false;
		isThursday = source.readInt() == 1 ? true : false;
		isFriday = source.readInt() == 1 ? true : false;
		isSaturday = source.readInt() == 1 ? true : false;
		isSunday = source.readInt() == 1 ? true : false;
	}

	/**
	 * Inserts or updates one row per trigger in the JSON array, then deletes the device's stored
	 * triggers that match none of them. Any missing key or badly formatted time throws before
	 * later entries are handled.
	 */
	public static void updateFromJSON(Device device, JSONArray trigger_list)
			throws JSONException, ParseException {

		ArrayList<AlertTrigger> existingList = new ArrayList<>();
		for (int i = 0; i < trigger_list.length(); i++) {
			JSONObject json_trigger = trigger_list.getJSONObject(i);
			AlertTrigger trigger = AlertTrigger.getAlertTrigger(json_trigger
					.getLong("id"));
			if (trigger == null) {
				trigger = new AlertTrigger();
				trigger.trigger_id = json_trigger.getInt("id");
				trigger.device_id = device._id;
			}
			// A trigger counts as enabled when at least one day bit is set or it is flagged all
			// day.
			if (json_trigger.getInt("days_active") > 0
					|| json_trigger.getBoolean("all_day"))
				trigger.isEnabled = true;
			else
				trigger.isEnabled = false;

			trigger.triggerType = json_trigger.optString("trigger_type");
			trigger.isAllDay = json_trigger.optBoolean("all_day");
			String startTime = json_trigger.getString("start_time");
			String endTime = json_trigger.getString("end_time");
			// The pattern letter Z needs a numeric offset, so a trailing literal "Z" is replaced
			// by "+0000" first. For example, "2015-01-01T08:30:00.000Z" becomes "...00.000+0000".
			// Milliseconds must be present or parse throws ParseException.
			Date date_starttime = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(startTime.replaceAll(
							"Z$", "+0000"));
			Date date_endTime = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(endTime.replaceAll(
							"Z$", "+0000"));

			// The time is formatted as HH:mm in the device's default time zone, so the stored
			// value is local wall-clock time.
			trigger.startTime = new SimpleDateFormat("HH:mm")
					.format(date_starttime);
			trigger.endTime = new SimpleDateFormat("HH:mm")
					.format(date_endTime);
			// toBinaryString drops leading zeros, so the result is left-padded to seven
			// characters. Index 6 is then Monday (bit 1) and index 0 is Sunday (bit 64). For
			// example, 5 gives "101", padded to "0000101": Monday and Wednesday.
			String binDays = trigger.getDaysFromBitmap(json_trigger
					.getInt("days_active"));
			int l = binDays.length();
			if (l < 7)
				for (; l < 7; l++)
					binDays = "0" + binDays;
			trigger.isMonday = String.valueOf(binDays.charAt(6)).equals("1") ? true
					: false;
			trigger.isTuesday = String.valueOf(binDays.charAt(5)).equals("1") ? true
					: false;
			trigger.isWednesday = String.valueOf(binDays.charAt(4)).equals("1") ? true
					: false;
			trigger.isThursday = String.valueOf(binDays.charAt(3)).equals("1") ? true
					: false;
			trigger.isFriday = String.valueOf(binDays.charAt(2)).equals("1") ? true
					: false;
			trigger.isSaturday = String.valueOf(binDays.charAt(1)).equals("1") ? true
					: false;
			trigger.isSunday = String.valueOf(binDays.charAt(0)).equals("1") ? true
					: false;

			// Adding to existingList after saving keeps the deletion pass below from removing this
			// trigger.
			trigger.saveOrUpdate();
			existingList.add(trigger);
		}
		// contains() uses equals(), which compares field values, not _id. A stored trigger
		// survives only if its fields match a trigger received above.
		for (AlertTrigger trigger : DeviceDataHelper.getDevice(device.device_id).alertTriggers)
			if (!existingList.contains(trigger))
				trigger.delete();
	}

	
	public void save() {
		AlertTriggerDataHelper.save(this);
	}

	public void update() {
		AlertTriggerDataHelper.update(this);
	}

	/**
	 * Inserts when no row has this _id, including a new object whose _id is still 0. Otherwise it
	 * updates the existing row.
	 */
	public void saveOrUpdate() {
		AlertTrigger trigger = getAlertTrigger(this._id);
		if (trigger == null)
			save();
		else
			update();
	}

	/**
	 * Clears only the day flags. isEnabled, isAllDay and the times are kept.
	 */
	public void disable() {
		isMonday = false;
		isTuesday = false;
		isWednesday = false;
		isThursday = false;
		isFriday = false;
		isSaturday = false;
		isSunday = false;
	}

	/**
	 * True if the flag is set, or if every day is selected from "00:00" to "23:59" in the HH:mm
	 * form written by updateFromJSON.
	 */
	public boolean isAllDay() {
		if (isAllDay)
			return true;
		else
			return isMonday && isSunday && isTuesday && isWednesday
					&& isThursday && isFriday && isSaturday
					&& startTime.equals("00:00") && endTime.equals("23:59");
	}

	public void delete() {
		AlertTriggerDataHelper.delete(this);
	}

	/**
	 * Clears the schedule but keeps _id, device_id and trigger_id, so the row can still be updated
	 * in place.
	 */
	public void reset() {
		triggerType = "";
		isEnabled = false;
		isAllDay = false;
		startTime = "";
		endTime = "";
		isMonday = false;
		isTuesday = false;
		isWednesday = false;
		isThursday = false;
		isFriday = false;
		isSaturday = false;
		isSunday = false;
	}

	public static Cursor getCursor(long device_id) {
		return AlertTriggerDataHelper.getTriggers(device_id);
	}

	public static AlertTrigger getAlertTrigger(long trigger_id) {
		return AlertTriggerDataHelper.getTriggerById(trigger_id);
	}

	/**
	 * Monday is bit 1 and Sunday is bit 64, the reverse of the string indices read in
	 * updateFromJSON. For example, Monday, Wednesday and Sunday give 1 + 4 + 64 = 69.
	 */
	public int getDaysBitmap() {
		int sum = 0;
		if (isMonday)
			sum += 1;
		if (isTuesday)
			sum += 2;
		if (isWednesday)
			sum += 4;
		if (isThursday)
			sum += 8;
		if (isFriday)
			sum += 16;
		if (isSaturday)
			sum += 32;
		if (isSunday)
			sum += 64;
		return sum;
	}

	/**
	 * Only values 0 to 127 fit the seven-character layout that updateFromJSON reads.
	 */
	public String getDaysFromBitmap(int bitmap) {
		return Integer.toBinaryString(bitmap);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeLong(device_id);
		dest.writeInt(trigger_id);
		dest.writeString(triggerType);
		dest.writeInt(isEnabled ? 1 : 0);
		dest.writeInt(isAllDay ? 1 : 0);
		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeInt(isMonday ? 1 : 0);
		dest.writeInt(isTuesday ? 1 : 0);
		dest.writeInt(isWednesday ? 1 : 0);
		dest.writeInt(isThursday ? 1 : 0);
		dest.writeInt(isFriday ? 1 : 0);
		dest.writeInt(isSaturday ? 1 : 0);
		dest.writeInt(isSunday ? 1 : 0);
	}

	public static final Parcelable.Creator<AlertTrigger> CREATOR = new Parcelable.Creator<AlertTrigger>() {
		public AlertTrigger createFromParcel(Parcel source) {
			return new AlertTrigger(source);
		}

		public AlertTrigger[] newArray(int size) {
			return new AlertTrigger[size];
		}
	};

	@Override
	public String toString() {
		return "[_id = " + _id + "; device_id = " + device_id
				+ "; triggerType =" + triggerType + "; isAllDay" + isAllDay
				+ "; isEnabled = " + isEnabled + "; startTime = " + startTime
				+ "; endTime = " + endTime + "; isMonday = " + isMonday
				+ "; isTuesday = " + isTuesday + "; isWednesday = "
				+ isWednesday + "; isThursday = " + isThursday
				+ "; isFriday = " + isFriday + "; isSaturday = " + isSaturday
				+ "; isSunday = " + isSunday + "]";
	}

	/**
	 * Ignores _id and trigger_id, so two rows with the same schedule for the same device compare
	 * equal.
	 */
	public boolean isEqual(AlertTrigger trigger) {
		return device_id == trigger.device_id
				&& triggerType.equals(trigger.triggerType)
				&& isAllDay == trigger.isAllDay
				&& isEnabled == trigger.isEnabled
				&& startTime.equals(trigger.startTime)
				&& endTime.equals(trigger.endTime)
				&& isMonday == trigger.isMonday
				&& isTuesday == trigger.isTuesday
				&& isWednesday == trigger.isWednesday
				&& isThursday == trigger.isThursday
				&& isFriday == trigger.isFriday
				&& isSaturday == trigger.isSaturday
				&& isSunday == trigger.isSunday;
	}

	/**
	 * Compares the same fields as isEqual. Identifiers are not part of equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AlertTrigger))
			return false;
		AlertTrigger trigger = (AlertTrigger) o;
		return device_id == trigger.device_id
				&& triggerType.equals(trigger.triggerType)
				&& isAllDay == trigger.isAllDay
				&& isEnabled == trigger.isEnabled
				&& startTime.equals(trigger.startTime)
				&& endTime.equals(trigger.endTime)
				&& isMonday == trigger.isMonday
				&& isTuesday == trigger.isTuesday
				&& isWednesday == trigger.isWednesday
				&& isThursday == trigger.isThursday
				&& isFriday == trigger.isFriday
				&& isSaturday == trigger.isSaturday
				&& isSunday == trigger.isSunday;
	}

}
