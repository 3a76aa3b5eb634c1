/*
 * Applies the action array in a server reply to the given device through Timer2 on a background
 * thread. It then sends 104 on success, or 105 after any exception, to a ResultReceiver.
 */
package app.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.device.Device2;
import app.device.Timer2;
import network.ApiResponse;

public class SendCommandTask extends AsyncTask<Void, Integer, Bundle> {

    private ResultReceiver receiver;
    private ApiResponse requestData;
    private Device2 command;

    public SendCommandTask(ResultReceiver receiver, ApiResponse requestData, Device2 command) {
        this.receiver = receiver;
        this.requestData = requestData;
        this.command = command;
    }

    @Override
    protected Bundle doInBackground(Void... voids) {

        Bundle bundle = new Bundle();

        try {
            // Any exception from applying the actions is printed and then reported.
            Timer2.applyActions(command, requestData.dataArray);
            bundle.putInt("msg", 104);
        } catch (Exception e) {
            e.printStackTrace();
            // 105 tells the receiver that the actions could not be applied.
            bundle.putInt("msg", 105);
        }


        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle bundle) {

        // "msg" is the result code; the bundle carries nothing besides it.
        receiver.send(bundle.getInt("msg"), bundle);
    }
}
