/*
 * Turns command intents into calls against a remote thermostat HTTP API and reports each outcome
 * back through the ResultReceiver that came with the intent. onHandleIntent reads the "command"
 * extra, pulls the required int extras through getRequiredIntExtra, and hands off to one request
 * builder per command. Each builder queues an ApiRequest on the application's shared Volley queue
 * and returns at once. The paired static callbacks later parse the body with ApiResponse and send
 * a success or failure result code, sometimes with a Bundle. Only the operating-mode and
 * target-temperature success paths also write the new value to the locally stored Device2 record.
 */
package network;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.android.volley.VolleyError;

import app.device.Device2;
import app.device.DeviceDao;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import http.RequestParams;

public class ThermostatAPIService extends IntentService {
    /**
     * Values accepted in the "command" extra; onHandleIntent switches on them, and a value
     * matching none of them falls through the switch without sending anything to the receiver.
     */
    public static final String COMMAND_GET_TEMPERATURE_READINGS = "COMMAND_GET_TEMPERATURE_READINGS";
    public static final String COMMAND_GET_HUMIDITY_READINGS = "COMMAND_GET_HUMIDITY_READINGS";
    public static final String COMMAND_GET_MOTION_READINGS = "COMMAND_GET_MOTION_READINGS";
    public static final String COMMAND_GET_THERMOSTAT_CONFIGURATION = "COMMAND_GET_THERMOSTAT_CONFIGURATION";
    public static final String COMMAND_SET_OPERATING_MODE = "COMMAND_SET_OPERATING_MODE";
    public static final String COMMAND_SET_TARGET_TEMPERATURE = "COMMAND_SET_TARGET_TEMPERATURE";
    public static final String COMMAND_SET_COMFORT_MODE = "COMMAND_SET_COMFORT_MODE";
    public static final String COMMAND_SET_ECO_MODE = "COMMAND_SET_ECO_MODE";
    public static final String COMMAND_SET_WINTER_MODE = "COMMAND_SET_WINTER_MODE";
    public static final String COMMAND_SET_SUMMER_MODE = "COMMAND_SET_SUMMER_MODE";
    public static final String COMMAND_UPDATE_THERMOSTAT_CONFIGURATION = "COMMAND_UPDATE_THERMOSTAT_CONFIGURATION";
    /**
     * Bundle keys under which the readings callbacks store the server data as a string.
     */
    public static final String PARAMETER_TEMPERATURE_READINGS = "TEMPERATURE_READINGS";
    public static final String PARAMETER_HUMIDITY_READINGS = "HUMIDITY_READINGS";
    public static final String PARAMETER_MOTION_READINGS = "MOTION_READINGS";
    /**
     * Result codes come in success/failure pairs, the failure code being the success code plus
     * one, and all of them are distinct within 200 to 221, so a receiver can tell every command's
     * outcome apart with a single switch on resultCode.
     */
    public static final int RESULT_TEMPERATURE_READINGS_SUCCESS = 212;
    public static final int RESULT_TEMPERATURE_READINGS_FAILURE = 213;
    public static final int RESULT_HUMIDITY_READINGS_SUCCESS = 214;
    public static final int RESULT_HUMIDITY_READINGS_FAILURE = 215;
    public static final int RESULT_TARGET_TEMPERATURE_SUCCESS = 216;
    public static final int RESULT_TARGET_TEMPERATURE_FAILURE = 217;
    public static final int RESULT_OPERATING_MODE_SUCCESS = 218;
    public static final int RESULT_OPERATING_MODE_FAILURE = 219;
    public static final int RESULT_MOTION_READINGS_SUCCESS = 220;
    public static final int RESULT_MOTION_READINGS_FAILURE = 221;
    public static final int RESULT_COMFORT_MODE_SUCCESS = 204;
    public static final int RESULT_COMFORT_MODE_FAILURE = 205;
    public static final int RESULT_ECO_MODE_SUCCESS = 206;
    public static final int RESULT_ECO_MODE_FAILURE = 207;
    public static final int RESULT_WINTER_MODE_SUCCESS = 208;
    public static final int RESULT_WINTER_MODE_FAILURE = 209;
    public static final int RESULT_SUMMER_MODE_SUCCESS = 210;
    public static final int RESULT_SUMMER_MODE_FAILURE = 211;
    public static final int RESULT_UPDATE_SETTINGS_SUCCESS = 202;
    public static final int RESULT_UPDATE_SETTINGS_FAILURE = 203;
    public static final int RESULT_GET_CONFIGURATION_SUCCESS = 200;
    public static final int RESULT_GET_CONFIGURATION_FAILURE = 201;
    /**
     * Formats start_time and end_time to minute precision, so a time of 14:05:37 is sent as the
     * date followed by 14:05; Joda formatters are immutable, so one static instance is shared by
     * every request.
     */
    public static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    private Intent currentIntent;

