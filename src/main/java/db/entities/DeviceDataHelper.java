/*
 * Maps Device objects to and from rows of the SQLite database returned by DataBaseHelper.getDB(),
 * and builds the cursors and lists that screens use to show devices, groups and nest entries.
 * Every write goes through createContentValues, and every read of a full device goes through
 * createDeviceFromCursor, which also runs further queries through other helpers to attach timers,
 * energies, triggers, groups, alert triggers and alerts. Several listing methods combine rows from
 * groups, nest_devices and devices into one MergeCursor and tag each row with an itemType. Links
 * between devices and groups live in groupsdevices and are keyed by the device's _id, while relay
 * and alert lookups use device_id. Gateway filters come from Utils.getMultipleGatewayQuery and
 * fall back to gateway_id = 0 when it returns an empty string.
 */
package db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

import java.util.ArrayList;
import java.util.Calendar;

import utils.Utils;

/**
 * Stateless holder of static methods; each call fetches the database from DataBaseHelper.getDB()
 * itself, so the methods can be called in any order.
 */
public class DeviceDataHelper {

    /**
     * Deletes the device row by _id, then its group links, then a linked gateway or relay row
     * chosen by deviceType; deviceType must not be null, because equals is called on it.
     */
    public static void deleteDevice(Device device) {
        DataBaseHelper.getDB().delete("devices", " _id = ?", new String[]{String.valueOf(device._id)});
        DataBaseHelper.getDB().delete("groupsdevices", "device_id = ?",new String[]{String.valueOf(device._id)});
        // For a wifiplug, the device's gateway_id is passed to
        // GatewayDataHelper.getGatewayByDeviceId, and the gateway returned is deleted as well.
        if (device.deviceType.equals("wifiplug")) {
            GatewayDataHelper.deleteGateway(GatewayDataHelper.getGatewayByDeviceId(device.gateway_id));
        }
        if (device.deviceType.equals("relay")) {
            // The relays row is matched on device_id, which both tables share.
            DataBaseHelper.getDB().delete("relays", "device_id = ?", new String[]{String.valueOf(device.device_id)});
        }
    }

    /**
     * Writes to the devices table; the overload below lets the same column mapping update any
     * table that has every column createContentValues fills.
     */
    public static void updateDevice(Device device) {
        updateDevice(device,"devices");
    }

    public static void updateDevice(Device device, String table) {
        // Passes insert=false, so device_id is left out and keeps its stored value; the row is
        // matched on _id, and if no row has that _id nothing changes and no error is raised.
        DataBaseHelper.getDB().update(table, createContentValues(device, false), "_id = ?", new String[]{String.valueOf(device._id)});
    }

    /**
     * Inserts into the devices table and returns the new row id, also stored in device._id.
     */
    public static long saveDevice(Device device) {
        return saveDevice(device,"devices");
    }

    public static long saveDevice(Device device,String table) {
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert leaves device._id at -1,
        // and later updates or group links that use that _id match no row.
        device._id = DataBaseHelper.getDB().insert(table, null, createContentValues(device, true));
        return device._id;
    }

