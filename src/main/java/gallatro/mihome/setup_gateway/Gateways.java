/*
 * Lists the current user's gateways in one of two modes chosen by the "fromDevice" extra. In
 * management mode it first fetches the server's list and brings the local store in line with it,
 * then loads the list; a tap opens GatewayRename, and the menu item starts GatewayStep1 to add a
 * gateway. In picker mode it loads stored data only; a tap selects an online gateway, and the
 * Select item saves its id in the helper and opens the screen named by the "destination" extra.
 * loadGateways, onActivityResult and onDestroy share the cursor field, replacing or closing it.
 */
package gallatro.mihome.setup_gateway;

import app.device.Gateway;
import app.device.GatewayDao;
import app.ui.GatewayCursorAdapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.android.volley.Response;

import helpers.RequestHelper;

import gallatro.mihome.R;
import gallatro.mihome.setup_device.DeviceAddChooseType;
import gallatro.mihome.setup_device.DeviceAddPlugIn;
import gallatro.mihome.setup_device.DeviceStep2;
import gallatro.mihome.setup_device.adapter.AdapterStep1;
import gallatro.mihome.setup_device.home_monitor.HomeMonitorStep1;
import gallatro.mihome.setup_device.relay.RelayStep1;
import gallatro.mihome.setup_device.sensors.clicker.ClickerStep1;
import gallatro.mihome.setup_device.sensors.motion.MotionStep1;
import gallatro.mihome.setup_device.sensors.open.OpenStep1;
import gallatro.mihome.setup_device.wifi_adapter.WiFiAdapterStep1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import network.ApiRequests.ApiRequest;
import network.ApiResponse;
import network.VolleyApplication;

import org.json.JSONObject;

public class Gateways extends AppCompatActivity
{

	/**
	 * Cursor behind the list adapter; closed before each reload and in onDestroy.
	 */
	private Cursor cursor;
	private Set<String> selectedNames = new HashSet<String>();
	private GatewayCursorAdapter adapter;
	private ListView groupsList;
	/**
	 * Passed to the adapter on every reload.
	 */
	private Set<Long> selectedIds = new HashSet<Long>();
	private boolean fromDevice = false;
	/**
	 * -1 means nothing is selected; the picker's Select item and continueToDestination both depend
	 * on this.
	 */
	private long selectedGatewayId = -1;
	/**
	 * Position of the selected row, exposed through getSelectedIndex; the adapter is handed this
	 * activity.
	 */
	private int selectedIndex = -1;
	private final int doneMenuId = 92;
	private ActionBar actionBar;
	int lastPosition = 0;

	/**
	 * Rebuilds the adapter from a fresh query and also decides whether to jump into setup or
	 * auto-select.
	 */
	private void loadGateways()
	{

		// Creating ListView
		groupsList = (ListView) findViewById(R.id.listGroups);
		// Closes the previous cursor before replacing it, since this runs again after every sync.
		if(cursor != null) cursor.close();
		cursor = Gateway.queryCurrentUser();
		// The final adapter flag follows fromDevice, so rows can be drawn differently in picker
		// mode.
		if(fromDevice)
		{
			adapter=new GatewayCursorAdapter(this, cursor, true, selectedIds, this, true);
		}
		else
		{
			adapter=new GatewayCursorAdapter(this, cursor, true, selectedIds, this, false);
		}
		groupsList.setOnItemClickListener((parent, v, position, id) -> onGroupClicked(parent, v, position, id));
		groupsList.setAdapter(adapter);

		// With no gateways stored, setup of a new one starts at once; this screen stays
		// underneath.
		if(cursor.getCount() == 0) {
			Intent myIntent;
			myIntent = new Intent(Gateways.this, GatewayStep1.class);
			startActivity(myIntent);
		}
		else if(cursor.getCount() == 1 && cursor.moveToFirst()
				&& !Gateway.findById(cursor.getLong(cursor.getColumnIndex("_id"))).isOffline()) {
			selectedIndex = 0;
			selectedGatewayId = cursor.getLong(cursor.getColumnIndex("_id"));
			invalidateOptionsMenu();
		}
	}

