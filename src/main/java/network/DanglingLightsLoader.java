/*
 * Lists the double light switches paired to the gateway picked for setup whose container holds
 * only one side, so the missing side can be added to it. It reads the gateway id from the stored
 * settings and fetches every subdevice from /subdevices/list. The half-filled containers go to
 * onLoaded as DanglingLight objects, and any failure goes to onError as a message.
 */
package network;

import androidx.core.util.Consumer;

import app.device.Gateway;
import app.device.GatewayDao;

import gallatro.mihome.setup_device.DoubleLight.DanglingLight;

import helpers.RequestHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the double light switches under the gateway chosen for setup that have only one side
 * paired: their other side can join the same container.
 */
public class DanglingLightsLoader {

    public static void loadDanglingLights(Consumer<ArrayList<DanglingLight>> onLoaded, Consumer<String> onError) {
        // The gateway is the local row chosen in the wizard; its deviceId is what the subdevices
        // below are matched against as device_id.
        Gateway gateway = GatewayDao.findById(VolleyApplication.getHelper().getGatewayId());
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + "/subdevices/list",
                response -> {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.hasError()) {
                        onError.accept(apiResponse.message);
                        return;
                    }
                    // container number -> a side in it; a container seen twice has both sides
                    LinkedHashMap<Integer, JSONObject> containers = new LinkedHashMap<>();
                    HashSet<Integer> full = new HashSet<>();
                    try {
                        for (int i = 0; i < apiResponse.dataArray.length(); i++) {
                            JSONObject item = apiResponse.dataArray.getJSONObject(i);
                            // put returns the item already stored for that container, so a
                            // non-null result marks a second side. With sides in containers 3, 3
                            // and 5, container 3 lands in full and only 5 stays dangling.
                            if (item.getString("device_type").equals("double_light") && item.getInt("device_id") == gateway.deviceId
                                    && containers.put(item.getInt("container_number"), item) != null) {
                                full.add(item.getInt("container_number"));
                            }
                        }
                    } catch (JSONException e) {
                        onError.accept(e.getMessage());
                        return;
                    }
                    ArrayList<DanglingLight> lights = new ArrayList<>();
                    // The map keeps containers in the order they were first seen, so the lights
                    // follow the server's list order.
                    for (Integer container : containers.keySet()) {
                        if (!full.contains(container)) {
                            lights.add(new DanglingLight(containers.get(container)));
                        }
                    }
                    onLoaded.accept(lights);
                },
                error -> onError.accept(String.valueOf(error.getMessage())));
        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(request));
    }
}