    /**
     * Builds the column map shared by inserts and updates, so the column names here must match the
     * ones createDeviceFromCursor reads back; several differ from the field names, for example
     * nest_id goes to nest_thermostat_id and hardwareVersion to hardware_revision.
     */
    public static ContentValues createContentValues(Device device, boolean insert){
        ContentValues values = new ContentValues();
        // device_id is written only when inserting, so an update can never move a row to another
        // device_id.
        if (insert) values.put("device_id", device.device_id);
        values.put("name", device.name);
        values.put("isSensorOn", (device.isSensorOn));
        // isOn goes through the isOn() accessor, while the per-socket flags isOn1 to isOn4 are
        // read from the fields directly.
        values.put("isOn", device.isOn());
        values.put("isOn1", device.isOn1);
        values.put("isOn2", device.isOn2);
        values.put("isOn3", device.isOn3);
        values.put("isOn4", device.isOn4);
        values.put("isFavourite", (device.isFavourite));
        values.put("gateway_id", device.gateway_id);
        values.put("deviceType", device.deviceType);
        values.put("idleRatioMonth", device.idleRatioMonth);
        values.put("idleRatioToday", device.idleRatioToday);
        values.put("totalUsageToday", device.totalUsageToday);
        values.put("totalUsageMonth", device.totalUsageMonth);
        values.put("averageUsageToday", device.averageUsageToday);
        values.put("currentTemperature", device.currentTemperature);
        values.put("batteryLow", device.batteryLow);
        values.put("thermostat_switch_state", device.thermostat_switch_state);
        values.put("gallatro_thermostat_id", device.gallatro_thermostat_id);
        values.put("controlling_thermostat_id",device.controlling_thermostat_id);
        values.put("optimise_warm_up_schedule", device.optimise_warm_up_schedule);
        values.put("notifications_enabled", device.notifications_enabled);
        values.put("operatingMode", device.operatingMode);
        values.put("targetTemperature", device.targetTemperature);
        values.put("targetLightLevel", device.targetLightLevel);
        values.put("currentKWH", device.currentKWH);
        values.put("latitude", device.latitude);
        values.put("longitude", device.longitude);
        values.put("nest_thermostat_id", device.nest_id);
        // Stamps the current time in milliseconds only when updatedAt is null, and writes it back
        // into the Device, so the caller's object changes too; later saves keep that stamp unless
        // the caller sets a new one.
        if (device.updatedAt == null) {
            device.updatedAt = Calendar.getInstance().getTimeInMillis();
        }
        values.put("updatedAt", device.updatedAt);
        values.put("socket1_label",device.socket1_label);
        values.put("socket2_label",device.socket2_label);
        values.put("socket3_label",device.socket3_label);
        values.put("socket4_label",device.socket4_label);
        values.put("relative_humidity",device.relativeHumidity);
        values.put("temperature_calibration",device.temperatureCalibration);
        values.put("humidity_calibration",device.humidityCalibration);
        values.put("comfort_mode_hysteresis",device.comfortModeHysteresis);
        values.put("eco_mode_hysteresis",device.ecoModeHysteresis);
        values.put("seasonal_mode",device.seasonalMode);
        values.put("winter_response_time",device.winterResponseTime);
        values.put("summer_response_time",device.summerResponseTime);
        values.put("etrv_warmup_time_limit",device.etrvWarmupTimeLimit);
        values.put("relay_polarity",device.relayPolarity);
        values.put("hardware_revision",device.hardwareVersion);
        values.put("firmware_revision",device.firmwareVersion);
        return values;
    }