	// Success Listener
	private Response.Listener<String> syncGateways = response ->
	{
		// Called on both the success path and the failure path before any local data is touched.
		Gateway.refreshNow();
		ApiResponse apiResponse = new ApiResponse(response);
		// A server-reported error leaves stored data as it is and just shows it.
		if (apiResponse.hasError())
		{
			loadGateways();
			return;
		}
		else
		{
			try{
				// An empty server list means the user has none left, so every locally stored
				// gateway for the user is deleted.
				if(apiResponse.dataArray.length() == 0)
				{
					ArrayList<Gateway> deviceList = GatewayDao.listByUser(VolleyApplication.getHelper().getUserId());
					for(int i = 0; i < deviceList.size(); i++)
					{
						deviceList.get(i).delete();
					}
				}
				else
				{
					for(int i = 0; i < apiResponse.dataArray.length(); i++)
					{
						JSONObject device = apiResponse.dataArray.getJSONObject(i);
						// Matched by server id: an unknown id becomes a new Gateway filled by
						// readFromJson, and a known one is refreshed with updateFromJson.
						Gateway gateway1 = GatewayDao.findByDeviceId(new Long(device.getInt("id")));
						if(gateway1 == null)
						{
							gateway1 = new Gateway();
							gateway1.readFromJson(device);
						}
						else
						{
							gateway1.updateFromJson(device);
						}
					}

					// Remove locally stored gateways that the server no longer lists
					ArrayList<Gateway> deviceList = GatewayDao.listByUser(VolleyApplication.getHelper().getUserId());
					for(int i = 0; i < deviceList.size(); i++)
					{
						Gateway savedDevice = deviceList.get(i);
						boolean toRemove = true;
						// Scans the whole server array for each stored gateway; for example, with
						// server ids 5 and 7 and stored deviceIds 5 and 9, only the one with 9 is
						// deleted.
						for(int j = 0; j < apiResponse.dataArray.length(); j++)
						{
							if(apiResponse.dataArray.getJSONObject(j).getInt("id") == savedDevice.deviceId)
							{
								toRemove = false;
								break;
							}
						}
						if(toRemove)
						{
							savedDevice.delete();
						}
					}
				}
				loadGateways();
			} catch (Exception ex){
				loadGateways();
			}
		}
	};

	// Fail listener
	private Response.ErrorListener errorLoadingGateways = error ->
	{
		Gateway.refreshNow();
		loadGateways();
	};

	// helper methods
	private void onGroupClicked(AdapterView<?> parent, View view, int position, long id)
	{
		// In picker mode an offline gateway is refused with a toast; otherwise the selection is
		// recorded, the menu is rebuilt and rows are redrawn.
		if(fromDevice) {
			Gateway gateway = Gateway.findById(id);
			if(gateway.isOffline()){
				Toast.makeText(this, String.format(Locale.getDefault(), "Gateway \"%s\" is inactive", gateway.name), Toast.LENGTH_SHORT).show();
				return;
			}
			selectedGatewayId = id;
			selectedIndex = position;
			invalidateOptionsMenu();
			adapter.notifyDataSetChanged();
		}
		else {
			// In management mode a tap opens renaming for that gateway.
			openRename(id);
		}
	}

	private void openRename(long gatewayId)
	{
		Intent intent = new Intent(this, GatewayRename.class);
		intent.putExtra("gatewayId", gatewayId);
		// Request code 101 pairs with onActivityResult, which requeries after a successful rename.
		startActivityForResult(intent, 101);
	}

