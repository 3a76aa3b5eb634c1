/*
 * Models one smart-home device as a Parcelable record whose fields mirror the server's device JSON
 * and a local database row. fromJson and applyJson copy a response into the fields, link or unlink
 * groups, store timers or sensor history, and end by updating the row through DeviceDao. The
 * usage-history methods store readings keyed by UTC timestamp text, and the chart builders read
 * them back through EnergyDao and MonthlyEnergyDao as running totals. Power state goes through
 * isOn and getPowerState, where a thermostat takes it from operatingMode. The parcel constructor
 * and writeToParcel must keep the same field order.
 */
package app.device;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import app.trigger.ui.TriggerRule;
import com.echo.holographlibrary.LinePoint;
import com.echo.holographlibrary.Line;
import app.database.DatabaseHelper;
import gallatro.mihome.R;
import network.VolleyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances start empty and are filled by fromJson, by the parcel constructor or by DAO code. Most
 * predicates here call deviceType.equals, so deviceType must be set before they run.
 */
public class Device2 implements Parcelable {

    /**
     * Local database key. The energy and monthly DAOs look up and store readings by this value,
     * not by deviceId, so it must be set before any usage method runs.
     */
    public long rowId;
    /**
     * Server id. It is the lookup key in insertIfAbsent and is sent as subdevice_id by the request
     * builders, or as id in buildTimerParams.
     */
    public int deviceId;
    /**
     * Parent gateway id. applyJson passes it to GatewayDao when the response carries a last-seen
     * time.
     */
    public long gatewayId;

    public String name;
    /**
     * Private so that reads go through isOn, which lets a thermostat's operatingMode take
     * precedence.
     */
    private boolean powerOn;
    /**
     * Per-socket states for sub-devices 1 to 4, used by getPowerState and setPowerState. A JSON
     * value of 1 means on, and any other value means off.
     */
    public boolean isOn1;
    public boolean isOn2;
    public boolean isOn3;
    public boolean isOn4;
    public boolean isFavourite;
    public String deviceType;
    /**
     * Decimal text. getIdleRatioToday and getIdleRatioMonth return only its integer part.
     */
    public String idleRatioToday = "0";
    public String idleRatioMonth = "0";
    public String totalUsageToday = "0";
    public String totalUsageMonth = "0";
    public String averageUsageToday;
    public Double latitude = 0.0;
    public Double longitude = 0.0;
    /**
     * Epoch milliseconds of the last usage refresh. It has no default, and updateUsageHistory and
     * writeToParcel both unbox it, so it must be non-null before either runs.
     */
    public Long updatedAt;
    public String currentTemperature = "0";
    public boolean batteryLow;
    public int thermostatSwitchState;
    public int brandThermostatId;
    public long controllingThermostatId;
    public boolean optimiseWarmUpSchedule;
    public boolean notificationsEnabled;
    /**
     * For a thermostat, isOn reads the text "1" as on. applyJson turns a JSON null into Java null,
     * and then isOn falls back to powerOn.
     */
    public String operatingMode;
    public String targetTemperature = "0";
    public String targetLightLevel="0";
    public String currentKwh = "0";
    public boolean isSensorOn;
    /**
     * Boxed, with 0 meaning no linked thermostat. hasNestThermostatId treats null and 0 alike.
     */
    public Integer nestThermostatId = 0;
    public String socket1Label;
    public String socket2Label;
    public String socket3Label;
    public String socket4Label;
    public Integer relativeHumidity = 0;
    public String seasonalMode;
    /**
     * These defaults equal the fallbacks applyJson passes to optDouble and optInt. A fresh object
     * therefore agrees with one filled from JSON that lacks these keys.
     */
    public Double temperatureCalibrationValue = 0.0;
    public Integer humidityCalibrationValue = 0;
    public Integer winterResponseTime = 60;
    public Integer summerResponseTime = 10;
    public Integer etrvWarmupTimeLimit = 10;
    public Double comfortModeHysteresisValue = 0.5;
    public Double ecoModeHysteresisValue = 0.5;
    public boolean relayPolarity;
    public String hardwareVersion;
    public String firmwareVersion;


    /**
     * Child records filled by other code. They travel in the parcel in this order, and
     * deleteWithChildren deletes each record held here.
     */
    public ArrayList<Timer2> timers = new ArrayList<>();
    public ArrayList<Reading> hourlyUsage = new ArrayList<>();
    public ArrayList<EnergyMonth> dailyUsage = new ArrayList<>();
    public  ArrayList<Trigger> events = new ArrayList<>();
    public ArrayList<Group2> groups = new ArrayList<>();
    public ArrayList<AlertTrigger> triggers = new ArrayList<>();
    public ArrayList<Alert> alerts = new ArrayList<>();

    /**
     * Leaves deviceType and updatedAt null, so callers set them before using the type predicates,
     * writeToParcel or the usage history.
     */
    public Device2() {

    }

    /**
     * Reads in exactly the order writeToParcel writes. A change to either method must be mirrored
     * in the other, or every later field shifts and reads the wrong slot.
     */
    private Device2(Parcel source) {
        rowId = source.readLong();
        deviceId = source.readInt();
        gatewayId = source.readLong();

        name = source.readString();
        // The slot holds isOn() rather than powerOn. A thermostat with a non-null operatingMode
        // therefore comes back with powerOn true only if that mode was "1".
        setPowerOn(source.readInt() == 1);
        isOn1 = source.readInt() == 1;
        isOn2 = source.readInt() == 1;
        isOn3 = source.readInt() == 1;
        isOn4 = source.readInt() == 1;
        isFavourite = source.readInt() == 1;
        deviceType = source.readString();
        idleRatioToday = source.readString();
        idleRatioMonth = source.readString();
        totalUsageToday = source.readString();
        totalUsageMonth = source.readString();
        averageUsageToday = source.readString();
        latitude = source.readDouble();
        longitude = source.readDouble();
        updatedAt = source.readLong();
        currentTemperature = source.readString();
        // Some booleans use a byte slot and others an int slot, as chosen in writeToParcel.
        // Reading one with the other width would misalign every field after it.
        batteryLow = source.readByte() != 0;
        thermostatSwitchState = source.readInt();
        brandThermostatId = source.readInt();
        controllingThermostatId = source.readLong();
        optimiseWarmUpSchedule = source.readByte() != 0;
        notificationsEnabled = source.readByte() != 0;
        operatingMode = source.readString();
        targetLightLevel = source.readString();
        targetTemperature = source.readString();
        currentKwh = source.readString();
        isSensorOn = source.readInt() == 1;
        nestThermostatId = source.readInt();
        socket1Label = source.readString();
        socket2Label = source.readString();
        socket3Label = source.readString();
        socket4Label = source.readString();
        relativeHumidity = source.readInt();
        // Second slot for operatingMode, matching the second write after relativeHumidity. It
        // overwrites the value read above with the same text.
        operatingMode = source.readString();
        temperatureCalibrationValue = source.readDouble();
        humidityCalibrationValue = source.readInt();
        comfortModeHysteresisValue = source.readDouble();
        ecoModeHysteresisValue = source.readDouble();
        seasonalMode = source.readString();
        winterResponseTime = source.readInt();
        summerResponseTime = source.readInt();
        etrvWarmupTimeLimit = source.readInt();
        relayPolarity = source.readInt() == 1;
        hardwareVersion = source.readString();
        firmwareVersion = source.readString();

        // Appends into the lists already created by the field initialisers, in the same order
        // writeToParcel wrote them.
        source.readTypedList(timers, Timer2.CREATOR);
        source.readTypedList(hourlyUsage, Reading.CREATOR);
        source.readTypedList(dailyUsage, EnergyMonth.CREATOR);
        source.readTypedList(events, Trigger.CREATOR);
        source.readTypedList(groups, Group2.CREATOR);
        source.readTypedList(triggers, AlertTrigger.CREATOR);
        source.readTypedList(alerts, Alert.CREATOR);
    }

