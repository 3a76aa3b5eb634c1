/*
 * Reconciles stored groups with the group list in a server reply on a background thread, then
 * reports to a ResultReceiver. Each entry updates the stored group with the same id through
 * updateNameFromJson, or creates and saves a new favourite group. Then every stored group whose id
 * is absent from the reply is deleted. Success sends 106, and any exception sends 107 with "code"
 * 3.
 */
package app.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;

import org.json.JSONObject;

import app.device.Group2;
import app.device.GroupDao;
import network.ApiResponse;

public class ProfileSyncTask extends AsyncTask<Void, Integer, Bundle> {

    private ResultReceiver receiver;
    private ApiResponse requestData;

    public ProfileSyncTask(ResultReceiver receiver, ApiResponse requestData) {
        this.receiver = receiver;
        this.requestData = requestData;
    }

    @Override
    protected Bundle doInBackground(Void... voids) {

        Bundle bundle = new Bundle();

        try {
            // An empty reply reports 106 without "isNotEmpty" and keeps every stored group, so
            // deletion happens only when the reply has entries.
            if (requestData.dataArray.length() == 0) {
                bundle.putInt("msg", 106);
            } else {
                for (int i = 0; i < requestData.dataArray.length(); i++) {

                    JSONObject groupJson = requestData.dataArray.getJSONObject(i);
                    Group2 group = GroupDao.findByGroupId(groupJson.getInt("id"));

                    if (group == null) {
                        group = new Group2();
                        group.groupId = groupJson.getInt("id");
                        group.userId = groupJson.getInt("user_id");
                        group.name = groupJson.getString("name");
                        // New groups start as favourites; the update branch sets no favourite
                        // flag.
                        group.favourite = true;
                        group.save();
                    } else {
                        group.updateNameFromJson(groupJson);
                    }
                }

                // Find the groups which were not in the returned list and delete them.
                List<Group2> existingGroups = GroupDao.loadAll();
                // loadAll checks every stored group whatever its userId, so any stored id missing
                // from the reply is deleted.
                for (Group2 existingGroup : existingGroups) {
                    boolean isDeleted = true;
                    groupLoop:
                    for (int i = 0; i < requestData.dataArray.length(); i++) {
                        if (requestData.dataArray.getJSONObject(i).getInt("id") == existingGroup.groupId) {
                            isDeleted = false;
                            break groupLoop;
                        }
                    }
                    if (isDeleted) {
                        existingGroup.delete();
                    }
                }

                bundle.putInt("msg", 106);
                // Lets the receiver tell this path from the empty-reply path, which sends the same
                // 106.
                bundle.putBoolean("isNotEmpty", true);
            }
        } catch (Exception e) {
            bundle.putInt("msg", 107);
            bundle.putInt("code", 3);
        }

        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle bundle) {

        // Runs on the UI thread and sends "msg" as the result code together with the bundle.
        receiver.send(bundle.getInt("msg"), bundle);
    }
}
