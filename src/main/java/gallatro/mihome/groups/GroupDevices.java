/*
 * Screen for choosing which devices belong to a group passed in the intent. It lists devices from
 * all of the user's gateways through a cursor-backed adapter, with the group's current members
 * preselected by device id. The save action posts the group id, its name and the selected ids to
 * the update endpoint. On success, deselected devices are removed from the local group and every
 * selected device is added. The screen then finishes, first opening the success screen unless it
 * was started with isFromDevice.
 */
package gallatro.mihome.groups;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Group2;
import app.device.GatewayDao;

import app.ui.DeviceSelectionAdapter;
import app.ui.MessageDialog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import gallatro.mihome.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupDevices extends AppCompatActivity {
	private DeviceSelectionAdapter adapter;
	/**
	 * Owned by this activity and closed in onDestroy.
	 */
	private Cursor cursor;
	private Group2 group;
	private ListView listView;
	/**
	 * Id of the save item that is added in code, matched in onOptionsItemSelected.
	 */
	private final int saveItemId = 92;
	private Set<Long> selectedIds = new HashSet<Long>();
	private boolean fromDevice = false;

	private void loadDevices() {

		// Get the listView ready for items and fetch them
		listView = (ListView) findViewById(R.id.listDevices);
		cursor = Device2.queryUsageCursor(GatewayDao.listByUser(VolleyApplication.getHelper().getUserId()));

		// Device ids of the current members, given to the adapter as the initial selection.
		Set<Integer> ids = new HashSet<Integer>();
		for (Device2 device : group.devices) {
			ids.add(device.deviceId);
		}

		adapter = new DeviceSelectionAdapter(this, cursor, true, group, ids);
		listView.setAdapter(adapter);
	}

	private void saveGroup() {

		// Show the busy view
		setProgressBarIndeterminateVisibility(true);

		// Set up the request to the API
		ApiRequests.ApiRequest createRequest = new ApiRequests.ApiRequest("https://api.devicecloud.example/api/v1/device_groups/update", new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {

				// Deconstruct the response
				ApiResponse r = new ApiResponse(response);
				setProgressBarIndeterminateVisibility(false);

				// Decide how to proceed based on the return code
				if (r.hasError()) {

					new MessageDialog(GroupDevices.this, r.message).show();

				} else {

					try {

						// Removals come first, then every selected id is added, including devices
						// that were already members.
						Set<Integer> selected = adapter.getSelection();

						for (Device2 dev : group.devices) {
							if (!selected.contains(dev.deviceId)) {
								dev.removeFromGroup(group);
							}
						}

						for (Integer id : adapter.getSelection()) {
							Device2 subDevice = DeviceDao.getDeviceByDeviceId((int) (id));
							subDevice.addToGroup(group);
						}

						// When started with isFromDevice, the screen just closes back to its
						// caller.
						if (!fromDevice) {
							Intent intent = new Intent(GroupDevices.this,
									GroupSuccess.class);
							startActivity(intent);
						}

						finish();


					} catch (Exception e) {
						new MessageDialog(GroupDevices.this, "Error when fetching the data").show();
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				new MessageDialog(GroupDevices.this, getString(R.string.server_error)).show();
			}
		}) {

			@Override
			public Map<String, String> getParams() {

				// The fields go into one JSON string under "params". For example, group 7 named
				// "Kitchen" with devices 3 and 5 selected sends params =
				// {"id":7,"name":"Kitchen","subdevice_ids":[3,5]}. Key order is not fixed.
				Map<String, Object> headers = new HashMap<String, Object>();

				headers.put("id", group.groupId);
				headers.put("name", group.name);

				JSONArray ids = new JSONArray();
				for (Integer id : adapter.getSelection()) {
					ids.put(id);
				}
				headers.put("subdevice_ids", ids);

				JSONObject params = new JSONObject(headers);

				Map<String, String> tail = new HashMap<String, String>();
				tail.put("params", params.toString());

				return tail;
			}
		};

		// Add the request for consideration
		VolleyApplication.getInstance().getRequestQueue().add(createRequest);

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	@Override
	protected void onDestroy() {
		// Closed only if still open, so a second close is avoided.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Call the parent's onCreate and attach the right layout
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_devices);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Requires extras holding a "group" parcel. A missing isFromDevice reads as false.
		group = getIntent().getExtras().getParcelable("group");
		fromDevice = getIntent().getExtras().getBoolean("isFromDevice");

		loadDevices();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_group_devices, menu);
		MenuItem save = menu.add(0, saveItemId, 0, getString(R.string.save));
		save.setIcon(R.drawable.ic_done);
		MenuItemCompat.setShowAsAction(save,
				MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle actions
		int id = item.getItemId();
		if (id == saveItemId) {
			saveGroup();
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
