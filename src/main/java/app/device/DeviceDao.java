/*
 * Maps Device2 objects to and from rows of the devices table, or of any table with the same
 * columns, and runs the queries that list, find, insert, update and delete them. toValues builds
 * the column map for inserts and updates, and fromCursor reads one row back. For each row,
 * fromCursor also runs further lookups for timers, hourly usage, events, groups, triggers and
 * alerts, so any loop over a cursor pays for those on every row. Several methods merge rows from
 * groups, nest_devices and devices into one cursor tagged by an itemType column. Group membership
 * lives in groupsdevices, keyed by the device's row _id rather than its device_id.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;

import helpers.RequestHelper;
import java.util.ArrayList;
import java.util.Calendar;
import app.database.DatabaseHelper;

/**
 * Every member is static and fetches the database from DatabaseHelper on each call, so the class
 * holds no state of its own.
 */
public class DeviceDao {

    /**
     * device_id is written only when setDeviceId is true. updateInTable passes false, so an update
     * leaves a row's device_id as it was, while insertInto passes true. Booleans are stored by
     * SQLite as 1 or 0, which matches the == 1 checks in fromCursor.
     */
    public static ContentValues toValues(Device2 data, boolean setDeviceId){
        ContentValues values = new ContentValues();
        if(setDeviceId) values.put("device_id", data.deviceId);
        values.put("name", data.name);
        values.put("isSensorOn", data.isSensorOn);
        // The overall power state is read through the isOn() accessor here and restored through
        // setPowerOn in fromCursor, not through a plain field.
        values.put("isOn", data.isOn());
        values.put("isOn1", data.isOn1);
        values.put("isOn2", data.isOn2);
        values.put("isOn3", data.isOn3);
        values.put("isOn4", data.isOn4);
        values.put("isFavourite", data.isFavourite);
        values.put("gateway_id", data.gatewayId);
        values.put("deviceType", data.deviceType);
        values.put("idleRatioMonth", data.idleRatioMonth);
        values.put("idleRatioToday", data.idleRatioToday);
        values.put("totalUsageToday", data.totalUsageToday);
        values.put("totalUsageMonth", data.totalUsageMonth);
        values.put("averageUsageToday", data.averageUsageToday);
        values.put("currentTemperature", data.currentTemperature);
        values.put("batteryLow", data.batteryLow);
        values.put("thermostat_switch_state", data.thermostatSwitchState);
        // brandThermostatId is kept under the gallatro_thermostat_id column, and fromCursor reads
        // it back from the same column.
        values.put("gallatro_thermostat_id", data.brandThermostatId);
        values.put("controlling_thermostat_id", data.controllingThermostatId);
        values.put("optimise_warm_up_schedule", data.optimiseWarmUpSchedule);
        values.put("notifications_enabled", data.notificationsEnabled);
        values.put("operatingMode", data.operatingMode);
        values.put("targetTemperature", data.targetTemperature);
        values.put("targetLightLevel", data.targetLightLevel);
        values.put("currentKWH", data.currentKwh);
        values.put("latitude", data.latitude);
        values.put("longitude", data.longitude);
        values.put("nest_thermostat_id", data.nestThermostatId);
        // A null updatedAt is filled with the current epoch milliseconds and stored back on the
        // passed object, so toValues changes its argument as well as reading it.
        if(data.updatedAt == null) data.updatedAt = Calendar.getInstance().getTimeInMillis();
        values.put("updatedAt", data.updatedAt);

        values.put("socket1_label", data.socket1Label);
        values.put("socket2_label", data.socket2Label);
        values.put("socket3_label", data.socket3Label);
        values.put("socket4_label", data.socket4Label);

        values.put("relative_humidity", data.relativeHumidity);
        values.put("temperature_calibration", data.temperatureCalibrationValue);
        values.put("humidity_calibration", data.humidityCalibrationValue);
        values.put("comfort_mode_hysteresis", data.comfortModeHysteresisValue);
        values.put("eco_mode_hysteresis", data.ecoModeHysteresisValue);
        values.put("seasonal_mode", data.seasonalMode);
        values.put("winter_response_time", data.winterResponseTime);
        values.put("summer_response_time", data.summerResponseTime);
        values.put("etrv_warmup_time_limit", data.etrvWarmupTimeLimit);
        values.put("relay_polarity", data.relayPolarity);

        // The version fields map to the *_revision columns, and fromCursor reads them back under
        // the same names.
        values.put("hardware_revision", data.hardwareVersion);
        values.put("firmware_revision", data.firmwareVersion);

        return values;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved onto a
     * row. Each column is looked up by name, so the cursor must carry all of these columns, as a
     * select * on devices does. An integer flag counts as true only when it is exactly 1, so 0,
     * NULL or any other value reads as false.
     */
    public static Device2 fromCursor(Cursor cursor){
        Device2 data = new Device2();
        data.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        data.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
        data.name = cursor.getString(cursor.getColumnIndex("name"));
        data.isSensorOn = cursor.getInt(cursor.getColumnIndex("isSensorOn")) == 1;
        data.setPowerOn(cursor.getInt(cursor.getColumnIndex("isOn")) == 1);
        data.isOn1 = cursor.getInt(cursor.getColumnIndex("isOn1")) == 1;
        data.isOn2 = cursor.getInt(cursor.getColumnIndex("isOn2")) == 1;
        data.isOn3 = cursor.getInt(cursor.getColumnIndex("isOn3")) == 1;
        data.isOn4 = cursor.getInt(cursor.getColumnIndex("isOn4")) == 1;
        data.isFavourite = cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1;
        data.gatewayId = cursor.getLong(cursor.getColumnIndex("gateway_id"));
        data.deviceType = cursor.getString(cursor.getColumnIndex("deviceType"));
        data.idleRatioToday = cursor.getString(cursor.getColumnIndex("idleRatioToday"));
        data.idleRatioMonth = cursor.getString(cursor.getColumnIndex("idleRatioMonth"));
        data.totalUsageToday = cursor.getString(cursor.getColumnIndex("totalUsageToday"));
        data.totalUsageMonth = cursor.getString(cursor.getColumnIndex("totalUsageMonth"));
        data.averageUsageToday = cursor.getString(cursor.getColumnIndex("averageUsageToday"));
        data.currentTemperature = cursor.getString(cursor.getColumnIndex("currentTemperature"));
        data.targetTemperature = cursor.getString(cursor.getColumnIndex("targetTemperature"));
        data.targetLightLevel = cursor.getString(cursor.getColumnIndex("targetLightLevel"));
        data.operatingMode = cursor.getString(cursor.getColumnIndex("operatingMode"));
        data.batteryLow = cursor.getInt(cursor.getColumnIndex("batteryLow")) == 1;
        data.thermostatSwitchState = cursor.getInt(cursor.getColumnIndex("thermostat_switch_state"));
        data.brandThermostatId = cursor.getInt(cursor.getColumnIndex("gallatro_thermostat_id"));
        data.controllingThermostatId = cursor.getLong(cursor.getColumnIndex("controlling_thermostat_id"));
        data.optimiseWarmUpSchedule = cursor.getInt(cursor.getColumnIndex("optimise_warm_up_schedule")) == 1;
        data.notificationsEnabled = cursor.getInt(cursor.getColumnIndex("notifications_enabled")) == 1;
        data.currentKwh = cursor.getString(cursor.getColumnIndex("currentKWH"));
        data.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        data.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        // A NULL updatedAt reads back as 0 through getLong.
        data.updatedAt = cursor.getLong(cursor.getColumnIndex("updatedAt"));
        // The related lists are loaded eagerly, keyed on values already read above. Timers receive
        // the partly filled object, and the next four lookups take rowId, so rowId must be set
        // before these calls.
        data.timers = TimerStore.listByDevice(data);
        data.hourlyUsage = EnergyDao.listByDevice(data.rowId);
        data.events = TriggerTable.getByDeviceAndType(data.rowId, 0);
        data.groups = getGroupsForDevice(data.rowId);
        data.triggers = TriggerTypeHelper.listByDevice(data.rowId);
        // Alerts are matched by the device's deviceId, not its rowId like the lookups above.
        data.alerts = AlertDao.listByDevice(data.deviceId);
        data.nestThermostatId = cursor.getInt(cursor.getColumnIndex("nest_thermostat_id"));
        data.socket1Label = cursor.getString(cursor.getColumnIndex("socket1_label"));
        data.socket2Label = cursor.getString(cursor.getColumnIndex("socket2_label"));
        data.socket3Label = cursor.getString(cursor.getColumnIndex("socket3_label"));
        data.socket4Label = cursor.getString(cursor.getColumnIndex("socket4_label"));
        data.relativeHumidity = cursor.getInt(cursor.getColumnIndex("relative_humidity"));
        data.temperatureCalibrationValue = cursor.getDouble(cursor.getColumnIndex("temperature_calibration"));
        data.humidityCalibrationValue = cursor.getInt(cursor.getColumnIndex("humidity_calibration"));
        data.comfortModeHysteresisValue = cursor.getDouble(cursor.getColumnIndex("comfort_mode_hysteresis"));
        data.ecoModeHysteresisValue = cursor.getDouble(cursor.getColumnIndex("eco_mode_hysteresis"));
        data.seasonalMode = cursor.getString(cursor.getColumnIndex("seasonal_mode"));
        data.winterResponseTime = cursor.getInt(cursor.getColumnIndex("winter_response_time"));
        data.summerResponseTime = cursor.getInt(cursor.getColumnIndex("summer_response_time"));
        data.etrvWarmupTimeLimit = cursor.getInt(cursor.getColumnIndex("etrv_warmup_time_limit"));
        data.relayPolarity = cursor.getInt(cursor.getColumnIndex("relay_polarity")) == 1;

        data.hardwareVersion = cursor.getString(cursor.getColumnIndex("hardware_revision"));
        data.firmwareVersion = cursor.getString(cursor.getColumnIndex("firmware_revision"));
        return data;
    }

    /**
     * Removes the device row and its group memberships by rowId. A wifiplug also has its gateway
     * deleted, found by passing gatewayId to findByDeviceId. A relay also has its relays row
     * deleted by deviceId. deviceType must be non-null for the equals checks.
     */
    public static void deleteDevice(Device2 data){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        db.delete("devices", "_id = ?", new String[]{String.valueOf(data.rowId)});
        // groupsdevices.device_id holds the device's _id, which is why rowId is used here rather
        // than deviceId.
        db.delete("groupsdevices", "device_id = ?", new String[]{String.valueOf(data.rowId)});

        if(data.deviceType.equals("wifiplug")) GatewayDao.delete(GatewayDao.findByDeviceId(data.gatewayId));
        // A relay is removed from relays by the device_id that both tables share.
        if(data.deviceType.equals("relay"))
            db.delete("relays", "device_id = ?", new String[]{String.valueOf(data.deviceId)});
    }

    /**
     * Deletes only the one membership row that matches both the device's rowId and the group id.
     * The device and group rows themselves stay.
     */
    public static void removeFromGroup(Device2 data, Group2 group){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        db.delete("groupsdevices", "device_id = ? and group_id = ?", new String[]{String.valueOf(data.rowId), String.valueOf(group.id)});
    }

    /**
     * Loads every devices row through fromCursor and keeps only the rows whose isSwitchable() is
     * true. The related lists are built for every row, including rows the filter then drops.
     */
    public static ArrayList<Device2> getAllDevices(){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("devices", null, null, null, null, null, null);
        ArrayList<Device2> items = new ArrayList<>();

        // moveToFirst handles the first row and move(1) steps through the rest. An empty table
        // skips the block and returns an empty list.
        if (cursor.moveToFirst()) {
            Device2 data = fromCursor(cursor);
            if(data.isSwitchable()) items.add(data);
            while (cursor.move(1)) {
                data = DeviceDao.fromCursor(cursor);
                if(data.isSwitchable()) items.add(data);
            }

        }
        cursor.close();
        return items;
    }

    /**
     * Builds one list cursor from four queries read in order: every group, every nest thermostat,
     * then etrv devices and then all other devices. Only the two device parts are limited to the
     * given gateways. Each part fills columns it lacks with empty strings and tags its rows with
     * itemType 'group', 'nest' or 'device' so readers can tell them apart.
     */
    public static Cursor getDevicesCursorForGateways(ArrayList<Gateway> gateways){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        String customClause = RequestHelper.buildGatewayClause("gateway_id", gateways);
        // When buildGatewayClause returns an empty string, this fallback keeps the SQL valid and
        // limits device rows to gateway_id 0 instead of dropping the filter.
        if(customClause.isEmpty()) customClause = "gateway_id = 0";

        String groups = "select _id, group_id, name, '' as isSensorOn, '' as isOn, '' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'group' as deviceType, '' as device_id, 'group' as itemType, '' as currentTemperature, '' as targetTemperature, '' as currentKWH, '' as structure_status, '' as structure_id, '' as structure_name, '' as target_temperature, '' as ambient_temperature, '' as id, '' as hvac_mode, '' as is_locked, '' as locked_temp_min_c, " +
                "'' as locked_temp_max_c, '' as nest_thermostat_id from groups";

        String thermostats = "select _id, '' as group_id, name,'' as isSensorOn, '' as isOn, '' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'nest' as deviceType, device_id, 'nest' as itemType, '' as currentTemperature, '' as targetTemperature, '' as currentKWH, structure_status," +
                "structure_id, structure_name, target_temperature, ambient_temperature, id, hvac_mode, is_locked, locked_temp_min_c, locked_temp_max_c, '' as nest_thermostat_id from nest_devices";

        // The etrv part exposes gallatro_thermostat_id. The non-etrv part below exposes
        // batteryLow, operatingMode and targetLightLevel instead.
        String etrvs = "select _id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, deviceType, device_id, 'device' as itemType, currentTemperature, targetTemperature, thermostat_switch_state, gallatro_thermostat_id, currentKWH, '' as structure_status, '' as structure_id, '' as structure_name, '' as target_temperature, '' as ambient_temperature, '' as hvac_mode, '' as is_locked, '' as locked_temp_min_c, " +
                "'' as locked_temp_max_c, '' as id, nest_thermostat_id from devices where deviceType ='etrv' and ( " + customClause + ")";

        String others = "select _id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, deviceType, device_id, 'device' as itemType, currentTemperature, batteryLow, operatingMode, thermostat_switch_state, targetLightLevel, targetTemperature, currentKWH, '' as structure_status, '' as structure_id, '' as structure_name, '' as target_light_level, '' as target_temperature, '' as ambient_temperature, '' as hvac_mode, '' as is_locked, '' as locked_temp_min_c, " +
                "'' as locked_temp_max_c, '' as id, nest_thermostat_id from devices where deviceType <> 'etrv' and ( " + customClause + ")";

        // MergeCursor reads the four cursors one after another, and closing it closes all four, so
        // the caller owns the returned cursor and must close it.
        Cursor favCursor = db.rawQuery(groups, null);
        Cursor statusCursor = db.rawQuery(thermostats, null);
        Cursor groupDevicesCursor = db.rawQuery(etrvs, null);
        Cursor devicesCursor = db.rawQuery(others, null);
        return new MergeCursor(new Cursor[] { favCursor, statusCursor, groupDevicesCursor, devicesCursor });
    }

    /**
     * Uses the same loop as getAllDevices but keeps only the rows whose isSensorDevice() is true.
     */
    public static ArrayList<Device2> getActiveDevices(){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("devices", null, null, null, null, null, null);
        ArrayList<Device2> items = new ArrayList<>();

        if (cursor.moveToFirst()) {
            Device2 data = fromCursor(cursor);
            if(data.isSensorDevice()) items.add(data);
            while (cursor.move(1)) {
                data = DeviceDao.fromCursor(cursor);
                if(data.isSensorDevice()) items.add(data);
            }

        }
        cursor.close();
        return items;
    }

    /**
     * Returns every relays row unfiltered, and the caller must close it. getRelayLinkedDevices
     * reads these rows through fromCursor, so they must carry the device columns.
     */
    public static Cursor getRelaysCursor(){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        return db.rawQuery("select * from relays", null);
    }

    /**
     * Returns every row of the named table as a fully loaded Device2, with no filter. table must
     * name a table whose rows fromCursor can read.
     */
    public static ArrayList<Device2> getDevicesFromTable(String table){
        ArrayList<Device2> devices = new ArrayList<>();
        String query = "select * from " + table;
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // moveToNext from the before-first position visits every row, and an empty result leaves
        // the list empty.
        while(cursor.moveToNext()){
            devices.add(DeviceDao.fromCursor(cursor));
        }
        cursor.close();
        return devices;
    }

    /**
     * Applies the same gateway filter and fallback as the cursor methods, but returns loaded
     * Device2 objects and does not split rows by type.
     */
    public static ArrayList<Device2> getDevicesByGateways(ArrayList<Gateway> gateways){
        ArrayList<Device2> devices = new ArrayList<>();
        String customClause = RequestHelper.buildGatewayClause("gateway_id", gateways);
        if(customClause.isEmpty()) customClause = "gateway_id = 0";
        String query = "select * from devices where " + customClause;
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext()){
            devices.add(DeviceDao.fromCursor(cursor));
        }
        cursor.close();
        return devices;
    }

