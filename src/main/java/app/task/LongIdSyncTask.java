/*
 * Applies the alert array from a server reply to one stored device, found by parsing the
 * constructor's id string as a long. It then sends 102 on success, or 103 on any exception, to a
 * ResultReceiver on the UI thread.
 */
package app.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.device.AlertTrigger;
import app.device.Device2;
import app.device.DeviceDao;
import network.ApiResponse;

public class LongIdSyncTask extends AsyncTask<Void, Integer, Bundle> {

    private ResultReceiver receiver;
    private ApiResponse requestData;
    private String id;

    public LongIdSyncTask(ResultReceiver receiver, ApiResponse requestData, String id) {
        this.receiver = receiver;
        this.requestData = requestData;
        this.id = id;
    }

    @Override
    protected Bundle doInBackground(Void... voids) {

        Bundle bundle = new Bundle();

        try {
            // A non-numeric or null id makes parseLong throw, and the sync then reports failure.
            Device2 device = DeviceDao.getDeviceByDeviceId(Long.parseLong(id));
            AlertTrigger.applyAlerts(device, requestData.dataArray);
            bundle.putInt("msg", 102);
        } catch (Exception e) {
            bundle.putInt("msg", 103);
        }


        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle bundle) {

        // The receiver gets "msg" as its result code with the same bundle.
        receiver.send(bundle.getInt("msg"), bundle);
    }
}
