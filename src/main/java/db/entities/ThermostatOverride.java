/*
 * Holds one weekly thermostat override for a subdevice: start and end times, seven day flags and a
 * target temperature. Saving, updating, deleting and lookups go through NestDataHelper.
 * updateFromJSON copies a platform JSON object into the fields, turns its day bitmap into flags
 * through setDays, then stores the result with update(). Days use bit weights Monday=1 through
 * Sunday=64 in both directions. The Parcel constructor reads fields in the same order
 * writeToParcel writes them.
 */
package db.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ThermostatOverride implements Parcelable {
	public long _id;
	public int overrideId;
	public int subdeviceId;
	/**
	 * Kept exactly as the JSON start_time/end_time text; isEqual compares them as plain strings.
	 */
	public String onTime, offTime;
	public boolean isMonday, isTuesday, isWednesday, isThursday, isFriday, isSaturday, isSunday;
	/**
	 * Holds the text of a double, so a JSON 21 is stored as "21.0" and 21.5 as "21.5".
	 */
	public String targetTemp;

	// platform communication
	public static final String API_LIST_URL = "/thermostat_overrides/list";
	public static final String API_CREATE_URL = "/thermostat_overrides/create";
	public static final String API_DELETE_URL = "/thermostat_overrides/delete";
	public static final String API_UPDATE_URL = "/thermostat_overrides/update";
	/**
	 * JSON keys read by updateFromJSON.
	 */
	public static final String ID = "id";
	public static final String SUBDEVICE_ID = "subdevice_id";
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String DAYS_ACTIVE = "days_active";
	public static final String TARGET_TEMP = "target_temperature";

	public ThermostatOverride() {

	}

	public void save() {
		NestDataHelper.saveOverride(this);
	}

	public void update() {
		NestDataHelper.updateOverride(this);
	}

	public void delete() {
		NestDataHelper.deleteOverride(this);
	}

	public static Cursor getCursor(int subdeviceId) {
		return NestDataHelper.getOverrides(subdeviceId);
	}

	public static ThermostatOverride getOverride(int overrideId) {
		return NestDataHelper.getOverrideByOverrideId(overrideId);
	}

	/**
	 * Set active days from bit map
	 * 
	 * @param days - Bitmap to select days,
	 */

	public void setDays(int days) {
		// toBinaryString drops leading zeros and puts the highest bit first, so 5 gives "101".
		String daysBit = getDaysFromBitmap(days);
		// Left-pads to seven characters so index 6 is bit 0 (Monday) and index 0 is bit 6
		// (Sunday). For example, 5 becomes "0000101", which sets Monday and Wednesday. The mapping
		// holds for inputs from 0 to 127.
		if (daysBit.length() < 7) {
			for (int i = daysBit.length(); i < 7; i++) {
				daysBit = "0" + daysBit;
			}
		}

		this.isMonday = String.valueOf(daysBit.charAt(6)).equals("1");
		this.isTuesday = String.valueOf(daysBit.charAt(5)).equals("1");
		this.isWednesday = String.valueOf(daysBit.charAt(4)).equals("1");
		this.isThursday = String.valueOf(daysBit.charAt(3)).equals("1");
		this.isFriday = String.valueOf(daysBit.charAt(2)).equals("1");
		this.isSaturday = String.valueOf(daysBit.charAt(1)).equals("1");
		this.isSunday = String.valueOf(daysBit.charAt(0)).equals("1");

	}

	/**
	 * 
	 * @return Bitmap of selected days
	 */

	public int getDaysBitmap() {
		// Inverse of setDays. For example, Monday, Wednesday and Sunday give 1+4+64 = 69.
		int days = 0;

		if (this.isMonday)
			days = days + 1;
		if (this.isTuesday)
			days = days + 2;
		if (this.isWednesday)
			days = days + 4;
		if (this.isThursday)
			days = days + 8;
		if (this.isFriday)
			days = days + 16;
		if (this.isSaturday)
			days = days + 32;
		if (this.isSunday)
			days = days + 64;

		return days;
	}

	/**
	 * Returns the unpadded binary string; setDays does the padding.
	 */
	public String getDaysFromBitmap(int days) {

		return Integer.toBinaryString(days);
	}

	// -- Communication with platform -------------------------------------

	protected ThermostatOverride(Parcel in) {
		// The read order must match writeToParcel exactly. Booleans travel as 1 or 0 ints.
		_id = in.readLong();
		overrideId = in.readInt();
		subdeviceId = in.readInt();
		onTime = in.readString();
		offTime = in.readString();
		isMonday = in.readInt() == 1;
		isTuesday = in.readInt() == 1;
		isWednesday = in.readInt() == 1;
		isThursday = in.readInt() == 1;
		isFriday = in.readInt() == 1;
		isSaturday = in.readInt() == 1;
		isSunday = in.readInt() == 1;
		targetTemp = in.readString();
	}

	/**
	 * Each getter throws JSONException if its key is missing or has the wrong type. Fields already
	 * set stay changed, and update() is not reached.
	 */
	public void updateFromJSON(JSONObject jObj) throws Exception {
		this.overrideId = jObj.getInt(ID);
		this.subdeviceId = jObj.getInt(SUBDEVICE_ID);
		this.onTime = jObj.getString(START_TIME);
		this.offTime = jObj.getString(END_TIME);
		// getDouble accepts a number or a numeric string and stores it in Double's text form.
		this.targetTemp = String.valueOf(jObj.getDouble(TARGET_TEMP));
		this.setDays(jObj.getInt(DAYS_ACTIVE));
		// Persists through update, not save.
		this.update();
	}

	@Override
	public int describeContents() {
		// No file descriptors are flattened, so no content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeInt(overrideId);
		dest.writeInt(subdeviceId);
		dest.writeString(onTime);
		dest.writeString(offTime);
		dest.writeInt(isMonday ? 1 : 0);
		dest.writeInt(isTuesday ? 1 : 0);
		dest.writeInt(isWednesday ? 1 : 0);
		dest.writeInt(isThursday ? 1 : 0);
		dest.writeInt(isFriday ? 1 : 0);
		dest.writeInt(isSaturday ? 1 : 0);
		dest.writeInt(isSunday ? 1 : 0);
		dest.writeString(targetTemp);
	}

	/**
	 * Android's Parcelable contract uses this to rebuild instances and arrays.
	 */
	public static final Parcelable.Creator<ThermostatOverride> CREATOR = new Parcelable.Creator<ThermostatOverride>() {
		@Override
		public ThermostatOverride createFromParcel(Parcel in) {
			return new ThermostatOverride(in);
		}

		@Override
		public ThermostatOverride[] newArray(int size) {
			return new ThermostatOverride[size];
		}
	};

	public boolean isEqual(ThermostatOverride override) {
		// Temperatures are truncated to whole degrees, so 21.0 and 21.9 count as equal; an empty
		// or missing one equals only another such. _id, overrideId and subdeviceId are not compared.
		Integer t1 = wholeDegrees(this.targetTemp);
		Integer t2 = wholeDegrees(override.targetTemp);
		
		// this.onTime and this.offTime must be non-null. A null on the other side simply compares
		// unequal.
		boolean isEqual = this.onTime.equals(override.onTime)
				&& this.offTime.equals(override.offTime)
				&& this.isMonday == override.isMonday
				&& this.isTuesday == override.isTuesday
				&& this.isWednesday == override.isWednesday
				&& this.isThursday == override.isThursday
				&& this.isFriday == override.isFriday
				&& this.isSaturday == override.isSaturday
				&& this.isSunday == override.isSunday && (t1 == null ? t2 == null : t1.equals(t2));

		return isEqual;
	}

	/**
	 * Returns null for null or blank text and truncates toward zero otherwise: "21.9" gives 21 and
	 * "-0.5" gives 0. Non-numeric text throws NumberFormatException.
	 */
	private static Integer wholeDegrees(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return (int) Double.parseDouble(value);
	}
}
