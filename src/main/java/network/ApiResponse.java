package network;

import api.ApiStatus;
import app.device.Device2;
import com.android.volley.Response;
import http.RequestParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer: {"status":"success","data":...} or {"status":"error","message":"..."}.
 * A body that does not parse counts as an error with that body as its message.
 */
public class ApiResponse {

    public JSONObject raw;
    public String message = "";
    /** The "data" member: a JSONObject, a JSONArray or null. */
    public Object data;
    public JSONObject dataObject;
    public JSONArray dataArray;
    private boolean error;

    public ApiResponse(String body) {
        try {
            raw = new JSONObject(body);
            error = !"success".equals(raw.optString("status"));
            message = raw.optString("message", "");
            data = raw.opt("data");
            if (data == JSONObject.NULL) {
                data = null;
            }
            dataObject = data instanceof JSONObject ? (JSONObject) data : null;
            dataArray = data instanceof JSONArray ? (JSONArray) data : null;
        } catch (JSONException e) {
            error = true;
            message = body;
        }
    }

    public static String getBaseUrl() {
        return "https://api.example/api/v1";
    }

    public boolean hasError() {
        return error;
    }

    /** NOT_FOUND for an error reply saying that what it names was not found. */
    public ApiStatus getStatus() {
        if (!error) return ApiStatus.SUCCESS;
        return message.toLowerCase().contains("not found") ? ApiStatus.NOT_FOUND : ApiStatus.ERROR;
    }

    /** An amount as the server sends it, e.g. "12.3456", with two decimals ("12.35"); other text as it came. */
    public static String parseAmount(String amount) {
        try {
            return String.format(java.util.Locale.US, "%.2f", Double.parseDouble(amount));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /**
     * Switches a device, or one socket of it (1 to 4; 0 is the whole device), on or off. The
     * listener gets the body of the answer, which carries power_state or power_state_N.
     */
    public static void sendPowerCommand(Device2 device, int socketNumber, boolean on,
                                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(getBaseUrl() + (on ? "/subdevices/power_on" : "/subdevices/power_off"),
                new RequestParams().put("device_id", (int) device.gatewayId)
                        .put("id", device.deviceId)
                        .put("socket_number", socketNumber),
                listener, errorListener);
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }
}
