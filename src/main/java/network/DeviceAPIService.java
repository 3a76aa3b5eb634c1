/*
 * Runs device-data API calls for callers that pass a command string and a ResultReceiver in an
 * Intent. onHandleIntent picks a fetch method by command. Each fetch builds an
 * ApiRequests.ApiRequest, adds it to the shared Volley queue from VolleyApplication, and binds the
 * receiver into its callbacks. On a response, the handler wraps the body in ApiResponse and either
 * sends an error code to the receiver or passes the parsed response and the receiver to a sync
 * task, which then does the reporting. On a network error, the handler sends a failure code
 * directly.
 */
package network;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Gateway;

import http.RequestParams;

import com.android.volley.VolleyError;

import session.SessionHelper;

import app.task.DeviceSyncTask;
import app.task.ItemSyncTask;
import app.task.LongIdSyncTask;
import app.task.ProfileSyncTask;
import app.task.SendCommandTask;
import app.task.ThermostatSyncTask;

import helpers.RequestHelper;

public class DeviceAPIService extends IntentService {

    public DeviceAPIService() {
        super("DeviceAPIService");
    }

    /**
     * IntentService handles queued intents one at a time on a worker thread. This method returns
     * as soon as the request is enqueued, so the service may stop before the callbacks run. The
     * callbacks are static and use only the captured receiver.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        ResultReceiver receiver = intent.getParcelableExtra("receiver");

        // A null command makes the string switch throw NullPointerException. An unrecognised
        // command matches no case, and nothing is sent to the receiver.
        String command = intent.getStringExtra("command");

        switch (command) {
            case "COMMAND_GET_GATEWAY_LIST":
                fetchDeviceList(receiver);
                break;

            case "COMMAND_GET_DEVICE_LIST":
                fetchSubdeviceList(receiver);
                break;

            case "COMMAND_GET_RELAY_LIST":
                fetchRelayList(receiver);
                break;

            case "COMMAND_GET_GROUP_LIST":
                fetchDeviceGroupList(receiver);
                break;

            case "COMMAND_GET_TRIGGER_LIST":
                // The id stays a String here. fetchTriggerList parses it, so a missing or
                // non-numeric extra throws NumberFormatException before any request is queued.
                String subDeviceId1 = intent.getStringExtra("deviceId");
                fetchTriggerList(subDeviceId1, receiver);
                break;

            case "COMMAND_GET_TIMER_LIST":
                String subDeviceId2 = intent.getStringExtra("deviceId");
                fetchTimerList(subDeviceId2, receiver);
                break;

            case "COMMAND_GET_NEST_THERMOSTAT_LIST":
                fetchNestThermostatList(receiver);
                break;

        }
    }

    /**
     * Result code 109 covers both an API error and a network failure, each sent with no bundle. On
     * success, ItemSyncTask does the reporting.
     */
    public void fetchDeviceList(ResultReceiver receiver) {
        ApiRequests.ApiRequest getDeviceListReq = new ApiRequests.ApiRequest(
                "https://lumo-hub.example/api/v1/devices/list",
                response -> onDeviceListResponse(receiver, response),
                error -> onDeviceListError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(getDeviceListReq));
    }

    /**
     * Reports on code 101: an API error sends bundle code 2 with the server message, and a network
     * error sends bundle code 1 with no message.
     */
    private void fetchSubdeviceList(ResultReceiver receiver) {
        ApiRequests.ApiRequest getSubDeviceListReq = new ApiRequests.ApiRequest(
                "https://lumo-hub.example/api/v1/subdevices/list",
                response -> onSubdeviceListResponse(receiver, response),
                error -> onSubdeviceListError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(getSubDeviceListReq);
    }

    private void fetchDeviceGroupList(ResultReceiver receiver) {
        ApiRequests.ApiRequest getDeviceListReq = new ApiRequests.ApiRequest(
                "https://lumo-hub.example/api/v1/device_groups/list",
                response -> onGroupListResponse(receiver, response),
                error -> onGroupListError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(getDeviceListReq));
    }

    /**
     * The auth token is read when the request is built, so the token current at that moment is
     * sent as the auth parameter.
     */
    private void fetchNestThermostatList(ResultReceiver receiver) {
        ApiRequests.ApiRequest getNestThermostatsReq = new ApiRequests.ApiRequest(
                "https://lumo-hub.example/api/v1/nest_thermostats/list",
                new RequestParams().put("auth", VolleyApplication.getHelper().getAuthToken()),
                response -> onNestThermostatListResponse(receiver, response),
                error -> onNestThermostatListError(receiver, error)
        );
        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(getNestThermostatsReq));
    }