    /**
     * Links a device to a group by the device's _id and the group's _id, so the device must
     * already be saved; isInGroup is not checked first, so whether a repeat call adds a second
     * link row depends on the table's constraints.
     */
    public static void putDeviceInGroup(Device device, Group group) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("device_id", device._id);
        values.put("group_id", group._id);
        db.insert("groupsdevices", null, values);
    }

    /**
     * Removes only the link for this device and group pair; the device's links to other groups
     * stay.
     */
    public static void deleteDeviceInGroup(Device device, Group group) {
        DataBaseHelper.getDB().delete("groupsdevices", "device_id = ? and group_id = ?", new String[]{String.valueOf(device._id), String.valueOf(group._id)});
    }

    /**
     * Returns the devices that are members of group id and belong to one of the given gateways,
     * found through the groupsdevices join on a._id = b.device_id; the second column is an empty
     * placeholder and every row is tagged itemType 'device'.
     */
    public static Cursor getDevicesOnly(ArrayList<Gateway> gateways, long id ) {
        // The gateway condition is built against a.gateway_id so it names the devices side of the
        // join.
        String gatewayConcat = Utils.getMultipleGatewayQuery("a.gateway_id", gateways);
        // With no gateway condition, the query falls back to gateway_id = 0, so only rows holding
        // that value match, not every row.
        if(gatewayConcat.isEmpty()) gatewayConcat = "gateway_id = 0";

        // The gateway condition is wrapped in parentheses so that a condition made of several
        // alternatives stays bound by the group_id test instead of widening the result.
        String query = "select a._id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, deviceType, a.device_id, 'device' as itemType, " +
                "currentTemperature, targetTemperature, currentKWH, " +
                "nest_thermostat_id from devices a "+
                "INNER JOIN " +
                "groupsdevices b " +
                "ON  a._id = b.device_id " +
                "where b.group_id = " + String.valueOf(id) + " and ( " + gatewayConcat + ")";

        return DataBaseHelper.getDB().rawQuery(query, null);
    }

    /**
     * Builds the combined list for the given gateways from four cursors: every group, every nest
     * device, etrv devices, then all other device types; only the two device parts are filtered by
     * gateway.
     */
    public static Cursor getAllDevices(ArrayList<Gateway> gateways) {
        String gatewayConcat = Utils.getMultipleGatewayQuery("gateway_id", gateways);
        if(gatewayConcat.isEmpty()) gatewayConcat = "gateway_id = 0";
        // Group rows take _id, group_id and name from groups and fill every device and nest column
        // with an empty string, with deviceType and itemType both 'group'.
        Cursor groupsCursor = DataBaseHelper.getDB().rawQuery("select _id, group_id, name, '' as isSensorOn, '' as isOn, " +
                "'' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'group' as deviceType, '' as device_id, 'group' as itemType, " +
                "'' as currentTemperature, '' as targetTemperature, " +
                "'' as currentKWH, '' as structure_status, " +
                "'' as structure_id, '' as structure_name, '' as target_temperature, " +
                "'' as ambient_temperature, '' as id, " +
                "'' as hvac_mode, '' as is_locked, " +
                "'' as locked_temp_min_c, '' as locked_temp_max_c, "+
                "'' as nest_thermostat_id "+
                "from groups",null);
        // Nest rows carry the structure, temperature, hvac and lock columns of nest_devices, with
        // deviceType and itemType 'nest' and the device columns left empty.
        Cursor nestCursor = DataBaseHelper.getDB().rawQuery("select _id, '' as group_id, name,'' as isSensorOn, '' as isOn, " +
                "'' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'nest' as deviceType, " +
                "device_id, 'nest' as itemType, " +
                "'' as currentTemperature, '' as targetTemperature, " +
                "'' as currentKWH, structure_status," +
                "structure_id, structure_name, target_temperature, " +
                "ambient_temperature, id, " +
                "hvac_mode, is_locked, " +
                "locked_temp_min_c, locked_temp_max_c, " +
                "'' as nest_thermostat_id "+
                "from nest_devices",null);
        // The etrv part carries thermostat_switch_state and gallatro_thermostat_id. The other
        // device part carries batteryLow, operatingMode and targetLightLevel instead.
        String query = "select _id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, deviceType, device_id, 'device' as itemType, " +
                "currentTemperature, targetTemperature, thermostat_switch_state, gallatro_thermostat_id, currentKWH, '' as structure_status, " +
                "'' as structure_id, '' as structure_name, '' as target_temperature, " +
                "'' as ambient_temperature, '' as hvac_mode, " +
                "'' as is_locked, '' as locked_temp_min_c, " +
                "'' as locked_temp_max_c, '' as id, " +
                "nest_thermostat_id from devices where deviceType ='etrv' and ( " + gatewayConcat + ")";
        Cursor devicesCursor = DataBaseHelper.getDB().rawQuery(query,null);

        // Matches every deviceType other than 'etrv', so each row of devices for these gateways
        // falls in exactly one of the two device parts; a row whose deviceType is NULL matches
        // neither comparison and is left out.
        query = "select _id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, " +
                "deviceType, device_id, 'device' as itemType, " +
                "currentTemperature, batteryLow, operatingMode, thermostat_switch_state, " +
                "targetLightLevel, targetTemperature, currentKWH, " +
                "'' as structure_status, " +
                "'' as structure_id, '' as structure_name, '' as target_light_level, " +
                "'' as target_temperature, '' as ambient_temperature, " +
                "'' as hvac_mode, '' as is_locked, " +
                "'' as locked_temp_min_c, '' as locked_temp_max_c, " +
                "'' as id, nest_thermostat_id from devices where deviceType <> 'etrv'" +
                " and ( " + gatewayConcat + ")";

        Cursor nonEtrvCursor = DataBaseHelper.getDB().rawQuery(query,null);
        // MergeCursor walks the parts in this order, so groups come first, then nest devices, etrv
        // devices and the rest; since each part lists its columns in a different order, readers
        // must look columns up by name on each row, which MergeCursor resolves against the part
        // the row comes from.
        return new MergeCursor(new Cursor[]{groupsCursor, nestCursor, devicesCursor, nonEtrvCursor});
    }

    /**
     * Same four-part list as the gateway overload, but the device parts are not filtered, so
     * devices of every gateway are included.
     */
    public static Cursor getAllDevices() {
        Cursor groupsCursor = DataBaseHelper.getDB().rawQuery("select _id, group_id, name, '' as isSensorOn, '' as isOn, " +
                "'' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'group' as deviceType, '' as device_id, 'group' as itemType, " +
                "'' as currentTemperature, '' as targetTemperature, " +
                "'' as currentKWH, '' as structure_status," +
                "'' as structure_id, '' as structure_name, '' as target_temperature, " +
                "'' as ambient_temperature, '' as id, " +
                "'' as hvac_mode, '' as is_locked, " +
                "'' as locked_temp_min_c, '' as locked_temp_max_c, "+
                "'' as nest_thermostat_id "+
                "from groups",null);
        Cursor nestCursor = DataBaseHelper.getDB().rawQuery("select _id, '' as group_id, name,'' as isSensorOn, '' as isOn, " +
                "'' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'nest' as deviceType, " +
                "device_id, 'nest' as itemType, " +
                "'' as currentTemperature, '' as targetTemperature, " +
                "'' as currentKWH, structure_status," +
                "structure_id, structure_name, target_temperature, " +
                "ambient_temperature, id, " +
                "hvac_mode, is_locked, " +
                "locked_temp_min_c, locked_temp_max_c, "+
                "'' as nest_thermostat_id "+
                "from nest_devices",null);
        Cursor devicesCursor = DataBaseHelper.getDB().rawQuery("select _id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, deviceType, device_id, 'device' as itemType, " +
                "currentTemperature, targetTemperature, thermostat_switch_state, gallatro_thermostat_id, currentKWH, " +
                "'' as structure_status, "+
                "'' as structure_id, '' as structure_name, '' as target_temperature, " +
                "'' as ambient_temperature, '' as hvac_mode, " +
                "'' as is_locked, '' as locked_temp_min_c, " +
                "'' as locked_temp_max_c, '' as id, "+
                "nest_thermostat_id from devices where deviceType ='etrv'",null);
        Cursor nonEtrvCursor = DataBaseHelper.getDB().rawQuery("select _id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, " +
                "deviceType, device_id, 'device' as itemType, " +
                "currentTemperature, batteryLow, operatingMode, thermostat_switch_state, " +
                "targetLightLevel, targetTemperature, currentKWH," +
                " '' as structure_status, " +
                "'' as structure_id, '' as structure_name, '' as target_light_level, " +
                "'' as target_temperature, '' as ambient_temperature, " +
                "'' as hvac_mode, '' as is_locked, " +
                "'' as locked_temp_min_c, '' as locked_temp_max_c, "+
                "'' as id, nest_thermostat_id "+
                "from devices where deviceType <> 'etrv'",null);

        return new MergeCursor(new Cursor[]{groupsCursor, nestCursor,devicesCursor, nonEtrvCursor});
    }

    /**
     * Joins groups and nest devices with UNION ALL inside one query instead of a MergeCursor, so
     * both selects must list the same number of columns, twenty each here, and the result takes
     * its column names from the first, groups, select.
     */
    public static Cursor getGroupsAndNest(){
        Cursor groupsNestCursor = DataBaseHelper.getDB().rawQuery("select _id, group_id, name, '' as isSensorOn, '' as isOn, '' as isOn1, '' as isOn2, " +
                "'' as isOn3, '' as isOn4, 'group' as deviceType, '' as device_id, 'group' as itemType, " +
                "'' as currentTemperature, '' as targetTemperature, " +
                "'' as currentKWH, " +
                "'' as structure_id, '' as structure_name, '' as target_temperature, " +
                "'' as ambient_temperature, '' as id " +
                "from groups UNION ALL "+
                "select _id, '' as group_id, name,'' as isSensorOn, '' as isOn, " +
                "'' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'nest' as deviceType, " +
                "device_id, 'nest' as itemType, " +
                "'' as currentTemperature, '' as targetTemperature, " +
                "'' as currentKWH, structure_id, structure_name, " +
                "target_temperature, ambient_temperature, " +
                "id from nest_devices",null);
        return groupsNestCursor;
    }

    /**
     * Same as getGroupsAndNest, with isFavourite=1 applied to both groups and nest_devices.
     */
    public static Cursor getFavGroupsAndNest(){
        Cursor favGroupsNestCursor = DataBaseHelper.getDB().rawQuery("select _id, group_id, name, '' as isSensorOn, '' as isOn, " +
                "'' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'group' as deviceType, '' as device_id, 'group' as itemType, " +
                "'' as currentTemperature, '' as targetTemperature, " +
                "'' as currentKWH, " +
                "'' as structure_id, '' as structure_name, '' as target_temperature, " +
                "'' as ambient_temperature, '' as id " +
                "from groups where isFavourite=1 UNION ALL "+
                "select _id, '' as group_id, name,'' as isSensorOn, '' as isOn, " +
                "'' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'nest' as deviceType, " +
                "device_id, 'nest' as itemType, " +
                "'' as currentTemperature, '' as targetTemperature, " +
                "'' as currentKWH, structure_id, structure_name, " +
                "target_temperature, ambient_temperature, " +
                "id from nest_devices where isFavourite=1",null);
        return favGroupsNestCursor;
    }

    /**
     * Reads every row of the named table into Device objects; the table needs every column
     * createDeviceFromCursor reads, and each row also runs the related lookups that method makes.
     */
    public static ArrayList<Device> getArrayDevices(String table) {
        ArrayList<Device> results = new ArrayList<>();
        // The table name is concatenated because SQLite can bind values through parameters but not
        // table names.
        String query = "select * from " + table;
        Cursor cursor = DataBaseHelper.getDB().rawQuery(query, null);

        while (cursor.moveToNext()) {
            results.add(createDeviceFromCursor(cursor));
        }
        cursor.close();
        return results;
    }
    /**
     * Returns full Device objects for the devices rows whose gateway matches, using the same
     * gateway_id = 0 fallback as the cursor methods.
     */
    public static ArrayList<Device> getArrayDevices(ArrayList<Gateway> gateways) {
        ArrayList<Device> results = new ArrayList<>();
        String gatewayConcat = Utils.getMultipleGatewayQuery("gateway_id", gateways);
        if(gatewayConcat.isEmpty()) gatewayConcat = "gateway_id = 0";
        String query = "select * from devices where " + gatewayConcat;
        Cursor cursor = DataBaseHelper.getDB().rawQuery(query, null);

        while (cursor.moveToNext()) {
            results.add(createDeviceFromCursor(cursor));
        }
        cursor.close();
        return results;
    }

    /**
     * Returns an open cursor over every relays row; the caller moves through it and must close it,
     * as getSelectRelayList does.
     */
    public static Cursor getAllRelays() {
        String query = "select * from relays";
        Cursor cursor = DataBaseHelper.getDB().rawQuery(query, null);
        return cursor;
    }

    /**
     * Builds a list for choosing relays for controller_id: free relays first, then, if any exist,
     * a header string and the relays bound to other thermostats. For example, with controller_id 5
     * and relays whose controlling_thermostat_id is 0, 5 and 7, the result is the 0 and 5 relays,
     * the header, then the 7 relay; callers must check each element's type, since Devices and the
     * String share one list.
     */
    public static ArrayList<Object> getSelectRelayList(int controller_id) {
        Cursor cursor_switches = DeviceDataHelper.getAllRelays();

        ArrayList<Object> free_relays = new ArrayList<>();
        ArrayList<Object> bound_relays = new ArrayList<>();
        ArrayList<Object> switches = new ArrayList<>();

        while (cursor_switches.moveToNext()) {

            // Relay rows are mapped with the same createDeviceFromCursor as devices, so the relays
            // table has to carry every column that method reads.
            Device switch_control = DeviceDataHelper.createDeviceFromCursor(cursor_switches);

            // A relay counts as bound only when it has a positive controlling thermostat that is
            // not this controller, so unassigned relays (zero or negative) and relays already on
            // this controller are offered as free.
            if ( (switch_control.controlling_thermostat_id > 0) && (switch_control.controlling_thermostat_id != controller_id)) {
                bound_relays.add(switch_control);
            }
            else {
                free_relays.add(switch_control);
            }

        }

        cursor_switches.close();

        switches.addAll(free_relays);

        // The header is added only when there is at least one bound relay, so no empty section is
        // shown.
        if (bound_relays.size() > 0) {
            switches.add("LINKED WITH OTHER RELAYS");
            switches.addAll(bound_relays);
        }

        return switches;
    }

    /**
     * Favourites version of the four-part list: favourite groups and nest devices unfiltered, then
     * favourite etrv and other devices limited to the given gateways.
     */
    public static Cursor getFavouriteDevices(ArrayList<Gateway> gateways) {
        String gatewayConcat = Utils.getMultipleGatewayQuery("gateway_id", gateways);
        if(gatewayConcat.isEmpty()) gatewayConcat = "gateway_id = 0";
        Cursor groupsCursor = DataBaseHelper.getDB().rawQuery("select _id, group_id, name, '' as isSensorOn, '' as isOn, " +
                "'' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'group' as deviceType, '' as device_id, 'group' as itemType, " +
                "'' as currentTemperature, '' as targetTemperature, " +
                "'' as currentKWH, '' as structure_status, " +
                "'' as structure_id, '' as structure_name, '' as target_temperature, " +
                "'' as ambient_temperature, '' as id, " +
                "'' as hvac_mode, '' as is_locked, " +
                "'' as locked_temp_min_c, '' as locked_temp_max_c, "+
                "'' as nest_thermostat_id "+
                "from groups where isFavourite=1",null);
        Cursor nestCursor = DataBaseHelper.getDB().rawQuery("select _id, '' as group_id, name,'' as isSensorOn, '' as isOn, " +
                "'' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'nest' as deviceType, " +
                "device_id, 'nest' as itemType, " +
                "'' as currentTemperature, '' as targetTemperature, " +
                "'' as currentKWH, structure_status,structure_id, structure_name, target_temperature, " +
                "ambient_temperature, id, " +
                "hvac_mode, is_locked, " +
                "locked_temp_min_c, locked_temp_max_c, "+
                "'' as nest_thermostat_id "+
                "from nest_devices where isFavourite=1",null);

        // Unlike getAllDevices, the etrv part here does not select thermostat_switch_state, so
        // favourite etrv rows lack that column.
        String query = "select _id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, deviceType, device_id, 'device' as itemType, " +
                "currentTemperature, targetTemperature, gallatro_thermostat_id, " +
                "currentKWH, '' as structure_status, '' as structure_id, '' as structure_name, " +
                "'' as target_temperature, '' as ambient_temperature, '' as hvac_mode, " +
                "'' as is_locked, '' as locked_temp_min_c, " +
                "'' as locked_temp_max_c, '' as id, nest_thermostat_id from devices where deviceType='etrv' and isFavourite=1 and" +
                " ( " + gatewayConcat + ")";
        Cursor devicesCursor = DataBaseHelper.getDB().rawQuery(query, null);

        query = "select _id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, deviceType, device_id, 'device' as itemType, " +
                "currentTemperature, batteryLow, operatingMode, targetTemperature, " +
                "targetLightLevel, currentKWH, '' as structure_status, '' as structure_id, " +
                "'' as structure_name, '' as target_light_level, '' as " +
                "target_temperature, '' as ambient_temperature, '' as hvac_mode, " +
                "'' as is_locked, '' as locked_temp_min_c, " +
                "'' as locked_temp_max_c, '' as id, nest_thermostat_id from devices where deviceType <> 'etrv' AND isFavourite=1" +
                " and ( " + gatewayConcat + ")";
        Cursor nonEtrvCursor = DataBaseHelper.getDB().rawQuery(query, null);

        return new MergeCursor(new Cursor[]{groupsCursor, nestCursor, devicesCursor,nonEtrvCursor});
    }

    /**
     * Returns the device_id of a relay controlled by this thermostat, or -1 when none is; if
     * several match, the first row SQLite returns wins, since the query has no ORDER BY.
     */
    public static long getIdOfRelayLinkedToThermostat(long thermostat_id) {

        String query = "select device_id from relays where controlling_thermostat_id=" + thermostat_id;
        Cursor cursor = DataBaseHelper.getDB().rawQuery(query, null);

        long relayId = -1;
        if (cursor.moveToFirst()) {
            relayId = cursor.getLong(0);
        }
        cursor.close();

        return relayId;
    }

    /**
     * Adds the favourite devices of one gateway to the list returned by
     * GroupDataHelper.getFavourites, so that list is modified and returned with its own entries
     * first.
     */
    public static ArrayList<Object> getFavourites(long gatewayId) {
        ArrayList<Object> favourites = GroupDataHelper.getFavourites();

        // Uses a bound parameter for the gateway, and the favourite test requires a stored value
        // of exactly 1.
        Cursor cursor = DataBaseHelper.getDB().query("devices", null, "gateway_id = ? and isFavourite=1", new String[]{String.valueOf(gatewayId)}, null, null, null);

        while (cursor.moveToNext()) {
            favourites.add(createDeviceFromCursor(cursor));
        }
        cursor.close();

        return favourites;
    }

    /**
     * True when at least one groupsdevices row links this device's _id to the group's _id.
     */
    public static boolean isInGroup(Device device, Group group) {

        Cursor cursor = DataBaseHelper.getDB().query("groupsdevices", null, "device_id = ? and group_id = ?", new String[]{String.valueOf(device._id), String.valueOf(group._id)}, null, null, null);
        boolean found = cursor.moveToFirst();
        cursor.close();

        return found;
    }

    /**
     * Looks the device up in the devices table by device_id, not by row _id.
     */
    public static Device getDevice(long device_id) {
        return getDevice(device_id,"devices");
    }

    /**
     * Returns the first row whose device_id matches in the given table, or null when none does;
     * the cursor is closed on both paths.
     */
    public static Device getDevice(long device_id, String table) {

        Cursor cursor = DataBaseHelper.getDB().query(table, null, "device_id = ?", new String[]{String.valueOf(device_id)}, null, null, null);

        if (cursor.moveToFirst()) {

            Device device = createDeviceFromCursor(cursor);
            cursor.close();

            return device;
        }
        cursor.close();
        return  null;
    }

    /**
     * Same lookup as getDevice but keyed on the row _id, the value stored in groupsdevices and
     * returned by saveDevice.
     */
    public static Device getDeviceById(long id) {

        Cursor cursor = DataBaseHelper.getDB().query("devices", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);

        if (cursor.moveToFirst()) {

            Device device = createDeviceFromCursor(cursor);
            cursor.close();

            return device;
        }
        cursor.close();
        return  null;
    }

    /**
     * Maps the cursor's current row into a new Device; the caller must have positioned the cursor,
     * and every column is found by name, so extra columns are ignored. Integer flags become true
     * only for the value 1, so 0, NULL or any other number gives false.
     */
    public static Device createDeviceFromCursor(Cursor cursor) {
        Device device = new Device();

        // _id and device_id are read before the related lookups below because those lookups are
        // keyed on them.
        device._id = cursor.getLong(cursor.getColumnIndex("_id"));
        device.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
        device.name = cursor.getString(cursor.getColumnIndex("name"));
        device.isSensorOn = (cursor.getInt(cursor.getColumnIndex("isSensorOn")) == 1);
        // The on state is set through setOn rather than the field, matching the isOn() accessor
        // used when writing.
        device.setOn( (cursor.getInt(cursor.getColumnIndex("isOn")) == 1));
        device.isOn1 = (cursor.getInt(cursor.getColumnIndex("isOn1")) == 1);
        device.isOn2 = (cursor.getInt(cursor.getColumnIndex("isOn2")) == 1);
        device.isOn3 = (cursor.getInt(cursor.getColumnIndex("isOn3")) == 1);
        device.isOn4 = (cursor.getInt(cursor.getColumnIndex("isOn4")) == 1);
        device.isFavourite = (cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1);
        device.gateway_id = cursor.getLong(cursor.getColumnIndex("gateway_id"));
        device.deviceType = cursor.getString(cursor.getColumnIndex("deviceType"));
        device.idleRatioToday = cursor.getString(cursor.getColumnIndex("idleRatioToday"));
        device.idleRatioMonth = cursor.getString(cursor.getColumnIndex("idleRatioMonth"));
        device.totalUsageToday = cursor.getString(cursor.getColumnIndex("totalUsageToday"));
        device.totalUsageMonth = cursor.getString(cursor.getColumnIndex("totalUsageMonth"));
        device.averageUsageToday = cursor.getString(cursor.getColumnIndex("averageUsageToday"));
        device.currentTemperature = cursor.getString(cursor.getColumnIndex("currentTemperature"));
        device.targetTemperature = cursor.getString(cursor.getColumnIndex("targetTemperature"));
        device.targetLightLevel = cursor.getString(cursor.getColumnIndex("targetLightLevel"));
        device.operatingMode = cursor.getString(cursor.getColumnIndex("operatingMode"));
        device.batteryLow = (cursor.getInt(cursor.getColumnIndex("batteryLow")) == 1);
        device.thermostat_switch_state = cursor.getInt(cursor.getColumnIndex("thermostat_switch_state"));
        device.gallatro_thermostat_id = cursor.getInt(cursor.getColumnIndex("gallatro_thermostat_id"));
        device.controlling_thermostat_id = cursor.getLong(cursor.getColumnIndex("controlling_thermostat_id"));
        device.optimise_warm_up_schedule = (cursor.getInt(cursor.getColumnIndex("optimise_warm_up_schedule")) == 1);
        device.notifications_enabled = (cursor.getInt(cursor.getColumnIndex("notifications_enabled")) == 1);
        device.currentKWH = cursor.getString(cursor.getColumnIndex("currentKWH"));
        device.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        device.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        device.updatedAt = cursor.getLong(cursor.getColumnIndex("updatedAt"));
        // TimerDataHelper receives the whole Device at this point, before nest_id, the socket
        // labels and the later fields are filled in.
        device.timers = TimerDataHelper.getArrayTimers(device);
        device.energies = EnergyDataHelper.getArrayEnergies(device._id);
        device.triggers = TriggerDataHelper.getArrayTriggers(device._id,0);

        // Groups are keyed by the row _id, while alerts are fetched by device_id.
        device.groups = getGroups(device._id);
        device.alertTriggers = AlertTriggerDataHelper.getArrayTriggers(device._id);
        device.alerts = DeviceAlertDataHelper.getArrayAlerts(device.device_id);

        device.nest_id = cursor.getInt(cursor.getColumnIndex("nest_thermostat_id"));
        device.socket1_label = cursor.getString(cursor.getColumnIndex("socket1_label"));
        device.socket2_label = cursor.getString(cursor.getColumnIndex("socket2_label"));
        device.socket3_label = cursor.getString(cursor.getColumnIndex("socket3_label"));
        device.socket4_label = cursor.getString(cursor.getColumnIndex("socket4_label"));
        device.relativeHumidity = cursor.getInt(cursor.getColumnIndex("relative_humidity"));
        device.temperatureCalibration = cursor.getDouble(cursor.getColumnIndex("temperature_calibration"));
        device.humidityCalibration = cursor.getInt(cursor.getColumnIndex("humidity_calibration"));
        device.comfortModeHysteresis = cursor.getDouble(cursor.getColumnIndex("comfort_mode_hysteresis"));
        device.ecoModeHysteresis = cursor.getDouble(cursor.getColumnIndex("eco_mode_hysteresis"));
        device.seasonalMode = cursor.getString(cursor.getColumnIndex("seasonal_mode"));
        device.winterResponseTime = cursor.getInt(cursor.getColumnIndex("winter_response_time"));
        device.summerResponseTime = cursor.getInt(cursor.getColumnIndex("summer_response_time"));
        device.etrvWarmupTimeLimit = cursor.getInt(cursor.getColumnIndex("etrv_warmup_time_limit"));
        device.relayPolarity = (cursor.getInt(cursor.getColumnIndex("relay_polarity")) == 1);
        device.hardwareVersion = cursor.getString(cursor.getColumnIndex("hardware_revision"));
        device.firmwareVersion = cursor.getString(cursor.getColumnIndex("firmware_revision"));
        return device;
    }

    /**
     * Collects the groups a device row belongs to, one GroupDataHelper.getGroupByIdDevice lookup
     * per link row, so a duplicated link gives a duplicated entry and no links give an empty list.
     */
    public static ArrayList<Group> getGroups(long id) {
        ArrayList<Group> groups = new ArrayList<>();
        Cursor cursor = DataBaseHelper.getDB().query("groupsdevices", null, "device_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        while (cursor.moveToNext()) {
            groups.add(GroupDataHelper.getGroupByIdDevice(cursor.getInt(cursor.getColumnIndex("group_id"))));
        }
        cursor.close();
        return groups;
    }

    /**
     * Returns every column of the devices rows whose gateway matches, with the same gateway_id = 0
     * fallback; the caller closes the cursor.
     */
    public static Cursor getGroupsCursor(ArrayList<Gateway> gateways) {
        String gatewayConcat = Utils.getMultipleGatewayQuery("gateway_id", gateways);
        if(gatewayConcat.isEmpty()) gatewayConcat = "gateway_id = 0";
        Cursor cursor = DataBaseHelper.getDB().rawQuery("select * from devices where " + gatewayConcat, null);
        return cursor;
    }

    /**
     * Reads every device row, builds the full Device for each, and keeps those whose isMonitor()
     * is true; an empty table skips the loop and returns an empty list.
     */
    public static ArrayList<Device> getAllMonitors() {
        Cursor cursor = DataBaseHelper.getDB().query("devices", null, null, null, null, null, null);

        ArrayList<Device> monitors = new ArrayList<Device>();

        if (cursor.moveToFirst()) {

            Device device = DeviceDataHelper.createDeviceFromCursor(cursor);
            if (device.isMonitor()) monitors.add(device);

            // move(1) advances one row and returns false after the last, so together with the
            // moveToFirst branch every row is visited exactly once.
            while(cursor.move(1)) {
                Device device1 = DeviceDataHelper.createDeviceFromCursor(cursor);
                if (device1.isMonitor()) monitors.add(device1);
            }
        }

        cursor.close();

        return monitors;
    }

    /**
     * Same walk as getAllMonitors, keeping the devices whose isControl() is true; every row still
     * pays for the full related lookups before the test.
     */
    public static ArrayList<Device> getAllControlers() {
        Cursor cursor = DataBaseHelper.getDB().query("devices", null, null, null, null, null, null);

        ArrayList<Device> controlers = new ArrayList<Device>();

        if (cursor.moveToFirst()) {

            Device device = DeviceDataHelper.createDeviceFromCursor(cursor);
            if (device.isControl()) controlers.add(device);

            while(cursor.move(1)) {
                Device device1 = DeviceDataHelper.createDeviceFromCursor(cursor);
                if (device1.isControl()) controlers.add(device1);
            }
        }

        cursor.close();

        return controlers;
    }

}