	private void continueToDestination()
	{
		// The chosen gateway is stored app-wide before the next setup screen starts.
		VolleyApplication.getHelper().setGatewayId(selectedGatewayId);

		Intent intent;
		String destination = this.getIntent().getStringExtra("destination");
		switch (destination) {
			// Both light types share DeviceAddChooseType and pass the destination on as
			// "deviceType".
			case "light":
			case "double_light":
				intent = new Intent(Gateways.this, DeviceAddChooseType.class);
				intent.putExtra("deviceType", destination);
				break;

			case "AdapterStep1":
				intent = new Intent(Gateways.this, AdapterStep1.class);
				break;

			case "ClickerStep1":
				intent = new Intent(Gateways.this, ClickerStep1.class);
				break;

			case "MotionStep1":
				intent = new Intent(Gateways.this, MotionStep1.class);
				break;

			case "OpenStep1":
				intent = new Intent(Gateways.this, OpenStep1.class);
				break;

			case "RelayStep1":
				intent = new Intent(Gateways.this, RelayStep1.class);
				break;

			case "HomeMonitorStep1":
				intent = new Intent(Gateways.this, HomeMonitorStep1.class);
				break;

			case "WiFiAdapterStep1":
				intent = new Intent(Gateways.this, WiFiAdapterStep1.class);
				break;

			case "DeviceStep2":
				intent = new Intent(Gateways.this, DeviceStep2.class);
				break;

			// Any other destination goes to DeviceAddPlugIn with the value passed on as
			// "deviceType".
			default:
				intent = new Intent(Gateways.this, DeviceAddPlugIn.class);
				intent.putExtra("deviceType", destination);
				break;
		}
		startActivity(intent);
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(newBase);
	}

	/**
	 * Success goes to syncGateways and failure to errorLoadingGateways, and both end in
	 * loadGateways.
	 */
	public void fetchGateways()
	{
		ApiRequest fetch = new ApiRequest(
				"https://devicecloud.example/api/v1/devices/list",
				syncGateways,
				errorLoadingGateways
		);

		VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(fetch));
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * A successful rename requeries, so the list shows the new name.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
		if (requestCode == 101) // IF requesting gateway rename
		{
			if (resultCode == RESULT_OK) {
				cursor = Gateway.queryCurrentUser();
				adapter.changeCursor(cursor);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Releases the cursor when the screen is destroyed.
		if(cursor != null) cursor.close();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateways);

		// Decides the mode for the whole lifetime of the screen.
		fromDevice = this.getIntent().getBooleanExtra("fromDevice", false);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Picker mode shows the header and lists stored gateways without asking the server.
		if (fromDevice)
		{
			actionBar.setTitle(R.string.select_gateway);
			((RelativeLayout) findViewById(R.id.gateways_header_tv)).setVisibility(View.VISIBLE);
			loadGateways();
		}
		else
		{
			actionBar.setTitle(R.string.title_activity_gateways);
			fetchGateways();
		}
	}

	/**
	 * Both modes reuse doneMenuId: in picker mode it is Select and appears only after a choice, in
	 * management mode it is always Add.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_groups, menu);
		MenuItem menuItem;
		if (fromDevice && selectedGatewayId != -1)
		{
			menuItem = menu.add(Menu.NONE, doneMenuId, Menu.NONE, getString(R.string.select_gateway));
			menuItem.setIcon(R.drawable.ic_done);
			MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		else if (!fromDevice)
		{
			menuItem = menu.add(Menu.NONE, doneMenuId, Menu.NONE, getString(R.string.add_gateway));
			menuItem.setIcon(R.drawable.add);
			MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == doneMenuId)
		{
			// In picker mode with nothing selected the item does nothing but still counts as
			// handled.
			if (fromDevice)
			{
				if (selectedGatewayId != -1)
				{
					continueToDestination();
				}
			}
			else
			{
				Intent myIntent;
				myIntent = new Intent(Gateways.this, GatewayStep1.class);
				startActivity(myIntent);
			}
			return true;
		}
		else if (itemId == android.R.id.home)
		{
			// The up arrow behaves like the back key.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
