/*
 * Collects a name for a device and sends it to the server, either as the device label or as one
 * socket's label. When the activity holds no device, Done opens a progress dialog and
 * requestSubdevices polls the subdevice list. handleSubdeviceList stores any unseen device of the
 * wanted type, and saveDevice asks DeviceAPIService for a gateway refresh and then calls
 * sendLabelUpdate; a miss goes through retryConfirm back to polling. handleUpdateResponse writes
 * the label into the device and saves it, then either finishes on a rename or opens DeviceSuccess.
 * The name field, socketNumber and the shared device field are read at each step, so the text
 * present when a step runs is the text used.
 */
package gallatro.mihome.setup_device;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import util.ChangeNotifier;
import http.RequestParams;

import app.ui.MessageDialog;

import gallatro.mihome.Dashboard;
import gallatro.mihome.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Gateway;

import network.ApiRequests;
import network.ApiResponse;
import network.DeviceAPIService;
import network.VolleyApplication;

import org.json.JSONObject;

import helpers.RequestHelper;

/**
 * Names a device. With a device in the "deviceEntity" extra it relabels that device, or one of its
 * sockets. With a device type there instead, Done first polls the server until a new device of
 * that type appears, then sends the label.
 */
public class DeviceNew extends AppCompatActivity {
	/**
	 * Item id of the Done entry, which is added in code rather than from the menu resource.
	 */
	private final int DONE_MENU_ID = 96;
	/**
	 * Whether the name field holds any text; the menu shows Done only while this is true.
	 */
	private boolean hasName = false;
	private EditText nameField;
	private TextView statusText;
	private ProgressDialog progressDialog;
	private Device2 device;
	/**
	 * Set from the "rename" extra: a successful update then just finishes instead of opening
	 * DeviceSuccess.
	 */
	private boolean rename;
	/**
	 * Which socket's label to edit; both the -1 used for a missing extra and 0 mean the whole
	 * device.
	 */
	private int socketNumber = -1;

	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			int id = v.getId();

