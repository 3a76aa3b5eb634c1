/*
 * Shows the thermostat overrides of one subdevice, read from a local store that is kept in step
 * with a server. onCreate reads the "subdevice" extra and calls fetchOverrides, which asks the
 * server for the list, inserts or updates each returned override locally, deletes local ones of
 * this subdevice that the server no longer lists, then rebuilds the list from a fresh cursor. A
 * long click selects one row and starts an action mode whose delete item sends a delete request
 * per selected id; a successful delete removes the local row and fetches again. Tapping a row or
 * an add control opens NewOverride for a result, and RESULT_OK triggers another fetch.
 * progressDialog, cursor and selectedIds are shared by the request callbacks, the list and the
 * action mode.
 */
package gallatro.mihome.nest;

import app.ui.MessageDialog;
import app.ui.OverrideCursorAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;

import app.device.Device2;
import app.device.NestDao;
import app.device.NestOverride;

import gallatro.mihome.R;

import helpers.FontLoader;

import http.RequestParams;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ThermostatOverrides extends AppCompatActivity {
	/**
	 * Replaced by each deleteOverride or fetchOverrides call; callbacks dismiss whichever dialog
	 * is current at the time they run.
	 */
	ProgressDialog progressDialog;
	private ActionBar actionBar;
	private Device2 subdevice;
	private ListView listView;
	/**
	 * Owned by this activity: setupListView closes the previous cursor once the new adapter is
	 * set, and onDestroy closes the last one.
	 */
	private Cursor cursor;
	private OverrideCursorAdapter adapter;
	/**
	 * Matched in onActivityResult to decide whether to fetch again.
	 */
	private final int newOverrideRequestCode = 101;
	private ActionMode actionMode;
	/**
	 * A constant expression, which is what lets it serve as a case label in onOptionsItemSelected.
	 */
	private final int addMenuItemId = 92;
	/**
	 * The same set is passed to the adapter, so row highlighting and the action mode read one
	 * shared selection; onDestroyActionMode empties it.
	 */
	private Set<Long> selectedIds = new HashSet<Long>();

	private final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			MenuItemCompat.setShowAsAction(menu.add(getString(R.string.action_delete)).setIcon(R.drawable.ic_delete), 1);
			// The title is the selection count followed by a string resource, e.g. one selected id
			// gives "1" plus that text.
			final String action = selectedIds.size() + getString(R.string.action_selected);
			mode.setTitle(action);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			final String action = selectedIds.size() + getString(R.string.action_selected);
			mode.setTitle(action);
			// False tells the framework the menu was not changed; only the title is refreshed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// The delete item was added without an id, so it is recognised by its title.
			if (item.getTitle().equals(getString(R.string.action_delete))) {
				NestOverride override;
				for (Iterator<Long> iterator = selectedIds.iterator(); iterator.hasNext(); ) {
					Long id = iterator.next();
					// Each selected row id is looked up locally and gets its own server request.
					override = NestDao.findOverrideById(id);
					ThermostatOverrides.this.deleteOverride(override);
				}
			}
			// Finishing the mode runs onDestroyActionMode, which clears the selection.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectedIds.clear();
			// Redraws the rows so the selected-row background is dropped.
			listView.invalidateViews();
			// Nulled so the next long click starts a new action mode instead of invalidating a
			// finished one.
			actionMode = null;
		}
	}

	/**
	 * Sends the subdevice id and the override's server id; the local row is removed only after the
	 * server answers without an error.
	 */
	private void deleteOverride(final NestOverride override) {
		progressDialog = ProgressDialog.show(ThermostatOverrides.this, "Please wait...",
				"Contacting server", true);
		setProgressBarIndeterminateVisibility(true);

		ApiRequests.ApiRequest stringRequest = new ApiRequests.ApiRequest("https://smarthome.example/api/v1/thermostat_overrides/delete", new RequestParams()
				.put("subdevice_id", subdevice.deviceId)
				.put("id", override.overrideId),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					ApiResponse apiResponse = new ApiResponse(response);
					ThermostatOverrides.this.setProgressBarIndeterminateVisibility(false);
					if (apiResponse.hasError()) {
						Dialog d = new MessageDialog(ThermostatOverrides.this, apiResponse.message);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						d.show();
					}
					else {
						try {
							// Removes the local row, then redraws and requeries so the list stops
							// showing it.
							override.delete();
							listView.invalidateViews();
							cursor.requery();
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
						catch (Exception e) {
							// Any failure during local removal is reported, but the fetch below
							// still resyncs with the server.
							new MessageDialog(ThermostatOverrides.this, "Error when fetching the data").show();
						}
						fetchOverrides();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					// A network failure leaves local data as it was.
					Dialog d = new MessageDialog(ThermostatOverrides.this, ThermostatOverrides.this.getString(R.string.server_error));
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					d.show();
				}
			});
		VolleyApplication.getInstance().getRequestQueue().add(stringRequest);
	}

	private void setupListView() {
		listView = (ListView) findViewById(R.id.listView);
		// The old cursor is closed only after the new adapter is set, so the list is never left
		// bound to a closed cursor.
		Cursor oldCursor = cursor;
		cursor = NestOverride.queryOverridesBySubdevice(subdevice.deviceId);

		adapter = new OverrideCursorAdapter(this, cursor, true, selectedIds, this);
		listView.setAdapter(adapter);
		if (oldCursor != null) {
			oldCursor.close();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(ThermostatOverrides.this, NewOverride.class);
				// The clicked row's id goes under the key "deviceId", alongside the subdevice id.
				i.putExtra("deviceId", id);
				i.putExtra("subdeviceId", subdevice.deviceId);
				startActivityForResult(i, newOverrideRequestCode);
			}
		});

		// Only one override can be selected at a time
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				listView.invalidateViews();
				// Clearing before adding keeps at most one id in the set; invalidateViews above
				// redraws the other rows unhighlighted.
				selectedIds.clear();
				if (selectedIds.isEmpty()) {
					selectedIds.add(id);
					view.setBackgroundResource(R.drawable.item_device_selected);
					if (selectedIds.size() == 0) {
						actionMode.finish();
						return true;
					}
					else {
						// A running mode is invalidated so onPrepareActionMode refreshes its
						// title; otherwise a new mode is started.
						if (actionMode != null) {
							actionMode.invalidate();
						}
						else {
							actionMode = startSupportActionMode(new ActionModeCallback());
						}
						return true;
					}
				}
				else {
					Toast.makeText(ThermostatOverrides.this, "You can only select one group", Toast.LENGTH_SHORT).show();
					return true;
				}
			}
		});
		// Reruns onCreateOptionsMenu, whose add item depends on the new cursor having rows.
		invalidateOptionsMenu();
		if (listView.getCount() < 1) {
			findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.emptyView).setVisibility(View.GONE);
		}
	}

	private void applyFonts() {
		((Button) findViewById(R.id.btnAddOverride)).setTransformationMethod(null);
		((TextView) findViewById(R.id.overrideEmptyMsg)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf",
			this));
		((Button) findViewById(R.id.btnAddOverride)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf",
			this));
	}

	/**
	 * Each call shows its own progress dialog; it is dismissed in either callback.
	 */
	private void fetchOverrides() {

		progressDialog = ProgressDialog.show(ThermostatOverrides.this, "Please wait...",
				"Contacting server", true);
		ApiRequests.ApiRequest stringRequest = new ApiRequests.ApiRequest("https://smarthome.example/api/v1/thermostat_overrides/list", new RequestParams()
				.put("subdevice_id", subdevice.deviceId),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					ApiResponse apiResponse = new ApiResponse(response);
					if (apiResponse.hasError()) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						new MessageDialog(ThermostatOverrides.this, apiResponse.message).show();
						// On a server-reported error the list is still rebuilt from local data.
						setupListView();
						return;
					}
					try {
						JSONObject jsonNest;
						NestOverride override;
						for (int i=0; i<apiResponse.dataArray.length(); i++) {
							jsonNest = apiResponse.dataArray.getJSONObject(i);
							// Server rows are matched to local ones by the server "id"; unknown
							// ids become new records, known ones are updated through fromJson.
							override = NestDao.findOverrideByOverrideId(jsonNest.getInt("id"));
							if (override == null) {
								override = new NestOverride();
								override.overrideId = jsonNest.getInt("id");
								override.subdeviceId = jsonNest.getInt("subdevice_id");
								override.onTime = jsonNest.getString("start_time");
								override.offTime = jsonNest.getString("end_time");
								// The temperature is stored as text, e.g. 21.5 becomes "21.5".
								override.targetTemperature = String.valueOf(jsonNest.getDouble("target_temperature"));
								override.setDaysFromBitmask(jsonNest.getInt("days_active"));
								override.save();
							}
							else {
								override.fromJson(jsonNest);
							}
						}

						// Remove local overrides that the server no longer lists
						boolean deleted;
						for (NestOverride o : NestDao.getAllOverrides()) {
							// Only overrides of this subdevice start as candidates for deletion,
							// so other subdevices' overrides are never removed here. Example:
							// local ids 3 and 5, response lists only 3, so 5 is deleted.
							deleted = o.subdeviceId == subdevice.deviceId;
							for (int i=0; i<apiResponse.dataArray.length(); i++) {
								if (apiResponse.dataArray.getJSONObject(i).getInt("id") == o.overrideId) {
									deleted = false;
									break;
								}
							}
							if (deleted) {
								o.delete();
							}
						}
						setupListView();
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					setupListView();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					new MessageDialog(ThermostatOverrides.this, ThermostatOverrides.this.getString(R.string.server_error)).show();

				}
			});
		VolleyApplication.getInstance().getRequestQueue().add(stringRequest);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	public void goToAddOverride(View view) {
		// Unlike a row click, no row id is passed, only the subdevice id.
		Intent i = new Intent(this, NewOverride.class);
		i.putExtra("subdeviceId", subdevice.deviceId);
		startActivityForResult(i, newOverrideRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed NewOverride leaves the list unchanged.
		if (requestCode == newOverrideRequestCode && resultCode == Activity.RESULT_OK) {
			fetchOverrides();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nest_overrides);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.nest_overrides_screen_title);

		// Every request reads subdevice.deviceId, so this extra must be present.
		subdevice = getIntent().getParcelableExtra("subdevice");
		applyFonts();
		fetchOverrides();
	}

	@Override
	protected void onDestroy() {
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_nests, menu);
		// The add item appears only when at least one override exists.
		if (cursor != null && cursor.getCount() > 0) {
			MenuItemCompat.setShowAsAction(menu.add(0, addMenuItemId, 0, getString(R.string.nest_to_follow_title_screen)).setIcon(
				R.drawable.add), 5);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case addMenuItemId:
				Intent i = new Intent(this, NewOverride.class);
				i.putExtra("subdeviceId", subdevice.deviceId);
				startActivityForResult(i, newOverrideRequestCode);
				return true;
			// This case has no return, so after onBackPressed the call also reaches super.
			case android.R.id.home:
				onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
