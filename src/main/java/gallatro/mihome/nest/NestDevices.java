/*
 * Lets the user pick which thermostat a valve follows, from Nest thermostats and the account's own
 * thermostats read through one union cursor. onCreate loads the valve, runs the query and finds
 * the row matching the original ids in the intent. The adapter is handed this activity, whose
 * getSelectedPosition gives that row. A tap sends the choice to the server and, only on a reply
 * without error, copies it onto the valve, saves it locally, returns RESULT_OK and closes. The
 * click handler and the adapter share the cursor, which onDestroy closes.
 */
package gallatro.mihome.nest;

import app.database.DatabaseHelper;
import app.device.Device2;
import app.device.DeviceDao;
import app.ui.MessageDialog;
import app.ui.NestDeviceCursorAdapter;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

import http.RequestParams;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

/**
 * Chooses the thermostat a radiator valve follows: a Nest thermostat or one of the account's own
 * thermostats. A tap stores the choice on the server (a tap on the followed one stops following),
 * then the screen closes.
 */
public class NestDevices extends AppCompatActivity {
    private Cursor cursor;
    private Device2 valve;
    /**
     * Set in onCreate to the last matching row; stays -1 when no row matches the original ids.
     */
    private int selectedPosition = -1;

    /** The row of the thermostat followed now; -1 when none is. */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Reads the row the cursor stands on, so callers must move the cursor first; Nest rows carry
     * the literal 'nest' as deviceType.
     */
    private boolean isThermostat() {
        return cursor.getString(cursor.getColumnIndex("deviceType")).equals("thermostat");
    }

    private void onThermostatClick(AdapterView<?> parent, View view, int position, long id) {
        cursor.moveToPosition(position);
        // Nest rows carry nest_devices.device_id, the id the server's subdevice keeps.
        int followId = position == selectedPosition ? 0 : cursor.getInt(cursor.getColumnIndex("device_id"));
        // Only one of the two ids can be non-zero: tapping an unselected account thermostat with
        // device_id 42 sends nest 0 and thermostat 42, and tapping the selected row sends both as
        // 0.
        final int nestId = isThermostat() ? 0 : followId;
        final int thermostatId = isThermostat() ? followId : 0;

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://hub.example/api/v1/subdevices/update",
                new RequestParams()
                        .put("id", valve.deviceId)
                        .put("nest_thermostat_id", nestId)
                        .put("gallatro_thermostat_id", thermostatId),
                response -> onFollowResponse(nestId, thermostatId, response),
                error -> new MessageDialog(this, getString(R.string.server_error)).show());

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private void onFollowResponse(int nestId, int thermostatId, String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.hasError()) {
            new MessageDialog(this, apiResponse.message).show();
            return;
        }
        // The local copy changes only after the server accepts, so an error leaves the valve as it
        // was.
        valve.nestThermostatId = nestId;
        valve.brandThermostatId = thermostatId;
        valve.saveToDatabase();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nest_devices);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        valve = DeviceDao.getDeviceByDeviceId(getIntent().getIntExtra("deviceId", 0));
        long originalNestDeviceId = getIntent().getLongExtra("originalNestDeviceId", -1);
        int originalThermostatId = getIntent().getIntExtra("originalGallatroThermostatDeviceId", -1);

        cursor = DatabaseHelper.getDatabase().rawQuery("select _id, name, structure_name, 'nest' as deviceType, device_id from nest_devices"
                + " union all select _id, name, '' as structure_name, deviceType, device_id from devices where deviceType = 'thermostat'", null);
        while (cursor.moveToNext()) {
            // Account thermostats are matched by device_id, Nest rows by their local _id, so the
            // two original ids come from different columns.
            if (isThermostat() ? cursor.getInt(cursor.getColumnIndex("device_id")) == originalThermostatId
                    : cursor.getLong(cursor.getColumnIndex("_id")) == originalNestDeviceId) {
                selectedPosition = cursor.getPosition();
            }
        }

        ListView listView = (ListView) findViewById(R.id.listview_nestdevices);
        listView.setAdapter(new NestDeviceCursorAdapter(this, cursor, false, this));
        listView.setOnItemClickListener(this::onThermostatClick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }
}
