/*
 * Shows the current user's devices and groups in a swipe-to-refresh list, backed by a database
 * cursor over the devices of the user's gateways, and lets a long press select one entry for
 * deletion through an action mode. Data is fetched by starting DeviceAPIService with a command
 * extra and the shared ChangeNotifier. Results return to onReceiveResult, which starts follow-up
 * fetches (a device list after result 106, timer and trigger lists per device after 100) and then
 * rebuilds the cursor. onResume attaches the receiver and the event bus and onPause detaches them.
 * setupViews must run before reloadDeviceList, which uses the adapter, list and refresh layout
 * without null checks.
 */
package app.devices;

import app.ui.MessageDialog;
import app.ui.DashboardAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gallatro.mihome.Dashboard;
import gallatro.mihome.R;
import gallatro.mihome.device.Device;
import gallatro.mihome.groups.Group;
import gallatro.mihome.setup_device.DeviceStep1;

import helpers.RequestHelper;

import session.SessionHelper;

import util.ChangeNotifier;
import http.RequestParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import network.ApiRequests;
import network.ApiResponse;
import network.DeviceAPIService;
import network.VolleyApplication;

import com.android.volley.VolleyError;
import com.squareup.otto.Subscribe;

import model.SubdeviceEvent;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Gateway;
import app.device.GatewayDao;
import app.device.Group2;
import app.device.GroupDao;
import app.device.NestDao;
import app.device.Thermostat;

public class DevicesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		ChangeNotifier.ChangeListener {
	private ListView listView;
	private DashboardAdapter adapter;
	private Cursor cursor;
	SwipeRefreshLayout refreshLayout;
	private ActionMode actionMode;
	/**
	 * Timer requests sent from result 100 that have not been answered yet; results 104 and 105
	 * each lower it by one.
	 */
	int pendingThermostatCount = 0;
	/**
	 * Trigger requests sent from result 100 that have not been answered yet; results 102 and 103
	 * each lower it by one.
	 */
	int pendingSensorCount = 0;
	/**
	 * Set after a delete, a pull-to-refresh or an empty gateway list. DevicesPagerFragment reads
	 * and clears it when the favourites page is shown, and then updates that page.
	 */
	boolean needsReload = false;
	boolean refreshRequested = false;
	/**
	 * Holds at most one "id:type" entry. The same set instance is handed to the DashboardAdapter
	 * in setupViews.
	 */
	private Set<String> selectedIds = new HashSet<String>();
	private int deletedCount;
	/**
	 * Put into every service intent. Its listener is this fragment from onResume to onPause, so
	 * only then do results reach onReceiveResult.
	 */
	private ChangeNotifier resultReceiver = new ChangeNotifier(
			new Handler());

	/**
	 * Posts one delete request for the device's id on the Volley queue. The reply is handled later
	 * by onDeleteResponse or onDeleteError.
	 */
	private void deleteSubdevice(final Device2 device) {
		ApiRequests.ApiRequest strReq = new ApiRequests.ApiRequest(
				"https://api.example/api/v1" + "/subdevices/delete",
				new RequestParams().put("id", device.deviceId),
				response -> onDeleteResponse(device, response),
				error -> onDeleteError(error));
		// Adding request to request queue
		VolleyApplication.getInstance().getRequestQueue().add(strReq);
	}

	/**
	 * An API error shows the server's message. Otherwise the device and its children are removed
	 * locally, the cursor is requeried if the user still has gateways, and a toast is shown before
	 * the list reloads. An exception during that local work shows a generic dialog instead.
	 */
	private void onDeleteResponse(Device2 device, String response) {
		ApiResponse apiResponse = new ApiResponse(response);
		Dialog errorDialog = null;
		if (apiResponse.hasError()) {
			errorDialog = new MessageDialog(getActivity(), apiResponse.message);
		} else {
			try {
				device.deleteWithChildren();
				ArrayList<Gateway> gateways = GatewayDao
						.listByUser(
                                VolleyApplication.getHelper().getUserId());
				if (!gateways.isEmpty()) {
					cursor.requery();
				}
				// The plural suffix comes from the number the user deleted: 1 gives "" and 2 gives
				// "s". It fills the format's second argument.
				String plural = "";
				if (deletedCount > 1) {
					plural = "s";
				}
				Toast.makeText(
						getActivity(),
						String.format(getString(R.string.device_deleted),
								deletedCount, plural), Toast.LENGTH_SHORT)
						.show();
				reloadDeviceList();
				// Returning here skips the dialog at the end, which is reached only on an API
				// error or an exception.
				return;
			} catch (final Exception e) {
				errorDialog = new MessageDialog(getActivity(),
						"Error when fetching the data");
			}
		}
		errorDialog.show();
	}