    /**
     * IntentService uses this name for its worker thread.
     */
    public ThermostatAPIService() {
        super("ThermostatAPIService");
    }

    /**
     * Processes the given intent. When complete, this method should call {@link
     * ResultReceiver#send(int, android.os.Bundle)} so that the sender of the intent knows the
     * result of this call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        this.currentIntent = intent;
        // The caller must put a ResultReceiver under "receiver"; every path that reports a result
        // calls it without a null check.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        String command = intent.getStringExtra("command");

        // A missing "command" extra yields null, and a Java switch on a null String throws
        // NullPointerException before any case is tried.
        switch (command) {
            case COMMAND_GET_TEMPERATURE_READINGS:
                int deviceId = getRequiredIntExtra(intent, "deviceId");
                getTemperatureReadings(deviceId, receiver);

                break;

            case COMMAND_GET_HUMIDITY_READINGS:
                int deviceIdForHi = getRequiredIntExtra(intent, "deviceId");
                getHumidityReadings(deviceIdForHi, receiver);

                break;

            case COMMAND_GET_MOTION_READINGS:
                int deviceIdForMotion = getRequiredIntExtra(intent, "deviceId");
                getMotionReadings(deviceIdForMotion, receiver);

                break;

            case COMMAND_GET_THERMOSTAT_CONFIGURATION:
                int deviceIdForConfig = getRequiredIntExtra(intent, "deviceId");
                getThermostatConfiguration(deviceIdForConfig, receiver);

                break;

            case COMMAND_SET_TARGET_TEMPERATURE:
                int deviceIdToSet = getRequiredIntExtra(intent, "deviceId");
                // -1 doubles as the "not supplied" marker, so a real target of -1.0 cannot be told
                // apart from a missing value and is answered with failure without contacting the
                // server.
                float temperature = intent.getFloatExtra("value", -1);

                if (temperature == -1) {
                    // This early failure carries a null bundle, unlike the server-side failure,
                    // which includes a "message".
                    receiver.send(RESULT_TARGET_TEMPERATURE_FAILURE, null);
                    break;
                }

                setTargetTemperature(deviceIdToSet, temperature, receiver);

                break;

            case COMMAND_SET_OPERATING_MODE:
                int deviceIdForMode = getRequiredIntExtra(intent, "deviceId");
                // The mode travels as an int and is later stored on the device record as its
                // decimal string, so 2 becomes "2".
                int mode = getRequiredIntExtra(intent, "mode");

                setOperatingMode(deviceIdForMode, mode, receiver);
                break;

            case COMMAND_SET_COMFORT_MODE:
                int deviceIdForComfort = getRequiredIntExtra(intent, "deviceId");

                setComfortMode(deviceIdForComfort, receiver);
                break;

            case COMMAND_SET_ECO_MODE:
                int deviceIdForEco = getRequiredIntExtra(intent, "deviceId");

                setEcoMode(deviceIdForEco, receiver);
                break;

            case COMMAND_SET_WINTER_MODE:
                int deviceIdForWinter = getRequiredIntExtra(intent, "deviceId");

                setWinterMode(deviceIdForWinter, receiver);
                break;

            case COMMAND_SET_SUMMER_MODE:
                int deviceIdForSummer = getRequiredIntExtra(intent, "deviceId");

                setSummerMode(deviceIdForSummer, receiver);
                break;

            case COMMAND_UPDATE_THERMOSTAT_CONFIGURATION:
                // The whole Device2 arrives as a Parcelable; updateThermostatSettings reads
                // device.deviceId immediately, so a missing "device" extra raises
                // NullPointerException there.
                Device2 device = intent.getParcelableExtra("device");
                updateThermostatSettings(device, receiver);

                break;
        }
    }

    /**
     * The parameter named deviceId holds the extra's key, which is "mode" for the operating-mode
     * command. Because -1 is the default, a stored value of -1 counts as absent. The thrown
     * exception names the key and the command, and since onHandleIntent does not catch it, no
     * result is sent for that intent.
     */
    private int getRequiredIntExtra(Intent intent, String deviceId) {
        int result = intent.getIntExtra(deviceId, -1);

        if (result == -1) {
            throw new NullPointerException(String.format("The intent extra: %s was not present for command %s, " +
                            "it should have been added to the intent as an int",
                    deviceId, intent.getStringExtra("command")
            ));
        }

        return result;
    }