    /**
     * Delegates to DeviceDao's favourite query. As with every cursor returned by these helpers,
     * the caller owns the cursor and closes it.
     */
    public static Cursor queryDevicesByLocation(ArrayList<Gateway> gateways) {
        return DeviceDao.getFavouriteCursor(gateways);
    }

    public static Cursor queryThermostats() {
        // Queries the devices table directly, matching the stored deviceType column against the
        // literal thermostat type. It returns all columns in no set order.
        String where = "deviceType=?";
        String args[]={"thermostat"};
        return DatabaseHelper.getDatabase().query("devices",null,where,args,null,null,null);
    }

    public static Cursor queryUsageCursor(ArrayList<Gateway> gateways) {
        return DeviceDao.getDevicesCursorByGateways(gateways);
    }

    /**
     * since is passed unchanged to DeviceDao.getGroupDevicesCursor.
     */
    public static Cursor queryUsageCursorSince(ArrayList<Gateway> gateways, long since) {
        return DeviceDao.getGroupDevicesCursor(gateways, since);
    }

    public static Cursor queryTemperatureCursor(ArrayList<Gateway> gateways) {
        return DeviceDao.getDevicesCursorForGateways(gateways);
    }

    /**
     * Uses the default devices table, the same one updateFromJson writes to.
     */
    public static Device2 fromJson(JSONObject jsonObject) throws JSONException {
        return fromJson(jsonObject, "devices");
    }

    /**
     * deviceId comes from "id" and gatewayId from "device_id". New devices built here are always
     * marked favourite.
     */
    public static Device2 fromJson(JSONObject jsonObject, String tableName) throws JSONException {
        // Only the id and type fields are needed to find or insert the row. The other fields
        // copied here go into a newly inserted row and are then set again by applyJson.
        Device2 device = new Device2();
        device.deviceId = jsonObject.getInt("id");
        device.gatewayId = jsonObject.getInt("device_id");
        device.name = jsonObject.getString("label");
        device.deviceType = jsonObject.getString("device_type");
        device.currentTemperature = jsonObject.optString("last_temperature");
        device.batteryLow = jsonObject.optBoolean("battery_low");
        device.thermostatSwitchState = jsonObject.optInt("thermostat_switch_state");
        device.brandThermostatId = jsonObject.optInt("gallatro_thermostat_id");
        device.controllingThermostatId = jsonObject.optLong("controlling_thermostat_id");
        device.optimiseWarmUpSchedule = jsonObject.optBoolean("optimise_warm_up_schedule");
        device.notificationsEnabled = jsonObject.optBoolean("notifications_enabled");
        device.operatingMode = jsonObject.optString("operating_mode");
        device.targetTemperature = jsonObject.optString("target_temperature");
        device.targetLightLevel = jsonObject.optString("target_light_level");
        device.isFavourite = true;
        device.setPowerOn(jsonObject.optInt("power_state") == 1);
        device.isOn1 = jsonObject.optInt("power_state_1") == 1;
        device.isOn2 = jsonObject.optInt("power_state_2") == 1;
        device.isOn3 = jsonObject.optInt("power_state_3") == 1;
        device.isOn4 = jsonObject.optInt("power_state_4") == 1;
        device.nestThermostatId = jsonObject.optInt("nest_thermostat_id");
        device.isSensorOn = jsonObject.optInt("sensor_state") == 1;
        if (device.nestThermostatId == null) {
            device.nestThermostatId = 0;
        }
        // The row is inserted before applyJson runs. This is needed because applyJson links groups
        // and finishes by updating this row in tableName. A device already stored is updated
        // from its row, so its local fields and favourite flag are kept.
        if (!device.insertIfAbsent(tableName))
            device = DeviceDao.getDeviceFromTable(device.deviceId, tableName);
        // applyJson never touches deviceId, gatewayId, deviceType or isFavourite. For a device
        // reloaded from its row, those keep their stored values.
        device.applyJson(jsonObject, tableName);
        return device;
    }