	/**
	 * Every network failure shows the same server_error text, and the details in the VolleyError
	 * are not shown.
	 */
	private void onDeleteError(VolleyError error) {
		Dialog errorDialog = new MessageDialog(getActivity(),
				getActivity().getString(R.string.server_error));
		errorDialog.show();
	}

	/**
	 * The row's kind is read from the second ":"-separated part of the tag on groupView or
	 * nestView. The chosen id goes through the shared helper, not an intent extra, so it must be
	 * set before the activity starts.
	 */
	private void onItemClick(AdapterView parent, View view, int position, long id) {
		if (view.findViewById(R.id.groupView) != null) {
			if (view.findViewById(R.id.groupView).getTag().toString()
					.split(":")[1].equals("group")) {
				// open group
				Intent intent = new Intent(getActivity(), Group.class);

                VolleyApplication.getHelper().setSelectedGroupId(id);
                startActivity(intent);
				return;
			}
		}

		Intent intent = null;
		if (view.findViewById(R.id.nestView) != null
				&& view.findViewById(R.id.nestView).getTag().toString()
					.split(":")[1].equals("nest")) {
			// open nest
			intent = new Intent(getActivity(), Device.class);
			// Nest thermostats and ordinary devices open the same Device activity, and only this
			// extra tells them apart.
			intent.putExtra("nestDevice", true);
		} else {
			// open device
			intent = new Intent(getActivity(), Device.class);
		}
        VolleyApplication.getHelper().setSelectedDeviceId(id);
        startActivity(intent);

	}

