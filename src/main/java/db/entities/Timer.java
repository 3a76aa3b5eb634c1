/*
 * Represents a device timer or programme entry, with on/off times, day flags, a value, a type code
 * and a socket number, stored through TimerDataHelper. updateTimers imports the fixed timer1 to
 * timer3 fields of a device JSON object. updateProgrammes imports a programme array, then deletes
 * stored timers that match none of the imported ones, using equals. Times are stored as
 * "yyyy-MM-dd'T'HH:mm:ssZ" strings, and the display getters parse them back, giving an empty
 * string when parsing fails. saveOrUpdate picks insert or update by looking up _id.
 */
package db.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Timer implements Parcelable {

	/**
	 * The int codes are what the type field stores.
	 */
	public enum TimerType {
		ONOFF(0), ON(1), OFF(2), TEMPERATURE(3);

		private final int mValue;

		private TimerType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Linear search over the constants: 3 gives TEMPERATURE, and an unknown code such as 7
		 * gives null.
		 */
		public static TimerType valueOf(int value) {
			for (TimerType c : TimerType.values()) {
				if (c.getValue() == value) {
					return c;
				}
			}
			return null;
		}
	}

	/**
	 * _id is the local row key used by saveOrUpdate. timer_id holds the slot number (updateTimers)
	 * or the platform id (updateProgrammes).
	 */
	public long _id;
	public int timer_id;
	public long device_id;
	public int type;
	public boolean isEnabled;
	public String onTime, offTime;
	public boolean isMonday, isTuesday, isWednesday, isThursday, isFriday, isSaturday, isSunday;
	public String value;
	/**
	 * Zero or below, -1 included, means the timer belongs to no socket (see getCursor and
	 * isMultisocketTimer).
	 */
	public int socketNumber;
	/**
	 * JSON keys. DEVICE_ID maps to "id" and GATEWAY_ID maps to "device_id".
	 */
	public static final String DEVICE_ID = "id";
	public static final String GATEWAY_ID = "device_id";
	public static final String LABEL = "label";
	public static final String DEVICE_TYPE = "device_type";

	// platform communication
	public static final String API_TIMER_LIST = "/timers/list";
	public static final String API_TIMER_CREATE = "/timers/create";
	public static final String API_TIMER_DELETE = "/timers/delete";
	public static final String API_TIMER_UPDATE = "/timers/update";

	public static final String API_MULTISOCKET_TIMER_LIST = "/multisocket_timers/list";
	public static final String API_MULTISOCKET_TIMER_CREATE = "/multisocket_timers/create";
	public static final String API_MULTISOCKET_TIMER_DELETE = "/multisocket_timers/delete";
	public static final String API_MULTISOCKET_TIMER_UPDATE = "/multisocket_timers/update";

	public Timer() {

	}

	public Timer(int deviceId) {
		this.device_id = deviceId;
	}

	/**
	 * The read order must match writeToParcel exactly.
	 */
	private Timer(Parcel in) {
		_id = in.readLong();
		timer_id = in.readInt();
		device_id = in.readLong();
		type = in.readInt();
		isEnabled = in.readInt() == 1;
		onTime = in.readString();
		offTime = in.readString();
		isMonday = in.readInt() == 1;
		isTuesday = in.readInt() == 1;
		isWednesday = in.readInt() == 1;
		isThursday = in.readInt() == 1;
		isFriday = in.readInt() == 1;
		isSaturday = in.readInt() == 1;
		isSunday = in.readInt() == 1;
		value = in.readString();
		socketNumber = in.readInt();
	}

	public void save() {
		TimerDataHelper.saveTimer(this);
	}

	public void update() {
		TimerDataHelper.updateTimer(this);
	}

	/**
	 * A new Timer has _id 0, so it is saved unless getTimerById(0) returns a row.
	 */
	public void saveOrUpdate() {
		Timer t = getTimer(this._id);
		if (t == null) {
			this.save();
		} else {
			this.update();
		}
	}

	public void delete() {
		TimerDataHelper.deleteTimer(this);
	}

	/**
	 * Clears the schedule and sets socketNumber to -1 (no socket). _id, timer_id, device_id and
	 * type are left as they are.
	 */
	public void reset() {
		this.isEnabled = false;
		this.onTime = "";
		this.offTime = "";
		this.isMonday = false;
		this.isTuesday = false;
		this.isWednesday = false;
		this.isThursday = false;
		this.isFriday = false;
		this.isSaturday = false;
		this.isSunday = false;
		this.value = "";
		this.socketNumber = -1;
	}

	public static Cursor getCursor(long deviceID) {
		return getCursor(deviceID, -1);
	}

	public static Cursor getCursor(long deviceID, int socketNr) {

		// Any non-positive number returns every timer of the device. A positive number returns
		// only that socket's timers.
		if (socketNr == -1 || socketNr <= 0) {
			return TimerDataHelper.getTimers(deviceID);
		} else {
			return TimerDataHelper.getSocketTimers(deviceID, socketNr);
		}

	}

	public static Timer getTimer(long timerID) {

		return TimerDataHelper.getTimerById(timerID);
	}

	/**
	 * Same weights as ThermostatOverride: Monday=1 up to Sunday=64.
	 */
	public int getDaysBitmap() {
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

	public String getDaysFromBitmap(int days) {

		return Integer.toBinaryString(days);
	}

	/**
	 * All seven days give "Daily". Otherwise each chosen day adds "Xxx, " and the trailing ", " is
	 * cut, so Monday and Friday give "Mon, Fri".
	 */
	public String getDays() {

		String daysString = "";

		if (isMonday && isTuesday && isWednesday && isThursday && isFriday && isSaturday
				&& isSunday) {
			return "Daily";
		}

		if (this.isMonday)
			daysString = daysString + "Mon, ";
		if (this.isTuesday)
			daysString = daysString + "Tue, ";
		if (this.isWednesday)
			daysString = daysString + "Wed, ";
		if (this.isThursday)
			daysString = daysString + "Thu, ";
		if (this.isFriday)
			daysString = daysString + "Fri, ";
		if (this.isSaturday)
			daysString = daysString + "Sat, ";
		if (this.isSunday)
			daysString = daysString + "Sun, ";

		// Each day adds five characters, so a length above 1 means at least one day was chosen.
		if (daysString.length() > 1)
			return daysString.substring(0, daysString.length() - 2);
		else
			return "No days selected";
	}

	/**
	 * Parsing here only makes the result empty when onTime doesn't match the stored format. The
	 * text itself comes from getDays and getTime(true).
	 */
	public String getOnTime() {

		// The Z pattern letter expects an RFC 822 offset such as +0000.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			Date d = df.parse(onTime);
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);

			return getDays() + " " + getTime(true);

		} catch (Exception e) {
			return "";
		}
	}

	public String getTime(boolean isOnTime) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			Date d;
			if (isOnTime) {
				d = df.parse(onTime);
			} else {
				d = df.parse(offTime);
			}

			Calendar cal = Calendar.getInstance();
			cal.setTime(d);

			// Calendar.getInstance() uses the device's default time zone. A stored 06:30 at +0000
			// shows as 07:30 on a device in a UTC+1 zone.
			String time = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE));
			return time;

		} catch (Exception e) {
			// A null or malformed time string lands here and gives "".
			return "";
		}

	}

	public String getOffTime() {

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			Date d = df.parse(offTime);
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);

			return getDays() + " " + getTime(false);

		} catch (Exception e) {
			return "";
		}
	}

	public static void updateTimers(Device device, JSONObject jObj) throws JSONException {

		String timerPrefix = "timerXXX_";

		// Slots 1 to 3, with keys such as "timer1_enabled".
		for (int i = 1; i < 4; i++) {

			String enabledKey = timerPrefix.replace("XXX", String.valueOf(i)) + "enabled";

			// A missing key throws out of the method and skips the remaining slots.
			String enabled = jObj.getString(enabledKey);

			// Looked up by the device's local _id and the slot number.
			Timer timer = TimerDataHelper.getTimerByDeviceIdAndTimerId(device._id, i, 0);

			// The text "null" marks an empty slot, and its stored row, if any, is deleted.
			if (enabled.equals("null")) {

				if (timer != null) {

					timer.delete();
				}
			} else {

				if (timer == null) {
					timer = new Timer();
					timer.device_id = device._id;
				}

				// True only for "true" in any letter case; any other text gives false.
				timer.isEnabled = Boolean.valueOf(enabled);

				try {
					String onString = jObj.getString(timerPrefix.replace("XXX", String.valueOf(i))
							+ "on_time");
					String offString = jObj.getString(timerPrefix.replace("XXX", String.valueOf(i))
							+ "off_time");

					// Incoming times carry milliseconds. The trailing "Z" becomes "+0000" because
					// the Z pattern letter parses offsets, not a literal Z. For example,
					// "…T06:30:00.000Z" is parsed as "…T06:30:00.000+0000".
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

					Date onDate = sdf.parse(onString.replaceAll("Z$", "+0000"));
					Date offDate = sdf.parse(offString.replaceAll("Z$", "+0000"));

					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

					// Re-formatted without milliseconds and with the device's default zone offset.
					timer.onTime = sdf2.format(onDate);
					timer.offTime = sdf2.format(offDate);

					timer.isMonday = jObj.getBoolean(timerPrefix.replace("XXX", String.valueOf(i))
							+ "monday");
					timer.isTuesday = jObj.getBoolean(timerPrefix.replace("XXX", String.valueOf(i))
							+ "tuesday");
					timer.isWednesday = jObj.getBoolean(timerPrefix.replace("XXX", String.valueOf(i))
							+ "wednesday");
					timer.isThursday = jObj.getBoolean(timerPrefix.replace("XXX", String.valueOf(i))
							+ "thursday");
					timer.isFriday = jObj.getBoolean(timerPrefix.replace("XXX", String.valueOf(i))
							+ "friday");
					timer.isSaturday = jObj.getBoolean(timerPrefix.replace("XXX", String.valueOf(i))
							+ "saturday");
					timer.isSunday = jObj.getBoolean(timerPrefix.replace("XXX", String.valueOf(i))
							+ "sunday");

					timer.timer_id = i;

					timer.saveOrUpdate();

				} catch (Exception e) {

					timer.delete();
				}

			}

		}
	}

	public static void updateProgrammes(Device device, JSONArray array) throws Exception {

		List<Timer> nestProgrammes = new ArrayList<Timer>();

		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);

			String action = obj.getString("action");

			// Only these four actions are imported. Other entries are skipped, so stored timers
			// matching them are removed below.
			if (action.equals("set_target_temperature") || action.equals("set_operating_mode")
					|| action.equals("power_on") || action.equals("power_off")) {

				long timerID = obj.getLong("id");

				// Looked up by platform id. New timers take device.device_id, while updateTimers
				// uses device._id.
				Timer t = TimerDataHelper.getTimerByTimerId(timerID);

				if (t == null) {
					t = new Timer();
					t.timer_id = obj.getInt("id");
					t.device_id = device.device_id;
					t.isEnabled = true;
				}

				String runAtString = obj.getString("run_at");

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

				Date runAtDate = sdf.parse(runAtString.replaceAll("Z$", "+0000"));

				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

				t.onTime = sdf2.format(runAtDate);

				// Same padding as ThermostatOverride.setDays: 96 becomes "1100000", which sets
				// Saturday and Sunday.
				String daysBit = t.getDaysFromBitmap(obj.getInt("days_active"));

				if (daysBit.length() < 7) {
					for (int j = daysBit.length(); j < 7; j++) {
						daysBit = "0" + daysBit;
					}
				}

				t.isMonday = String.valueOf(daysBit.charAt(6)).equals("1");
				t.isTuesday = String.valueOf(daysBit.charAt(5)).equals("1");
				t.isWednesday = String.valueOf(daysBit.charAt(4)).equals("1");
				t.isThursday = String.valueOf(daysBit.charAt(3)).equals("1");
				t.isFriday = String.valueOf(daysBit.charAt(2)).equals("1");
				t.isSaturday = String.valueOf(daysBit.charAt(1)).equals("1");
				t.isSunday = String.valueOf(daysBit.charAt(0)).equals("1");

				t.value = obj.getString("value");

				// optString gives "" when the key is absent, and socketNumber then keeps its
				// previous value (0 for a new Timer). Non-numeric text makes parseInt throw.
				String socketNumber = obj.optString("socket_number");

				if (!socketNumber.equals("")) {

					t.socketNumber = Integer.parseInt(socketNumber);
				}

				// Both temperature and operating-mode actions map to TEMPERATURE. The filter above
				// means default is not reached.
				switch (action) {
				case "set_target_temperature":
					t.type = TimerType.TEMPERATURE.getValue();
					break;
				case "set_operating_mode":
					t.type = TimerType.TEMPERATURE.getValue();
					break;
				case "power_on":
					t.type = TimerType.ON.getValue();
					break;
				case "power_off":
					t.type = TimerType.OFF.getValue();
					break;
				default:
					t.type = TimerType.ONOFF.getValue();
					break;
				}

				t.saveOrUpdate();
				nestProgrammes.add(t);
			}
		}

		// Reloads the device so its timers list includes the rows just saved.
		device = DeviceDataHelper.getDevice(device.device_id);

		for (Timer t : device.timers) {

			// contains uses equals, which compares schedule fields rather than ids. A stored timer
			// survives if it matches any imported one.
			if (!nestProgrammes.contains(t)) {

				t.delete();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeInt(timer_id);
		dest.writeLong(device_id);
		dest.writeInt(type);
		dest.writeInt(isEnabled ? 1 : 0);
		dest.writeString(onTime);
		dest.writeString(offTime);
		dest.writeInt(isMonday ? 1 : 0);
		dest.writeInt(isTuesday ? 1 : 0);
		dest.writeInt(isWednesday ? 1 : 0);
		dest.writeInt(isThursday ? 1 : 0);
		dest.writeInt(isFriday ? 1 : 0);
		dest.writeInt(isSaturday ? 1 : 0);
		dest.writeInt(isSunday ? 1 : 0);
		dest.writeString(value);
		dest.writeInt(socketNumber);
	}

	public static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>() {
		@Override
		public Timer createFromParcel(Parcel in) {
			return new Timer(in);
		}

		@Override
		public Timer[] newArray(int size) {
			return new Timer[size];
		}
	};

	@Override
	public String toString() {
		return "[_id = " + this._id + "; device_id = " + device_id + "; timer_id =" + timer_id
				+ "; type" + type + "; isEnabled = " + isEnabled + "; onTime = " + onTime
				+ "; offTime = " + offTime + "; isMonday = " + isMonday + "; isTuesday = "
				+ isTuesday + "; isWednesday = " + isWednesday + "; isThursday = " + isThursday
				+ "; isFriday = " + isFriday + "; isSaturday = " + isSaturday + "; isSunday = "
				+ isSunday + "; value = " + value + "; socketNumber = " + socketNumber + "]";
	}

	/**
	 * Compares the display strings of getOnTime/getOffTime (days plus HH:mm), so seconds and dates
	 * are ignored. this.value must be non-null. Unlike equals, it also compares type.
	 */
	public boolean isEqual(Timer timer) {

		return this.getOnTime().equals(timer.getOnTime())
				&& this.getOffTime().equals(timer.getOffTime())
				&& this.isMonday == timer.isMonday && this.isTuesday == timer.isTuesday
				&& this.isWednesday == timer.isWednesday && this.isThursday == timer.isThursday
				&& this.isFriday == timer.isFriday && this.isSaturday == timer.isSaturday
				&& this.isSunday == timer.isSunday && this.value.equals(timer.value)
				&& this.isEnabled == timer.isEnabled && this.socketNumber == timer.socketNumber
				&& this.type == timer.type;

	}

	/**
	 * Same comparison as isEqual but without type. updateProgrammes relies on this through
	 * List.contains.
	 */
	@Override
	public boolean equals(Object o) {

		boolean isEqual = false;

		if (o instanceof Timer) {

			Timer t = (Timer) o;

			isEqual = this.getOnTime().equals(t.getOnTime())
					&& this.getOffTime().equals(t.getOffTime()) && this.isMonday == t.isMonday
					&& this.isTuesday == t.isTuesday && this.isWednesday == t.isWednesday
					&& this.isThursday == t.isThursday && this.isFriday == t.isFriday
					&& this.isSaturday == t.isSaturday && this.isSunday == t.isSunday
					&& this.value.equals(t.value) && this.isEnabled == t.isEnabled
					&& this.socketNumber == t.socketNumber;
		}

		return isEqual;
	}

	public boolean isMultisocketTimer() {

		// True only for positive socket numbers.
		return !(this.socketNumber == -1 || this.socketNumber <= 0);
	}

	public static HashMap<Integer, Integer> getSocketTimerCounts(long device_id) {

		return TimerDataHelper.getSocketTimerCounts(device_id);
	}
}