    /**
     * Get the historical temperature readings for the thermostat
     */
    private void getTemperatureReadings(int deviceId, ResultReceiver receiver) {
        // Asks for hourly reported_temperature values covering the 24 hours before now; a call at
        // 09:40 asks from 09:40 the previous day to 09:40 today, both cut to minutes by
        // dateTimeFormatter.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/get_data",
                new RequestParams()
                .put("id", deviceId)
                .put("data_type", "reported_temperature")
                .put("start_time", DateTime.now().minusHours(24).toString(dateTimeFormatter))
                .put("end_time", DateTime.now().toString(dateTimeFormatter))
                .put("resolution", "hourly"),
                response -> onTemperatureResponse(receiver, response),
                error -> onTemperatureError(receiver, error)
        );

        // Adding to the queue only schedules the request; onHandleIntent returns right away, and
        // the lambdas, which capture only the receiver and call static methods, run when Volley
        // delivers the response.
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onTemperatureResponse(ResultReceiver receiver, String response) {
        // A body that reaches this callback can still carry an API-level error, which hasError
        // reports; only when it is absent is the data forwarded.
        ApiResponse apiResponse = new ApiResponse(response);

        if (apiResponse.hasError()) {
            receiver.send(RESULT_TEMPERATURE_READINGS_FAILURE, null);
        } else {
            Bundle bundle = new Bundle();

            // The data is forwarded in its string form, so the receiver has to parse it again.
            bundle.putString(PARAMETER_TEMPERATURE_READINGS, apiResponse.data.toString());
            receiver.send(RESULT_TEMPERATURE_READINGS_SUCCESS, bundle);
        }
    }

    /**
     * Transport failures such as timeouts or HTTP error statuses yield the same failure code as an
     * API-level error and carry no bundle, so a receiver cannot tell the two apart.
     */
    private static void onTemperatureError(ResultReceiver receiver, VolleyError error) {
        receiver.send(RESULT_TEMPERATURE_READINGS_FAILURE, null);
    }