	/**
	 * Builds the "id:type" entry for the pressed row and highlights that row directly. Nest rows
	 * return true without being selected, so they take the long press but cannot be deleted. Every
	 * path returns true, so the press is consumed.
	 */
	private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		String id2 = String.valueOf(id);
		String type = "device";
		if (view.findViewById(R.id.groupView) != null && view.findViewById(R.id.groupView).getTag().toString().split(":")[1].equals("group")) {
			type = "group";
		} else if (view.findViewById(R.id.nestView) != null && view.findViewById(R.id.nestView).getTag().toString().split(":")[1].equals("nest")) {
			return true;
		}
		// Entries take the form "id:type", for example "42:group". SelectionCallback.onActionItemClicked splits them
		// again to choose how to delete.
		id2 += ":" + type;
		listView.invalidateViews();
		// only one item can be selected at a time
		selectedIds.clear();
		if (selectedIds.isEmpty()) {
			selectedIds.add(id2);
			view.findViewById(R.id.mLayout).setBackgroundResource(R.drawable.dashboard_rounded_selected);

			if (selectedIds.size() == 0) {
				actionMode.finish();
			} else if (actionMode != null) {
				actionMode.invalidate();
			} else {
				// The new mode is stored so later long presses reuse it. SelectionCallback.onDestroyActionMode sets
				// it back to null.
				actionMode = activity
						.startSupportActionMode(new SelectionCallback());
			}
			return true;
		} else {
			Toast.makeText(getActivity(), "You can only select one device", Toast.LENGTH_SHORT).show();
		}
		return true;

	}

	/**
	 * Drives the action mode that shows a single delete item titled with the selection count.
	 * Choosing the item deletes each selected entry according to its type, and finishing the mode
	 * then clears the selection in onDestroyActionMode.
	 */
	private final class SelectionCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItem actionItem = menu
					.add(getString(R.string.action_delete));
			actionItem.setIcon(R.drawable.ic_delete);
			// 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, so the delete icon appears in the bar when it
			// fits.
			MenuItemCompat.setShowAsAction(actionItem, 1);
			mode.setTitle(selectedIds.size()
					+ getString(R.string.action_selected));
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(selectedIds.size()
					+ getString(R.string.action_selected));
			// Returning false reports that the menu was not changed, but the title is still
			// refreshed with the current count.
			return false;
		}

		/**
		 * Passed to Group2.deleteGroup as the completion callback. It requeries the cursor and
		 * shows a toast whose plural suffix is chosen from deletedCount, in the same way as
		 * onDeleteResponse.
		 */
		private void onGroupsDeleted() {
			cursor.requery();
			String plural = "";
			if (deletedCount > 1) {
				plural = "s";
			}
			Toast.makeText(
					getActivity(),
					String.format(getString(R.string.group_deleted),
							deletedCount, plural), Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getTitle().equals(getString(R.string.action_delete))) {
				// Stored before the loop because mode.finish below clears selectedIds, while the
				// delete callbacks that read deletedCount arrive later.
				deletedCount = selectedIds.size();
				for (String thisId : selectedIds) {
					String[] split = thisId.split(":");
					if (split[1].equals("group")) {
						Group2.deleteGroup(GroupDao
								.findById(Long.valueOf(split[0])), 
								getActivity(), 
								() -> onGroupsDeleted());
					} else if (split[1].equals("nest")) {
						// nest entries are not deleted here
					} else {
						Device2 thisDevice = DeviceDao
								.getDeviceById(Long.valueOf(split[0]));
						deleteSubdevice(thisDevice);
					}
				}
				// Makes the favourites page update the next time it is shown.
				needsReload = true;
			}
			// Finishing for any item runs onDestroyActionMode, which clears the selection and the
			// actionMode field.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectedIds.clear();
			listView.invalidateViews();
			actionMode = null;
		}
	}

	/**
	 * Asks the service for the device list. The reply comes back through resultReceiver to
	 * onReceiveResult, where case 100 handles the devices.
	 */
	private void fetchDeviceList() {
		// Nothing is started when getActivity() returns null. The same holds for the other fetch methods.
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(Intent.ACTION_SYNC, null, activity,
					DeviceAPIService.class);
			/* Send extras to DeviceAPIService */
			intent.putExtra("receiver", resultReceiver);
			intent.putExtra("command", "COMMAND_GET_DEVICE_LIST");
			activity.startService(intent);
		}
	}

	/**
	 * Asks for the triggers of one device. Its reply, 102 on success or 103 on failure, lowers
	 * pendingSensorCount.
	 */
	private void fetchTriggerList(String rootDeviceId) {
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(Intent.ACTION_SYNC, null, activity,
					DeviceAPIService.class);
			/* Send extras to DeviceAPIService */
			intent.putExtra("receiver", resultReceiver);
			intent.putExtra("command",
					"COMMAND_GET_TRIGGER_LIST");
			intent.putExtra("deviceId", rootDeviceId);
			activity.startService(intent);
		}
	}

	private void fetchGroupList() {
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(Intent.ACTION_SYNC, null, activity,
					DeviceAPIService.class);
			/* Send extras to DeviceAPIService */
			intent.putExtra("receiver", resultReceiver);
			intent.putExtra("command", "COMMAND_GET_GROUP_LIST");
			activity.startService(intent);
		}
	}

	private void fetchNestThermostatList() {
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(Intent.ACTION_SYNC, null, activity,
					DeviceAPIService.class);
			/* Send extras to DeviceAPIService */
			intent.putExtra("receiver", resultReceiver);
			intent.putExtra("command",
					"COMMAND_GET_NEST_THERMOSTAT_LIST");
			activity.startService(intent);
		}
	}

	/**
	 * Asks for the timers of one device. Its reply, 104 on success or 105 on failure, lowers
	 * pendingThermostatCount.
	 */
	private void fetchTimerList(String rootDeviceId) {
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(Intent.ACTION_SYNC, null, activity,
					DeviceAPIService.class);
			/* Send extras to DeviceAPIService */
			intent.putExtra("receiver", resultReceiver);
			intent.putExtra("command",
					"COMMAND_GET_TIMER_LIST");
			intent.putExtra("deviceId", rootDeviceId);
			activity.startService(intent);
		}
	}

	@Override
	public void onPause() {
		// Undoes onResume. onResume attaches this fragment as receiver and change listener, and this detaches
		// both.
		resultReceiver.setListener(null);
		super.onPause();
		VolleyApplication.sharedHelper.unregister(this);
	}

	/** A pushed change to a device: the list shows the stored state again. */
	@Subscribe
	public void onSubdeviceEvent(SubdeviceEvent event) {
		reloadDeviceList();
	}

	@Override
	public void onResume() {
		super.onResume();

		resultReceiver.setListener(this);
		// Shows the stored data at once, before any fetch has answered.
		reloadDeviceList();
		VolleyApplication.sharedHelper.register(this);
	}

	/**
	 * refreshLayout is assigned only in setupViews, so it can still be null here.
	 */
	public void hideRefreshing() {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * The gateway request is always sent. The refresh flag only decides whether the spinner is
	 * forced on and whether needsReload is set.
	 */
	public void refreshGatewayList() {
		// refreshRequested is set by onRefresh(). It is consumed once here, so the spinner and needsReload
		// apply only to that request.
		if (refreshRequested) {
			if (!refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(true);
			}
			needsReload = true;
			refreshRequested = false;
		}

		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(Intent.ACTION_SYNC, null, activity,
					DeviceAPIService.class);
			/* Send extras to DeviceAPIService */
			intent.putExtra("receiver", resultReceiver);
			intent.putExtra("command",
					"COMMAND_GET_GATEWAY_LIST");
			activity.startService(intent);
		}
	}

	@Override
	public void onRefresh() {
		refreshRequested = true;
		((Dashboard) getActivity()).startPoller();
	}

	public SwipeRefreshLayout getRefreshLayout() {
		return refreshLayout;
	}

	/**
	 * Looks the views up in the activity, so it runs from onActivityCreated, after this fragment's
	 * layout is attached. It builds the cursor over the gateways' devices and an adapter that also
	 * gets the stored nest thermostats. Any exception is printed, and setup stops at that step.
	 */
	@SuppressLint("ResourceAsColor")
	public void setupViews() {
		try {
			refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_containerDev);
			refreshLayout.setOnRefreshListener(DevicesFragment.this);
			refreshLayout
					.setColorScheme(R.color.main_colour,
							R.color.secondary_colour, R.color.gray,
							android.R.color.holo_blue_bright);
			listView = (ListView) getActivity().findViewById(R.id.listView);
			listView.setEmptyView(getActivity().findViewById(R.id.emptyView));
			ArrayList<Gateway> gateways = GatewayDao
					.listByUser(VolleyApplication.getHelper()
							.getUserId());
			cursor = DeviceDao.getDevicesCursorForGateways(gateways);
			ArrayList<Thermostat> nestThermostats = NestDao
					.getAllDevices();
			adapter = new DashboardAdapter(getActivity(), cursor,
					true, selectedIds, getActivity(),
					nestThermostats);
			listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
			listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
			listView.setAdapter(adapter);
			refreshLayout.setRefreshing(false);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public void goToAddDevice(View view) {
		Intent intent = new Intent(getActivity(), DeviceStep1.class);
		startActivity(intent);

	}

	public void reloadNestThermostats() {
		fetchNestThermostatList();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupViews();
	}

	/**
	 * Builds a new cursor on every call from the gateways stored for the current user. When there
	 * are no gateways, the adapter is detached so the list's empty view shows, and needsReload is
	 * set. The spinner is stopped in both cases.
	 */
	public void reloadDeviceList() {
		ArrayList<Gateway> gateways = GatewayDao
				.listByUser(
                        VolleyApplication.getHelper().getUserId());
		if (!gateways.isEmpty()) {
			cursor = DeviceDao.getDevicesCursorForGateways(gateways);
			adapter.changeCursor(cursor);
			// Attaches the adapter again after an earlier call found no gateways and set it to
			// null.
			if (listView.getAdapter() == null) {
				listView.setAdapter(adapter);
			}
			listView.invalidateViews();
		} else {
			listView.setAdapter(null);
			needsReload = true;
		}
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_devices, container, false);
	}

	@Override
	public void onDestroyView() {
		// Closes the latest cursor only. Earlier cursors were replaced through changeCursor.
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroyView();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		FragmentActivity activity;
		String message;
		ProgressDialog dialog;
		// result codes sent by DeviceAPIService; a break reloads the list below
		switch (resultCode) {
		// Each timer or trigger request raises a pending counter. Unless no request is pending,
		// the list is not reloaded here but when the matching counter reaches zero. A null
		// resultData breaks and reloads at once.
		case 100:
			// Example: for one etrv and one motion device, both counters become 1 and two requests
			// go out. A 104 reply drops the timer counter to 0 and reloads, and a later 102 reply
			// drops the trigger counter to 0 and reloads again.
			if (resultData != null) {
				List<Device2> devices = resultData
						.getParcelableArrayList("devices");
				if (devices != null) {
					for (Device2 device : devices) {
						if (device.deviceType.equals("etrv")
								|| device.isThermostat()
								|| device.deviceType.equals("fourgang")) {
							pendingThermostatCount++;
							fetchTimerList(String.valueOf(device.deviceId));
						}
						if (device.deviceType.equals("open")
								|| device.deviceType.equals("motion")) {
							pendingSensorCount++;
							fetchTriggerList(String.valueOf(device.deviceId));
						}
					}
				}
				if (pendingThermostatCount != 0 || pendingSensorCount != 0) {
					return;
				}
			}
			break;
		// Codes 1 and 2 show the returned message, or server_error when there is none. Every other
		// case breaks and reloads the list.
		case 101:
			if (resultData != null) {
				int code = resultData.getInt("code");
				if (code == 1 || code == 2) {
					message = resultData.getString("message");
					if (message == null) {
						message = getActivity().getResources().getString(
								R.string.server_error);
					}
					activity = getActivity();
					dialog = new ProgressDialog(getActivity());
					RequestHelper.showErrorDialog(activity, message, dialog);
				}
			}
			break;
		case 102:
			pendingSensorCount--;
			if (pendingSensorCount != 0) {
				return;
			}
			break;
		case 103:
			// A failed trigger reply reloads only if it was the last one pending. It always shows
			// the error, and the return skips the reload at the end.
			pendingSensorCount--;
			if (pendingSensorCount == 0) {
				reloadDeviceList();
			}
			activity = getActivity();
			message = getActivity().getResources().getString(
					R.string.server_error);
			dialog = new ProgressDialog(getActivity());
			RequestHelper.showErrorDialog(activity, message, dialog);
			return;
		case 104:
			pendingThermostatCount--;
			if (pendingThermostatCount != 0) {
				return;
			}
			break;
		case 105:
			// Unlike 104, a failed timer reply reloads the list even while other timer requests
			// are pending.
			pendingThermostatCount--;
			RequestHelper.showErrorDialog(getActivity(), getActivity().getResources().getString(
					R.string.server_error), new ProgressDialog(getActivity()));
			break;
		// When isNotEmpty is true, only the device fetch starts. Otherwise the stored list is
		// shown first and the fetch starts after it.
		case 106:
			if (resultData != null && resultData.getBoolean("isNotEmpty")) {
				fetchDeviceList();
				return;
			}
			reloadDeviceList();
			fetchDeviceList();
			return;
		case 107:
			// Codes 1 and 2 show an error (the returned message is preferred) and then reload.
			// Code 3 reloads and fetches devices. Other codes do nothing, and a null resultData
			// just reloads.
			if (resultData != null) {
				int code = resultData.getInt("code");
				if (code == 1 || code == 2) {
					message = getActivity().getResources().getString(
							R.string.server_error);
					if (resultData.getString("message") != null) {
						message = resultData.getString("message");
					}
					activity = getActivity();
					dialog = new ProgressDialog(getActivity());
					RequestHelper.showErrorDialog(activity, message, dialog);
				} else {
					if (code == 3) {
						reloadDeviceList();
						fetchDeviceList();
					}
					return;
				}
			}
			break;
		case 108:
			reloadNestThermostats();
			return;
		case 109:
			activity = getActivity();
			message = getActivity().getResources().getString(
					R.string.server_error);
			dialog = new ProgressDialog(getActivity());
			RequestHelper.showErrorDialog(activity, message, dialog);
			return;
		case 110:
			// Works like 106, but fetches the group list.
			if (resultData != null && resultData.getBoolean("isNotEmpty")) {
				fetchGroupList();
				return;
			}
			reloadDeviceList();
			fetchGroupList();
			return;
		case 111:
			// Code 1 updates the drawer and reloads. Code 2 checks the message for "unauthorized"
			// case-insensitively: if found, the session expires and the drawer updates without a
			// dialog; any other message is shown. Both paths then reload and fetch groups. Code 3
			// reloads, and any other code or a null bundle does nothing.
			if (resultData != null) {
				int code = resultData.getInt("code");
				if (code == 1) {
					((Dashboard) getActivity()).updateDrawer();
					break;
				} else if (code == 2) {
					message = resultData.getString("message");
					if (message != null) {
						if (message.toLowerCase().contains("unauthorized".toLowerCase())) {
							SessionHelper.expireSession();
							((Dashboard) getActivity()).updateDrawer();
							reloadDeviceList();
							fetchGroupList();
							return;
						}
						RequestHelper.showErrorDialog(getActivity(), message, new ProgressDialog(getActivity()));
					}
					reloadDeviceList();
					fetchGroupList();
					return;
				} else if (code == 3) {
					break;
				}
			}
			return;
		case 218:
			// Redraws the rows from the current cursor without querying again.
			adapter.notifyDataSetChanged();
			return;
		case 219:
			adapter.notifyDataSetChanged();
			Toast.makeText(
					getActivity(),
					"Unable to set operating mode. Please try again later.",
					Toast.LENGTH_SHORT).show();
			return;
		default:
			return;
		}
		// Reached only through a break in the switch. Cases that return skip this reload.
		reloadDeviceList();

	}

}