    public static Device2 getDeviceByDeviceId(long deviceId){
        return getDeviceFromTable(deviceId, "devices");
    }

    /**
     * Matches on the device_id column, not on _id. Returns the first matching row, or null when
     * none match, and closes the cursor on both paths.
     */
    public static Device2 getDeviceFromTable(long deviceId, String table){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query(table, null, "device_id = ?", new String[]{String.valueOf(deviceId)}, null, null, null);
        if(cursor.moveToFirst()) {
            Device2 data = DeviceDao.fromCursor(cursor);
            cursor.close();
            return data;
        }
        cursor.close();
        return null;
    }

    /**
     * Looks up by the primary key _id, which is the same value as Device2.rowId, and returns null
     * when no row has that id.
     */
    public static Device2 getDeviceById(long id){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("devices", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if(cursor.moveToFirst()) {
            Device2 data = DeviceDao.fromCursor(cursor);
            cursor.close();
            return data;
        }
        cursor.close();
        return null;
    }

    /**
     * Lists the members of one group by joining devices to groupsdevices on a._id = b.device_id,
     * limited to the given gateways. The clause is built with a.gateway_id so that it refers to
     * the devices side of the join.
     */
    public static Cursor getGroupDevicesCursor(ArrayList<Gateway> gateways, long group_id){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        String customClause = RequestHelper.buildGatewayClause("a.gateway_id", gateways);
        if(customClause.isEmpty()) customClause = "gateway_id = 0";
        String query = "select a._id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, deviceType, a.device_id, 'device' as itemType, currentTemperature, targetTemperature, currentKWH, nest_thermostat_id" +
                " from devices a INNER JOIN groupsdevices b ON  a._id = b.device_id where b.group_id = " + String.valueOf(group_id) + " and ( " + customClause + ")";
        return db.rawQuery(query, null);
    }

    /**
     * Uses the same four-part layout as getDevicesCursorForGateways, but every part keeps only
     * rows with isFavourite=1. Favourite groups and nest thermostats are still not filtered by
     * gateway.
     */
    public static Cursor getFavouriteCursor(ArrayList<Gateway> gateways){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        String customClause = RequestHelper.buildGatewayClause("gateway_id", gateways);
        if(customClause.isEmpty()) customClause = "gateway_id = 0";

        String groups = "select _id, group_id, name, '' as isSensorOn, '' as isOn, '' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'group' as deviceType, '' as device_id, 'group' as itemType, '' as currentTemperature, '' as targetTemperature, '' as currentKWH, " +
                "'' as structure_status, '' as structure_id, '' as structure_name, '' as target_temperature, '' as ambient_temperature, '' as id, '' as hvac_mode, '' as is_locked, '' as locked_temp_min_c, '' as locked_temp_max_c, '' as nest_thermostat_id from groups where isFavourite=1";

        String thermostats = "select _id, '' as group_id, name,'' as isSensorOn, '' as isOn, '' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'nest' as deviceType, device_id, 'nest' as itemType, '' as currentTemperature, '' as targetTemperature, '' as currentKWH, structure_status," +
                "structure_id, structure_name, target_temperature, ambient_temperature, id, hvac_mode, is_locked, locked_temp_min_c, locked_temp_max_c, '' as nest_thermostat_id from nest_devices where isFavourite=1";

        String etrvs = "select _id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, deviceType, device_id, 'device' as itemType, currentTemperature, targetTemperature, gallatro_thermostat_id, currentKWH, '' as structure_status, '' as structure_id, '' as structure_name, '' as target_temperature, '' as ambient_temperature, '' as hvac_mode, '' as is_locked, '' as locked_temp_min_c, " +
                "'' as locked_temp_max_c, '' as id, nest_thermostat_id from devices where deviceType='etrv' and isFavourite=1 and ( " + customClause + ")";

        String others = "select _id, '', name, isSensorOn, isOn, isOn1, isOn2, isOn3, isOn4, deviceType, device_id, 'device' as itemType, currentTemperature, batteryLow, operatingMode, targetTemperature, targetLightLevel, currentKWH, '' as structure_status, '' as structure_id, '' as structure_name, '' as target_light_level, '' as target_temperature, '' as ambient_temperature, '' as hvac_mode, '' as is_locked, '' as locked_temp_min_c, " +
                "'' as locked_temp_max_c, '' as id, nest_thermostat_id from devices where deviceType <> 'etrv' AND isFavourite=1 and ( " + customClause + ")";

        Cursor favCursor = db.rawQuery(groups, null);
        Cursor statusCursor = db.rawQuery(thermostats, null);
        Cursor groupDevicesCursor = db.rawQuery(etrvs, null);
        Cursor devicesCursor = db.rawQuery(others, null);
        return new MergeCursor(new Cursor[] { favCursor, statusCursor, groupDevicesCursor, devicesCursor });
    }

    /**
     * Inserts the row with device_id included and copies the new row id onto device.rowId.
     * SQLiteDatabase.insert returns -1 on failure, and that -1 is also stored as rowId.
     */
    public static long insertInto(Device2 device, String table){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = toValues(device, true);
        long id = db.insert(table, null, values);
        device.rowId = id;
        return id;
    }

    public static void updateDevice(Device2 data){
        updateInTable(data, "devices");
    }

    /**
     * Overwrites every column except device_id on the row whose _id equals rowId. A rowId with no
     * matching row updates nothing.
     */
    public static void updateInTable(Device2 data, String table){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = toValues(data, false);
        db.update(table, values, "_id = ?", new String[]{String.valueOf(data.rowId)});
    }

    /**
     * device_id here is the device's _id, the same key addDeviceToGroup writes. Each membership
     * row becomes a shallow group from GroupDao.findByIdShallow, in cursor order. fromCursor calls
     * this for every device it reads.
     */
    public static ArrayList<Group2> getGroupsForDevice(long device_id){
        ArrayList<Group2> groups = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("groupsdevices", null, "device_id = ?", new String[]{String.valueOf(device_id)}, null, null, null);
        while(cursor.moveToNext()){
            int group_id = cursor.getInt(cursor.getColumnIndex("group_id"));
            groups.add(GroupDao.findByIdShallow(group_id));
        }
        cursor.close();
        return groups;
    }

    /**
     * Unlike the MergeCursor methods, this one uses a single UNION ALL, so both selects must give
     * the same number of columns. Here each gives twenty, and the column names come from the first
     * select. Only groups and nest thermostats are included, with no rows from the devices table.
     */
    public static Cursor getAllItemsCursor(){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        String groups = "select _id, group_id, name, '' as isSensorOn, '' as isOn, '' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'group' as deviceType, '' as device_id, 'group' as itemType, '' as currentTemperature, '' as targetTemperature, '' as currentKWH, '' as structure_id, '' as structure_name, " +
                "'' as target_temperature, '' as ambient_temperature, '' as id from groups";

        String devices = "select _id, '' as group_id, name,'' as isSensorOn, '' as isOn, '' as isOn1, '' as isOn2, '' as isOn3, '' as isOn4, 'nest' as deviceType, device_id, 'nest' as itemType, '' as currentTemperature, '' as targetTemperature, '' as currentKWH, structure_id, structure_name, " +
                "target_temperature, ambient_temperature, id from nest_devices";

        return db.rawQuery(groups + " UNION ALL " + devices, null);
    }

    /**
     * Returns the raw select * rows for the given gateways, with the same empty-clause fallback,
     * and the caller must close the cursor.
     */
    public static Cursor getDevicesCursorByGateways(ArrayList<Gateway> gateways){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        String customClause = RequestHelper.buildGatewayClause("gateway_id", gateways);
        if(customClause.isEmpty()) customClause = "gateway_id = 0";
        String query = "select * from devices where " + customClause;
        return db.rawQuery(query, null);
    }

    /**
     * Returns the device_id of the first relay whose controlling_thermostat_id equals
     * controlling_id, or -1 when no relay matches.
     */
    public static long getRelayDeviceId(long controlling_id){
        String query  = "select device_id from relays where controlling_thermostat_id=" + controlling_id;
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.rawQuery(query, null);
        long id = -1;
        if(cursor.moveToFirst()) id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    /**
     * Builds a display list that mixes Device2 and String entries, which is why it is typed as
     * Object. Relays that are unlinked or linked to thermostatId come first. If other relays
     * exist, a header string follows, then those relays. Example: relays controlled by 0, 5 and 7
     * with thermostatId 5 give the relays for 0 and 5, then the header, then the relay for 7.
     */
    public static ArrayList<Object> getRelayLinkedDevices(int thermostatId){
        Cursor cursor = getRelaysCursor();
        ArrayList<Object> groupedRelays = new ArrayList<>();
        ArrayList<Object> otherRelays = new ArrayList<>();
        while(cursor.moveToNext()){
            Device2 relay = DeviceDao.fromCursor(cursor);
            // A controllingThermostatId of 0 or less counts as unlinked and goes in the first
            // group, alongside relays linked to thermostatId.
            if(relay.controllingThermostatId > 0 && relay.controllingThermostatId != thermostatId) otherRelays.add(relay);
            else groupedRelays.add(relay);
        }
        cursor.close();
        ArrayList<Object> relays = new ArrayList<>();
        relays.addAll(groupedRelays);
        if(!otherRelays.isEmpty()){
            relays.add("LINKED WITH OTHER RELAYS");
            relays.addAll(otherRelays);
        }
        return relays;
    }

    /**
     * Returns true when at least one membership row pairs the device's rowId with the group id.
     */
    public static boolean isDeviceInGroup(Device2 data, Group2 group){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("groupsdevices", null, "device_id = ? and group_id = ?", new String[]{String.valueOf(data.rowId), String.valueOf(group.id)}, null, null, null);
        if(cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Stores the device's rowId as device_id, the key that removeFromGroup, isDeviceInGroup and
     * getGroupsForDevice match on.
     */
    public static void addDeviceToGroup(Device2 data, Group2 group){
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("device_id", data.rowId);
        values.put("group_id", group.id);
        db.insert("groupsdevices", null, values);
    }

}
