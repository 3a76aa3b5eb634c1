/*
 * Keeps one SQLiteOpenHelper for the current application object and hands out its writable
 * database. The schema is built once, in onCreate, when the file does not exist yet; onUpgrade
 * then has nothing to do while the version stays at 1. getDatabase is the only way to reach the
 * helper, because the constructor is private, and it builds a new helper whenever
 * VolleyApplication.getInstance() returns a different object. Several tables repeat column groups
 * (the device columns and the seven day flags) through shared string constants, so editing a
 * constant changes every table built from it.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import network.VolleyApplication;

/**
 * The app's local SQLite database. Every DAO reaches it through getDatabase(); onCreate lays out
 * the tables and columns those DAOs read and write. Booleans are stored as 0/1 integers.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper opens the file by this name, so changing it makes the app start with an
     * empty database.
     */
    private static final String DATABASE_NAME = "mihome.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade only
     * when it rises. Tables or columns added to onCreate therefore reach only newly created files.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * devices and relays share this column set, since DeviceDao maps both with the same code.
     */
    private static final String DEVICE_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, name TEXT, "
            + "isSensorOn INTEGER, isOn INTEGER, isOn1 INTEGER, isOn2 INTEGER, isOn3 INTEGER, isOn4 INTEGER, isFavourite INTEGER, "
            + "gateway_id INTEGER, deviceType TEXT, idleRatioMonth TEXT, idleRatioToday TEXT, totalUsageToday TEXT, "
            + "totalUsageMonth TEXT, averageUsageToday TEXT, currentTemperature TEXT, batteryLow INTEGER, "
            + "thermostat_switch_state INTEGER, gallatro_thermostat_id INTEGER, controlling_thermostat_id INTEGER, "
            + "optimise_warm_up_schedule INTEGER, notifications_enabled INTEGER, operatingMode TEXT, targetTemperature TEXT, "
            + "targetLightLevel TEXT, currentKWH TEXT, latitude REAL, longitude REAL, nest_thermostat_id INTEGER, updatedAt INTEGER, "
            + "socket1_label TEXT, socket2_label TEXT, socket3_label TEXT, socket4_label TEXT, relative_humidity INTEGER, "
            + "temperature_calibration REAL, humidity_calibration INTEGER, comfort_mode_hysteresis REAL, eco_mode_hysteresis REAL, "
            + "seasonal_mode TEXT, winter_response_time INTEGER, summer_response_time INTEGER, etrv_warmup_time_limit INTEGER, "
            + "relay_polarity INTEGER, hardware_revision TEXT, firmware_revision TEXT)";

    /**
     * Has no parentheses and no leading or trailing comma, so each table that uses it puts commas
     * on both sides. timers, nest_overrides and alert_triggers all take it.
     */
    private static final String DAYS = "isMonday INTEGER, isTuesday INTEGER, isWednesday INTEGER, isThursday INTEGER, "
            + "isFriday INTEGER, isSaturday INTEGER, isSunday INTEGER";

    /**
     * instance and owner are read and written only inside the synchronized getDatabase, so they
     * always change together.
     */
    private static DatabaseHelper instance;
    /**
     * Compared by identity with the current application object, not with equals.
     */
    private static Context owner;

    /**
     * A null cursor factory makes SQLite use its default cursors.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized, so two threads calling at the same moment cannot each build a helper.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        // One helper per application object: a new one (as a test host makes) opens its own files.
        if (instance == null || owner != VolleyApplication.getInstance()) {
            // owner is set before the helper is built, so the next call compares against the
            // application that the new helper belongs to.
            owner = VolleyApplication.getInstance();
            instance = new DatabaseHelper(owner);
        }
        // SQLiteOpenHelper keeps the opened database, so repeated calls return the same object.
        // The first call creates the file and runs onCreate.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // devices and relays get identical columns from DEVICE_COLUMNS, so a column added there
        // appears in both tables.
        db.execSQL("CREATE TABLE devices " + DEVICE_COLUMNS);
        db.execSQL("CREATE TABLE relays " + DEVICE_COLUMNS);
        // device_id is devices._id and group_id is groups._id.
        db.execSQL("CREATE TABLE groupsdevices (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, group_id INTEGER)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, name TEXT, user_id INTEGER, "
                + "isFavourite INTEGER, latitude REAL, longitude REAL)");
        db.execSQL("CREATE TABLE gateways (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, name TEXT, psk_number TEXT, "
                + "user_id INTEGER, last_seen_at TEXT)");
        // energy and energy_months have the same layout, a date string and a value for each
        // device.
        db.execSQL("CREATE TABLE energy (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, value REAL, device_id INTEGER)");
        db.execSQL("CREATE TABLE energy_months (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, value REAL, device_id INTEGER)");
        db.execSQL("CREATE TABLE timers (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, timer_id INTEGER, type INTEGER, "
                + "isEnabled INTEGER, onTime TEXT, offTime TEXT, " + DAYS + ", value TEXT, socket_number INTEGER)");
        db.execSQL("CREATE TABLE triggers (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, leaving_distance INTEGER, "
                + "leaving_unit INTEGER, returning_distance INTEGER, returning_unit INTEGER, isEnabled INTEGER, isOn INTEGER, "
                + "triggerType INTEGER, socket_number INTEGER)");
        db.execSQL("CREATE TABLE nest_devices (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, name TEXT, structure_id TEXT, "
                + "structure_name TEXT, structure_status TEXT, target_temperature REAL, ambient_temperature REAL, user_id INTEGER, "
                + "device_id INTEGER, hvac_mode TEXT, is_locked INTEGER, locked_temp_min_c REAL, locked_temp_max_c REAL, isFavourite INTEGER)");
        db.execSQL("CREATE TABLE nest_overrides (_id INTEGER PRIMARY KEY AUTOINCREMENT, override_id INTEGER, subdevice_id INTEGER, "
                + "onTime TEXT, offTime TEXT, " + DAYS + ", target_temperature TEXT)");
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, email_address TEXT, api_key TEXT, "
                + "unit_price TEXT, first_name TEXT, last_name TEXT, password_hash TEXT)");
        // id is the server's rule id; TriggerRule.save upserts on it with replace.
        db.execSQL("CREATE TABLE general_purpose_triggers (id INTEGER PRIMARY KEY, target_id INTEGER, triggering_id INTEGER, "
                + "event_type TEXT, action_type TEXT, event_value TEXT, action_value TEXT, turn_off_after INTEGER, socket_number INTEGER)");
        // TriggerTypeHelper reads and writes this table. Times and triggerType are TEXT, and the
        // flags are 0/1 integers.
        db.execSQL("CREATE TABLE alert_triggers (_id INTEGER PRIMARY KEY AUTOINCREMENT, trigger_id INTEGER, device_id INTEGER, "
                + "triggerType TEXT, isEnabled INTEGER, " + DAYS + ", startTime TEXT, endTime TEXT, isAllDay INTEGER)");
        // AlertDao keeps Alert.armed in isRead, and its unread query filters on isRead=0.
        db.execSQL("CREATE TABLE alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, isRead INTEGER)");
    }

    /**
     * Only version 1 of the schema exists, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