			if (hasFocus) {
				if (id == R.id.editDevice) {
					statusText.setVisibility(View.VISIBLE);
				}

			} else {
				// Losing focus hides the status text only when nothing was typed, so a filled-in
				// name keeps it visible.
				if (id == R.id.editDevice && nameField.getText().toString().isEmpty()) {
					statusText.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	private class NameWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {
			hasName = !nameField.getText().toString().isEmpty();
			// Rebuilding the menu makes onCreateOptionsMenu add or drop Done and copy the current
			// text into the device.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * Asks the server for the subdevice list, to find the new device of the type the "deviceEntity"
	 * extra names. Transport errors go straight to a retry.
	 */
	private void requestSubdevices() {
		final Tracker logger = ((VolleyApplication) getApplication())
			.getTracker();

		setProgressBarIndeterminateVisibility(true);
		final String deviceCategory = getIntent().getStringExtra("deviceEntity");

		ApiRequests.ApiRequest apiRequests = new ApiRequests.ApiRequest("https://home-hub.example/api/v1/subdevices/list",
			new RequestParams(),
			response -> {
				handleSubdeviceList(DeviceNew.this, deviceCategory, logger, response);
			},
			error -> onListError(error)
		);

		VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(apiRequests));
	}

	private void saveDevice(Device2 device) {
		progressDialog.dismiss();
		this.device = device;
		// From here device is non-null and named, so a later Done skips polling and onBackPressed
		// lets the user leave.
		this.device.name = nameField.getText().toString();

		Intent refreshAllIntent = new Intent(Intent.ACTION_SYNC, null, this, DeviceAPIService.class);
		refreshAllIntent.putExtra("receiver",
			new ChangeNotifier(new Handler()));
		refreshAllIntent.putExtra("command",
			"COMMAND_GET_GATEWAY_LIST");
		// Asks the service to run its gateway-list command alongside the label update that
		// follows.
		startService(refreshAllIntent);

		sendLabelUpdate();
	}

	private void goToDashboard() {
		Intent intent = new Intent(this, Dashboard.class);
		startActivity(intent);
		finish();
	}

	private boolean hasSocketNumber() {
		// True only for positive numbers; the -1 default and 0 both fail, so the whole-device
		// label is used.
		return socketNumber != -1 && socketNumber > 0;
	}

	private void handleSubdeviceList(Activity activity, String deviceCategory, Tracker logger,
									 String response) {
		// A null thermostat id is rewritten to 0 before the text is parsed, so each item carries a
		// number there.
		if (response.contains("\"nest_thermostat_id\":null")) {
			response = response.replace("\"nest_thermostat_id\":null",
				"\"nest_thermostat_id\":0");
		}

		Gateway.refreshNow();
		ApiResponse apiResponse = new ApiResponse(response);
		activity.setProgressBarIndeterminateVisibility(false);

		// A server-reported error ends polling: the dialog is dismissed and no retry is scheduled.
		if (apiResponse.hasError()) {
			progressDialog.dismiss();
			new MessageDialog(activity, apiResponse.message).show();
		} else {
			try {
				Device2 device = new Device2();
				boolean found = false;

				for (int i = 0; i < apiResponse.dataArray.length(); i++) {
					JSONObject item = apiResponse.dataArray.getJSONObject(i);

					int itemDeviceId = item.getInt("id");

					// Only ids absent from the local database and of the wanted type count as new.
					// Several matches all write into the one Device2 object, so the last match is
					// what saveDevice receives, though each is passed to saveIfAbsent.
					if (DeviceDao.getDeviceByDeviceId(itemDeviceId) == null &&
						item.getString("device_type").equals(deviceCategory)) {
						// optInt yields 0 for a missing field, so an absent power or sensor state
						// reads as off.
						boolean isOn = item.optInt("power_state") == 1;
						boolean isOn1 = item.optInt("power_state_1") == 1;
						boolean isOn2 = item.optInt("power_state_2") == 1;
						boolean isOn3 = item.optInt("power_state_3") == 1;
						boolean isOn4 = item.optInt("power_state_4") == 1;
						boolean isSensorOn = item.optInt("sensor_state") == 1;

						device.setPowerOn(isOn);
						device.isOn1 = isOn1;
						device.isOn2 = isOn2;
						device.isOn3 = isOn3;
						device.isOn4 = isOn4;
						device.isSensorOn = isSensorOn;
						device.isFavourite = true;
						device.deviceId = item.getInt("id");
						device.gatewayId = item.getInt("device_id");
						device.deviceType = item.getString("device_type");
						device.nestThermostatId = item.optInt("nest_thermostat_id");

						device.saveIfAbsent();

						found = true;
					}
				}

				if (found) {
					logger.send(
						new HitBuilders.EventBuilder().setCategory("Action").setAction("Successfully paired " + deviceCategory).build());
					saveDevice(device);
					return;
				}
			} catch (Exception e) {
				logger.send(
					new HitBuilders.EventBuilder().setCategory("Action").setAction("Error pairing " + deviceCategory).build());
				new MessageDialog(activity, "Error when fetching the data").show();
			}

			// Reached when no new device matched or parsing threw.
			retryConfirm();
		}
	}

	private void onListError(VolleyError error) {
		retryConfirm();
	}

	private void handleUpdateResponse(String response) {
		ApiResponse apiResponse = new ApiResponse(response);
		setProgressBarIndeterminateVisibility(false);

		Dialog dialog;

		if (apiResponse.hasError()) {
			dialog = new MessageDialog(this, apiResponse.message);
		} else {
			try {
				// The label goes into the local device only after the server accepted it, and is
				// then persisted.
				applyLabelToDevice();

				device.saveToDatabase();

				// A rename ends here. A first-time setup goes on to DeviceSuccess, passing on the
				// mobile-data flag (false when absent), and this activity stays on the back stack.
				if (rename) {
					finish();
					return;
				}
				Intent intent = new Intent(this, DeviceSuccess.class);
				intent.putExtra("com.gallatro.mihome.hadToChangeMobileDataSetting",
					getIntent().getBooleanExtra("com.gallatro.mihome.hadToChangeMobileDataSetting", false));
				startActivity(intent);
				return;
			} catch (Exception e) {
				// Any exception from applying or saving becomes a generic message instead of a
				// crash.
				dialog = new MessageDialog(this, "Error when fetching the data");
			}
		}

		dialog.show();
	}

	private void onUpdateError(VolleyError error) {
		// Update errors show a message but are not retried; tapping Done again resends, since
		// device is set by then.
		new MessageDialog(this, getString(R.string.server_error)).show();
	}

	private int confirmAttempts = 0;

	/**
	 * Polls again after 5 seconds, to give the gateway time to pair. Twenty retries after the first
	 * request make 21 requests in all, and the 21st failure shows the error and returns to the dashboard. The counter is never
	 * reset, so later Done taps share the same budget.
	 */
	private void retryConfirm() {
		System.out.println("Still not paired");

		confirmAttempts++;
		if (confirmAttempts > 20) {
			progressDialog.dismiss();
			new MessageDialog(this,
				"Could not confirm device. Reset the plug and try to set up again.", () -> {
				goToDashboard();
			}).show();
		} else {
			new Handler().postDelayed(() -> requestSubdevices(), 5000);
		}
	}

	private void sendLabelUpdate() {
		setProgressBarIndeterminateVisibility(true);

		ApiRequests.ApiRequest apiRequest = new ApiRequests.ApiRequest("https://home-hub.example/api/v1/subdevices/update",
			response -> handleUpdateResponse(response), error -> onUpdateError(error)) {

			@Override
			public Map<String, String> getParams() {
				// Reads nameField and socketNumber when called, not when the request is created.
				// For example, device 7 with socketNumber 2 and the text "Lamp" gives one field,
				// params, holding a JSON object with id 7 and socket2_label "Lamp". A socketNumber
				// above 4 passes hasSocketNumber but matches no case, so only the id is sent.
				Map<String, Object> map = new HashMap<>();
				Object body;

				map.put("id", device.deviceId);

				if (hasSocketNumber()) {
					switch (socketNumber) {
						case 1:
							map.put("socket1_label", nameField.getText().toString());
							break;
						case 2:
							map.put("socket2_label", nameField.getText().toString());
							break;
						case 3:
							map.put("socket3_label", nameField.getText().toString());
							break;
						case 4:
							map.put("socket4_label", nameField.getText().toString());
							break;
					}

				} else {
					map.put("label", nameField.getText().toString());
				}

				body = new JSONObject(map);

				Map<String, String> params = new HashMap<String, String>();
				params.put("params", body.toString());
				return params;
			}
		};

		VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(apiRequest));
	}

	private void applyLabelToDevice() {
		// While the user types in the new-pairing flow no device exists yet, so nothing is copied.
		if (device == null) {
			return;
		}

		// Chooses the same field that sendLabelUpdate's getParams sends, so the local copy matches
		// the request.
		if (hasSocketNumber()) {
			switch (socketNumber) {
				case 1:
					device.socket1Label = nameField.getText().toString();
					break;
				case 2:
					device.socket2Label = nameField.getText().toString();
					break;
				case 3:
					device.socket3Label = nameField.getText().toString();
					break;
				case 4:
					device.socket4Label = nameField.getText().toString();
					break;
			}

		} else {
			device.name = nameField.getText().toString();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	@Override
	public void onBackPressed() {
		// Leaving is blocked until the device object exists and has a non-null name. Typing sets
		// that name through applyLabelToDevice only when no socket is chosen.
		if (device == null || device.name == null) {
			Toast.makeText(this, "You need to select a name for your device", Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_new);

		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

		rename = getIntent().getBooleanExtra("rename", false);
		// A device type in the extra, not a device, means the new-pairing flow: it reads as null here.
		if (getIntent().hasExtra("deviceEntity")) {
			device = getIntent().getParcelableExtra("deviceEntity");
		} else {
			device = null;
		}

		socketNumber = getIntent().getIntExtra("socketNumber", -1);

		// The up arrow is offered only for an already-named device, which is the same condition
		// onBackPressed checks.
		if (device != null && device.name != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		nameField = (EditText) findViewById(R.id.editDevice);
		// The watcher is attached before setText below, so a prefilled "name" extra already sets
		// hasName and shows Done.
		nameField.addTextChangedListener(new NameWatcher());
		nameField.setOnFocusChangeListener(focusListener);
		nameField.setHint(getIntent().getStringExtra("hint"));
		nameField.setText(getIntent().getStringExtra("name"));

		statusText = (TextView) findViewById(R.id.textDevice);
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		String title;

		// For example "Socket" with socketNumber 2 gives the title "Socket, socket #2" and the
		// status "SOCKET, SOCKET #2". The else branch calls toUpperCase on the "deviceType" extra,
		// so that extra is needed outside socket renames.
		if (rename && hasSocketNumber()) {
			statusText.setText(String.format(Locale.getDefault(), "%s, socket #%d",
				getIntent().getStringExtra("deviceType"), socketNumber).toUpperCase());
			title = String.format(Locale.getDefault(), "%s, socket #%d",
				getIntent().getStringExtra("deviceType"), socketNumber);
		} else {
			statusText.setText(getIntent().getStringExtra("deviceType").toUpperCase());
			title = getIntent().getStringExtra("deviceType");
		}

		textTitle.setText(title);

		TextView exampleText = (TextView) findViewById(R.id.example);
		exampleText.setText(getIntent().getStringExtra("example"));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_device_new, menu);
		if (hasName) {
			// Runs on every menu rebuild, so each edit that leaves text is copied into the device
			// at once.
			applyLabelToDevice();
			MenuItem item;
			item = menu.add(0, DONE_MENU_ID, 0, getString(R.string.done)).setIcon(R.drawable.ic_done);
			MenuItemCompat.setShowAsAction(item, 5);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case DONE_MENU_ID:
				if (device == null) {
					// With no device yet, Done starts polling for the newly paired device; the
					// retries keep this dialog until a result dismisses it.
					progressDialog = ProgressDialog.show(this, "Contacting server", "Confirming device");
					requestSubdevices();
					return true;
				} else {
					// With a device already held, Done only resends the label.
					sendLabelUpdate();
				}

				return true;

			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
