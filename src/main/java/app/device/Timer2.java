/*
 * Holds one device timer's schedule (on and off times, seven weekday flags, an action value, a
 * socket number and a PowerMode type) and moves it between server JSON, the local timers table
 * through TimerStore, and Android Parcels. applyActions and applyTimers parse server payloads into
 * Timer2 objects, reuse a stored row when a lookup finds one, and persist each one through save.
 * save chooses insert or update by whether rowId already names a stored row. Times are kept as
 * strings in the yyyy-MM-dd'T'HH:mm:ssZ pattern, which getOnLabel, getOffLabel and formatTime
 * parse back for display. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package app.device;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Timer2 implements Parcelable {
    /**
     * Local _id of the stored row, set by TimerStore.insert and read back by fromCursor; save
     * looks it up to decide between insert and update.
     */
    public long rowId;
    /**
     * A PowerMode value; applyActions sets it from the action name, and applyTimers leaves it at 0
     * (ONOFF).
     */
    public int type;
    /**
     * Server timer id in applyActions, or the slot number 1 to 3 in applyTimers.
     */
    public int timerId;
    public long deviceId;
    public boolean enabled;
    /**
     * Kept in the yyyy-MM-dd'T'HH:mm:ssZ pattern; the label methods and formatTime give an empty
     * string when it is null or does not parse.
     */
    public String onTime;
    public String offTime;

    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean sunday;
    /**
     * Values of 0 or below, including the -1 that clear sets, mean no specific socket; see
     * hasSocket and queryByDeviceSocket.
     */
    public int socketNumber;

    /**
     * The action's value string from the server payload; TimerStore writes null as an empty
     * string.
     */
    public String value;

    public static final Creator<Timer2> CREATOR = new Creator<Timer2>() {
        @Override
        public Timer2 createFromParcel(Parcel parcel) {
            return new Timer2(parcel);
        }

        @Override
        public Timer2[] newArray(int i) {
            return new Timer2[i];
        }
    };

    public Timer2() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so any change to one must be
     * mirrored in the other or every later field is read into the wrong member. Booleans travel as
     * ints, with 1 meaning true.
     */
    private Timer2(Parcel parcel) {
        this.rowId = parcel.readLong();
        this.timerId = parcel.readInt();
        this.deviceId = parcel.readLong();
        this.type = parcel.readInt();
        this.enabled = parcel.readInt() == 1;
        this.onTime = parcel.readString();
        this.offTime = parcel.readString();
        this.monday = parcel.readInt() == 1;
        this.tuesday = parcel.readInt() == 1;
        this.wednesday = parcel.readInt() == 1;
        this.thursday = parcel.readInt() == 1;
        this.friday = parcel.readInt() == 1;
        this.saturday = parcel.readInt() == 1;
        this.sunday = parcel.readInt() == 1;
        this.value = parcel.readString();
        this.socketNumber = parcel.readInt();
    }

    /**
     * Brings a device's timers in line with a server action list. Each entry with one of the four
     * handled actions is matched by its id to a stored timer, or built new, then filled from
     * run_at, days_active, value and socket_number, and saved. Afterwards, each stored timer of
     * the device that equals none of the saved ones is deleted. Entries with any other action are
     * skipped and so do not keep an existing timer.
     */
    public static void applyActions(Device2 device2, JSONArray jSONArray) throws ParseException, JSONException {
        // The cleanup loop checks membership with equals, which compares labels, days, value,
        // enabled and socket, not rowId.
        ArrayList applied = new ArrayList();
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject jSONObject = jSONArray.getJSONObject(i);
            String action = jSONObject.getString("action");
            if (action.equals("set_target_temperature") || action.equals("set_operating_mode") || action.equals("power_on") || action.equals("power_off")) {
                // The lookup filters on timer_id only; when nothing matches, a new enabled timer
                // for this device is built with the server id.
                Timer2 timer = TimerStore.findByTimerId(jSONObject.getLong("id"));
                if (timer == null) {
                    timer = new Timer2();
                    timer.timerId = jSONObject.getInt("id");
                    timer.deviceId = device2.deviceId;
                    timer.enabled = true;
                }
                // run_at carries milliseconds, and a trailing Z is rewritten to +0000 so the Z
                // pattern letter can parse it; a value ending in .123Z becomes .123+0000, and it
                // is stored again without milliseconds.
                Date runAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(jSONObject.getString("run_at").replaceAll("Z$", "+0000"));
                timer.onTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(runAt);
                // days_active is a bit mask: the lowest bit is Monday, the highest Sunday
                String binary = timer.toBinary(jSONObject.getInt("days_active"));
                // Pads to seven digits so that charAt indices 0 to 6 line up with bits 6 to 0. For
                // example, days_active 5 gives "101", padded to "0000101", which sets Monday and
                // Wednesday only.
                if (binary.length() < 7) {
                    for (int length = binary.length(); length < 7; length++) {
                        binary = "0" + binary;
                    }
                }
                timer.monday = String.valueOf(binary.charAt(6)).equals("1");
                timer.tuesday = String.valueOf(binary.charAt(5)).equals("1");
                timer.wednesday = String.valueOf(binary.charAt(4)).equals("1");
                timer.thursday = String.valueOf(binary.charAt(3)).equals("1");
                timer.friday = String.valueOf(binary.charAt(2)).equals("1");
                timer.saturday = String.valueOf(binary.charAt(1)).equals("1");
                timer.sunday = String.valueOf(binary.charAt(0)).equals("1");
                timer.value = jSONObject.getString("value");
                // optString returns an empty string when the key is absent, and socketNumber then
                // keeps its earlier or default value.
                String socketNumber = jSONObject.optString("socket_number");
                if (!socketNumber.equals("")) {
                    timer.socketNumber = Integer.parseInt(socketNumber);
                }
                PowerMode powerMode;
                // Both temperature actions map to TEMPERATURE (3), power_on maps to ON (1) and
                // power_off maps to OFF (2).
                switch (action) {
                    case "set_target_temperature":
                    case "set_operating_mode":
                        powerMode = PowerMode.TEMPERATURE;
                        break;
                    case "power_off":
                        powerMode = PowerMode.OFF;
                        break;
                    case "power_on":
                        powerMode = PowerMode.ON;
                        break;
                    default:
                        powerMode = PowerMode.ONOFF;
                        break;
                }
                timer.type = powerMode.getValue();
                timer.save();
                applied.add(timer);
            }
        }
        // Removes stored timers that no saved timer equals, so entries dropped from the server
        // list disappear locally.
        for (Timer2 timer2 : DeviceDao.getDeviceByDeviceId(device2.deviceId).timers) {
            if (!applied.contains(timer2)) {
                timer2.delete();
            }
        }
    }

    /**
     * Syncs the three fixed timer slots, keys timer1_* to timer3_*, of a device keyed by deviceId.
     * All of them are stored as type 0 (ONOFF).
     */
    public static void applyTimers(Device2 device, JSONObject jSONObject) throws JSONException {
        // Slots 1 to 3; each key name is built by replacing XXX with the slot number, so slot 2
        // reads timer2_enabled, timer2_on_time and so on.
        for (int i = 1; i < 4; i++) {
            String enabled = jSONObject.getString("timerXXX_enabled".replace("XXX", String.valueOf(i)));
            Timer2 timer = TimerStore.findByTimerAndType(device.deviceId, i, 0);
            // A slot whose enabled field reads as the string "null" counts as empty, and any
            // stored timer for it is deleted.
            if (enabled.equals("null")) {
                if (timer != null) {
                    timer.delete();
                }
            } else {
                if (timer == null) {
                    timer = new Timer2();
                    timer.deviceId = device.deviceId;
                }
                // Boolean.valueOf gives true only for "true", ignoring case; any other text
                // disables the timer.
                timer.enabled = Boolean.valueOf(enabled);
                // A missing key or an unparseable time in any field drops the whole slot: the
                // timer is deleted instead of saved half-filled.
                try {
                    String onTime = jSONObject.getString("timerXXX_on_time".replace("XXX", String.valueOf(i)));
                    String offTime = jSONObject.getString("timerXXX_off_time".replace("XXX", String.valueOf(i)));
                    Date onDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(onTime.replaceAll("Z$", "+0000"));
                    Date offDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(offTime.replaceAll("Z$", "+0000"));
                    timer.onTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(onDate);
                    timer.offTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(offDate);
                    timer.monday = jSONObject.getBoolean("timerXXX_monday".replace("XXX", String.valueOf(i)));
                    timer.tuesday = jSONObject.getBoolean("timerXXX_tuesday".replace("XXX", String.valueOf(i)));
                    timer.wednesday = jSONObject.getBoolean("timerXXX_wednesday".replace("XXX", String.valueOf(i)));
                    timer.thursday = jSONObject.getBoolean("timerXXX_thursday".replace("XXX", String.valueOf(i)));
                    timer.friday = jSONObject.getBoolean("timerXXX_friday".replace("XXX", String.valueOf(i)));
                    timer.saturday = jSONObject.getBoolean("timerXXX_saturday".replace("XXX", String.valueOf(i)));
                    timer.sunday = jSONObject.getBoolean("timerXXX_sunday".replace("XXX", String.valueOf(i)));
                    timer.timerId = i;
                    timer.save();
                } catch (Exception unused) {
                    timer.delete();
                }
            }
        }
    }

    public static Cursor queryByDevice(long deviceId) {
        return queryByDeviceSocket(deviceId, -1);
    }

    /**
     * A socket number of 0 or below selects every timer of the device, while a positive one
     * filters to that socket.
     */
    public static Cursor queryByDeviceSocket(long deviceId, int socketNumber) {
        return (socketNumber == -1 || socketNumber <= 0) ? TimerStore.queryByDevice(deviceId) : TimerStore.queryBySocket(deviceId, socketNumber);
    }

    public static HashMap<Integer, Integer> countBySocket(long deviceId) {
        return TimerStore.countBySocket(deviceId);
    }

    public static Timer2 findById(long rowId) {
        return TimerStore.findById(rowId);
    }

    public void delete() {
        TimerStore.delete(this);
    }

    /**
     * Lists the selected days in Monday-to-Sunday order and cuts off the trailing ", ". Monday and
     * Friday give "Mon, Fri", all seven give "Daily", and none gives "No days selected".
     */
    public String describeDays() {
        if (this.monday && this.tuesday && this.wednesday && this.thursday && this.friday && this.saturday && this.sunday) {
            return "Daily";
        }
        String str = "";
        if (this.monday) {
            str = str + "Mon, ";
        }
        if (this.tuesday) {
            str = str + "Tue, ";
        }
        if (this.wednesday) {
            str = str + "Wed, ";
        }
        if (this.thursday) {
            str = str + "Thu, ";
        }
        if (this.friday) {
            str = str + "Fri, ";
        }
        if (this.saturday) {
            str = str + "Sat, ";
        }
        if (this.sunday) {
            str = str + "Sun, ";
        }
        return str.length() > 1 ? str.substring(0, str.length() - 2) : "No days selected";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Inverse of the days_active decoding in applyActions, with Monday as 1 and each later day
     * doubling up to Sunday as 64; Monday with Wednesday gives 5, and all days give 127.
     */
    public int getDaysMask() {
        int i = this.monday ? 1 : 0;
        if (this.tuesday) {
            i += 2;
        }
        if (this.wednesday) {
            i += 4;
        }
        if (this.thursday) {
            i += 8;
        }
        if (this.friday) {
            i += 16;
        }
        if (this.saturday) {
            i += 32;
        }
        return this.sunday ? i + 64 : i;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Timer2)) {
            return false;
        }
        Timer2 timer2 = (Timer2) obj;
        // On and off times are compared through their labels, so two time strings that give the
        // same days and hour:minute match. rowId, timerId, deviceId and type are not compared.
        return getOnLabel().equals(timer2.getOnLabel()) && getOffLabel().equals(timer2.getOffLabel()) && this.monday == timer2.monday && this.tuesday == timer2.tuesday && this.wednesday == timer2.wednesday && this.thursday == timer2.thursday && this.friday == timer2.friday && this.saturday == timer2.saturday && this.sunday == timer2.sunday && this.value.equals(timer2.value) && this.enabled == timer2.enabled && this.socketNumber == timer2.socketNumber;
    }

    public String toBinary(int i) {
        return Integer.toBinaryString(i);
    }

    /**
     * Returns describeDays() followed by the off hour:minute, such as "Mon, Fri 07:05", or an
     * empty string when offTime is null or does not parse.
     */
    public String getOffLabel() {
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date parse = simpleDateFormat.parse(this.offTime);
            Calendar instance = Calendar.getInstance();
            instance.setTime(parse);
            return describeDays() + " " + formatTime(false);
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * Same as getOffLabel but uses onTime, through formatTime(true).
     */
    public String getOnLabel() {
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date parse = simpleDateFormat.parse(this.onTime);
            Calendar instance = Calendar.getInstance();
            instance.setTime(parse);
            return describeDays() + " " + formatTime(true);
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * true reads onTime and false reads offTime; any parse failure gives an empty string.
     */
    public String formatTime(boolean start) {
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date parse = simpleDateFormat.parse(start ? this.onTime : this.offTime);
            Calendar instance = Calendar.getInstance();
            instance.setTime(parse);
            // Hour and minute in the default time zone. For example, 7:05 gives "07:05".
            return String.format("%02d:%02d", new Object[]{Integer.valueOf(instance.get(Calendar.HOUR_OF_DAY)), Integer.valueOf(instance.get(Calendar.MINUTE))});
        } catch (Exception unused) {
            return "";
        }
    }

    public boolean isSameAs(Timer2 timer2) {
        // The same checks as equals, plus type, so two timers that differ only in PowerMode count
        // as different.
        return getOnLabel().equals(timer2.getOnLabel()) && getOffLabel().equals(timer2.getOffLabel()) && this.monday == timer2.monday && this.tuesday == timer2.tuesday && this.wednesday == timer2.wednesday && this.thursday == timer2.thursday && this.friday == timer2.friday && this.saturday == timer2.saturday && this.sunday == timer2.sunday && this.value.equals(timer2.value) && this.enabled == timer2.enabled && this.socketNumber == timer2.socketNumber && this.type == timer2.type;
    }

    /**
     * True only for socket numbers above 0.
     */
    public boolean hasSocket() {
        int i = this.socketNumber;
        return (i == -1 || i <= 0) ? false : true;
    }

    @Override
    public String toString() {
        return "[_id = " + this.rowId + "; device_id = " + this.deviceId + "; timer_id =" + this.timerId + "; type" + this.type + "; isEnabled = " + this.enabled + "; onTime = " + this.onTime + "; offTime = " + this.offTime + "; isMonday = " + this.monday + "; isTuesday = " + this.tuesday + "; isWednesday = " + this.wednesday + "; isThursday = " + this.thursday + "; isFriday = " + this.friday + "; isSaturday = " + this.saturday + "; isSunday = " + this.sunday + "; value = " + this.value + "; socketNumber = " + this.socketNumber + "]";
    }

    /**
     * Resets the schedule fields and sets socketNumber to -1 (no socket). rowId, timerId, deviceId
     * and type are kept, so a later save still targets the same row.
     */
    public void clear() {
        this.enabled = false;
        this.onTime = "";
        this.offTime = "";
        this.monday = false;
        this.tuesday = false;
        this.wednesday = false;
        this.thursday = false;
        this.friday = false;
        this.saturday = false;
        this.sunday = false;
        this.value = "";
        this.socketNumber = -1;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match the Parcel constructor.
        parcel.writeLong(this.rowId);
        parcel.writeInt(this.timerId);
        parcel.writeLong(this.deviceId);
        parcel.writeInt(this.type);
        parcel.writeInt(this.enabled ? 1 : 0);
        parcel.writeString(this.onTime);
        parcel.writeString(this.offTime);
        parcel.writeInt(this.monday ? 1 : 0);
        parcel.writeInt(this.tuesday ? 1 : 0);
        parcel.writeInt(this.wednesday ? 1 : 0);
        parcel.writeInt(this.thursday ? 1 : 0);
        parcel.writeInt(this.friday ? 1 : 0);
        parcel.writeInt(this.saturday ? 1 : 0);
        parcel.writeInt(this.sunday ? 1 : 0);
        parcel.writeString(this.value);
        parcel.writeInt(this.socketNumber);
    }

    public void insert() {
        TimerStore.insert(this);
    }

    /**
     * Inserts when no row has this rowId, and insert then assigns rowId; otherwise it updates that
     * row. Each call costs one lookup query.
     */
    public void save() {
        if (findById(this.rowId) == null) {
            insert();
        } else {
            update();
        }
    }

    public void update() {
        TimerStore.update(this);
    }

    /**
     * The numeric values are what the type column stores; the slots written by applyTimers are
     * looked up with type 0, which is ONOFF.
     */
    public enum PowerMode {
        ONOFF(0),
        ON(1),
        OFF(2),
        TEMPERATURE(3);
        
        private final int value;

        private PowerMode(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }
}
