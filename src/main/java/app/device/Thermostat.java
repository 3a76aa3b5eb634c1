/*
 * Holds a thermostat's identity, structure, temperature and lock settings, stored through NestDao
 * and passed between components as a Parcelable. loadFromJson copies a server JSON object onto the
 * instance, marks it loaded and writes it back at once with update. writeToParcel and the private
 * constructor handle the fields in one fixed order that must stay matched.
 */
package app.device;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Thermostat implements Parcelable {
    public long id;
    public String thermostatId;
    public String name;
    public String structureId;
    public String structureName;
    public String structureStatus;
    public double targetTemperature;
    public double ambientTemperature;
    /**
     * Not set from JSON: loadFromJson only defaults it to 0 when it is still null.
     */
    public Integer status;
    /**
     * Becomes true once loadFromJson has filled the fields, and is carried through parceling.
     */
    public boolean loaded;

    public Integer nestThermostatId;
    public String hvacMode;
    public boolean isLocked;
    public double lockedTempMin;
    public double lockedTempMax;

    public Thermostat() {

    }

    private Thermostat(Parcel in) {
        id = in.readLong();
        thermostatId = in.readString();
        name = in.readString();
        structureId = in.readString();
        structureName = in.readString();
        structureStatus = in.readString();
        targetTemperature = in.readDouble();
        ambientTemperature = in.readDouble();
        // status and nestThermostatId come back as plain ints, in the same position where
        // writeToParcel writes them.
        status = in.readInt();
        nestThermostatId = in.readInt();
        hvacMode = in.readString();
        isLocked = in.readInt() == 1;
        lockedTempMin = in.readDouble();
        lockedTempMax = in.readDouble();
        // Read last, matching the final write in writeToParcel.
        loaded = in.readInt() == 1;
    }

    public static final Creator<Thermostat> CREATOR = new Creator<Thermostat>() {
        @Override
        public Thermostat createFromParcel(Parcel in) {
            return new Thermostat(in);
        }

        @Override
        public Thermostat[] newArray(int size) {
            return new Thermostat[size];
        }
    };

    public static Cursor queryAll() {
        return NestDao.queryAllDevicesCursor();
    }

    public void save() {
        NestDao.insertDevice(this);
    }

    public void update() {
        NestDao.updateDevice(this);
    }

    public void delete() {
        NestDao.deleteDevice(this);
    }

    /**
     * Required keys are read with get* methods, which throw JSONException when a key is missing,
     * leaving the earlier fields assigned but skipping update.
     */
    public void loadFromJson(JSONObject jsonObject) throws JSONException {
        thermostatId = jsonObject.getString("thermostat_id");
        nestThermostatId = jsonObject.getInt("nest_thermostat_id");
        name = jsonObject.getString("name");
        structureId = jsonObject.getString("structure_id");
        structureName = jsonObject.getString("structure_name");
        structureStatus = jsonObject.getString("structure_status");
        targetTemperature = jsonObject.getDouble("target_temperature_c");
        ambientTemperature = jsonObject.getDouble("ambient_temperature_c");
        if (status == null) {
            status = 0;
        }
        // Optional keys fall back to the opt* defaults: an empty string, false, or NaN for a
        // missing lock temperature.
        hvacMode = jsonObject.optString("hvac_mode");
        isLocked = jsonObject.optBoolean("is_locked");
        lockedTempMin = jsonObject.optDouble("locked_temp_min_c");
        lockedTempMax = jsonObject.optDouble("locked_temp_max_c");
        loaded = true;

        // Persists the refreshed values through NestDao right after loading.
        update();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(thermostatId);
        dest.writeString(name);
        dest.writeString(structureId);
        dest.writeString(structureName);
        dest.writeString(structureStatus);
        dest.writeDouble(targetTemperature);
        dest.writeDouble(ambientTemperature);
        dest.writeInt(status);
        dest.writeInt(nestThermostatId);
        dest.writeString(hvacMode);
        dest.writeInt(isLocked ? 1 : 0);
        dest.writeDouble(lockedTempMin);
        dest.writeDouble(lockedTempMax);
        // Written last so the constructor's final read lines up with it.
        dest.writeInt(loaded ? 1 : 0);
    }
}
