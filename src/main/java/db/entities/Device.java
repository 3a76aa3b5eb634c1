/*
 * Models one home-automation device and moves it between three forms: server JSON, local database
 * rows and Android parcels. createFromJSON inserts or reloads the stored row. updateFromJSON then
 * copies the server fields, syncs group membership, routes sensor history or timers to their
 * stores and writes the row back. The energy methods store hourly, daily and monthly readings
 * keyed by UTC date strings, and the graph methods read them back as holograph Line objects plus
 * cost totals. isOn, the type checks and updateFromJSON call methods on deviceType, so it must be
 * set first.
 */
package db.entities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LinePoint;

import db.DataBaseHelper;

import gallatro.mihome.R;
import gallatro.mihome.device.GeneralPurposeTrigger.GeneralPurposeTrigger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import network.VolleyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Parcelable {
	/**
	 * The TIMER_* keys hold an XXX placeholder that newTimer replaces with the timer's number, so
	 * timer 2 yields "timer2_on_time".
	 */
	public static final String TIMER_ON_TIME = "timerXXX_on_time";
	public static final String TIMER_OFF_TIME = "timerXXX_off_time";
	public static final String TIMER_MONDAY = "timerXXX_monday";
	public static final String TIMER_TUESDAY = "timerXXX_tuesday";
	public static final String TIMER_WEDNESDAY = "timerXXX_wednesday";
	public static final String TIMER_THURSDAY = "timerXXX_thursday";
	public static final String TIMER_FRIDAY = "timerXXX_friday";
	public static final String TIMER_SATURDAY = "timerXXX_saturday";
	public static final String TIMER_SUNDAY = "timerXXX_sunday";
	public static final String TIMER_ENABLED = "timerXXX_enabled";
	/**
	 * In server JSON the device's own id is under "id" and its gateway's id is under "device_id",
	 * which is why GATEWAY_ID maps to "device_id"; createFromJSON reads both keys this way.
	 */
	public static final String DEVICE_ID = "id";
	public static final String SUBDEVICE_ID = "subdevice_id";
	public static final String VALUE = "value";
	public static final String RUN_AT = "run_at";
	public static final String DAYS_ACTIVE = "days_active";
	public static final String ACTION = "action";
	public static final String GATEWAY_ID = "device_id";
	public static final String LABEL = "label";
	public static final String DEVICE_TYPE = "device_type";
	public static final String DEVICE_TYPE_RELAY = "relay";
	public static final String DEVICE_TYPE_MONITOR = "monitor";
	public static final String DEVICE_TYPE_SOCKET = "socket";
	public static final String DEVICE_TYPE_WIFIPLUG = "wifiplug";
	public static final String DEVICE_TYPE_FOURGANG = "fourgang";
	public static final String DEVICE_TYPE_MOTION = "motion";
	public static final String DEVICE_TYPE_HOUSE = "house";
	public static final String DEVICE_TYPE_LIGHT = "light";
	public static final String DEVICE_TYPE_DOUBLE_LIGHT = "double_light";
	public static final String DEVICE_TYPE_DIMMER = "dimmer";
	public static final String DEVICE_TYPE_LEGACY = "legacy";
	public static final String DEVICE_TYPE_OPEN = "open";
	public static final String DEVICE_TYPE_THERMOSTAT = "thermostat";
	public static final String DEVICE_TYPE_ETRV = "etrv";
	public static final String DEVICE_TYPE_CONTROL = "control";
	public static final String DEVICE_TYPE_CLICKER = "clicker";
	public static final String DEVICE_TYPE_NEST = "nest";
	public static final String OPERATING_MODE = "operating_mode";
	public static final String LINKED_RELAY_ID = "linked_relay_id";
	public static final String TIMER_ACTION_SET_OPERATING_MODE = "set_operating_mode";
	public static final String TIMER_ACTION_SET_TARGET_TEMPERATURE = "set_target_temperature";
	public static final String TIMER_ACTION_POWER_OFF = "power_off";
	public static final String TIMER_ACTION_POWER_ON = "power_on";
	public static final String TIMER_ACTION_EXERCISE_VALVE = "exercise_valve";
	public static final String TIMER_ACTION_REQUEST_VOLTAGE = "request_voltage";
	public static final String DEVICE_SOCKET = "socket";
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String TRIGGER_TYPE = "trigger_type";
	public static final String ALL_DAY = "all_day";
	public static final String DIMMER_LEVEL = "level";
	public static final String TIMER_SOCKET_NUMBER = "socket_number";
	/**
	 * MAX_TIMERS sizes the slot array in getNextTimerID, so timer ids are expected in the range 1
	 * to MAX_TIMERS.
	 */
	public static final int SOCKET_NUMBER_VALUE_NONE = -1;
	public static final int MAX_TIMERS = 3;
	public static final int THERMOSTAT_OPERATING_MODE_OFF = 0;
	public static final int THERMOSTAT_OPERATING_MODE_ON_NORMAL = 1;
	public static final String SOCKET_1_LABEL = "socket1_label";
	public static final String SOCKET_2_LABEL = "socket2_label";
	public static final String SOCKET_3_LABEL = "socket3_label";
	public static final String SOCKET_4_LABEL = "socket4_label";
	public static final String GALLATRO_THERMOSTAT_ID = "gallatro_thermostat_id";
	public static final String THERMOSTAT_SEASONAL_MODE_WINTER = "Winter";
	public static final String THERMOSTAT_SEASONAL_MODE_SUMMER = "Summer";

	/**
	 * _id is the local row id used to key energy and sensor rows; device_id is the server id used
	 * for lookups in the devices table.
	 */
	public long _id;
	public int device_id;
	public long gateway_id;
	public String name;
	/**
	 * Kept private because isOn() may ignore it for thermostats that have an operating mode; the
	 * parcel and the JSON code go through setOn and isOn.
	 */
	private boolean isOn;
	public boolean isOn1, isOn2, isOn3, isOn4;
	public boolean isFavourite;
	public String deviceType;
	/**
	 * Kept as decimal text; the getIdleRatio* methods keep only the part before the first dot.
	 */
	public String idleRatioToday = "0", idleRatioMonth = "0";
	public String totalUsageToday = "0", totalUsageMonth = "0";
	public String averageUsageToday;
	public String currentTemperature = "0";
    public boolean batteryLow;
    public int thermostat_switch_state, gallatro_thermostat_id;
    public long controlling_thermostat_id;
	public String targetTemperature = "0";
	public String targetLightLevel = "0";
	public String currentKWH = "0";
	public Double latitude = 0.0, longitude = 0.0;
	/**
	 * Milliseconds timestamp compared with now in updateEnergy to decide whether stored daily and
	 * monthly rows get overwritten. It is boxed and the no-arg constructor leaves it null, so it
	 * must be set before updateEnergy or writeToParcel unbox it.
	 */
	public Long updatedAt;
	public boolean isSensorOn;
	public Integer nest_id = 0;
	public ArrayList<Timer> timers = new ArrayList<Timer>();
	public ArrayList<Energy> energies = new ArrayList<Energy>();
	public ArrayList<EnergyMonth> energiesMonth = new ArrayList<EnergyMonth>();
	public ArrayList<Trigger> triggers = new ArrayList<Trigger>();
	public ArrayList<Group> groups = new ArrayList<Group>();
	public ArrayList<AlertTrigger> alertTriggers = new ArrayList<AlertTrigger>();
	public ArrayList<DeviceAlert> alerts = new ArrayList<DeviceAlert>();

	public String socket1_label, socket2_label, socket3_label, socket4_label;
	public Integer relativeHumidity = 0;
	public String operatingMode;
	public Double temperatureCalibration = 0.0;
	public Integer humidityCalibration = 0;
	public Double comfortModeHysteresis = 0.5;
	public Double ecoModeHysteresis = 0.5;
	public String seasonalMode;
	public Integer winterResponseTime = 60;
	public Integer summerResponseTime = 10;
	public Integer etrvWarmupTimeLimit = 10;
	public boolean relayPolarity;

    public String hardwareVersion, firmwareVersion;
    public boolean optimise_warm_up_schedule, notifications_enabled;

	public Device() {}

    /**
     * Types without a case here, such as monitor, fourgang, double_light, nest and control, get an
     * empty string. A null deviceType throws, because a switch on a String calls methods on it.
     */
    public static String getDisplayNameForDeviceType(String deviceType, Context context) {
        switch (deviceType) {
			case DEVICE_TYPE_LIGHT:
				return context.getString(R.string.light_switch);
			case DEVICE_TYPE_SOCKET:
				return context.getString(R.string.socket);
			case DEVICE_TYPE_LEGACY:
				return context.getString(R.string.adapter);
			case DEVICE_TYPE_WIFIPLUG:
				return context.getString(R.string.wifi_adapter);
			case DEVICE_TYPE_THERMOSTAT:
				return context.getString(R.string.thermostat);
			case DEVICE_TYPE_DIMMER:
				return context.getString(R.string.dimmer);
			case DEVICE_TYPE_ETRV:
				return context.getString(R.string.radiator_valve);
			case DEVICE_TYPE_OPEN:
				return context.getString(R.string.open_monitor);
			case DEVICE_TYPE_CLICKER:
				return context.getString(R.string.clicker);
			case DEVICE_TYPE_HOUSE:
				return context.getString(R.string.home_monitor);
			case DEVICE_TYPE_MOTION:
				return context.getString(R.string.motion);
			case DEVICE_TYPE_RELAY:
				return context.getString(R.string.relay);
        }
        return "";
    }

    /**
     * Maps the same types as the name lookup and returns null for any other type, so callers must
     * handle a missing drawable.
     */
    public static Drawable getDisplayImageForDeviceType(String deviceType, Context context) {
        switch (deviceType) {
			case DEVICE_TYPE_LIGHT:
				return ContextCompat.getDrawable(context, R.drawable.ic_light_switch);
			case DEVICE_TYPE_SOCKET:
				return ContextCompat.getDrawable(context, R.drawable.ic_socket);
			case DEVICE_TYPE_LEGACY:
				return ContextCompat.getDrawable(context, R.drawable.ic_adapter);
			case DEVICE_TYPE_WIFIPLUG:
				return ContextCompat.getDrawable(context, R.drawable.ic_smart_plug_icon_green);
			case DEVICE_TYPE_THERMOSTAT:
				return ContextCompat.getDrawable(context, R.drawable.ic_thermostat);
			case DEVICE_TYPE_DIMMER:
				return ContextCompat.getDrawable(context, R.drawable.dimmer_green);
			case DEVICE_TYPE_ETRV:
				return ContextCompat.getDrawable(context, R.drawable.ic_radiator_valve);
			case DEVICE_TYPE_OPEN:
				return ContextCompat.getDrawable(context, R.drawable.open_sensor_adddevice);
			case DEVICE_TYPE_CLICKER:
				return ContextCompat.getDrawable(context, R.drawable.click_green);
			case DEVICE_TYPE_HOUSE:
				return ContextCompat.getDrawable(context, R.drawable.house_monitor_adddevice);
			case DEVICE_TYPE_MOTION:
				return ContextCompat.getDrawable(context, R.drawable.motion_sensor_adddevice);
			case DEVICE_TYPE_RELAY:
				return ContextCompat.getDrawable(context, R.drawable.ic_relay_small);
        }
        return null;
    }

	/**
	 * Reached only through CREATOR. Every read must match writeToParcel field for field and in the
	 * same order. This includes the two operatingMode slots, where the second read overwrites the
	 * first. The typed lists must come last because they follow the scalar fields in the stream.
	 */
	private Device(Parcel in) {
		_id = in.readLong();
		device_id = in.readInt();
		gateway_id = in.readLong();
		name = in.readString();
		setOn(in.readInt() == 1);
		isOn1 = in.readInt() == 1;
		isOn2 = in.readInt() == 1;
		isOn3 = in.readInt() == 1;
		isOn4 = in.readInt() == 1;
		isFavourite = in.readInt() == 1;
		deviceType = in.readString();
		idleRatioToday = in.readString();
		idleRatioMonth = in.readString();
		totalUsageToday = in.readString();
		totalUsageMonth = in.readString();
		averageUsageToday = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		updatedAt = in.readLong();
		currentTemperature = in.readString();
        batteryLow = in.readByte() != 0;
        thermostat_switch_state = in.readInt();
        gallatro_thermostat_id = in.readInt();
        controlling_thermostat_id = in.readLong();
        optimise_warm_up_schedule = (in.readByte() != 0);
        notifications_enabled = (in.readByte() != 0);
        operatingMode = in.readString();
        targetLightLevel = in.readString();
        targetTemperature = in.readString();
        currentKWH = in.readString();
		isSensorOn = in.readInt() == 1;
		nest_id = in.readInt();
		socket1_label = in.readString();
		socket2_label = in.readString();
		socket3_label = in.readString();
		socket4_label = in.readString();
		relativeHumidity = in.readInt();
		operatingMode = in.readString();
		temperatureCalibration = in.readDouble();
		humidityCalibration = in.readInt();
		comfortModeHysteresis = in.readDouble();
		ecoModeHysteresis = in.readDouble();
		seasonalMode = in.readString();
		winterResponseTime = in.readInt();
		summerResponseTime = in.readInt();
		etrvWarmupTimeLimit = in.readInt();
		relayPolarity = in.readInt() == 1;
		hardwareVersion = in.readString();
		firmwareVersion = in.readString();

		in.readTypedList(timers, Timer.CREATOR);
		in.readTypedList(energies, Energy.CREATOR);
		in.readTypedList(energiesMonth, EnergyMonth.CREATOR);
		in.readTypedList(triggers, Trigger.CREATOR);
		in.readTypedList(groups, Group.CREATOR);
		in.readTypedList(alertTriggers, AlertTrigger.CREATOR);
		in.readTypedList(alerts, DeviceAlert.CREATOR);
	}

	/**
	 * Starts every switch state and the favourite flag as true and zeroes the reading strings,
	 * unlike the no-arg constructor, which keeps only the field initialisers. deviceType stays
	 * null here.
	 */
	public Device(String name, int gateway_id){
		this.name = name;
		this.gateway_id = gateway_id;
		setOn(true);
		this.isOn1 = true;
		this.isOn2 = true;
		this.isOn3 = true;
		this.isOn4 = true;
		this.isFavourite = true;
		this.idleRatioToday = "0";
		this.idleRatioMonth = "0";
		this.totalUsageToday = "0";
		this.totalUsageMonth = "0";
		this.averageUsageToday = "0";
		this.currentTemperature = "0";
		this.targetTemperature = "0";
		this.currentKWH = "0";
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.updatedAt = 0L;
		this.isSensorOn = false;
		this.nest_id = 0;
	}

	public boolean save(){
		return save("devices");
	}

	/**
	 * Inserts only when no row with this device_id exists in the given table, and reports true
	 * just in that case. An existing row is left untouched and false comes back, which
	 * createFromJSON uses to decide whether to reload the stored copy.
	 */
	public boolean save(String table){
		Device checkDevice = DeviceDataHelper.getDevice(this.device_id, table);
		if(checkDevice == null){
			DeviceDataHelper.saveDevice(this, table);
			return true;
		}
		return false;
	}
	/**
	 * Deletes the child rows held in this object's in-memory lists first, so lists that were never
	 * filled leave their rows behind. The device row is removed last.
	 */
	public void delete(){
		for(Timer t : timers){
			t.delete();
		}
		for(Energy e : energies){
			e.delete();
		}
        for(EnergyMonth e : energiesMonth){
            e.delete();
        }
		for(Trigger t : triggers){
			t.delete();
		}
		for(AlertTrigger a : alertTriggers){
			a.delete();
		}
		for(DeviceAlert a : alerts){
			a.delete();
		}

        // Also delete any general purpose triggers
        for (GeneralPurposeTrigger t : GeneralPurposeTrigger.loadTriggersForDevice(device_id, -1)) {
            GeneralPurposeTrigger.delete(t.getId());
        }

		DeviceDataHelper.deleteDevice(this);
	}

	/**
	 * Checks membership first so that syncing the server's group list twice never inserts a
	 * duplicate link row.
	 */
	public void putInGroup(Group g){
		if(!isInGroup(g)){
			DeviceDataHelper.putDeviceInGroup(this, g);
		}
	}

	public ArrayList<DeviceAlert> getAlertsUnread(){
		return DeviceAlertDataHelper.getArrayAlertsUnread(this.device_id);
	}

	public void removeFromGroup(Group g){
		DeviceDataHelper.deleteDeviceInGroup(this, g);
	}

	public boolean isInGroup(Group g){
        return DeviceDataHelper.isInGroup(this, g);
    }

	public void updateFromJSON(JSONObject dev) throws JSONException{
		updateFromJSON(dev, "devices");
	}

	/**
	 * Uses getString for the label and getJSONArray for device_groups, so a missing key throws
	 * JSONException before the row is written. The opt* calls fall back to 0, false or empty text
	 * instead. The table argument only selects where the final update goes.
	 */
	public void updateFromJSON(JSONObject dev, String table) throws JSONException{
		name = dev.getString(LABEL);
		setOn(dev.optInt("power_state") == 1);
		isOn1 = dev.optInt("power_state_1") == 1;
		isOn2 = dev.optInt("power_state_2") == 1;
		isOn3 = dev.optInt("power_state_3") == 1;
		isOn4 = dev.optInt("power_state_4") == 1;
		isSensorOn = dev.optInt("sensor_state") == 1;

		// The label is read a second time here; both reads use the same key and give the same
		// value.
		name = dev.getString(LABEL);
		currentTemperature = dev.optString("last_temperature");
        batteryLow = dev.optBoolean("battery_low");
        thermostat_switch_state = dev.optInt("thermostat_switch_state");
        gallatro_thermostat_id = dev.optInt("gallatro_thermostat_id");
        controlling_thermostat_id = dev.optLong("controlling_thermostat_id");
        optimise_warm_up_schedule = dev.optBoolean("optimise_warm_up_schedule");
        notifications_enabled = dev.optBoolean("notifications_enabled");
        operatingMode = dev.optString("operating_mode");
        targetLightLevel = dev.optString("target_light_level");
        targetTemperature = dev.optString("target_temperature");
        currentKWH = dev.optString("last_data_instant");
        // org.json's optString returns the text "null" for a JSON null, so the code turns that
        // text into a real value here: "0" for the reading and Java null for the labels and modes
        // below.
        if(currentKWH.equals("null")){
        	currentKWH = "0";
        }
		nest_id = dev.optInt("nest_thermostat_id");
		socket1_label = dev.optString("socket1_label");
		socket2_label = dev.optString("socket2_label");
		socket3_label = dev.optString("socket3_label");
		socket4_label = dev.optString("socket4_label");

		if(socket1_label.equals("null")){
			socket1_label = null;
		}
		if(socket2_label.equals("null")){
			socket2_label = null;
		}
		if(socket3_label.equals("null")){
			socket3_label = null;
		}
		if(socket4_label.equals("null")){
			socket4_label = null;
		}

		// The second argument of each optInt or optDouble is the default when the key is missing
		// or not numeric. These defaults match the field initialisers, so a response without these
		// keys resets the fields to their starting values. For example, winter_response_time falls
		// back to 60 and the hysteresis values fall back to 0.5.
		relativeHumidity = dev.optInt("relative_humidity", 0);
		operatingMode = dev.optString("operating_mode");
		if(operatingMode.equals("null")){
			operatingMode = null;
		}
		temperatureCalibration = dev.optDouble("temperature_calibration_value", 0);
		humidityCalibration = dev.optInt("humidity_calibration_value", 0);
		comfortModeHysteresis = dev.optDouble("comfort_mode_hysteresis_value", 0.5);
		ecoModeHysteresis = dev.optDouble("eco_mode_hysteresis_value", 0.5);
		seasonalMode = dev.optString("seasonal_mode");
		if(seasonalMode.equals("null")){
			seasonalMode = null;
		}
		winterResponseTime = dev.optInt("winter_response_time", 60);
		summerResponseTime = dev.optInt("summer_response_time", 10);
		etrvWarmupTimeLimit = dev.optInt("etrv_warmup_time_limit", 10);
		// Only a value of exactly 1 counts as true; a missing key reads as 0 and gives false.
		relayPolarity = dev.optInt("relay_polarity_value", 0) == 1;

		hardwareVersion = dev.optString("hardware_version");
		if(hardwareVersion.equals("null")){
			hardwareVersion = null;
		}
		firmwareVersion = dev.optString("firmware_version");
		if(firmwareVersion.equals("null")){
			firmwareVersion = null;
		}


		// Group sync runs in two passes. The first adds a link for each group id the server lists.
		// The second removes each group in this object's groups list whose group_id is absent from
		// the server list. The second pass reads the in-memory list, not the database, so groups
		// linked only in the database are not checked.
		JSONArray devGroups = dev.getJSONArray("device_groups");

		for(int j = 0; j<devGroups.length(); j++){
			Group newDeviceGroup = Group.getGroup(devGroups.getJSONObject(j).getLong("id"));
			putInGroup(newDeviceGroup);
		}

		for(Group g : groups){
			boolean deleteFlag = true;
			for(int j = 0; j<devGroups.length(); j++){
				if(devGroups.getJSONObject(j).getInt("id") == g.group_id){
					deleteFlag = false;
					break;
				}
			}
			if(deleteFlag){
				removeFromGroup(g);
			}
		}

		// Open and motion sensors carry historical_sensor_data, which getJSONObject requires.
		// Every other type goes to Timer.updateTimers instead. A null deviceType throws here.
		if(deviceType.equals(Device.DEVICE_TYPE_OPEN) || deviceType.equals(Device.DEVICE_TYPE_MOTION)){
			JSONObject sensorData = dev.getJSONObject("historical_sensor_data");
			saveSensorData(sensorData);
		} else {
			Timer.updateTimers(this, dev);

		}
        // isNull is true for a missing key as well as a JSON null, so the gateway's last-seen time
        // is written only when the server sends a real value.
        String parent_device_last_seen_at = dev.isNull("parent_device_last_seen_at") ? null : dev.optString("parent_device_last_seen_at");

        if (parent_device_last_seen_at != null) {
            GatewayDataHelper.updateGatewayLastSeenAt(gateway_id, parent_device_last_seen_at);
        }

		// The row is written last, so every field set above, including updatedAt changes made by
		// saveSensorData, is stored in one update.
		this.update(table);
	}

	/**
	 * Keeps the digits before the first literal dot, so "12.7" gives 12 and "40" gives 40.
	 * Pattern.quote is needed because split takes a regex, where a bare dot would match every
	 * character. Null gives 0, but an empty or non-numeric string makes parseInt throw.
	 */
	public int getIdleRatioMonth(){
		if(idleRatioMonth == null) return 0;
		return Integer.parseInt(idleRatioMonth.split(Pattern.quote("."))[0]);
	}

	public int getIdleRatioToday(){
		if(idleRatioToday == null) return 0;
		return Integer.parseInt(idleRatioToday.split(Pattern.quote("."))[0]);
	}

	public void update(){
		DeviceDataHelper.updateDevice(this);
	}

	public void update(String table){
		DeviceDataHelper.updateDevice(this, table);
	}

    /**
     * Queries the devices table directly and returns every row whose deviceType column equals
     * "thermostat". The caller owns the cursor and must close it.
     */
    public static Cursor getThermostatsCursor() {
        Cursor groupCursor = DataBaseHelper.getDB().query("devices", null, "deviceType=?",
                new String[]{DEVICE_TYPE_THERMOSTAT}, null, null, null);
        return groupCursor;
    }


	public static Cursor getCursor(ArrayList<Gateway> gateways){
		return DeviceDataHelper.getAllDevices(gateways);
	}

	public static Cursor getCursorOnly(ArrayList<Gateway> gateways, long gateway_id){
		return DeviceDataHelper.getDevicesOnly(gateways, gateway_id);
	}

	public static Cursor getCursorGroup(ArrayList<Gateway> gateways){
		return DeviceDataHelper.getGroupsCursor(gateways);
	}

	public static Cursor getFavouritesCursor(ArrayList<Gateway> gateways){
		return DeviceDataHelper.getFavouriteDevices(gateways);
	}

	/**
	 * Sub-devices 1 to 4 set the matching socket flag. Any other number, including 0 or -1, sets
	 * the main power state.
	 */
	public void switchOn(int sub_device_id, boolean isOn){
		switch (sub_device_id) {
			case 1:
				isOn1 = isOn;
				break;
			case 2:
				isOn2 = isOn;
				break;
			case 3:
				isOn3 = isOn;
				break;
			case 4:
				isOn4 = isOn;
				break;
			default:
				setOn(isOn);
				break;
		}
	}

	/**
	 * Mirrors switchOn: numbers outside 1 to 4 fall through to isOn(), so a thermostat's answer
	 * may come from its operating mode.
	 */
	public boolean getSwitchOn(int sub_device_id){
		switch (sub_device_id) {
		case 1:
			return isOn1;
		case 2:
			return isOn2;
		case 3:
			return isOn3;
		case 4:
			return isOn4;
		}
		return isOn();
	}

	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
		public Device createFromParcel(Parcel in) {
			return new Device(in);
		}

		public Device[] newArray(int size) {
			return new Device[size];
		}
	};

	/**
	 * isOld is true once more than 24 hours, or 86,400,000 ms, have passed since updatedAt. Hourly
	 * "Last 24 hours" data is always saved with update true, so existing hourly rows are
	 * overwritten. Daily and monthly series overwrite existing rows only when isOld. Any
	 * exception, including a missing "name" or "data" key, is printed and ends the whole method,
	 * so later series are skipped.
	 */
	public void updateEnergy(JSONArray days, JSONArray hours, JSONArray months){
		VolleyApplication.getSettings();
		// The difference is taken in float, so with timestamps near 1.7e12 ms it is precise only
		// to a few hundred thousand ms. That is far below the 24-hour threshold.
		float diff = (float)Calendar.getInstance().getTimeInMillis() - updatedAt;

		try {
			boolean isOld = false;
			if(diff > (long) 1000 * 60 * 60 * 24){
				isOld = true;
			}


			JSONObject temp;
			for(int i=0; i < hours.length(); ++i) {
				JSONObject rec = hours.getJSONObject(i);
				if(rec.getString("name").equals("Last 24 hours")){
					temp = rec.getJSONObject("data");
					Log.d("ENERGY", "TIME: "+rec.getString("name"));
					saveEnergy(temp, true);
				}
			}
			for(int i=0; i < days.length(); ++i) {
				JSONObject rec = days.getJSONObject(i);
				// Four named daily series are accepted, and all of them are stored through the
				// same saveEnergy path with the same isOld flag.
				if(rec.getString("name").equals("Last 30 days") ||
						rec.getString("name").equals("2 Months ago") ||
						rec.getString("name").equals("3 Months ago") ||
						rec.getString("name").equals("Previous 30 days")){
					temp = rec.getJSONObject("data");
					Log.d("ENERGY", "TIME: "+rec.getString("name"));
					if(rec.getString("name").equals("Last 30 days")) {
						saveEnergy(temp, isOld);
					}else{
						saveEnergy(temp, isOld);
					}
				}
			}
			for(int i=0; i < months.length(); ++i) {
				JSONObject rec = months.getJSONObject(i);
				if (rec.getString("name").equals("Last 12 months")) {
					temp = rec.getJSONObject("data");
					Log.d("ENERGY", "TIME: " + rec.getString("name"));
					saveEnergyMonth(temp, isOld);
				}
			}


		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each key is a timestamp such as "yyyy-MM-dd HH:mm:ss +0000", parsed with its zone and
	 * reformatted in UTC without the zone, so the stored date matches getDateTime output. A key
	 * with no row is inserted. An existing row is overwritten only when update is true; otherwise
	 * the loop stops at the first existing row and skips every key after it. A key that fails to
	 * parse also ends the loop through the catch.
	 */
	private void saveEnergy(JSONObject energies, boolean update){
		long time = System.currentTimeMillis();
		DateFormat readFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z");
		readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Iterator<String> keys = energies.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Double value = energies.getDouble(key);


				String date = getDateTime(readFormat.parse(key));
				Energy rec = EnergyDataHelper.getEnergyByDate(_id, date);
				if (rec == null) {
					new Energy(date, value, _id).save();
				} else if (update) {
					rec.value = value;
					rec.update();
				} else {
					break;
				}
			}
			Log.d("ENERGY","TIME: "+ (System.currentTimeMillis()-time));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Keys are used as stored dates without parsing, and values must be integers or getInt throws
	 * and ends the loop. The "recent" key is never inserted, but an existing row with that date is
	 * still updated. Each updated row refreshes updatedAt and rewrites the device row; inserts
	 * leave updatedAt alone.
	 */
	public void saveSensorData(JSONObject energies){
		try {
			Iterator<String> keys = energies.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Integer value = energies.getInt(key);

				EnergyMonth rec = EnergyMonthDataHelper.getEnergyByDate(_id, key);
				if (rec == null) {
					if(!key.equals("recent"))
						new EnergyMonth(key, value.doubleValue(), _id).save();
				} else {
					rec.value = value.doubleValue();
					rec.update();
					updatedAt = Calendar.getInstance().getTimeInMillis();
					update();
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Follows saveEnergy's insert, overwrite or stop rule for monthly rows. In addition, each
	 * overwrite stamps updatedAt with the current time and writes the device row, which restarts
	 * the 24-hour staleness window used by updateEnergy.
	 */
	private void saveEnergyMonth(JSONObject energies, boolean update){
		long time = System.currentTimeMillis();
		DateFormat readFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z");
		readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Iterator<String> keys = energies.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Double value = energies.getDouble(key);


				String date = getDateTime(readFormat.parse(key));
				EnergyMonth rec = EnergyMonthDataHelper.getEnergyByDate(_id, date);
				if (rec == null) {
					new EnergyMonth(date, value, _id).save();
				} else if (update) {
					rec.value = value;
					rec.update();
					updatedAt = Calendar.getInstance().getTimeInMillis();
					update();
				} else {
					break;
				}
			}
			Log.d("ENERGY","MONTH TIME: "+ (System.currentTimeMillis()-time));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}



	/**
	 * Formats in UTC, matching the zone used when the keys were parsed, so a parsed key turns back
	 * into the same instant's clock time with the offset removed.
	 */
	public String getDateTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	public ArrayList<Energy> getDaysEnergies(int day, int month){
		return EnergyDataHelper.getArrayEnergiesDays(_id, day, month);
	}

	public ArrayList<Energy> getHoursEnergies(int day, int month){
		return EnergyDataHelper.getArrayEnergiesHours(_id, day, month);
	}

	/**
	 * The lookup takes only _id, so month and last do not change the result.
	 */
	public ArrayList<EnergyMonth> getMonthsEnergies(int month, int last){
		return EnergyMonthDataHelper.getArrayEnergiesMonth(_id);
	}

	public ArrayList<EnergyMonth> getSensorsData(int graph, int transition){
		return EnergyMonthDataHelper.getArraySensorData(_id, graph, transition);
	}

	/**
	 * Thermostats never report the limit, whatever their timer count. Other devices report it only
	 * at exactly MAX_TIMERS timers, not above.
	 */
	public boolean hasMaxTimers(){
		return !isThermostat() && timers.size() == MAX_TIMERS;
	}

	/**
	 * Unlike newProgramme, this sends the timer's id under the "id" key so the server can find the
	 * existing programme; the device id goes under subdevice_id. Multisocket timers send power_on
	 * or power_off plus the socket number as text. A multisocket type that is neither ON nor OFF
	 * sends no action key. Every other timer sends set_target_temperature.
	 */
	public Map<String, String> editProgramme(Timer timer){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(DEVICE_ID, timer.timer_id);
		params.put(SUBDEVICE_ID, device_id);
		params.put(VALUE, timer.value);
		params.put(RUN_AT, timer.getTime(true));
		params.put(DAYS_ACTIVE, timer.getDaysBitmap());
		if(timer.isMultisocketTimer()) {
			if(timer.type == Timer.TimerType.ON.getValue()){
				params.put(ACTION, TIMER_ACTION_POWER_ON);
			} else if(timer.type == Timer.TimerType.OFF.getValue()){
				params.put(ACTION, TIMER_ACTION_POWER_OFF);
			}
			params.put(TIMER_SOCKET_NUMBER, Integer.toString(timer.socketNumber));
		} else {
			params.put(ACTION, TIMER_ACTION_SET_TARGET_TEMPERATURE);
		}

		// The whole map is serialized to one JSON string and wrapped under the single form key
		// "params"; this is the return shape of all the request builders here.
		JSONObject obj = new JSONObject(params);

		Map<String, String> params_ = new HashMap<String, String>();
		params_.put("params", obj.toString());
		return params_;

	}

	public Map<String, String> newProgramme(Timer timer){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(SUBDEVICE_ID, device_id);
		params.put(VALUE, timer.value);
		params.put(RUN_AT, timer.getTime(true));
		params.put(DAYS_ACTIVE, timer.getDaysBitmap());
		if(timer.isMultisocketTimer()) {
			if(timer.type == Timer.TimerType.ON.getValue()){
				params.put(ACTION, TIMER_ACTION_POWER_ON);
			} else if(timer.type == Timer.TimerType.OFF.getValue()){
				params.put(ACTION, TIMER_ACTION_POWER_OFF);
			}
			params.put(TIMER_SOCKET_NUMBER, Integer.toString(timer.socketNumber));
		} else {
			params.put(ACTION, TIMER_ACTION_SET_TARGET_TEMPERATURE);
		}

		JSONObject obj = new JSONObject(params);

		Map<String, String> params_ = new HashMap<String, String>();
		params_.put("params", obj.toString());
		return params_;
	}

	/**
	 * all_day is sent as the text "true" or "false", not as a JSON boolean.
	 */
	public Map<String, String> newTrigger(AlertTrigger trigger){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(SUBDEVICE_ID, device_id);
		params.put(TRIGGER_TYPE, trigger.triggerType);
		params.put(DAYS_ACTIVE, trigger.getDaysBitmap());
		params.put(START_TIME, trigger.startTime);
		params.put(END_TIME, trigger.endTime);
		params.put(ALL_DAY, trigger.isAllDay? "true" : "false");
		JSONObject obj = new JSONObject(params);
		Map<String, String> params_ = new HashMap<String, String>();
		params_.put("params", obj.toString());
		return params_;
	}

	public Map<String, String> updateTrigger(AlertTrigger trigger) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(SUBDEVICE_ID, device_id);
		params.put(DEVICE_ID, trigger.trigger_id);
		params.put(TRIGGER_TYPE, trigger.triggerType);
		params.put(DAYS_ACTIVE, trigger.getDaysBitmap());
		params.put(START_TIME, trigger.startTime);
		params.put(END_TIME, trigger.endTime);
		params.put(ALL_DAY, trigger.isAllDay? "true" : "false");
		JSONObject obj = new JSONObject(params);
		Map<String, String> params_ = new HashMap<String, String>();
		params_.put("params", obj.toString());
		return params_;
	}

	/**
	 * Only the device id and the trigger id are sent, which is all the server needs to find the
	 * trigger.
	 */
	public Map<String, String> deleteTrigger(AlertTrigger trigger){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(SUBDEVICE_ID, device_id);
		params.put(DEVICE_ID, trigger.trigger_id);
		JSONObject obj = new JSONObject(params);
		Map<String, String> params_ = new HashMap<String, String>();
		params_.put("params", obj.toString());
		return params_;
	}

	/**
	 * Each per-timer key gets the timer number in place of XXX, and booleans become 1 or 0. For
	 * timer 1 with Monday set, "timer1_monday" maps to 1.
	 */
	public Map<String, String> newTimer(Timer timer){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(DEVICE_ID, device_id);
		params.put(TIMER_ENABLED.replace("XXX", String.valueOf(timer.timer_id)), timer.isEnabled ? 1 : 0);
		params.put(TIMER_ON_TIME.replace("XXX", String.valueOf(timer.timer_id)), timer.onTime);
		params.put(TIMER_OFF_TIME.replace("XXX", String.valueOf(timer.timer_id)), timer.offTime);
		params.put(TIMER_MONDAY.replace("XXX", String.valueOf(timer.timer_id)), timer.isMonday ? 1 : 0);
		params.put(TIMER_TUESDAY.replace("XXX", String.valueOf(timer.timer_id)), timer.isTuesday ? 1 : 0);
		params.put(TIMER_WEDNESDAY.replace("XXX", String.valueOf(timer.timer_id)), timer.isWednesday ? 1 : 0);
		params.put(TIMER_THURSDAY.replace("XXX", String.valueOf(timer.timer_id)), timer.isThursday ? 1 : 0);
		params.put(TIMER_FRIDAY.replace("XXX", String.valueOf(timer.timer_id)), timer.isFriday ? 1 : 0);
		params.put(TIMER_SATURDAY.replace("XXX", String.valueOf(timer.timer_id)), timer.isSaturday ? 1 : 0);
		params.put(TIMER_SUNDAY.replace("XXX", String.valueOf(timer.timer_id)), timer.isSunday ? 1 : 0);
		JSONObject obj = new JSONObject(params);

		Map<String, String> params_ = new HashMap<String, String>();
		params_.put("params", obj.toString());
		return params_;
	}

	/**
	 * Marks the slot of each existing timer id, then returns the lowest free one as text. With ids
	 * 1 and 3 the slots are [true, false, true], so "2" comes back. When all MAX_TIMERS slots are
	 * taken, free stays 0 and "0" comes back. A timer id outside 1 to MAX_TIMERS throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getNextTimerID(){
		boolean used[] = new boolean[MAX_TIMERS];
		int free = 0;
		for(int i=0; i<timers.size(); ++i){
			used[timers.get(i).timer_id-1] = true;
		}
		for(int i=0; i<used.length; ++i){
			if(!used[i]){
				free = i+1;
				break;
			}
		}

		return String.valueOf(free);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Object> getEnergyLine(ArrayList<Energy> last, int limit){
		ArrayList<Object> ar = new ArrayList<Object>();

		ArrayList<String> la = new ArrayList<String>();
		Line l = new Line();
		int index = 0;
		double max = 999999;
		double min = 0;
		for(Energy energ : last) {
            if (index == 0) {
                min = energ.value;
                max = energ.value;
                LinePoint p = new LinePoint();
                p.setX(index);
                p.setY(energ.value);
                l.addPoint(p);
                index++;
            }

            LinePoint p = new LinePoint();
            p.setX(index);
            p.setY(energ.value);
            l.addPoint(p);

            if (energ.value < min)
                min = energ.value;
            if (energ.value > max)
                max = energ.value;
            if (limit == 0) {
                la.add(energ.getDayOfTheWeek());
            } else {
                la.add(energ.getTimeOfTheDay());
            }
            if (index == 9) {
                p = new LinePoint();
                p.setX(index + 1);
                p.setY(energ.value);
                l.addPoint(p);
            }

            index++;
			index |= 1;
		}

		ar.add(l);
		ar.add(la);
		ar.add(min);
		ar.add(max);

		return ar;
	}

	/**
	 * Returns [Line, dates, min, max, values]. The loop runs nine times with x = 1, 3, ..., 17,
	 * and x = 0 gets an extra leading point. It reads last[0..7] and repeats last[7] on the ninth
	 * pass. A slot past the end of last gets value 0 and no date.
	 */
	public ArrayList<Object> getAlertsGraphs(int limit, int transition){
		ArrayList<Object> ar = new ArrayList<Object>();

		ArrayList<String> dates = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		ArrayList<EnergyMonth> last = getSensorsData(limit, transition);

		Line l = new Line();
		int index = 0;
		double max = 999999;
		double min = 0;
		for(int x = 0; x <= 17; ){
			double value = 0;
			// The bound check matches the read below: index 8 needs only 8 entries, since it
			// re-reads last[7], while other indexes need index + 1. A short list leaves value at
			// 0.
			if(last.size() > (index == 8 ? index - 1 : index)) {
				if (index == 8) {
					value = last.get(index - 1).value;
				} else {
					value = last.get(index).value;
				}
			}

            // values receives one entry per pass, nine in all, as whole numbers. The cast
            // truncates, so 4.9 is shown as "4".
            String dispValue = String.format("%d", (long)value);
            values.add(dispValue);

            if (x == 0) {
                min = value;
                max = value;
                LinePoint p = new LinePoint();
                p.setX(x);
                p.setY(value);
                l.addPoint(p);
                x++;
            }

            LinePoint p = new LinePoint();
            p.setX(x);
            p.setY(value);
            l.addPoint(p);

            if (value < min)
                min = value;
            if (value > max)
                max = value;
			if(last.size() > (index == 8 ? index - 1 : index)) {
				if (index == 8) {
					dates.add(last.get(index - 1).date);
				}else{
					dates.add(last.get(index).date);
				}
			}
            if (x == 17) {
                p = new LinePoint();
                p.setX(x + 1);
                p.setY(value);
                l.addPoint(p);
            }
            // Adds 2 when x is odd and 1 when it is even. After the x = 0 step has already moved x
            // to 1, this walks 1, 3, ..., 17 and then 19, which ends the loop.
            x+=((1 & x)+1);
			index++;
		}

		l.setColor(android.graphics.Color.WHITE);
		ar.add(l);
		ar.add(dates);
		ar.add(min);
		ar.add(max);
		ar.add(values);

		return ar;
	}

	/**
	 * Builds three month graphs, going back one month at a time from the current month, and
	 * returns [line, total] for each: six entries in all. Each query passes only the two-digit
	 * month plus " 00:00:00", so the current month of March queries "02", then "01", then "12".
	 * Points are plotted every days-in-month / 6 days; for a 31-day month that is every 5 days.
	 */
	public ArrayList<Object> getCostsMonthsGraphs() {
		ArrayList<Object> ar = new ArrayList<>();
		Calendar temp = Calendar.getInstance();
		temp.add(Calendar.MONTH, -1);
		SimpleDateFormat readFormat = new SimpleDateFormat("MM");
		ArrayList<Energy> array = EnergyDataHelper.getArrayEnergiesDaysMonthHistoric(_id, readFormat.format(temp.getTime()) + " 00:00:00");
		ArrayList<Object> res = getCostGraph(array, temp.getActualMaximum(Calendar.DAY_OF_MONTH) / 6,
                temp.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 24);
		ar.add(res.get(0));
		ar.add(res.get(1));

		temp.add(Calendar.MONTH, -1);
		array = EnergyDataHelper.getArrayEnergiesDaysMonthHistoric(_id, readFormat.format(temp.getTime()) + " 00:00:00");
		res = getCostGraph(array, temp.getActualMaximum(Calendar.DAY_OF_MONTH) / 6,
                temp.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 24);
		ar.add(res.get(0));
		ar.add(res.get(1));

		temp.add(Calendar.MONTH, -1);
		array = EnergyDataHelper.getArrayEnergiesDaysMonthHistoric(_id, readFormat.format(temp.getTime()) + " 00:00:00");
		res = getCostGraph(array, temp.getActualMaximum(Calendar.DAY_OF_MONTH) / 6,
                temp.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 24);
		ar.add(res.get(0));
		ar.add(res.get(1));

		return ar;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Object> getCostGraph(Object res, int groupKoef, int last, double last_value, int milestone, int multi) {
		ArrayList<Object> ar = new ArrayList<Object>();
		ArrayList<Object> array = (ArrayList<Object>)res;
		Line l = new Line();
		float unitPriceEst = VolleyApplication.getSettings().getUnitPriceEst();
		double prev = 0;
		for (int x = 0; x < last; x++) {
			if(x < array.size()) {
				Object temp = array.get(x);
				double value = 0;
				String date = "";
				if(temp instanceof Energy){
					value = ((Energy) temp).value;
					date = ((Energy) temp).date;
				}else{
					value = ((EnergyMonth) temp).value;
					date = ((EnergyMonth) temp).date;
				}
				if(value != 0)
					prev += unitPriceEst * (multi * value / 1000);
			}

			if(x == milestone){
				prev += last_value;
			}
			if (x == 1 || (x % groupKoef == 0)) {
				LinePoint p = new LinePoint();
				p.setX(x);
				p.setY((new BigDecimal(prev)).setScale(2, RoundingMode.HALF_UP).doubleValue());
				l.addPoint(p);
			}
		}
		l.setShowingPoints(false);
		l.setColor(android.graphics.Color.WHITE);
		ar.add(l);
		ar.add((new BigDecimal(prev)).setScale(2, RoundingMode.HALF_UP).doubleValue());

		return ar;
	}

	/**
	 * Parses in the default time zone and returns the day count of that month, for example 29 for
	 * a February in a leap year. A string that fails to parse gives 0.
	 */
	public int getDaysOfTheMonth(String dateString){
		Calendar c = Calendar.getInstance();
		SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			c.setTime(readFormat.parse(dateString));
			return c.getActualMaximum(Calendar.DAY_OF_MONTH);
		} catch (Exception e){
			return 0;
		}

	}


	/**
	 * Returns six entries, each line followed by its total. The first pair is today's hourly cost,
	 * built with multi 1 over 24 slots. The second is this month's daily cost, where today's
	 * hourly total is added at today's zero-based day. The third is the year's monthly cost over
	 * 12 slots, where the month total is added at Calendar.MONTH, which is zero-based, so it is 0
	 * in January.
	 */
	public ArrayList<Object> getCostsGraphs() {
		ArrayList<Object> ar = new ArrayList<Object>();
		Calendar temp = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		SimpleDateFormat readFormat = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat readFormat1 = new SimpleDateFormat("dd-MM-yyyy");
		String today = readFormat.format(temp.getTime());
		readFormat1.format(yesterday.getTime());
		ArrayList<Object> res = getCostGraph(EnergyDataHelper.getArrayEnergiesHoursToday(_id, today), 6, 24, 0, 0, 1);
		ar.add(res.get(0));

		double lastValue = (Double)res.get(1);
		ar.add(lastValue);
		readFormat = new SimpleDateFormat("MM");
		ArrayList<Energy> array = EnergyDataHelper.getArrayEnergiesDaysMonth(_id, readFormat.format(temp.getTime()) + " 00:00:00");
		// The final daily row is dropped, and today's hourly total is added at today's zero-based
		// day index instead. An empty result has no row to drop and is left as it is.
		if (!array.isEmpty()) {
			array.remove(array.size() - 1);
		}
		res = getCostGraph(array, temp.getActualMaximum(Calendar.DAY_OF_MONTH) / 6,
				temp.getActualMaximum(Calendar.DAY_OF_MONTH), lastValue, temp.get(Calendar.DAY_OF_MONTH) - 1, 24);
		ar.add(res.get(0));
		ar.add(res.get(1));

		// Monthly rows are plotted every second slot, and the month total from the previous call
		// is carried in as last_value, so the year line includes the current month's running cost.
		res = getCostGraph(EnergyMonthDataHelper.getArrayEnergiesMonth(_id), 2, 12, (Double) res.get(1), temp.get(Calendar.MONTH), 24);
		ar.add(res.get(0));
		ar.add(res.get(1));
		return ar;
	}

	/**
	 * Nest tracking is true only for a non-null, non-zero id. createFromJSON and updateFromJSON
	 * store optInt's default of 0 when the key is missing.
	 */
	public boolean followingNest() {
		if(nest_id != null && nest_id != 0)
			return true;
		return false;
	}

    public boolean followingGallatroThermostat() {
        if (gallatro_thermostat_id != 0)
            return true;
        return false;
    }

	public static Device createFromJSON(JSONObject device_json) throws JSONException {
		return createFromJSON(device_json, "devices");
	}

	/**
	 * Fills a fresh object and tries to insert it. If a row with this device_id already exists,
	 * the stored copy is loaded instead, which keeps its _id and local fields such as isFavourite.
	 * Either way updateFromJSON then applies the server values and writes the row. isFavourite
	 * starts true only for newly inserted devices.
	 */
	public static Device createFromJSON(JSONObject device_json, String table) throws JSONException {
		Device ndevice = new Device();

		ndevice.device_id = device_json.getInt("id");
		ndevice.gateway_id = device_json.getInt("device_id");
		ndevice.name = device_json.getString("label");
		ndevice.deviceType = device_json.getString("device_type");
		ndevice.currentTemperature = device_json.optString("last_temperature");
        ndevice.batteryLow = device_json.optBoolean("battery_low");
        ndevice.thermostat_switch_state = device_json.optInt("thermostat_switch_state");
        ndevice.gallatro_thermostat_id = device_json.optInt("gallatro_thermostat_id");
        ndevice.controlling_thermostat_id = device_json.optLong("controlling_thermostat_id");
        ndevice.optimise_warm_up_schedule = device_json.optBoolean("optimise_warm_up_schedule");
        ndevice.notifications_enabled = device_json.optBoolean("notifications_enabled");
        ndevice.operatingMode = device_json.optString("operating_mode");
        ndevice.targetTemperature = device_json.optString("target_temperature");
        ndevice.targetLightLevel = device_json.optString("target_light_level");

		ndevice.isFavourite = true;
		ndevice.setOn(device_json.optInt("power_state") == 1);
		ndevice.isOn1 = device_json.optInt("power_state_1") == 1;
		ndevice.isOn2 = device_json.optInt("power_state_2") == 1;
		ndevice.isOn3 = device_json.optInt("power_state_3") == 1;
		ndevice.isOn4 = device_json.optInt("power_state_4") == 1;
		ndevice.nest_id = device_json.optInt("nest_thermostat_id");
		ndevice.isSensorOn = device_json.optInt("sensor_state") == 1;
        if(ndevice.nest_id == null) ndevice.nest_id = 0;

		if (!ndevice.save(table))
			ndevice = DeviceDataHelper.getDevice(ndevice.device_id, table);
		ndevice.updateFromJSON(device_json, table);

		return ndevice;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order is the wire format that the Parcel constructor reads back. A change to either
	 * side must be made to both in the same position. Boxed fields such as updatedAt, latitude and
	 * nest_id are unboxed here and must not be null.
	 */
	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeLong(_id);
		out.writeInt(device_id);

		out.writeLong(gateway_id);
		out.writeString(name);

		out.writeInt(isOn() ? 1 : 0);

		out.writeInt(isOn1 ? 1 : 0);
		out.writeInt(isOn2 ? 1 : 0);
		out.writeInt(isOn3 ? 1 : 0);
		out.writeInt(isOn4 ? 1 : 0);

		out.writeInt(isFavourite ? 1 : 0);

		out.writeString(deviceType);

		out.writeString(idleRatioToday);
		out.writeString(idleRatioMonth);

		out.writeString(totalUsageToday);
		out.writeString(totalUsageMonth);
		out.writeString(averageUsageToday);

		out.writeDouble(latitude);
		out.writeDouble(longitude);

		out.writeLong(updatedAt);

		out.writeString(currentTemperature);
        out.writeByte((byte) (batteryLow ? 1 : 0));
        out.writeInt(thermostat_switch_state);
        out.writeInt(gallatro_thermostat_id);
        out.writeLong(controlling_thermostat_id);
        out.writeByte((byte) (optimise_warm_up_schedule ? 1 : 0));
        out.writeByte((byte) (notifications_enabled ? 1 : 0));

        out.writeString(operatingMode);
        out.writeString(targetLightLevel);
        out.writeString(targetTemperature);
        out.writeString(currentKWH);

		out.writeInt(isSensorOn ? 1 : 0);
		out.writeInt(nest_id);

		out.writeString(socket1_label);
		out.writeString(socket2_label);
		out.writeString(socket3_label);
		out.writeString(socket4_label);

		out.writeInt(relativeHumidity);
		out.writeString(operatingMode);
		out.writeDouble(temperatureCalibration);
		out.writeInt(humidityCalibration);
		out.writeDouble(comfortModeHysteresis);
		out.writeDouble(ecoModeHysteresis);
		out.writeString(seasonalMode);
		out.writeInt(winterResponseTime);
		out.writeInt(summerResponseTime);
		out.writeInt(etrvWarmupTimeLimit);
		out.writeInt(relayPolarity ? 1 : 0);
		out.writeString(hardwareVersion);
		out.writeString(firmwareVersion);

		out.writeTypedList(timers);
		out.writeTypedList(energies);
		out.writeTypedList(energiesMonth);
		out.writeTypedList(triggers);
		out.writeTypedList(groups);
		out.writeTypedList(alertTriggers);
		out.writeTypedList(alerts);
	}

	/**
	 * Numbers outside 1 to 4 give null, and so does a label the server sent as JSON null, because
	 * updateFromJSON turns that into Java null. Callers must supply a fallback name.
	 */
	public String getSocketName(int socket) {

		String label;
		switch (socket) {
			case 1:
				label = socket1_label;
				break;
			case 2:
				label = socket2_label;
				break;
			case 3:
				label = socket3_label;
				break;
			case 4:
				label = socket4_label;
				break;
			default:
				label = null;
				break;
		}
		return label;
	}

	@Override
	public String toString() {
		return "[_id = "+_id
				+"; device_id = "+device_id
				+"; gateway_id ="+gateway_id
				+"; name = "+name
				+"; isSensorOn = "+isSensorOn
				+"; isOn = "+isOn()
				+"; isOn1 = "+isOn1
				+"; isOn2 = "+isOn2
				+"; isOn3 = "+isOn3
				+"; isOn4 = "+isOn4
				+"; isFavourite = "+isFavourite
				+"; deviceType = "+deviceType
				+"; isFavourite = "+isFavourite
				+"; idleRatioToday = "+idleRatioToday
				+"; idleRatioMonth = "+idleRatioMonth
				+"; totalUsageToday = "+totalUsageToday
				+"; totalUsageMonth = "+totalUsageMonth
				+"; averageUsageToday = "+averageUsageToday
				+"; latitude = "+latitude
				+"; longitude = "+longitude
				+"; updatedAt = "+updatedAt
				+"; currentTemperature = "+currentTemperature
                +"; batteryLow = "+batteryLow
                +"; gallatro_thermostat_id = "+gallatro_thermostat_id
                +"; controlling_thermostat_id = "+controlling_thermostat_id
                +"; optimise_warm_up_schedule = "+optimise_warm_up_schedule
                +"; notifications_enabled = "+notifications_enabled
                +";thermostat_switch_state = "+thermostat_switch_state
                +"; operatingMode = "+operatingMode
                +"; targetTemperature = "+targetTemperature
                +"; targetLightLevel = "+targetLightLevel
                +"; currentKWH = "+currentKWH
				+"; socket1_label = "+socket1_label
				+"; socket2_label = "+socket2_label
				+"; socket3_label = "+socket3_label
				+"; socket4_label = "+socket4_label
				+"; relative_humidity = "+relativeHumidity
				+"; operating_mode = "+operatingMode
				+"; operating_mode = "+operatingMode
				+"]";
	}

	/**
	 * For a thermostat with a known operating mode, the mode decides: only
	 * THERMOSTAT_OPERATING_MODE_ON_NORMAL as text, "1", counts as on, and the stored flag is
	 * ignored. A thermostat whose mode is null, and every other type, uses the stored flag. The
	 * type compare ignores case, unlike isThermostat.
	 */
	public boolean isOn() {
		if (deviceType.equalsIgnoreCase(DEVICE_TYPE_THERMOSTAT) && operatingMode != null) {
			return operatingMode.equals(String.valueOf(THERMOSTAT_OPERATING_MODE_ON_NORMAL));
		}
		return isOn;
	}

	public void setOn(boolean on) {
		isOn = on;
	}

	/**
	 * Uses a case-sensitive compare, so "Thermostat" would fail here while isOn() would still
	 * treat it as a thermostat.
	 */
	public boolean isThermostat() {
		return this.deviceType.equals(DEVICE_TYPE_THERMOSTAT);
	}

	public boolean isTRV() {
		return this.deviceType.equals(DEVICE_TYPE_ETRV);
	}

	/**
	 * Thermostat, etrv and control appear in both this list and isControl, so one device can be
	 * both a monitor and a control.
	 */
	public boolean isMonitor() {
		return this.deviceType.equals(DEVICE_TYPE_MONITOR) ||
				this.deviceType.equals(DEVICE_TYPE_HOUSE) ||
				this.deviceType.equals(DEVICE_TYPE_MOTION) ||
				this.deviceType.equals(DEVICE_TYPE_OPEN) ||
				this.deviceType.equals(DEVICE_TYPE_CLICKER) ||
				this.deviceType.equals(DEVICE_TYPE_CONTROL) ||
				this.deviceType.equals(DEVICE_TYPE_ETRV) || this.deviceType.equals(DEVICE_TYPE_THERMOSTAT) ||
				this.deviceType.equals(DEVICE_TYPE_NEST);
	}

	/**
	 * Covers the switchable types. Motion, open, house, clicker, monitor and nest are excluded, so
	 * sensors report false.
	 */
	public boolean isControl() {
		return this.deviceType.equals(DEVICE_TYPE_DIMMER) ||
				this.deviceType.equals(DEVICE_TYPE_LIGHT) ||
				this.deviceType.equals(DEVICE_TYPE_DOUBLE_LIGHT) ||
				this.deviceType.equals(DEVICE_TYPE_RELAY) ||
				this.deviceType.equals(DEVICE_TYPE_FOURGANG) ||
				this.deviceType.equals(DEVICE_TYPE_SOCKET) ||
				this.deviceType.equals(DEVICE_TYPE_LEGACY) || this.deviceType.equals(DEVICE_TYPE_CONTROL)
				|| this.deviceType.equals(DEVICE_TYPE_THERMOSTAT) || this.deviceType.equals(DEVICE_TYPE_ETRV)
				|| this.deviceType.equals(DEVICE_TYPE_WIFIPLUG);
	}
}
