/*
 * Sends a new target temperature for a linked Nest thermostat to the server and keeps the server's
 * answer on the local thermostat.
 */
package network;

import android.app.Activity;
import android.content.Context;

import app.device.Thermostat;
import app.ui.MessageDialog;
import gallatro.mihome.R;
import http.RequestParams;

/**
 * Requests to the app's server about a linked Nest thermostat.
 */
public class NestRequests {

    /** Sends the thermostat's new target (°C); the target the server answers with is stored. */
    public static void setTargetTemperature(Context context, Thermostat thermostat, float target) {
        // context must be an Activity, since both an error reply and a failed request open a
        // MessageDialog on it.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + "/nest_thermostats/set_target_temperature",
                new RequestParams().put("nest_thermostat_id", thermostat.nestThermostatId).put("target_temperature_c", target),
                body -> {
                    ApiResponse response = new ApiResponse(body);
                    if (response.hasError()) {
                        new MessageDialog((Activity) context, response.message).show();
                        return;
                    }
                    // If the answer lacks target_temperature_c or it is not a number, the value
                    // sent is kept; the field is set before update() so the new target is what
                    // gets saved.
                    thermostat.targetTemperature = response.dataObject.optDouble("target_temperature_c", target);
                    thermostat.update();
                },
                error -> new MessageDialog((Activity) context, context.getString(R.string.server_error)).show());
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }
}
