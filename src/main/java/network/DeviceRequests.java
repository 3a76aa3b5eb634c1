package network;

import android.app.Activity;
import android.content.Context;
import android.widget.SeekBar;

import app.device.Device2;
import app.device.DeviceDao;
import app.trigger.ui.TriggerCatalog;
import app.trigger.ui.TriggerRule;
import app.ui.MessageDialog;
import gallatro.mihome.R;
import http.RequestParams;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * The device screen's requests to the app's server. A dimmer's level runs from 20 to 100; its
 * slider runs from 0 to 80.
 */
public class DeviceRequests {

    /** Fetches the device's alert triggers (/triggers/list): the list goes to loaded, an error message to failed. */
    public static void fetchSubdevice(int deviceId, Consumer<JSONArray> loaded, Consumer<String> failed) {
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + "/triggers/list",
                new RequestParams().put("subdevice_id", deviceId),
                body -> {
                    ApiResponse response = new ApiResponse(body);
                    if (response.hasError() || response.dataArray == null) failed.accept(response.message);
                    else loaded.accept(response.dataArray);
                },
                error -> failed.accept(String.valueOf(error.getMessage())));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /** Sends the dimmer's level; the server's answer is stored on the device. */
    public static void setDimmerLevel(Context context, Device2 device, float level) {
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + "/subdevices/set_level",
                new RequestParams().put("id", device.deviceId).put("level", (int) level),
                body -> {
                    ApiResponse response = new ApiResponse(body);
                    if (response.hasError()) {
                        new MessageDialog((Activity) context, response.message).show();
                        return;
                    }
                    device.targetLightLevel = response.dataObject.optString("target_light_level");
                    DeviceDao.updateDevice(device);
                },
                error -> new MessageDialog((Activity) context, context.getString(R.string.server_error)).show());
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /** Sends a radiator valve's target temperature; the server's answer is stored on the device. */
    public static void sendRadiatorTarget(Context context, Device2 device, float temperature) {
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + "/subdevices/set_target_temperature",
                new RequestParams().put("id", device.deviceId).put("temperature", temperature),
                body -> {
                    ApiResponse response = new ApiResponse(body);
                    if (response.hasError()) {
                        new MessageDialog((Activity) context, response.message).show();
                        return;
                    }
                    device.targetTemperature = response.dataObject.optString("target_temperature");
                    DeviceDao.updateDevice(device);
                },
                error -> new MessageDialog((Activity) context, context.getString(R.string.server_error)).show());
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /** Reads the dimmer's level from the server and moves the slider to it. */
    public static void loadDimmerLevel(Context context, Device2 device, SeekBar slider) {
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + "/subdevices/show",
                new RequestParams().put("id", device.deviceId),
                body -> {
                    ApiResponse response = new ApiResponse(body);
                    if (response.hasError() || response.dataObject == null) return;
                    String level = response.dataObject.optString("target_light_level");
                    if (level.isEmpty() || level.equals("null")) return;
                    slider.setProgress(Math.round(Float.parseFloat(level)) - 20);
                },
                error -> { });
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches the general-purpose triggers that name the device, as target or as triggering device,
     * and stores them in place of the device's stored ones. loaded gets the ones the device's screen
     * counts: those acting on it for a type that takes actions, else those it triggers.
     */
    public static void loadTriggers(int deviceId, String deviceType, Consumer<ArrayList> loaded, Consumer<String> failed) {
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + "/general_purpose_triggers/list",
                new RequestParams().put("subdevice_id", deviceId),
                body -> {
                    ApiResponse response = new ApiResponse(body);
                    if (response.hasError() || response.dataArray == null) {
                        failed.accept(response.message);
                        return;
                    }
                    boolean takesActions = !TriggerCatalog.getActionsFor(deviceType).isEmpty();
                    ArrayList<TriggerRule> rules = new ArrayList<>();
                    TriggerRule.deleteByDevice(deviceId);
                    for (int i = 0; i < response.dataArray.length(); i++) {
                        TriggerRule rule = new TriggerRule(response.dataArray.optJSONObject(i));
                        rule.save();
                        if ((takesActions ? rule.getTargetId() : rule.getTriggeringId()) == deviceId) rules.add(rule);
                    }
                    loaded.accept(rules);
                },
                error -> failed.accept(String.valueOf(error.getMessage())));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }
}
