package app.device;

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
 * TriggerTypeHelper and can be passed between components as a Parcelable.
 */
public class AlertTrigger implements Parcelable {

	public static final String API_TRIGGER_CREATE = "/triggers/create";
	public static final String API_TRIGGER_LIST = "/triggers/list";
	public static final String API_TRIGGER_UPDATE = "/triggers/update";
	public static final String API_TRIGGER_DELETE = "/triggers/delete";

	public long localId;
	public long deviceId;
	public int triggerId;
	public String triggerType;
	public boolean enabled;

	public boolean always;
	public String startTime;
	public String endTime;
	public boolean monday;
	public boolean tuesday;
	public boolean wednesday;
	public boolean thursday;
	public boolean friday;
	public boolean saturday;
	public boolean sunday;

	public AlertTrigger() {
	}

	public AlertTrigger(int deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Booleans travel as 1 or
	 * 0.
	 */
	private AlertTrigger(Parcel source) {
		localId = source.readLong();
		deviceId = source.readLong();
		triggerId = source.readInt();
		triggerType = source.readString();
		enabled = source.readInt() == 1 ? true : false;
		always = source.readInt() == 1 ? true : false;
		startTime = source.readString();
		endTime = source.readString();
		monday = source.readInt() == 1 ? true : false;
		tuesday = source.readInt() == 1 ? true : false;
		wednesday = source.readInt() == 1 ? true : false;
		thursday = source.readInt() == 1 ? true : false;
		friday = source.readInt() == 1 ? true : false;
		saturday = source.readInt() == 1 ? true : false;
		sunday = source.readInt() == 1 ? true : false;
	}

	/**
	 * Inserts or updates one row per trigger in the JSON array, then deletes the device's stored
	 * triggers that match none of them. Any missing key or badly formatted time throws before
	 * later entries are handled.
	 */
	public static void applyAlerts(Device2 device, JSONArray trigger_list)
			throws JSONException, ParseException {

		ArrayList<AlertTrigger> existingList = new ArrayList<>();
		for (int i = 0; i < trigger_list.length(); i++) {
			JSONObject json_trigger = trigger_list.getJSONObject(i);
			AlertTrigger trigger = null;
			for (AlertTrigger stored : TriggerTypeHelper.listByDevice(device.rowId))
				if (stored.triggerId == json_trigger.getInt("id"))
					trigger = stored;
			if (trigger == null) {
				trigger = new AlertTrigger();
				trigger.triggerId = json_trigger.getInt("id");
				trigger.deviceId = device.rowId;
			}
			// A trigger counts as enabled when at least one day bit is set or it is flagged all
			// day.
			if (json_trigger.getInt("days_active") > 0
					|| json_trigger.getBoolean("all_day"))
				trigger.enabled = true;
			else
				trigger.enabled = false;

			trigger.triggerType = json_trigger.optString("trigger_type");
			trigger.always = json_trigger.optBoolean("all_day");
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
			trigger.monday = String.valueOf(binDays.charAt(6)).equals("1") ? true
					: false;
			trigger.tuesday = String.valueOf(binDays.charAt(5)).equals("1") ? true
					: false;
			trigger.wednesday = String.valueOf(binDays.charAt(4)).equals("1") ? true
					: false;
			trigger.thursday = String.valueOf(binDays.charAt(3)).equals("1") ? true
					: false;
			trigger.friday = String.valueOf(binDays.charAt(2)).equals("1") ? true
					: false;
			trigger.saturday = String.valueOf(binDays.charAt(1)).equals("1") ? true
					: false;
			trigger.sunday = String.valueOf(binDays.charAt(0)).equals("1") ? true
					: false;

			// Adding to existingList after saving keeps the deletion pass below from removing this
			// trigger.
			trigger.saveOrUpdate();
			existingList.add(trigger);
		}
		// contains() uses equals(), which compares field values, not localId. A stored trigger
		// survives only if its fields match a trigger received above.
		for (AlertTrigger trigger : TriggerTypeHelper.listByDevice(device.rowId))
			if (!existingList.contains(trigger))
				trigger.delete();
	}

	
	public void save() {
		TriggerTypeHelper.save(this);
	}

	public void update() {
		TriggerTypeHelper.update(this);
	}

	/**
	 * Inserts when no row has this localId, including a new object whose localId is still 0. Otherwise it
	 * updates the existing row.
	 */
	public void saveOrUpdate() {
		AlertTrigger trigger = load(this.localId);
		if (trigger == null)
			save();
		else
			update();
	}

	/**
	 * Clears only the day flags. enabled, always and the times are kept.
	 */
	public void disable() {
		monday = false;
		tuesday = false;
		wednesday = false;
		thursday = false;
		friday = false;
		saturday = false;
		sunday = false;
	}

	/**
	 * True if the flag is set, or if every day is selected from "00:00" to "23:59" in the HH:mm
	 * form written by applyAlerts.
	 */
	public boolean isAlwaysOn() {
		if (always)
			return true;
		else
			return monday && sunday && tuesday && wednesday
					&& thursday && friday && saturday
					&& startTime.equals("00:00") && endTime.equals("23:59");
	}

	public void delete() {
		TriggerTypeHelper.delete(this);
	}

	/**
	 * Clears the schedule but keeps localId, deviceId and triggerId, so the row can still be updated
	 * in place.
	 */
	public void reset() {
		triggerType = "";
		enabled = false;
		always = false;
		startTime = "";
		endTime = "";
		monday = false;
		tuesday = false;
		wednesday = false;
		thursday = false;
		friday = false;
		saturday = false;
		sunday = false;
	}

	public static Cursor getCursor(long deviceId) {
		return TriggerTypeHelper.getTriggers(deviceId);
	}

	public static AlertTrigger load(long triggerId) {
		return TriggerTypeHelper.getTriggerById(triggerId);
	}

	/**
	 * Monday is bit 1 and Sunday is bit 64, the reverse of the string indices read in
	 * applyAlerts. For example, Monday, Wednesday and Sunday give 1 + 4 + 64 = 69.
	 */
	public int getDaysMask() {
		int sum = 0;
		if (monday)
			sum += 1;
		if (tuesday)
			sum += 2;
		if (wednesday)
			sum += 4;
		if (thursday)
			sum += 8;
		if (friday)
			sum += 16;
		if (saturday)
			sum += 32;
		if (sunday)
			sum += 64;
		return sum;
	}

	/**
	 * Only values 0 to 127 fit the seven-character layout that applyAlerts reads.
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
		dest.writeLong(localId);
		dest.writeLong(deviceId);
		dest.writeInt(triggerId);
		dest.writeString(triggerType);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(always ? 1 : 0);
		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeInt(monday ? 1 : 0);
		dest.writeInt(tuesday ? 1 : 0);
		dest.writeInt(wednesday ? 1 : 0);
		dest.writeInt(thursday ? 1 : 0);
		dest.writeInt(friday ? 1 : 0);
		dest.writeInt(saturday ? 1 : 0);
		dest.writeInt(sunday ? 1 : 0);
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
		return "[localId = " + localId + "; deviceId = " + deviceId
				+ "; triggerType =" + triggerType + "; always" + always
				+ "; enabled = " + enabled + "; startTime = " + startTime
				+ "; endTime = " + endTime + "; monday = " + monday
				+ "; tuesday = " + tuesday + "; wednesday = "
				+ wednesday + "; thursday = " + thursday
				+ "; friday = " + friday + "; saturday = " + saturday
				+ "; sunday = " + sunday + "]";
	}

	/**
	 * Ignores localId and triggerId, so two rows with the same schedule for the same device compare
	 * equal.
	 */
	public boolean sameAs(AlertTrigger trigger) {
		return deviceId == trigger.deviceId
				&& triggerType.equals(trigger.triggerType)
				&& always == trigger.always
				&& enabled == trigger.enabled
				&& startTime.equals(trigger.startTime)
				&& endTime.equals(trigger.endTime)
				&& monday == trigger.monday
				&& tuesday == trigger.tuesday
				&& wednesday == trigger.wednesday
				&& thursday == trigger.thursday
				&& friday == trigger.friday
				&& saturday == trigger.saturday
				&& sunday == trigger.sunday;
	}

	/**
	 * Compares the same fields as sameAs. Identifiers are not part of equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AlertTrigger))
			return false;
		AlertTrigger trigger = (AlertTrigger) o;
		return deviceId == trigger.deviceId
				&& triggerType.equals(trigger.triggerType)
				&& always == trigger.always
				&& enabled == trigger.enabled
				&& startTime.equals(trigger.startTime)
				&& endTime.equals(trigger.endTime)
				&& monday == trigger.monday
				&& tuesday == trigger.tuesday
				&& wednesday == trigger.wednesday
				&& thursday == trigger.thursday
				&& friday == trigger.friday
				&& saturday == trigger.saturday
				&& sunday == trigger.sunday;
	}

}
