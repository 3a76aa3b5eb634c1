/*
 * Reconciles stored gateways with the gateway list in a server reply on a background thread, then
 * reports to a ResultReceiver. An empty reply deletes every gateway listed for the current user.
 * Otherwise, each entry updates the gateway found by its id or fills a new one, and the user's
 * gateways missing from the reply are deleted. Both branches end with 108, while any exception
 * sends 109.
 */
package app.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;

import app.device.Gateway;
import app.device.GatewayDao;
import network.ApiResponse;
import network.VolleyApplication;

import org.json.JSONObject;

public class ItemSyncTask extends AsyncTask<Void, Integer, Bundle> {

    private ResultReceiver receiver;
    private ApiResponse requestData;

    public ItemSyncTask(ResultReceiver receiver, ApiResponse requestData) {
        this.receiver = receiver;
        this.requestData = requestData;
    }

    @Override
    protected Bundle doInBackground(Void... voids) {

        Bundle bundle = new Bundle();
        ArrayList<Gateway> userGateways;
        Gateway gw = null;

        try {
            if (requestData.dataArray.length() == 0) {
                 // Deletion in both branches is limited to the gateways GatewayDao lists for the
                 // user id from VolleyApplication's helper.
                 userGateways = GatewayDao.listByUser(VolleyApplication.getHelper().getUserId());
                for (int i=0; i < userGateways.size(); i++) {

                    gw = userGateways.get(i);
                    gw.delete();
                }
            } else {

                for (int i = 0; i < requestData.dataArray.length(); i++) {
                    JSONObject gatewayJson = requestData.dataArray.getJSONObject(i);
                    // A matching gateway is updated in place; an unmatched id gets a fresh Gateway
                    // filled by readFromJson.
                    gw = GatewayDao.findByDeviceId(gatewayJson.getInt("id"));
                    if (gw == null) {
                        gw = new Gateway();
                        gw.readFromJson(gatewayJson);
                    } else {
                        gw.updateFromJson(gatewayJson);
                    }
                }

                // Find the gateways which were not in the returned list and delete them.
                ArrayList<Gateway> existingGws = GatewayDao.listByUser(VolleyApplication.getHelper().getUserId());
                // Example: reply ids 4 and 7 against the user's gateways 4, 5 and 7 deletes only
                // gateway 5.
                for (Gateway existingGw : existingGws) {
                    boolean isDeleted = true;
                    gwloop:
                    for (int i = 0; i < requestData.dataArray.length(); i++) {
                        if (requestData.dataArray.getJSONObject(i).getInt("id") == existingGw.deviceId) {
                            isDeleted = false;
                            break gwloop;
                        }
                    }
                    if (isDeleted) {
                        existingGw.delete();
                    }
                }
            }
            // Reached from both branches, so an empty reply that removed every gateway also
            // reports 108.
            bundle.putInt("msg", 108);
        } catch (Exception e) {
            // A gateway entry without an id, or a failed database call, reports the failed sync.
            bundle.putInt("msg", 109);
        }

        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle bundle) {

        // Runs on the UI thread and sends "msg" as the result code, with a bundle holding nothing
        // else.
        receiver.send(bundle.getInt("msg"), bundle);
    }
}