    /**
     * A successful relay list reuses DeviceSyncTask with the extra "relays" argument. Failures of
     * either kind go out on code 113.
     */
    private void fetchRelayList(ResultReceiver receiver) {
        ApiRequests.ApiRequest getRelayListReq = new ApiRequests.ApiRequest("https://lumo-hub.example/api/v1/subdevices/relays",
                response -> onRelayListResponse(receiver, response),
                error -> onRelayListError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(getRelayListReq);
    }

    /**
     * The subdevice id is parsed to int for the request parameter. The success handler and
     * LongIdSyncTask get the original string.
     */
    private void fetchTriggerList(String deviceId, ResultReceiver receiver) {
        ApiRequests.ApiRequest getTriggerListReq = new ApiRequests.ApiRequest("https://lumo-hub.example/api/v1/triggers/list",
                new RequestParams().put("subdevice_id", Integer.parseInt(deviceId)),
                response -> onTriggerListResponse(receiver, deviceId, response),
                error -> onTriggerListError(receiver, error)
        );

        VolleyApplication.getInstance().getRequestQueue().add(getTriggerListReq);
    }

    private void fetchTimerList(String deviceId, ResultReceiver receiver) {
        // The device is looked up locally first because its type picks the endpoint. An id not in
        // the local store reports 105 without any request, the same code a network failure uses.
        Device2 device = DeviceDao.getDeviceByDeviceId(Long.parseLong(deviceId));

        if (device == null) {
            receiver.send(105, null);
            return;
        }

        String API_TIMERS_URL;
        // Only the exact type "fourgang" uses the multisocket timers endpoint; every other type
        // uses the plain timers endpoint.
        if (device.deviceType.equals("fourgang")) {
            API_TIMERS_URL = "https://lumo-hub.example/api/v1" + "/multisocket_timers/list";
        } else {
            API_TIMERS_URL = "https://lumo-hub.example/api/v1" + "/timers/list";
        }

        ApiRequests.ApiRequest getTimerListReq = new ApiRequests.ApiRequest(API_TIMERS_URL,
                new RequestParams().put("subdevice_id", Integer.parseInt(deviceId)),
                response -> onTimerListResponse(receiver, device, response),
                error -> onTimerListError(receiver, error)
        );
        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(getTimerListReq));
    }

    /**
     * Gateway.refreshNow runs here before parsing and also in onDeviceListError, so it runs on
     * every outcome of this request.
     */
    private static void onDeviceListResponse(ResultReceiver receiver, String response) {
        Gateway.refreshNow();

        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.hasError()) {
            receiver.send(109, null);
        } else {
            ItemSyncTask syncTask = new ItemSyncTask(receiver, apiResponse);
            syncTask.execute();
        }
    }

    private static void onSubdeviceListResponse(ResultReceiver receiver, String response) {
        Gateway.refreshNow();

        // a missing thermostat id is sent as null; store it as 0
        if (response.contains("\"nest_thermostat_id\":null")) {
            // Only the exact text with no spaces around the colon is matched. Every occurrence is
            // replaced, so each device in the list with a null id gets 0.
            response = response.replace("\"nest_thermostat_id\":null", "\"nest_thermostat_id\":0");
        }
        ApiResponse apiResponse = new ApiResponse(response);

        if (apiResponse.hasError()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", apiResponse.message);
            bundle.putInt("code", 2);
            receiver.send(101, bundle);
        } else {
            DeviceSyncTask syncTask = new DeviceSyncTask(receiver, apiResponse);
            syncTask.execute();
        }
    }

    private static void onGroupListResponse(ResultReceiver receiver, String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.hasError()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", apiResponse.message);
            bundle.putInt("code", 2);
            receiver.send(107, bundle);
        } else {
            ProfileSyncTask syncTask = new ProfileSyncTask(receiver, apiResponse);
            syncTask.execute();
        }
    }

    private static void onNestThermostatListResponse(ResultReceiver receiver, String response) {
        System.out.println("Starting onResponse " + System.currentTimeMillis());

        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.hasError()) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", 2);
            // Unlike the other handlers, the message here is the whole raw response body, not
            // apiResponse.message.
            bundle.putString("message", response);
            receiver.send(111, bundle);
        } else {
            ThermostatSyncTask syncTask = new ThermostatSyncTask(receiver, apiResponse);
            syncTask.execute();
        }
    }

    private static void onRelayListResponse(ResultReceiver receiver, String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.hasError()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", apiResponse.message);
            bundle.putInt("code", 2);
            receiver.send(113, bundle);
        } else {
            DeviceSyncTask syncTask = new DeviceSyncTask(receiver, apiResponse, "relays");
            syncTask.execute();
        }
    }

    /**
     * A successful timer list goes to SendCommandTask together with the Device2 found before the
     * request.
     */
    private static void onTimerListResponse(ResultReceiver receiver, Device2 device, String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.hasError()) {
            receiver.send(104, null);
        } else {
            SendCommandTask syncTask = new SendCommandTask(receiver, apiResponse, device);
            syncTask.execute();
        }
    }

    private static void onTriggerListResponse(ResultReceiver receiver, String subdeviceId, String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.hasError()) {
            // Code 102 marks an API error. A network failure on the same request reports 103
            // instead, so callers see two different codes for trigger failures.
            receiver.send(102, null);
        } else {
            LongIdSyncTask syncTask = new LongIdSyncTask(receiver, apiResponse, subdeviceId);
            syncTask.execute();
        }
    }

    private static void onGroupListError(ResultReceiver receiver, VolleyError error) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", 1);
        receiver.send(107, bundle);
    }

    private static void onNestThermostatListError(ResultReceiver receiver, VolleyError error) {
        // A network failure on the thermostat list also expires the session before code 111 is
        // sent with bundle code 1.
        SessionHelper.expireSession();

        Bundle bundle = new Bundle();
        bundle.putInt("code", 1);
        receiver.send(111, bundle);
    }

    private static void onRelayListError(ResultReceiver receiver, VolleyError error) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", 1);
        receiver.send(113, bundle);
    }

    private static void onDeviceListError(ResultReceiver receiver, VolleyError error) {
        Gateway.refreshNow();
        receiver.send(109, null);
    }

    private static void onSubdeviceListError(ResultReceiver receiver, VolleyError error) {
        Gateway.refreshNow();
        Bundle bundle = new Bundle();
        bundle.putInt("code", 1);
        receiver.send(101, bundle);
    }

    private static void onTimerListError(ResultReceiver receiver, VolleyError error) {
        receiver.send(105, null);
    }

    private static void onTriggerListError(ResultReceiver receiver, VolleyError error) {
        receiver.send(103, null);
    }
}