    /**
     * Get the historical relative humidity readings for the thermostat
     */
    private void getHumidityReadings(int deviceId, ResultReceiver receiver) {
        // Unlike the temperature request, this one sends only the device id, with no time window
        // or resolution.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/get_relative_humidity_data",
                new RequestParams()
                        .put("id", deviceId),
                response -> onHumidityResponse(receiver, response),
                error -> onHumidityError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onHumidityResponse(ResultReceiver receiver, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        if (apiResponse.hasError()) {
            receiver.send(RESULT_HUMIDITY_READINGS_FAILURE, null);
        } else {
            Bundle bundle = new Bundle();

            // Same string hand-off as the temperature readings, under PARAMETER_HUMIDITY_READINGS.
            bundle.putString(PARAMETER_HUMIDITY_READINGS, apiResponse.data.toString());
            receiver.send(RESULT_HUMIDITY_READINGS_SUCCESS, bundle);
        }
    }

    private static void onHumidityError(ResultReceiver receiver, VolleyError error) {
        receiver.send(RESULT_HUMIDITY_READINGS_FAILURE, null);
    }

    /**
     * Get the motion readings for the thermostat.
     */
    private void getMotionReadings(int deviceId, ResultReceiver receiver) {
        // Sends only the device id, like the humidity request.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/get_motion_count_data",
                new RequestParams()
                        .put("id", deviceId),
                response -> onMotionResponse(receiver, response),
                error -> onMotionError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onMotionResponse(ResultReceiver receiver, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        if (apiResponse.hasError()) {
            receiver.send(RESULT_MOTION_READINGS_FAILURE, null);
        } else {
            Bundle bundle = new Bundle();

            // Same string hand-off as the other readings, under PARAMETER_MOTION_READINGS.
            bundle.putString(PARAMETER_MOTION_READINGS, apiResponse.data.toString());
            receiver.send(RESULT_MOTION_READINGS_SUCCESS, bundle);
        }
    }

    private static void onMotionError(ResultReceiver receiver, VolleyError error) {
        receiver.send(RESULT_MOTION_READINGS_FAILURE, null);
    }

    /**
     * Fetch the thermostat configuration and report the result code to the result receiver.
     */
    private void getThermostatConfiguration(int deviceId, ResultReceiver receiver) {
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/configuration",
                new RequestParams()
                        .put("id", deviceId),
                response -> onConfigurationResponse(receiver, response),
                error -> onConfigurationError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onConfigurationResponse(ResultReceiver receiver, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        // Only the outcome is reported: nothing from a successful response is forwarded, and the
        // receiver gets the code with a null bundle.
        receiver.send(apiResponse.hasError() ? RESULT_GET_CONFIGURATION_FAILURE : RESULT_GET_CONFIGURATION_SUCCESS, null);
    }

    private static void onConfigurationError(ResultReceiver receiver, VolleyError error) {
        receiver.send(RESULT_GET_CONFIGURATION_FAILURE, null);
    }

    /**
     * Sets the thermostat to comfort mode
     */
    private void setComfortMode(final int deviceId, ResultReceiver receiver) {
        // Comfort, eco, winter and summer requests share this shape: the mode is implied by the
        // endpoint, only the id is sent, and their callbacks send a bare result code.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/set_to_comfort",
                new RequestParams()
                        .put("id", deviceId),
                response -> onComfortModeResponse(receiver, response),
                error -> onComfortModeError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onComfortModeResponse(ResultReceiver receiver, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        // A successful call changes nothing locally; the stored Device2 is left as it was.
        receiver.send(apiResponse.hasError() ? RESULT_COMFORT_MODE_FAILURE : RESULT_COMFORT_MODE_SUCCESS, null);
    }

    private static void onComfortModeError(ResultReceiver receiver, VolleyError error) {
        receiver.send(RESULT_COMFORT_MODE_FAILURE, null);
    }

    /**
     * Sets the thermostat to eco mode
     */
    private void setEcoMode(final int deviceId, ResultReceiver receiver) {
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/set_to_eco",
                new RequestParams()
                        .put("id", deviceId),
                response -> onEcoModeResponse(receiver, response),
                error -> onEcoModeError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onEcoModeResponse(ResultReceiver receiver, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        receiver.send(apiResponse.hasError() ? RESULT_ECO_MODE_FAILURE : RESULT_ECO_MODE_SUCCESS, null);
    }

    private static void onEcoModeError(ResultReceiver receiver, VolleyError error) {
        receiver.send(RESULT_ECO_MODE_FAILURE, null);
    }

    /**
     * Sets the operating mode of the thermostat and stores it on the local device record.
     */
    private void setOperatingMode(final int deviceId, final int mode, ResultReceiver receiver) {
        // The mode and device id are captured in both lambdas so the response handler can update
        // the local record and echo the values back to the receiver.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/set_operating_mode",
                new RequestParams()
                        .put("id", deviceId)
                        .put("operating_mode", mode),
                response -> onOperatingModeResponse(deviceId, receiver, mode, response),
                error -> onOperatingModeError(deviceId, receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onOperatingModeResponse(int deviceId, ResultReceiver receiver, int mode, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        if (apiResponse.hasError()) {
            // The failure bundle carries the server's message and the deviceId, so a receiver
            // handling several devices knows which one was refused.
            Bundle bundle = new Bundle();

            bundle.putString("message", apiResponse.message);
            bundle.putInt("deviceId", deviceId);

            receiver.send(RESULT_OPERATING_MODE_FAILURE, bundle);
        } else {
            // The local record is changed only after the server accepted the mode, and only if a
            // matching record exists; when none is found the success result is still sent.
            Device2 device = DeviceDao.getDeviceByDeviceId(deviceId);

            if (device != null) {
                // Device2 keeps operatingMode as a string, so the int is converted, turning 3 into
                // "3".
                device.operatingMode = String.valueOf(mode);
                device.saveToDatabase();
            }

            Bundle bundle = new Bundle();

            // Echoing mode and deviceId lets a receiver apply the confirmed mode to the right
            // device without keeping its own request state.
            bundle.putInt("mode", mode);
            bundle.putInt("deviceId", deviceId);

            receiver.send(RESULT_OPERATING_MODE_SUCCESS, bundle);
        }
    }

    private static void onOperatingModeError(int deviceId, ResultReceiver receiver, VolleyError error) {
        Bundle bundle = new Bundle();

        // A transport failure has no server message, so only deviceId is included.
        bundle.putInt("deviceId", deviceId);

        receiver.send(RESULT_OPERATING_MODE_FAILURE, bundle);
    }

    /**
     * Sets the thermostat to winter mode
     */
    private void setWinterMode(final int deviceId, ResultReceiver receiver) {
        // Same single-id request shape as comfort mode, aimed at the winter endpoint.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/set_to_winter",
                new RequestParams()
                        .put("id", deviceId),
                response -> onWinterModeResponse(receiver, response),
                error -> onWinterModeError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onWinterModeResponse(ResultReceiver receiver, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        // Only the code is reported; the local record is not touched.
        receiver.send(apiResponse.hasError() ? RESULT_WINTER_MODE_FAILURE : RESULT_WINTER_MODE_SUCCESS, null);
    }

    private static void onWinterModeError(ResultReceiver receiver, VolleyError error) {
        receiver.send(RESULT_WINTER_MODE_FAILURE, null);
    }

    /**
     * Sets the thermostat to summer mode
     */
    private void setSummerMode(final int deviceId, ResultReceiver receiver) {
        // Same single-id request shape as comfort mode, aimed at the summer endpoint.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/set_to_summer",
                new RequestParams()
                        .put("id", deviceId),
                response -> onSummerModeResponse(receiver, response),
                error -> onSummerModeError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onSummerModeResponse(ResultReceiver receiver, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        receiver.send(apiResponse.hasError() ? RESULT_SUMMER_MODE_FAILURE : RESULT_SUMMER_MODE_SUCCESS, null);
    }

    private static void onSummerModeError(ResultReceiver receiver, VolleyError error) {
        receiver.send(RESULT_SUMMER_MODE_FAILURE, null);
    }

    /**
     * Sets the target temperature on the device.
     */
    private void setTargetTemperature(final int deviceId, final float temperature, ResultReceiver receiver) {
        // The same float is sent to the server and captured for the local record, so both hold the
        // value the caller asked for.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/set_target_temperature",
                new RequestParams()
                .put("id", deviceId)
                .put("temperature", temperature),
                response -> onTargetTemperatureResponse(receiver, deviceId, temperature, response),
                error -> onTargetTemperatureError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onTargetTemperatureResponse(final ResultReceiver receiver, final int deviceId, final float temperature, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        if (apiResponse.hasError()) {
            // Only the server-side failure includes a "message"; the network error path sends a
            // null bundle.
            Bundle bundle = new Bundle();

            bundle.putString("message", apiResponse.message);
            receiver.send(RESULT_TARGET_TEMPERATURE_FAILURE, bundle);
        } else {
            // As with the operating mode, local storage happens only after server success, and a
            // missing record is skipped while success is still reported.
            Device2 device = DeviceDao.getDeviceByDeviceId(deviceId);

            if (device != null) {
                // Stored as the float's string form, so 21.5f becomes "21.5".
                device.targetTemperature = String.valueOf(temperature);
                device.saveToDatabase();
            }

            // Unlike the operating-mode success, this result carries no bundle, so the receiver
            // must remember which device and value it asked for.
            receiver.send(RESULT_TARGET_TEMPERATURE_SUCCESS, null);
        }
    }

    private static void onTargetTemperatureError(ResultReceiver receiver, VolleyError error) {
        receiver.send(RESULT_TARGET_TEMPERATURE_FAILURE, null);
    }

    /**
     * Update the thermostat settings with the values held by the given device.
     */
    private void updateThermostatSettings(final Device2 device, ResultReceiver receiver) {
        // Every setting held by the Device2 is sent in one request, not just the changed ones; the
        // local record is neither read back nor saved here.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://thermo-api.example/api/v1/thermostats/update_thermostat_settings",
                new RequestParams()
                        .put("id", device.deviceId)
                        .put("temperature_calibration_value", device.temperatureCalibrationValue)
                        .put("humidity_calibration_value", device.humidityCalibrationValue)
                        .put("comfort_mode_hysteresis_value", device.comfortModeHysteresisValue)
                        .put("eco_mode_hysteresis_value", device.ecoModeHysteresisValue)
                        .put("seasonal_mode", device.seasonalMode)
                        .put("winter_response_time", device.winterResponseTime)
                        .put("summer_response_time", device.summerResponseTime)
                        .put("etrv_warmup_time_limit", device.etrvWarmupTimeLimit)
                        .put("relay_polarity_value", device.relayPolarity ? 1 : 0),
                response -> onUpdateSettingsResponse(receiver, response),
                error -> onUpdateSettingsError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private static void onUpdateSettingsResponse(ResultReceiver receiver, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        // As with the configuration fetch, only the outcome code is reported, with a null bundle.
        receiver.send(apiResponse.hasError() ? RESULT_UPDATE_SETTINGS_FAILURE : RESULT_UPDATE_SETTINGS_SUCCESS, null);
    }

    private static void onUpdateSettingsError(ResultReceiver receiver, VolleyError error) {
        receiver.send(RESULT_UPDATE_SETTINGS_FAILURE, null);
    }
}
