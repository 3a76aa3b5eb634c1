/*
 * Reconciles stored thermostats with a server reply on a background thread and reports the outcome
 * to a ResultReceiver. An empty reply deletes every stored thermostat. Otherwise, each entry is
 * matched by its "thermostat_id" string: a match is refreshed through loadFromJson, and a new
 * record is filled field by field and saved. Stored thermostats whose id is missing from the reply
 * are then deleted. Success sends 110, with "isNotEmpty" set only on the non-empty path, and any
 * exception sends 111 with "code" 3.
 */
package app.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;

import org.json.JSONObject;

import app.device.NestDao;
import app.device.Thermostat;
import session.SessionHelper;
import network.ApiResponse;

public class ThermostatSyncTask extends AsyncTask<Void, Integer, Bundle> {

    private ResultReceiver receiver;
    private ApiResponse requestData;

    public ThermostatSyncTask(ResultReceiver receiver, ApiResponse requestData) {
        this.receiver = receiver;
        this.requestData = requestData;
    }

    @Override
    protected Bundle doInBackground(Void... voids) {

        Bundle bundle = new Bundle();

        try {

            SessionHelper.getInstance();



            // Unlike ProfileSyncTask and the "devices" sync, an empty reply here clears the whole
            // table.
            if (requestData.dataArray.length() == 0) {

                ArrayList<Thermostat> deviceList = NestDao.getAllDevices();
                //Deleting all Nest Device From Database

                for (int i = 0; i < deviceList.size(); i++) {

                    Thermostat device = deviceList.get(i);
                    device.delete();
                }


                bundle.putInt("msg", 110);
            } else {

                for (int i = 0; i < requestData.dataArray.length(); i++) {

                    JSONObject thermostatJson = requestData.dataArray.getJSONObject(i);
                    // Matches by string equality on thermostat_id, the same key the deletion pass
                    // compares.
                    Thermostat device = NestDao.findDeviceByNestId(thermostatJson.getString("thermostat_id"));

                    if (device == null) {
                        device = new Thermostat();


                        // getString, getInt and getDouble throw when a key is missing or cannot be
                        // converted. That aborts the sync with 111, after earlier entries have
                        // already been saved.
                        device.thermostatId = thermostatJson.getString("thermostat_id");
                        device.nestThermostatId = thermostatJson.getInt("nest_thermostat_id");
                        device.name = thermostatJson.getString("name");
                        device.structureId = thermostatJson.getString("structure_id");
                        device.structureName = thermostatJson.getString("structure_name");
                        device.structureStatus = thermostatJson.getString("structure_status");
                        device.targetTemperature = thermostatJson.getDouble("target_temperature_c");
                        device.ambientTemperature = thermostatJson.getDouble("ambient_temperature_c");
                        // The opt calls tolerate absent keys: hvac_mode becomes an empty string,
                        // is_locked false, and both locked limits NaN.
                        device.hvacMode = thermostatJson.optString("hvac_mode");
                        device.isLocked = thermostatJson.optBoolean("is_locked");
                        device.lockedTempMin = thermostatJson.optDouble("locked_temp_min_c");
                        device.lockedTempMax = thermostatJson.optDouble("locked_temp_max_c");

                        device.loaded = true;

                        device.save();
                    } else {
                        device.loadFromJson(thermostatJson);
                    }
                }
                // Find the thermostats which were not in the returned list and delete them.
                ArrayList<Thermostat> existingDevices = NestDao.getAllDevices();
                for (Thermostat existingDevice : existingDevices) {
                    boolean isDeleted = true;
                    deviceloop:
                    for (int i = 0; i < requestData.dataArray.length(); i++) {
                        // Example: reply ids "a" and "b" against stored "a", "b" and "c" deletes
                        // only "c".
                        if (requestData.dataArray.getJSONObject(i).getString("thermostat_id").equals(existingDevice.thermostatId)) {
                            isDeleted = false;
                            break deviceloop;
                        }
                    }
                    if (isDeleted) {
                        existingDevice.delete();
                    }
                }

                bundle.putInt("msg", 110);
                // Only this path sets "isNotEmpty", so the receiver can tell it from the
                // empty-reply 110.
                bundle.putBoolean("isNotEmpty", true);

            }

        } catch (Exception e) {
            bundle.putInt("msg", 111);
            bundle.putInt("code", 3);
        }

        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle bundle) {

        // Runs on the UI thread and sends "msg" as the result code with the bundle.
        receiver.send(bundle.getInt("msg"), bundle);
    }
}
