/*
 * Holds one scheduled override: on and off times, a target temperature and seven weekday flags,
 * with persistence handed off to NestDao. Days convert to and from a seven-bit mask where Monday
 * is bit 0 and Sunday is bit 6. fromJson fills the fields from a JSON object and saves them at
 * once through update, and Parcelable support lets the object be passed between Android
 * components.
 */
package app.device;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NestOverride implements Parcelable {
    /**
     * Local SQLite row id, set by save() or when loaded; update() and delete() match on it.
     */
    public long rowId;
    public int overrideId;
    public int subdeviceId;
    public String onTime;
    public String offTime;
    public boolean monday, tuesday, wednesday, thursday, friday, saturday, sunday;
    /**
     * Kept as text; it may be null or empty when no temperature is set.
     */
    public String targetTemperature;

    public NestOverride() {}

    public static Cursor queryOverridesBySubdevice(int subdeviceId) {
        return NestDao.queryOverridesBySubdevice(subdeviceId);
    }

    public static NestOverride findByOverrideId(int overrideId) {
        return NestDao.findOverrideByOverrideId(overrideId);
    }

    public void delete() {
        NestDao.deleteOverride(this);
    }

    /**
     * Adds one bit per active day, for example Monday, Wednesday and Friday give 1 + 4 + 16 = 21.
     */
    public int daysBitmask() {
        int bin = 0;
        if (monday) bin += 1;
        if (tuesday) bin += 2;
        if (wednesday) bin += 4;
        if (thursday) bin += 8;
        if (friday) bin += 16;
        if (saturday) bin += 32;
        if (sunday) bin += 64;
        return bin;
    }

    /**
     * Integer.toBinaryString gives no leading zeros, for example 5 becomes "101", and a negative
     * value gives 32 digits.
     */
    public String toBinary(int decimal) {
        return Integer.toBinaryString(decimal);
    }

    /**
     * Compares only the schedule and the temperature; rowId, overrideId and subdeviceId are
     * ignored. onTime and offTime must be non-null on this object.
     */
    public boolean isSameAs(NestOverride other) {
        // Temperatures are compared by their whole-degree part only
        Integer temperature = wholeDegrees(this.targetTemperature);
        Integer otherTemperature = wholeDegrees(other.targetTemperature);
        return this.onTime.equals(other.onTime)
                && this.offTime.equals(other.offTime)
                && this.monday == other.monday
                && this.tuesday == other.tuesday
                && this.wednesday == other.wednesday
                && this.thursday == other.thursday
                && this.friday == other.friday
                && this.saturday == other.saturday
                && this.sunday == other.sunday
                && (temperature == null ? otherTemperature == null : temperature.equals(otherTemperature));
    }

    /**
     * Returns null for a null or blank value; otherwise the cast cuts off the fraction toward
     * zero, so "21.7" becomes 21 and "-0.5" becomes 0. Text that is not a number throws
     * NumberFormatException.
     */
    private static Integer wholeDegrees(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return (int) Double.parseDouble(value);
    }

    /**
     * Inserts a new row on each call, so calling it twice stores two rows.
     */
    public void save() {
        NestDao.insertOverride(this);
    }

    /**
     * Pads the binary string to seven digits so that index 6 is bit 0 (Monday) and index 0 is bit
     * 6 (Sunday); for example 21 gives "0010101", which sets Monday, Wednesday and Friday. The
     * positions line up with bits 0 to 6 only for masks from 0 to 127.
     */
    public void setDaysFromBitmask(int bitmask) {
        String result = toBinary(bitmask);
        while (result.length() < 7) {
            result = "0" + result;
        }

        monday = String.valueOf(result.charAt(6)).equals("1");
        tuesday = String.valueOf(result.charAt(5)).equals("1");
        wednesday = String.valueOf(result.charAt(4)).equals("1");
        thursday = String.valueOf(result.charAt(3)).equals("1");
        friday = String.valueOf(result.charAt(2)).equals("1");
        saturday = String.valueOf(result.charAt(1)).equals("1");
        sunday = String.valueOf(result.charAt(0)).equals("1");
    }

    public void update() {
        NestDao.updateOverride(this);
    }

    /**
     * Throws JSONException if a key is missing, and any fields already assigned before that stay
     * changed.
     */
    public void fromJson(JSONObject obj) throws JSONException {
        overrideId = obj.getInt("id");
        subdeviceId = obj.getInt("subdevice_id");
        onTime = obj.getString("start_time");
        offTime = obj.getString("end_time");
        // Goes through a double, so a JSON 21 is stored as "21.0".
        targetTemperature = String.valueOf(obj.getDouble("target_temperature"));
        setDaysFromBitmask(obj.getInt("days_active"));
        // Saves right away by rowId, which fromJson leaves as it was, so this object must already
        // hold the row id of an existing row.
        update();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field;
        // booleans travel as ints 1 and 0.
        dest.writeLong(this.rowId);
        dest.writeInt(this.overrideId);
        dest.writeInt(this.subdeviceId);
        dest.writeString(this.onTime);
        dest.writeString(this.offTime);
        dest.writeInt(this.monday ? 1 : 0);
        dest.writeInt(this.tuesday ? 1 : 0);
        dest.writeInt(this.wednesday ? 1 : 0);
        dest.writeInt(this.thursday ? 1 : 0);
        dest.writeInt(this.friday ? 1 : 0);
        dest.writeInt(this.saturday ? 1 : 0);
        dest.writeInt(this.sunday ? 1 : 0);
        dest.writeString(this.targetTemperature);
    }

    protected NestOverride(Parcel in) {
        this.rowId = in.readLong();
        this.overrideId = in.readInt();
        this.subdeviceId = in.readInt();
        this.onTime = in.readString();
        this.offTime = in.readString();
        this.monday = in.readInt() == 1;
        this.tuesday = in.readInt() == 1;
        this.wednesday = in.readInt() == 1;
        this.thursday = in.readInt() == 1;
        this.friday = in.readInt() == 1;
        this.saturday = in.readInt() == 1;
        this.sunday = in.readInt() == 1;
        this.targetTemperature = in.readString();
    }

    public static final Creator<NestOverride> CREATOR = new Creator<NestOverride>() {
        @Override
        public NestOverride createFromParcel(Parcel source) {
            return new NestOverride(source);
        }

        @Override
        public NestOverride[] newArray(int size) {
            return new NestOverride[size];
        }
    };
}
