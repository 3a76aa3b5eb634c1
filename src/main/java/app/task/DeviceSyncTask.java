/*
 * Reconciles the local device or relay table with a server reply on a background thread, then
 * reports to a ResultReceiver on the UI thread. Each JSON entry either updates the stored device
 * with the same id and type or builds a new one. Afterwards, stored devices whose ids are absent
 * from the reply are deleted with their children. The bundle's "msg" becomes the result code, and
 * any exception replaces success with a failure code plus "code" 3.
 */
package app.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Gateway;
import app.device.GatewayDao;
import network.ApiResponse;
import network.VolleyApplication;

import org.json.JSONObject;

public class DeviceSyncTask extends AsyncTask<Void, Integer, Bundle> {

    private ResultReceiver receiver;
    private ApiResponse requestData;
    private String type;

    public DeviceSyncTask(ResultReceiver receiver, ApiResponse requestData) {

        // Defaults the type to "devices", which selects gateway-scoped deletion and the 100
        // success code.
        this(receiver, requestData, "devices");
    }

    public DeviceSyncTask(ResultReceiver receiver, ApiResponse requestData, String type) {
        this.receiver = receiver;
        this.requestData = requestData;
        this.type = type;
    }

    @Override
    protected Bundle doInBackground(Void... voids) {

        Bundle bundle = new Bundle();
        ArrayList<Device2> devices;
        ArrayList<Gateway> userGateways;

        try {
            // Fetched before branching, so a failure here also takes the failure path; only the
            // "devices" path uses it, to choose which stored devices may be deleted.
            userGateways = GatewayDao.listByUser(VolleyApplication.getHelper().getUserId());

            // An empty "devices" reply reports 100 and deletes nothing. An empty "relays" reply
            // falls through, so every stored relay is deleted and 112 is sent.
            if (requestData.dataArray.length() == 0 && type.equals("devices")) {
                bundle.putInt("msg", 100);
            } else {
                devices = new ArrayList<>();
                for (int i = 0; i < requestData.dataArray.length(); i++) {

                    JSONObject deviceJson = requestData.dataArray.getJSONObject(i);
                    Device2 device = DeviceDao.getDeviceFromTable(deviceJson.getInt("id"), type);

                    if (device == null) {
                        device = Device2.fromJson(deviceJson, type);
                    } else {
                        device.applyJson(deviceJson, type);
                    }
                    devices.add(device);
                }

                // Find the devices which were not in the returned list and delete them.
                List<Device2> existingDevices = type.equals("devices") ? DeviceDao.getDevicesByGateways(userGateways) : DeviceDao.getDevicesFromTable("relays");
                // Each stored device is searched for linearly in the reply. Example: reply ids 4
                // and 7 against stored 4, 5 and 7 deletes only 5.
                for (Device2 existingDevice : existingDevices) {
                    boolean isDeleted = true;
                    deviceloop:
                    for (int i = 0; i < requestData.dataArray.length(); i++) {
                        if (requestData.dataArray.getJSONObject(i).getInt("id") == existingDevice.deviceId) {
                            isDeleted = false;
                            break deviceloop;
                        }
                    }
                    if (isDeleted) {
                        existingDevice.deleteWithChildren();
                    }
                }

                // Relays succeed with 112 and every other type with 100; the catch below mirrors
                // this with 113 and 101.
                bundle.putInt("msg", type.equals("relays") ? 112 : 100);
                bundle.putParcelableArrayList("devices", devices);
            }
        } catch (Exception e) {
            bundle.putInt("msg", type.equals("relays") ? 113 : 101);
            bundle.putInt("code", 3);
        }

        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle bundle) {

        // Runs on the UI thread. "msg" is the result code, and on success the bundle also carries
        // the "devices" list.
        receiver.send(bundle.getInt("msg"), bundle);
    }
}
