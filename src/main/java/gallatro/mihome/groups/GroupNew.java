/*
 * Screen for entering a group name, either to create a new group or to rename the one passed in.
 * The "rename" extra picks the mode, and a passed group fills in the name field and the member
 * device ids. The Done action appears only while the name is non-empty. Create sends the name,
 * saves the returned group locally as a favourite, logs an event and opens device selection.
 * Rename sends the id, the new name and the unchanged device ids, then updates the local name and
 * closes.
 */
package gallatro.mihome.groups;

import app.device.Device2;
import app.device.Group2;
import app.device.GroupDao;

import app.ui.MessageDialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import gallatro.mihome.R;

import http.RequestParams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupNew extends AppCompatActivity {
	private final int doneItemId = 96;
	private EditText nameEdit;
	private TextView nameLabel;
	private TextView titleView;
	/**
	 * Filled from the passed group's devices in onCreate and sent as is on rename, so membership
	 * is kept.
	 */
	Set<Integer> deviceIds = new HashSet<Integer>();
	private Group2 group;
	/**
	 * Set by NameWatcher and read when the options menu is rebuilt.
	 */
	private boolean hasName = false;
	private Tracker messenger;
	/**
	 * Shows the floating label on focus. On losing focus it hides the label only if the field is
	 * empty, so typed text keeps it visible.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()) {
			case R.id.editGroup:
				if (hasFocus) {
					nameLabel.setVisibility(View.VISIBLE);
				} else if (nameEdit.getText().toString().isEmpty()){
					nameLabel.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
	private boolean renaming = false;

	/**
	 * Sends only the typed name. Device membership is chosen on the next screen.
	 */
	private void createGroup() {

		// Show the busy view
		setProgressBarIndeterminateVisibility(true);

		// Set up the request to the API
		ApiRequests.ApiRequest createRequest = new ApiRequests.ApiRequest("https://api.devicecloud.example/api/v1/device_groups/create", new RequestParams().put("name", nameEdit.getText().toString()), new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {

				// Deconstruct the response
				ApiResponse r = new ApiResponse(response);
				setProgressBarIndeterminateVisibility(false);

				// Decide how to proceed based on the return code
				if (r.hasError()) {

					new MessageDialog(GroupNew.this, r.message).show();

				} else {

					try {

						// Built from the server's id, user_id and name. A missing key throws and
						// ends in the generic dialog, before anything is saved.
						Group2 group = new Group2();
						group.groupId = r.dataObject.getInt("id");
						group.userId = r.dataObject.getInt("user_id");
						group.name = r.dataObject.getString("name");
						group.favourite = true;

						group.save();
						
						if (renaming) {
							finish();
							return;
						}
						
						// Track the event
						messenger.send(new HitBuilders.EventBuilder()
								.setCategory("Groups")
								.setAction("Group created")
								.build());
						
						// No isFromDevice extra is passed, so GroupDevices opens the success
						// screen after saving.
						Intent intent = new Intent(GroupNew.this,
								GroupDevices.class);
						intent.putExtra("group", group);
						startActivity(intent);

					} catch (Exception e) {
						new MessageDialog(GroupNew.this, "Error when fetching the data").show();
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				new MessageDialog(GroupNew.this, getString(R.string.server_error)).show();
			}
		});

		// Add the request for consideration
		VolleyApplication.getInstance().getRequestQueue().add(createRequest);

	}

	/**
	 * Uses the update endpoint with the existing device ids, so only the name changes.
	 */
	private void renameGroup() {

		// Show the busy view
		setProgressBarIndeterminateVisibility(true);

		// Set up the request to the API
		ApiRequests.ApiRequest renameRequest = new ApiRequests.ApiRequest("https://api.devicecloud.example/api/v1/device_groups/update", new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {

				// Deconstruct the response
				ApiResponse r = new ApiResponse(response);
				setProgressBarIndeterminateVisibility(false);

				// Decide how to proceed based on the return code
				if (r.hasError()) {

					new MessageDialog(GroupNew.this, r.message).show();

				} else {

					try {

						// The local name changes only after the server accepts it, using the
						// field's text at that moment.
						group.name = nameEdit.getText().toString();
						group.update();
						finish();

					} catch (Exception e) {
						new MessageDialog(GroupNew.this, "Error when fetching the data").show();
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				new MessageDialog(GroupNew.this, getString(R.string.server_error)).show();
			}
		}) {

			@Override
			public Map<String, String> getParams() {

				// For example, group 4 renamed to "Upstairs" with members 2 and 8 sends params =
				// {"id":4,"name":"Upstairs","subdevice_ids":[2,8]}.
				Map<String, Object> headers = new HashMap<String, Object>();

				headers.put("id", group.groupId);
				headers.put("name", nameEdit.getText().toString());

				JSONArray ids = new JSONArray();
				for (Integer id : deviceIds) {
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
		VolleyApplication.getInstance().getRequestQueue().add(renameRequest);

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_new);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get a tracker for analytics events
		messenger = ((network.VolleyApplication) getApplication()).getTracker();

		// Defaults to create mode when the extra is absent.
		renaming = getIntent().getBooleanExtra("rename", false);
		group = getIntent().getParcelableExtra("group");

		nameEdit = (EditText) findViewById(R.id.editGroup);
		nameLabel = (TextView) findViewById(R.id.textGroup);
		titleView = (TextView) findViewById(R.id.textTitle);

		// In create mode no group is passed, so deviceIds stays empty and the field starts blank.
		if (group != null) {
			for (Device2 device : group.devices) {
				deviceIds.add(device.deviceId);
			}
			nameEdit.setText(group.name);
		}

		// The title text changes once at least one group exists locally.
		if (GroupDao.loadAll().size() > 0) {
			titleView.setText("Enter Your Group Name");
		}

		nameEdit.addTextChangedListener(new NameWatcher());
		nameEdit.setOnFocusChangeListener(focusListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_group_new, menu);
		// Done appears only when the menu is built while the name is non-empty. NameWatcher
		// recomputes hasName and calls supportInvalidateOptionsMenu() after every edit.
		if (hasName) {
			MenuItem done = menu.add(0, doneItemId, 0, getString(R.string.done));
			done.setIcon(R.drawable.ic_done);
			MenuItemCompat.setShowAsAction(done,
					MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// The mode read in onCreate decides which request Done sends.
		if (id == doneItemId) {
			if (renaming) {
				renameGroup();
			} else {
				createGroup();
			}
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Typing "A" sets hasName to true and rebuilds the menu with Done, and clearing the field
	 * removes it. The text is not trimmed, so a name made only of spaces still counts.
	 */
	private class NameWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			hasName = !(nameEdit.getText().toString().isEmpty());
			supportInvalidateOptionsMenu();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

}