    /**
     * Maps a device_type string to its drawable. double_light, fourgang, nest, control and any
     * unknown type return null. A null deviceType throws NullPointerException, as a switch on a
     * null String does.
     */
    public static Drawable getDeviceIcon(String deviceType, Context context) {
        Drawable deviceDrawable;
        switch (deviceType) {
            case Device2.TYPE_SOCKET:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.ic_socket);
                break;
            case Device2.TYPE_LEGACY_ADAPTER:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.ic_adapter);
                break;
            case Device2.TYPE_LIGHT:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.ic_light_switch);
                break;
            case Device2.TYPE_ETRV:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.ic_radiator_valve);
                break;
            case Device2.TYPE_THERMOSTAT:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.ic_thermostat);
                break;
            case Device2.TYPE_DIMMER:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.dimmer_green);
                break;
            case Device2.TYPE_OPEN_SENSOR:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.open_sensor_adddevice);
                break;
            case Device2.TYPE_MOTION_SENSOR:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.motion_sensor_adddevice);
                break;
            case Device2.TYPE_CLICKER:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.click_green);
                break;
            case Device2.TYPE_RELAY:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.ic_relay_small);
                break;
            case Device2.TYPE_HAN_ADAPTER:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.house_monitor_adddevice);
                break;
            case Device2.TYPE_WIFI_PLUG:
                deviceDrawable = ContextCompat.getDrawable(context, R.drawable.ic_smart_plug_icon_green);
                break;
            default:
                deviceDrawable = null;
        }

        return deviceDrawable;
    }

    /**
     * Covers the same twelve types as getDeviceIcon, but returns an empty string instead of null
     * for any type it does not match.
     */
    public static String getDeviceTypeName(String deviceType, Context context) {
        String deviceTypeName;
        switch (deviceType) {
            case Device2.TYPE_HAN_ADAPTER:
                deviceTypeName = context.getString(R.string.home_monitor);
                break;
            case Device2.TYPE_LEGACY_ADAPTER:
                deviceTypeName = context.getString(R.string.adapter);
                break;
            case Device2.TYPE_ETRV:
                deviceTypeName = context.getString(R.string.radiator_valve);
                break;
            case Device2.TYPE_RELAY:
                deviceTypeName = context.getString(R.string.relay);
                break;
            case Device2.TYPE_CLICKER:
                deviceTypeName = context.getString(R.string.clicker);
                break;
            case Device2.TYPE_SOCKET:
                deviceTypeName = context.getString(R.string.socket);
                break;
            case Device2.TYPE_LIGHT:
                deviceTypeName = context.getString(R.string.light_switch);
                break;
            case Device2.TYPE_THERMOSTAT:
                deviceTypeName = context.getString(R.string.thermostat);
                break;
            case Device2.TYPE_DIMMER:
                deviceTypeName = context.getString(R.string.dimmer);
                break;
            case Device2.TYPE_OPEN_SENSOR:
                deviceTypeName = context.getString(R.string.open_monitor);
                break;
            case Device2.TYPE_MOTION_SENSOR:
                deviceTypeName = context.getString(R.string.motion);
                break;
            case Device2.TYPE_WIFI_PLUG:
                deviceTypeName = context.getString(R.string.wifi_adapter);
                break;
            default:
                deviceTypeName ="";
        }

        return  deviceTypeName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Matches the literal monitor type plus eight type constants. Etrv, thermostat and control
     * devices count as both sensor and switchable devices.
     */
    public boolean isSensorDevice () {
        return (deviceType.equals("monitor") || deviceType.equals(Device2.TYPE_HAN_ADAPTER) || deviceType.equals(Device2.TYPE_MOTION_SENSOR) || deviceType.equals(Device2.TYPE_OPEN_SENSOR) || deviceType.equals(Device2.TYPE_CLICKER) || deviceType.equals(Device2.TYPE_CONTROL) || deviceType.equals(Device2.TYPE_ETRV) || deviceType.equals(Device2.TYPE_THERMOSTAT) || deviceType.equals(Device2.TYPE_NEST));
    }

    /**
     * The thermostat check ignores case, while the other type predicates use exact equals. A
     * non-null mode counts as on only when it is exactly "1", so an empty mode, which optString
     * returns for a missing key, reads as off. A null mode falls through to powerOn.
     */
    public boolean isOn() {
        // Override for thermostat
        if (deviceType.equalsIgnoreCase(Device2.TYPE_THERMOSTAT)) {
            if (operatingMode != null)
                return operatingMode.equals(String.valueOf(1));
        }
        return powerOn;
    }

    public void setPowerOn(boolean value) {
        powerOn = value;
    }

    /**
     * Sub-device ids 1 to 4 select a socket. Any other id, such as 0, means the whole device and
     * goes through isOn.
     */
    public boolean getPowerState(int subDeviceId) {
        switch (subDeviceId) {
            case 1:
                return isOn1;
            case 2:
                return isOn2;
            case 3:
                return isOn3;
            case 4:
                return isOn4;
            default:
                return isOn();
        }
    }

    /**
     * Mirrors getPowerState. Ids outside 1 to 4 set powerOn, and a thermostat with operatingMode
     * set does not report that value through isOn.
     */
    public void setPowerState(int subDeviceId, boolean value) {
        switch (subDeviceId) {
            case 1:
                isOn1 = value;
                break;
            case 2:
                isOn2 = value;
                break;
            case 3:
                isOn3 = value;
                break;
            case 4:
                isOn4 = value;
                break;
            default:
                setPowerOn(value);
                break;
        }
    }

    /**
     * Returns null for socket numbers outside 1 to 4. That is the same value applyJson stores for
     * a label that is JSON null.
     */
    public String getSocketLabel(int socket) {
        switch (socket) {
            case  1:
                return socket1Label;
            case 2:
                return socket2Label;
            case 3:
                return socket3Label;
            case 4:
                return socket4Label;
        }
        return null;
    }

    /**
     * The literal dimmer string equals TYPE_DIMMER. Comparison is exact, so type text in another
     * case does not match.
     */
    public boolean isSwitchable() {
        return (deviceType.equals("dimmer") || deviceType.equals(TYPE_LIGHT) || deviceType.equals(TYPE_DOUBLE_LIGHT) || deviceType.equals(TYPE_RELAY) || deviceType.equals(TYPE_4GANG) || deviceType.equals(TYPE_SOCKET) || deviceType.equals(Device2.TYPE_LEGACY_ADAPTER) || deviceType.equals(Device2.TYPE_CONTROL) || deviceType.equals(Device2.TYPE_THERMOSTAT) || deviceType.equals(Device2.TYPE_ETRV) || deviceType.equals(Device2.TYPE_WIFI_PLUG));
    }

    public boolean isThermostat() {
        return deviceType.equals(Device2.TYPE_THERMOSTAT);
    }

    public boolean isEtrv() {
        return deviceType.equals(Device2.TYPE_ETRV);
    }

    /**
     * 0 means none. optInt in applyJson yields 0 when the key is missing.
     */
    public boolean hasBrandThermostat() {
        return brandThermostatId != 0;
    }

    public boolean hasNestThermostatId() {
        return nestThermostatId != null && nestThermostatId != 0;
    }

    /**
     * Three is the slot count that firstFreeTimerSlot works with. A thermostat is never reported
     * full, whatever its timer count.
     */
    public  boolean isFullTimerSet() {
        if (isThermostat())
            return false;

        return timers.size() == 3;
    }

    /**
     * Marks each timer's 1-based timerId in a three-slot table, then returns the lowest free id as
     * text. Timers with ids 1 and 3 give "2", and ids 1, 2 and 3 give "0". A timerId outside 1 to
     * 3 throws ArrayIndexOutOfBoundsException.
     */
    public String firstFreeTimerSlot() {
        boolean[] occupiedSlots = new boolean[3];

        for (int i=0; i< timers.size(); i++) {
             occupiedSlots[timers.get(i).timerId - 1]=true;
        }

        // First free timer slot, or 0 if there is none
        int timerId = 0;
        for (int i = 0; i < 3; i++) {
            if (occupiedSlots[i]) {
                continue;
            }
            timerId = i + 1;
            break;
        }
        return String.valueOf(timerId);
    }

    /**
     * These readers query by rowId and pass their arguments to the DAO unchanged.
     */
    public ArrayList<Reading> getHourlyUsageForDay(int day, int limit) {
        return EnergyDao.listPage(rowId, day, limit);
    }

    public ArrayList<Reading> getHourlyUsageRange(int from, int to) {
        return EnergyDao.listMidnightPage(rowId, from, to);
    }

    public ArrayList<EnergyMonth> getDailyUsage(int from, int to) {
        return MonthlyEnergyDao.listBetween(rowId, from, to);
    }

    /**
     * split takes a regex, so the dot is quoted. Only the integer part is parsed: "42.9" gives 42
     * and "-3.5" gives -3. A null string gives 0, while an empty or non-numeric one throws
     * NumberFormatException.
     */
    public int getIdleRatioToday() {
        if (idleRatioToday == null) {
            return 0;
        }
        return Integer.parseInt((idleRatioToday.split(Pattern.quote(".")))[0]);
    }

    public int getIdleRatioMonth() {
        if (idleRatioMonth == null) {
            return 0;
        }
        return Integer.parseInt((idleRatioMonth.split(Pattern.quote(".")))[0]);
    }

    public void updateFromJson(JSONObject jsonObject) throws JSONException {
		applyJson(jsonObject, "devices");
	}

    /**
     * getString on the first line throws on a missing label before any field changes.
     * device_groups is also required, and for open and motion sensors so is
     * historical_sensor_data. Failing on those later keys leaves the fields set above changed in
     * memory while the row stays unchanged, because persistWithSource runs last.
     */
    public void applyJson(JSONObject jsonObject, String tableName) throws JSONException {
        name = jsonObject.getString("label");
        setPowerOn(jsonObject.optInt("power_state") == 1);
        isOn1 = jsonObject.optInt("power_state_1") == 1;
		isOn2 = jsonObject.optInt("power_state_2") == 1;
		isOn3 = jsonObject.optInt("power_state_3") == 1;
        isOn4 = jsonObject.optInt("power_state_4") == 1;
        isSensorOn = jsonObject.optInt("sensor_state") == 1;
		name = jsonObject.getString("label");
		currentTemperature = jsonObject.optString("last_temperature");
        batteryLow = jsonObject.optBoolean("battery_low");
        thermostatSwitchState = jsonObject.optInt("thermostat_switch_state");
        brandThermostatId = jsonObject.optInt("gallatro_thermostat_id");
        controllingThermostatId = jsonObject.optLong("controlling_thermostat_id");
        optimiseWarmUpSchedule = jsonObject.optBoolean("optimise_warm_up_schedule");
        notificationsEnabled = jsonObject.optBoolean("notifications_enabled");
        operatingMode = jsonObject.optString("operating_mode");
        targetLightLevel = jsonObject.optString("target_light_level");
        targetTemperature = jsonObject.optString("target_temperature");
        // optString returns the text "null" for a JSON null, so this check and those below map it
        // back. Here it becomes "0"; for the labels, modes and versions it becomes Java null.
        currentKwh = jsonObject.optString("last_data_instant");
        if (currentKwh.equals("null"))
            currentKwh = "0";
        nestThermostatId = jsonObject.optInt("nest_thermostat_id");
        socket1Label = jsonObject.optString("socket1_label");
        if (socket1Label.equals("null"))
            socket1Label = null;
        socket2Label = jsonObject.optString("socket2_label");
        if (socket2Label.equals("null"))
            socket2Label = null;
        socket3Label = jsonObject.optString("socket3_label");
        if (socket3Label.equals("null"))
            socket3Label = null;
        socket4Label = jsonObject.optString("socket4_label");
        if (socket4Label.equals("null"))
            socket4Label = null;
        // optInt and optDouble with a fallback cover a missing key. The fallbacks equal the field
        // defaults.
        relativeHumidity = jsonObject.optInt("relative_humidity", 0);
        operatingMode = jsonObject.optString("operating_mode");
        if (operatingMode.equals("null"))
            operatingMode = null;
        temperatureCalibrationValue = jsonObject.optDouble("temperature_calibration_value", 0);
        humidityCalibrationValue = jsonObject.optInt("humidity_calibration_value", 0);
        comfortModeHysteresisValue = jsonObject.optDouble("comfort_mode_hysteresis_value", 0.5);
        ecoModeHysteresisValue = jsonObject.optDouble("eco_mode_hysteresis_value", 0.5);
        seasonalMode = jsonObject.optString("seasonal_mode");
        if (seasonalMode.equals("null"))
            seasonalMode = null;
        winterResponseTime = jsonObject.optInt("winter_response_time", 60);
        summerResponseTime = jsonObject.optInt("summer_response_time", 10);
        etrvWarmupTimeLimit = jsonObject.optInt("etrv_warmup_time_limit", 10);
        relayPolarity = jsonObject.optInt("relay_polarity_value", 0) == 1;
        hardwareVersion = jsonObject.optString("hardware_version");
        if (hardwareVersion.equals("null"))
            hardwareVersion = null;
        firmwareVersion = jsonObject.optString("firmware_version");
        if (firmwareVersion.equals("null"))
            firmwareVersion = null;

        // Link the device to every group listed in the response
        JSONArray groupsJson = jsonObject.getJSONArray("device_groups");
        for (int i=0; i<groupsJson.length(); i++) {
            // Each group is looked up by its server id. addToGroup skips the insert when the link
            // already exists, so a repeated response adds no duplicate links.
            JSONObject countryJson = groupsJson.getJSONObject(i);
            long groupId=countryJson.getLong("id");
            Group2 group = Group2.findByGroupId(groupId);
            addToGroup(group);
        }

        // Remove group-device relations that are no longer in the response
        for (int i=0; i<groups.size(); i++) {
            // The inner loop scans the whole response array for each held group. Stale links are
            // found only among groups already loaded into the groups list.
            Group2 group = groups.get(i);
            boolean remove = true;
            for (int j=0; j<groupsJson.length(); j++) {
                JSONObject countryJson = groupsJson.getJSONObject(j);
                int groupId = countryJson.getInt("id");
                if (groupId==group.groupId) {
                    remove = false;
                    break;
                }
            }

            if (remove)
              removeFromGroup(group);
        }

        // Sensors store per-key counts in the monthly table instead of timers. Every other type
        // hands the whole response to Timer2.applyTimers.
        if (deviceType.equals(Device2.TYPE_OPEN_SENSOR) || deviceType.equals(Device2.TYPE_MOTION_SENSOR)) {
            saveHistoricalSensorData(jsonObject.getJSONObject("historical_sensor_data"));
        }
        else
          Timer2.applyTimers(this, jsonObject);



        // isNull is true both for a missing key and for a JSON null, so the gateway is updated
        // only when an actual value is present.
        String view_time = jsonObject.optString("parent_device_last_seen_at");
        if (!jsonObject.isNull("parent_device_last_seen_at")) {
            GatewayDao.updateLastSeen(gatewayId, view_time);
        }

        // Runs last so the row receives every field set above, in the table named by the caller.
        persistWithSource(tableName);
    }

    /**
     * Builds a form body in which the fields become one JSON object serialised under the params
     * key. Socket timers send power_on or power_off, plus socket_number as text. A socket timer
     * whose type matches neither mode sends no action key. Timers without a socket send
     * set_target_temperature.
     */
    public Map<String, String> buildActionParams(Timer2 timer) {
        Map<String, Object> params = new HashMap<>();
        JSONObject object;

        params.put("subdevice_id", deviceId);
        params.put("value", timer.value);
        String qs = timer.formatTime(true);
        params.put("run_at", qs);
        params.put("days_active", timer.getDaysMask());
        if (timer.hasSocket()) {
            if (timer.type == Timer2.PowerMode.ON.getValue()) {
                params.put("action", "power_on");
            } else if (timer.type == Timer2.PowerMode.OFF.getValue()) {
                params.put("action", "power_off");
            }
            params.put("socket_number",Integer.toString(timer.socketNumber));
        } else {
            params.put("action", "set_target_temperature");
        }
        object = new JSONObject(params);

        Map<String, String> body = new HashMap<>();
        body.put("params", object.toString());
        return body;
    }

    /**
     * Uses the same params wrapping as buildActionParams. all_day is sent as the text "true" or
     * "false", not as a JSON boolean.
     */
    public Map<String, String> buildTriggerParams(AlertTrigger trigger) {
        Map<String, Object> params = new HashMap<>();
        JSONObject object;

        params.put("subdevice_id", deviceId);
        params.put("trigger_type", trigger.triggerType);
        params.put("days_active", trigger.getDaysMask());
        params.put("start_time", trigger.startTime);
        params.put("end_time", trigger.endTime);
        params.put("all_day", (trigger.always ? "true" : "false"));
        object = new JSONObject(params);

        Map<String, String> body = new HashMap<>();
        body.put("params", object.toString());
        return body;
    }

    /**
     * Identical to buildTriggerParams except that it adds the trigger's id, which addresses an
     * existing trigger.
     */
    public Map<String, String> buildTriggerSaveParams(AlertTrigger trigger) {
        Map<String, Object> params = new HashMap<>();
        JSONObject object;

        params.put("subdevice_id", deviceId);
        params.put("id", trigger.triggerId);
        params.put("trigger_type", trigger.triggerType);
        params.put("days_active", trigger.getDaysMask());
        params.put("start_time", trigger.startTime);
        params.put("end_time", trigger.endTime);
        params.put("all_day", (trigger.always ? "true" : "false"));
        object = new JSONObject(params);

        Map<String, String> body = new HashMap<>();
        body.put("params", object.toString());
        return body;
    }

    /**
     * Sends only the device and trigger ids, wrapped under params like the other builders.
     */
    public Map<String, String> buildRemoveTriggerParams(AlertTrigger trigger) {
        Map<String, Object> params = new HashMap<>();
        JSONObject object;

        params.put("subdevice_id", deviceId);
        params.put("id", trigger.triggerId);
        object = new JSONObject(params);

        Map<String, String> body = new HashMap<>();
        body.put("params", object.toString());
        return body;
    }

    /**
     * Same body as buildActionParams with the timer's id added.
     */
    public Map<String, String> buildTimerSaveParams(Timer2 timer) {
        Map<String, Object> params = new HashMap<>();
        JSONObject object;

        params.put("id", timer.timerId);
        params.put("subdevice_id", deviceId);
        params.put("value", timer.value);
        String qs = timer.formatTime(true);
        params.put("run_at", qs);
        params.put("days_active", timer.getDaysMask());
        if (timer.hasSocket()) {
            if (timer.type == Timer2.PowerMode.ON.getValue()) {
                params.put("action", "power_on");
            } else if (timer.type == Timer2.PowerMode.OFF.getValue()) {
                params.put("action", "power_off");
            }
            params.put("socket_number",Integer.toString(timer.socketNumber));
        } else {
            params.put("action", "set_target_temperature");
        }
        object = new JSONObject(params);

        Map<String, String> body = new HashMap<>();
        body.put("params", object.toString());
        return body;
    }

    /**
     * Uses a flat layout in which id carries deviceId and each key embeds the timer's slot number.
     * timerId 2 yields timer2_enabled, timer2_on_time, timer2_monday and so on. Booleans are sent
     * as 1 or 0.
     */
    public Map<String, String> buildTimerParams(Timer2 timer) {
        Map<String, Object> params = new HashMap<>();
        JSONObject object;

        String str;

        params.put("id", deviceId);

        str = "timerXXX_enabled";
        params.put(str.replace("XXX", String.valueOf(timer.timerId)), timer.enabled ? 1 : 0);

        str = "timerXXX_on_time";
        params.put(str.replace("XXX", String.valueOf(timer.timerId)), timer.onTime);

        str = "timerXXX_off_time";
        params.put(str.replace("XXX", String.valueOf(timer.timerId)), timer.offTime);

        str = "timerXXX_monday";
        params.put(str.replace("XXX", String.valueOf(timer.timerId)), timer.monday ? 1 : 0);

        str = "timerXXX_tuesday";
        params.put(str.replace("XXX", String.valueOf(timer.timerId)), timer.tuesday ? 1 : 0);

        str = "timerXXX_wednesday";
        params.put(str.replace("XXX", String.valueOf(timer.timerId)), timer.wednesday ? 1 : 0);

        str = "timerXXX_thursday";
        params.put(str.replace("XXX", String.valueOf(timer.timerId)), timer.thursday ? 1 : 0);

        str = "timerXXX_friday";
        params.put(str.replace("XXX", String.valueOf(timer.timerId)), timer.friday ? 1 : 0);

        str = "timerXXX_saturday";
        params.put(str.replace("XXX", String.valueOf(timer.timerId)), timer.saturday ? 1 : 0);

        str = "timerXXX_sunday";
        params.put(str.replace("XXX", String.valueOf(timer.timerId)), timer.sunday ? 1 : 0);

        object = new JSONObject(params);

        Map<String, String> body = new HashMap<>();
        body.put("params", object.toString());
        return body;
    }

    /**
     * Checks the link first, so this method never links the same device and group twice.
     */
    public void addToGroup(Group2 group) {
        if (! isInGroup(group)) {
            DeviceDao.addDeviceToGroup(this, group);
        }
    }

    public void removeFromGroup(Group2 group) {
        DeviceDao.removeFromGroup(this, group);
    }

    public boolean isInGroup(Group2 group) {
        return DeviceDao.isDeviceInGroup(this, group);
    }

    /**
     * Inserts into the default devices table.
     */
    public boolean saveIfAbsent() {
        return insertIfAbsent("devices");
    }

    /**
     * Returns true only when no row with this deviceId was found and a new one was inserted.
     * fromJson uses this result to decide whether to reload the stored row.
     */
    public boolean insertIfAbsent(String tableName) {
        Device2 device;
        device = DeviceDao.getDeviceFromTable(deviceId, tableName);

        if (device == null) {
            DeviceDao.insertInto(this, tableName);
            return true;
        }
        return false;
    }

    /**
     * Updates through DeviceDao.updateDevice, while persistWithSource names the table explicitly.
     * The usage and sensor savers call this one after stamping updatedAt.
     */
    public void saveToDatabase() {
        DeviceDao.updateDevice(this);
    }

    public void persistWithSource(String source) {
        DeviceDao.updateInTable(this, source);
    }

    /**
     * Deletes only the child records currently held in the lists, so callers load them first.
     * Trigger rules targeting this deviceId are found with -1 as the second argument. The device
     * row is deleted last, after its children.
     */
    public void deleteWithChildren() {
        // delete all linked children
        for (Timer2 timer : timers) {
            timer.delete();
        }
        for (Reading reading:hourlyUsage ) {
            reading.remove();
        }
        for (EnergyMonth reading:dailyUsage) {
            reading.delete();
        }
        for (Trigger t:events) {
            t.delete();
        }
        for (AlertTrigger atrigger:triggers) {
            atrigger.delete();
        }
        for (Alert a:alerts) {
            a.delete();
        }

        ArrayList<TriggerRule> rules = TriggerRule.findByTarget(deviceId,-1);
        for (TriggerRule rule:rules)
            TriggerRule.deleteById(rule.getId());

        // delete parent
        DeviceDao.deleteDevice(this);
    }

    /**
     * Stores three server series: hourly readings from "Last 24 hours", hourly readings from the
     * 30-day and monthly-ago series, and monthly readings from "Last 12 months". The 24-hour
     * series always overwrites stored readings. The others overwrite only when the last refresh is
     * more than a day old; otherwise they stop at the first reading already stored.
     */
    public void updateUsageHistory( JSONArray last_last_24_hours, JSONArray last_24_data_valuesHours, JSONArray values) {
        VolleyApplication.getHelper();
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        // updatedAt is unboxed here, so it must be non-null. A refresh 25 hours ago gives
        // 90,000,000 ms, which is above the one-day limit of 86,400,000.
        float elapsed = (float) currentTimeMillis - updatedAt;

        try {
            boolean isOld = false;
            // older than one day (in milliseconds)
            if (elapsed > 8.64E07F) {
                isOld=true;
            }

            for (int i = 0; i < last_24_data_valuesHours.length(); i++) {
                JSONObject jsonObject = last_24_data_valuesHours.getJSONObject(i);

                // Series are matched by their name text, and entries with other names are ignored.
                if( jsonObject.getString("name").equals("Last 24 hours")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    saveHourlyUsage(data, true);
                }
            }


            for (int i = 0; i < last_last_24_hours.length(); i++) {
                JSONObject jsonObject = last_last_24_hours.getJSONObject(i);
                if( jsonObject.getString("name").equals("Last 30 days") || jsonObject.getString("name").equals("2 Months ago") || jsonObject.getString("name").equals("3 Months ago")|| jsonObject.getString("name").equals("Previous 30 days")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (jsonObject.getString("name").equals("Last 30 days")) {
                        saveHourlyUsage(data, isOld);
                    } else  {

                        saveHourlyUsage(data, isOld);
                    }


                }
            }

            for (int i = 0; i < values.length(); i++) {
                JSONObject jsonObject = values.getJSONObject(i);
                if( jsonObject.getString("name").equals("Last 12 months") ) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    saveDailyUsage(data,isOld);
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Keys are timestamps with a zone offset. Each is parsed and rewritten in UTC without the zone
     * by formatTimestamp, so "10:00:00 +0100" is stored as 09:00:00. New readings are saved, and
     * existing ones are overwritten only when shouldUpdate is set. Otherwise the loop stops at the
     * first existing reading and later keys are not read.
     */
    private void saveHourlyUsage(JSONObject data, boolean shouldUpdate) {
        System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String timestamp = keys.next();
                Double value = data.getDouble(timestamp);
                // A key not in the expected pattern throws ParseException, which the catch below
                // turns into the end of the loop.
                Date date = sdf.parse(timestamp);
                String formatted = formatTimestamp(date);
                // Lookup uses the reformatted UTC text, so two keys for the same instant with
                // different offsets hit the same reading.
                Reading reading = EnergyDao.findByDeviceAndDate(rowId,formatted);
                if (reading == null) {
                    reading = new Reading(formatted, value, rowId);
                    reading.save();
                } else if (shouldUpdate) {
                    reading.value = value;
                    reading.update();
                } else {
                    break;
                }
            }
            System.currentTimeMillis();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Same pass as saveHourlyUsage but over the monthly table. Every overwrite also stamps
     * updatedAt and writes the device row, so one call can write the row once per changed entry.
     */
    private void saveDailyUsage(JSONObject data, boolean shouldUpdate) {
        System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String timestamp = keys.next();
                Double value = data.getDouble(timestamp);
                Date date = sdf.parse(timestamp);
                String formatted = formatTimestamp(date);
                EnergyMonth reading = MonthlyEnergyDao.findByDeviceAndDate(rowId,formatted);

                if (reading == null) {
                    reading = new EnergyMonth(formatted, value, rowId);
                    reading.insert();
                } else if (shouldUpdate) {
                    reading.value = value;
                    reading.update();
                    updatedAt = Calendar.getInstance().getTimeInMillis();
                    saveToDatabase();
                } else {
                    break;
                }
            }
            System.currentTimeMillis();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds [line, x labels, min, max] from a list of readings. The first reading is plotted at x
     * 0 and 1, and each later one at the next odd x: 3, 5, 7 and so on. There is one label per
     * reading: day names when period is 0, hour labels otherwise. An empty list returns min 0.0
     * and max 999999.0.
     */
    public ArrayList<Object> buildUsageChart(ArrayList<Reading> dataValues, int period) {
        String xLabel;
        int idx=0;

        ArrayList<Object> result = new ArrayList<>();
        ArrayList<String> xLabelValues = new ArrayList<String>();

        Line chartserie = new Line();

        // The first reading replaces both initial values, so they survive only for an empty list.
        Double maxValue=999999.0;
        Double minValue=0.0;

        for (Reading entry: dataValues) {
            // The first reading also gets a point at x 0 and moves idx to 1, so the shared code
            // below plots it again at x 1.
            if ( idx == 0) {
                minValue = entry.value;
                maxValue = entry.value;

                LinePoint chartPoint = new LinePoint();
                chartPoint.setX(idx);
                chartPoint.setY(entry.value);
                chartserie.addPoint(chartPoint);
                idx++;
            }

            LinePoint chartPoint = new LinePoint();
            chartPoint.setX(idx);
            chartPoint.setY(entry.value);
            chartserie.addPoint(chartPoint);
            if (entry.value<minValue) minValue=entry.value;
            if (entry.value>maxValue) maxValue=entry.value;
            xLabel=(period==0 ? entry.getDayName() : entry.getHourLabel());
            xLabelValues.add(xLabel);

            // Extra point one step to the right at x = 9
            if (idx==9) {
                // Repeats the value at x 10. The next reading then goes to x 11.
                chartPoint = new LinePoint();
                chartPoint.setX(idx + 1);
                chartPoint.setY(entry.value);
                chartserie.addPoint(chartPoint);
            }
            idx++;
            // After the increment idx is even, so setting the low bit moves it to the next odd
            // number: 1 becomes 3, and 3 becomes 5.
            idx = idx | 1;
        }

        result.add(chartserie);
        result.add(xLabelValues);
        result.add(minValue);
        result.add(maxValue);

        return result;
    }

    /**
     * Builds [line, date labels, min, max, idle texts] from the daily rows between from and to,
     * always over nine slots. Slot i reads row i for i up to 7, and slot 8 repeats row 7. A
     * missing row plots 0.0 and adds no label. Each slot's value is truncated toward zero into the
     * idle list, so 12.9 becomes "12".
     */
    public ArrayList<Object> buildDailyChart(int from, int to) {
        String xLabel;
        ArrayList<String> xLabelValues = new ArrayList<String>();
        ArrayList<String> idleValues = new ArrayList<String>();
        ArrayList<Object> result = new ArrayList<>();
        ArrayList<EnergyMonth> dailyValues = getDailyUsage(from, to);

        Line chartserie = new Line();

        Double maxValue=0.0;
        Double minValue=999999.0;

        // idx counts slots 0 to 8 while xVal moves through the x positions. The first slot bumps
        // xVal to 1 inside the body, so the next step lands on 3.
        int idx=0;
        // x runs over 0 (plus 1), 3, 5, ..., 17
        for (int xVal = 0; xVal <= 17; xVal = xVal + (xVal & 1) + 1) {
            Double entry;

            // For slot 8 the size is compared with 7, so the check passes exactly when row 7
            // exists.
            if (dailyValues.size() > (idx == 8 ? idx - 1 : idx)) {
                if (idx == 8)// the 9th slot repeats the 8th entry
                {
                    entry = dailyValues.get(idx - 1).value;
                }else {
                    entry = dailyValues.get(idx).value;
                }
            } else {
                entry= 0.0;
            }

            idleValues.add(String.format("%d", (long)(entry.doubleValue())));

            if ( idx == 0) {
                minValue = entry.doubleValue();
                maxValue = entry.doubleValue();

                LinePoint chartPoint = new LinePoint();
                chartPoint.setX(xVal);
                chartPoint.setY(entry);
                chartserie.addPoint(chartPoint);
                xVal++;
            }
            LinePoint chartPoint = new LinePoint();
            chartPoint.setX(xVal);
            chartPoint.setY(entry);
            chartserie.addPoint(chartPoint);
            if (entry<minValue) minValue=entry;
            if (entry>maxValue) maxValue=entry;

            // Labels follow the same slot rule. With eight or more rows there are nine labels, and
            // the last two are both row 7's date.
            if (dailyValues.size() > (idx == 8 ? idx - 1 : idx)) {
                if (idx == 8)// the 9th slot repeats the 8th entry
                    xLabel = dailyValues.get(idx - 1).dateText;
                else
                    xLabel = dailyValues.get(idx).dateText;

                xLabelValues.add(xLabel);
            }

            // Extra point one step to the right at the last x value
            if (xVal==17) {
                // Repeats the last value at x 18. A full run therefore plots eleven points: 0, 1,
                // 3, 5, 7, 9, 11, 13, 15, 17 and 18.
                chartPoint = new LinePoint();
                chartPoint.setX(xVal + 1);
                chartPoint.setY(entry);
                chartserie.addPoint(chartPoint);
            }

            idx++;
        }

        // -1 is the colour int with every ARGB bit set, which is opaque white.
        chartserie.setColor(-1);

        result.add(chartserie);
        result.add(xLabelValues);
        result.add(minValue);
        result.add(maxValue);
        result.add(idleValues);
        return result;
    }

    /**
     * Returns six entries, a line and its rounded total for each of the three previous months,
     * newest first. Each month's daily totals are fetched with the two-digit month followed by "
     * 00:00:00" as the key. They are plotted over that month's length with a point every length/6
     * days, so a 30-day month steps by 5 and a 28-day month by 4. No offset is added, and each
     * value is scaled by 24.
     */
    public ArrayList<Object> getLastThreeMonthsUsage() {
        ArrayList<Object> monthsUsageData = new ArrayList<Object>();
        String usage_query_day;
        SimpleDateFormat format;
        Calendar calendar = Calendar.getInstance();

        // Previous month
        int numDaysMonth;

        // calendar.add accumulates, so the three blocks step back one, two and three months from
        // now.
        calendar.add(Calendar.MONTH, -1);
        format = new SimpleDateFormat("MM");
        usage_query_day = format.format(calendar.getTime()) + " 00:00:00";

        ArrayList<Reading> lastMonthsDailyUsage = EnergyDao.listDailyTotalsOrdered(rowId, usage_query_day);
        // Read after the add, so it is the length of the month being charted.
        numDaysMonth = calendar.getActualMaximum(Calendar.DATE);
        ArrayList<Object> lastMonthsUsageData = buildChartData(lastMonthsDailyUsage, numDaysMonth / 6, numDaysMonth, 0.0, 0, 24 * 1);
        monthsUsageData.add(lastMonthsUsageData.get(0));
        monthsUsageData.add(lastMonthsUsageData.get(1));

        // Two months ago
        calendar.add(Calendar.MONTH, -1);
        format = new SimpleDateFormat("MM");
        usage_query_day = format.format(calendar.getTime()) + " 00:00:00";

        ArrayList<Reading> twoMonthsAgoDailyUsage = EnergyDao.listDailyTotalsOrdered(rowId, usage_query_day);
        numDaysMonth = calendar.getActualMaximum(Calendar.DATE);
        ArrayList<Object> twoMonthsAgoUsageData = buildChartData(twoMonthsAgoDailyUsage, numDaysMonth / 6, numDaysMonth, 0.0, 0, 24 * 1);
        monthsUsageData.add(twoMonthsAgoUsageData.get(0));
        monthsUsageData.add(twoMonthsAgoUsageData.get(1));

        // Three months ago
        calendar.add(Calendar.MONTH, -1);
        format = new SimpleDateFormat("MM");
        usage_query_day = format.format(calendar.getTime()) + " 00:00:00";

        ArrayList<Reading> threeMonthsAgoDailyUsage = EnergyDao.listDailyTotalsOrdered(rowId, usage_query_day);
        numDaysMonth = calendar.getActualMaximum(Calendar.DATE);
        ArrayList<Object> threeMonthsAgoUsageData = buildChartData(threeMonthsAgoDailyUsage, numDaysMonth / 6, numDaysMonth, 0.0, 0, 24 * 1);
        monthsUsageData.add(threeMonthsAgoUsageData.get(0));
        monthsUsageData.add(threeMonthsAgoUsageData.get(1));

        return monthsUsageData;
    }

    /**
     * Returns six entries: today's hourly line and total, this month's daily line and running
     * total, and this year's monthly line and running total. Each total becomes the next chart's
     * offset, so the month chart includes today and the year chart includes the month.
     */
    public ArrayList<Object> getMonthlyUsage() {
        ArrayList<Object> dailyUsageData = new ArrayList<Object>();
        String usage_query_day;
        SimpleDateFormat format;
        Calendar cal_now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        // Today's hourly rows are looked up by a day-month-year string.
        SimpleDateFormat currentDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat yesterdayDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String currentDateStr = currentDateFormat.format(cal_now.getTime());
        yesterdayDateFormat.format(yesterday.getTime());

        ArrayList<Reading> hourly = EnergyDao.listByDay(rowId,currentDateStr);

        // Today's hourly usage
        ArrayList<Object> todayUsageData = buildChartData(hourly, 6, 24 * 1, 0.0, 0, 1);
        // Hourly values use factor 1 over 24 slots with a step of 6, so points fall at hours 0, 1,
        // 6, 12 and 18.
        Double today_offset=(Double)todayUsageData.get(1);

        dailyUsageData.add(todayUsageData.get(0));
        dailyUsageData.add(today_offset);


        // Daily usage for the present month
        format= new SimpleDateFormat("MM");
        usage_query_day = format.format(cal_now.getTime()) + " 00:00:00";

        ArrayList<Reading> currentDailyUsage = EnergyDao.listDailyTotals(rowId, usage_query_day);
        // Drop the last element; today is added through the offset instead
        if (!currentDailyUsage.isEmpty())
            currentDailyUsage.remove(currentDailyUsage.size()-1);

        // usage_pick is the 0-based index of today. On the 10th it is 9, so today's total is added
        // when the running sum reaches slot 9 and carries into every later slot.
        int numDays = cal_now.getActualMaximum(Calendar.DATE);
        int usage_pick = (cal_now.get(Calendar.DAY_OF_MONTH)-1);
        ArrayList<Object>currentUsageData = buildChartData(currentDailyUsage, numDays / 6, numDays, today_offset, usage_pick, 24);

        dailyUsageData.add(currentUsageData.get(0));
        dailyUsageData.add(currentUsageData.get(1));

        // Monthly usage for the current year
        ArrayList<EnergyMonth> monthlyUsage = MonthlyEnergyDao.listCurrentYear(rowId);
        // Calendar.MONTH is 0-based, so the month total is added at the current month's slot. A
        // step of 12/6 = 2 puts points at months 0, 1, 2, 4, 6, 8 and 10.
        ArrayList<Object> monthlyUsageData = buildChartData(monthlyUsage, 12/6, 12, (Double)currentUsageData.get(1), cal_now.get(Calendar.MONTH), 24);

        dailyUsageData.add(monthlyUsageData.get(0));
        dailyUsageData.add(monthlyUsageData.get(1));

        return dailyUsageData;
    }

    /**
     * Accumulates a running total over max slots and plots it at slot 1 and at every multiple of
     * step_value, returning [line, rounded final total]. data must be a list of Reading or
     * EnergyMonth objects, or the cast below throws. Slots past the end of the list add nothing,
     * so the line stays flat there. The offset is added once, at slot todayValue.
     */
    private ArrayList<Object> buildChartData(Object data, int step_value, int max, double todayoffset, int todayValue, int dayfactor) {
        String xLabel;
        double result = 0.0;

        ArrayList<Object> ret = new ArrayList<>();

        ArrayList<Object>usagedata = (ArrayList<Object>)data;

        Line chartserie = new Line();
        float conversionCoefficient = 1.0f; //Tariff rate
        // The helper's tariff rate replaces the initial 1.0, and every added value is multiplied
        // by it.
        conversionCoefficient=VolleyApplication.getHelper().getTariffRate();

        for (int iMin = 0; iMin < max; iMin++) {
            if (iMin < usagedata.size()) {
                Double value = 0.0;

               if (usagedata.get(iMin) instanceof Reading) {
                   Reading reading = (Reading) usagedata.get(iMin);

                   value = reading.value;
                   xLabel = reading.timestamp;
               } else { // Month usage
                   EnergyMonth month = (EnergyMonth)usagedata.get(iMin);
                   value = month.value;
                   xLabel = month.dateText;
               }

                // Arithmetic is in Double. A value of 500 with dayfactor 24 and rate 1.0 adds
                // 12.0, and 500 with factor 1 adds 0.5 rather than 0.
                if (value != 0)
                       result += (Double)(value * dayfactor/1000) * conversionCoefficient;
             }

            if (iMin == todayValue)
                    result+=todayoffset;

            // A step_value of 0 would make the remainder throw ArithmeticException. The callers in
            // this class pass 2 or more.
            if (iMin == 1 || iMin % step_value == 0) {
                LinePoint chartPoint = new LinePoint();
                chartPoint.setX(iMin);
                // new BigDecimal(double) keeps the exact binary value, and HALF_UP then rounds it
                // to two decimals, so 12.345678 becomes 12.35.
                Double resultRound = new BigDecimal(result).setScale(2,RoundingMode.HALF_UP).doubleValue();
                chartPoint.setY(resultRound);
                chartserie.addPoint(chartPoint);
            }
        }

        chartserie.setShowingPoints(false);
        chartserie.setColor(-1);

        ret.add(chartserie);
        Double resultRound = new BigDecimal(result).setScale(2,RoundingMode.HALF_UP).doubleValue();
        ret.add(resultRound);

        return ret;
    }

    /**
     * Looks up alerts by deviceId, unlike the reading lookups, which use rowId.
     */
    public ArrayList<Alert> getAlerts() {
        return AlertDao.findByDevice(deviceId);
    }

    /**
     * Produces the UTC key text used to look up both reading tables. A new formatter is built on
     * each call.
     */
    public String formatTimestamp(Date date) {
        SimpleDateFormat outputformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        outputformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return  outputformat.format(date);
    }

    /**
     * Each key is used directly as the lookup text, with no timestamp reformatting, and each value
     * as a count. A key with no row is inserted unless it is "recent". A key with a row is
     * overwritten, including a stored "recent" row, and each overwrite stamps updatedAt and saves
     * the device. A value that getInt cannot read stops the remaining keys.
     */
    public void saveHistoricalSensorData(JSONObject historicalSensorData) {
        try {
            Iterator<String> keys = historicalSensorData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Integer count = historicalSensorData.getInt(key);
                EnergyMonth instance = MonthlyEnergyDao.findByDeviceAndDate(rowId,key);
                if (instance == null) {
                    if (! key.equals("recent")) {
                        instance = new EnergyMonth(key, count.doubleValue(), rowId);
                        instance.insert();
                    }
                } else {
                    instance.value = (double) count.intValue();
                    instance.update();
                    updatedAt = Calendar.getInstance().getTimeInMillis();
                    saveToDatabase();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Debug text. Power is shown through isOn, so a thermostat shows its mode-derived state.
        return "[_id = " + rowId
                + "; device_id = " + deviceId
                + "; gateway_id =" + gatewayId
                + "; name = " + name
                + "; isSensorOn = " + isSensorOn
                + "; isOn = " + isOn()
                + "; isOn1 = " + isOn1
                + "; isOn2 = " +  isOn2
                + "; isOn3 = " + isOn3
                + "; isOn4 = " +  isOn4
                + "; isFavourite = " + isFavourite
                + "; deviceType = " + deviceType
                + "; isFavourite = " + isFavourite
                + "; idleRatioToday = " + idleRatioToday
                + "; idleRatioMonth = " + idleRatioMonth
                + "; totalUsageToday = " + totalUsageToday
                + "; totalUsageMonth = " + totalUsageMonth
                + "; averageUsageToday = " + averageUsageToday
                + "; latitude = " + latitude
                + "; longitude = " + longitude
                + "; updatedAt = " + updatedAt
                + "; currentTemperature = " + currentTemperature
                + "; batteryLow = " + batteryLow
                + "; brand_thermostat_id = " + brandThermostatId
                + "; controlling_thermostat_id = " + controllingThermostatId
                + "; optimise_warm_up_schedule = " + optimiseWarmUpSchedule
                + "; notifications_enabled = " + notificationsEnabled
                + ";thermostat_switch_state = " + thermostatSwitchState
                + "; operatingMode = " + operatingMode
                + "; targetTemperature = " + targetTemperature
                + "; targetLightLevel = " +targetLightLevel
                + "; currentKWH = " + currentKwh
                + "; socket1_label = " + socket1Label
                + "; socket2_label = " + socket2Label
                + "; socket3_label = " + socket3Label
                + "; socket4_label = " + socket4Label
                + "; relative_humidity = " + relativeHumidity
                + "; operating_mode = " + operatingMode
                + "; operating_mode = " + operatingMode
                + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor exactly. The power flag is written from isOn
        // rather than powerOn. The boxed Double, Long and Integer fields are unboxed here, so they
        // must not be null.
        dest.writeLong(rowId);
        dest.writeInt(deviceId);
        dest.writeLong(gatewayId);
        dest.writeString(name);
        dest.writeInt(isOn() ? 1 : 0);
        dest.writeInt(isOn1 ? 1 : 0);
        dest.writeInt(isOn2 ? 1 : 0);
        dest.writeInt(isOn3 ? 1 : 0);
        dest.writeInt(isOn4 ? 1 : 0);
        dest.writeInt(isFavourite ? 1 : 0);
        dest.writeString(deviceType);
        dest.writeString(idleRatioToday);
        dest.writeString(idleRatioMonth);
        dest.writeString(totalUsageToday);
        dest.writeString(totalUsageMonth);
        dest.writeString(averageUsageToday);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(updatedAt);
        dest.writeString(currentTemperature);
        dest.writeByte((byte) (batteryLow ? 1 : 0));
        dest.writeInt(thermostatSwitchState);
        dest.writeInt(brandThermostatId);
        dest.writeLong(controllingThermostatId);
        dest.writeByte((byte) (optimiseWarmUpSchedule ? 1 : 0));
        dest.writeByte((byte) (notificationsEnabled ? 1 : 0));
        // operatingMode is written here and again after relativeHumidity, and the constructor
        // reads both slots.
        dest.writeString(operatingMode);
        dest.writeString(targetLightLevel);
        dest.writeString(targetTemperature);
        dest.writeString(currentKwh);
        dest.writeInt(isSensorOn ? 1 : 0);
        dest.writeInt(nestThermostatId);
        dest.writeString(socket1Label);
        dest.writeString(socket2Label);
        dest.writeString(socket3Label);
        dest.writeString(socket4Label);
        dest.writeInt(relativeHumidity);
        dest.writeString(operatingMode);
        dest.writeDouble(temperatureCalibrationValue);
        dest.writeInt(humidityCalibrationValue);
        dest.writeDouble(comfortModeHysteresisValue);
        dest.writeDouble(ecoModeHysteresisValue);
        dest.writeString(seasonalMode);
        dest.writeInt(winterResponseTime);
        dest.writeInt(summerResponseTime);
        dest.writeInt(etrvWarmupTimeLimit);
        dest.writeInt(relayPolarity ? 1 : 0);
        dest.writeString(hardwareVersion);
        dest.writeString(firmwareVersion);

        // Lists are written last, in the same order the constructor reads them back with each
        // type's CREATOR.
        dest.writeTypedList(timers);
        dest.writeTypedList(hourlyUsage);
        dest.writeTypedList(dailyUsage);
        dest.writeTypedList(events);
        dest.writeTypedList(groups);
        dest.writeTypedList(triggers);
        dest.writeTypedList(alerts);
    }

    /**
     * Required by the Parcelable contract. createFromParcel delegates to the private constructor,
     * which reads the slots in writeToParcel's order.
     */
    public final static Parcelable.Creator<Device2> CREATOR = new Parcelable.Creator<Device2>() {

        public Device2 createFromParcel(Parcel source) {
            return new Device2(source);
        }

        public Device2[] newArray(int size) {
            return new Device2[size];
        }
    };

    // Types
    public final static String TYPE_ETRV = "etrv";
    /**
     * The type strings compared with deviceType by the switches and predicates above. They must
     * equal the device_type values exactly, since every comparison except the one in isOn is
     * case-sensitive.
     */
    public final static String TYPE_DIMMER = "dimmer";
    public final static String TYPE_LEGACY_ADAPTER = "legacy";
    public final static String TYPE_LIGHT = "light";
    public final static String TYPE_DOUBLE_LIGHT = "double_light";
    public final static String TYPE_RELAY = "relay";
    public final static String TYPE_4GANG = "fourgang";
    public final static String TYPE_MOTION_SENSOR = "motion";
    public final static String TYPE_OPEN_SENSOR = "open";
    public final static String TYPE_THERMOSTAT = "thermostat";
	public final static String TYPE_HAN_ADAPTER = "house";
	public final static String TYPE_WIFI_PLUG = "wifiplug";
    public final static String TYPE_NEST = "nest";
    public final static String TYPE_SOCKET = "socket";

    public final static String TYPE_CLICKER = "clicker";
    public final static String TYPE_CONTROL = "control";
}
