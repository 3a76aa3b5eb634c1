/*
 * Shows the user's favourite devices, groups and thermostats in a swipe-to-refresh list backed by
 * a database cursor, and keeps that list in step with server data. A swipe sets refreshRequested
 * and asks the hosting Dashboard to start its poller. Sync commands go to DeviceAPIService with
 * the shared ChangeNotifier as their receiver, and the result codes that come back in
 * onReceiveResult start further requests and redraw the list through updateList. Long clicks build
 * a set of "id:type" keys that drives a contextual action mode whose delete action clears the
 * favourite state of each selected row. Service results and event-bus events are wired up in
 * onResume and unwired in onPause.
 */
package app.devices;

import android.app.Activity;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.DashboardAdapter;

import gallatro.mihome.Dashboard;
import gallatro.mihome.R;
import gallatro.mihome.device.Device;
import gallatro.mihome.groups.Group;
import gallatro.mihome.setup_device.DeviceStep1;

import helpers.RequestHelper;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Gateway;
import app.device.GatewayDao;
import app.device.Group2;
import app.device.GroupDao;
import app.device.NestDao;
import app.device.Thermostat;

import util.ChangeNotifier;

import session.SessionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import network.DeviceAPIService;
import network.VolleyApplication;

import com.squareup.otto.Subscribe;

import model.SubdeviceEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own swipe listener and its own ChangeNotifier listener, so gestures and
 * service results both land in this class.
 */
public class FavouritesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ChangeNotifier.ChangeListener {

    private ListView listView;
    private DashboardAdapter adapter;
    private Cursor cursor;
    private ActionMode actionMode;

    /**
     * Each key is "<row id>:<type>", where the type is group, nest or device. The same set
     * instance is handed to DashboardAdapter in setupViews.
     */
    private Set<String> selectedKeys = new HashSet<>();

    /**
     * These count outstanding timer and trigger requests. Each request sent in case 100 adds one,
     * and result codes 104/105 and 102/103 take one away. Neither counter is reset between
     * device-list results.
     */
    int thermostatCount = 0;
    int sensorCount = 0;
    /**
     * Set by refreshData while serving a swipe, and by updateList when the user has no gateways.
     */
    boolean refreshPending = false;

    /**
     * Set by onRefresh and consumed by the next refreshData call, so only that call turns the
     * spinner on.
     */
    private boolean refreshRequested = false;

    /**
     * Passed as the "receiver" extra in every service intent. Results reach onReceiveResult only
     * while this fragment is set as its listener.
     */
    private ChangeNotifier resultReceiver = new ChangeNotifier(new Handler());

    SwipeRefreshLayout swipeRefreshLayout;

    private final class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The value 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, so the delete icon shows in the bar
            // when there is room.
            MenuItem item = menu.add(getString(R.string.action_delete)).setIcon(R.drawable.ic_delete);
            MenuItemCompat.setShowAsAction(item, 1);
            // The count is concatenated in front of the string; with 3 keys selected the title
            // starts with "3".
            mode.setTitle(selectedKeys.size() + getString(R.string.action_selected));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(selectedKeys.size() + getString(R.string.action_selected));
            // Returning false tells the framework the menu itself is unchanged; only the title is
            // refreshed. This runs when onItemLongClick invalidates the mode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // The delete item is added without an id, so it is recognised by its title.
            if (menuItem.getTitle().equals(getString(R.string.action_delete))) {
                for (Iterator<String> it = selectedKeys.iterator(); it.hasNext();) {
                    String key = it.next();
                    // For "12:group", parts[0] is "12" and parts[1] is "group". Keys built in
                    // onItemLongClick always have both parts.
                    String[] parts = key.split(":");
                    if (parts[1].equals("group")) {

                        Group2 group = GroupDao.findById(Long.valueOf(parts[0]));
                        group.favourite = false;
                        group.update();

                        // The suffix fills the plural placeholder. The count is the size of the
                        // whole selection, so the toast is shown once, for the last selected key.
                        String on = selectedKeys.size() > 1 ? "s" : "";
                        if (!it.hasNext()) Toast.makeText(getActivity(), String.format(getString(R.string.group_deleted_favourites), selectedKeys.size(), on), Toast.LENGTH_SHORT).show();


                    } else if (parts[1].equals("nest")) {
                        // Thermostats are looked up through NestDao, and here their loaded flag is
                        // cleared and stored.
                        Thermostat thermostat = NestDao.findDeviceById(Long.valueOf(parts[0]));
                        thermostat.loaded = false;
                        thermostat.update();

                        String on = selectedKeys.size() > 1 ? "s" : "";
                        if (!it.hasNext()) Toast.makeText(getActivity(), String.format(getString(R.string.group_deleted_favourites), selectedKeys.size(), on), Toast.LENGTH_SHORT).show();

                    } else {
                        // Any type other than group or nest is treated as a Device2 and written
                        // back with saveToDatabase.
                        Device2 device = DeviceDao.getDeviceById(Long.valueOf(parts[0]));
                        device.isFavourite = false;
                        device.saveToDatabase();

                        String on = selectedKeys.size() > 1 ? "s" : "";
                        if (!it.hasNext()) Toast.makeText(getActivity(), String.format(getString(R.string.device_deleted_favourites), selectedKeys.size(), on), Toast.LENGTH_SHORT).show();
                    }
                }

                // Runs once, after every selected key has been written, so the list is re-queried
                // a single time.
                updateList();
            }
            // Finishing the mode calls onDestroyActionMode, which clears the selection for any
            // item clicked, not just delete.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The adapter holds this same set, so rows must be redrawn after clearing to drop the
            // selected background. Nulling actionMode lets the next long click start a fresh mode.
            selectedKeys.clear();
            listView.invalidateViews();
            actionMode = null;
        }
    }

    /**
     * The row type comes from the tag on groupView or nestView, in the same "id:type" form. The
     * row id is stored in the shared helper as the selected group or device id before the screen
     * opens.
     */
    private void onItemClick(AdapterView l, View v, int position, long id) {
        Intent intent;
        if(v.findViewById(R.id.groupView) != null && v.findViewById(R.id.groupView).getTag().toString().split(":")[1].equals("group")) {
            intent = new Intent(getActivity(), Group.class);
            VolleyApplication.getHelper().setSelectedGroupId(id);
        } else if (v.findViewById(R.id.nestView) != null && v.findViewById(R.id.nestView).getTag().toString().split(":")[1].equals("nest")) {
            intent = new Intent(getActivity(), Device.class);
            // The same Device screen is opened for thermostats and plain devices; this extra tells
            // them apart.
            intent.putExtra("nestDevice", true);
            VolleyApplication.getHelper().setSelectedDeviceId(id);
        } else {
            intent = new Intent(getActivity(), Device.class);
            VolleyApplication.getHelper().setSelectedDeviceId(id);
        }

        startActivity(intent);
    }

    /**
     * Toggles one row in or out of the selection. For example, a first long click on device row 7
     * adds "7:device" and starts the action mode. A second long click on the same row removes the
     * key, and the empty set ends the mode.
     */
    private boolean onItemLongClick(AdapterView l, View v, int position, long id) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        String type = "device";
        if(v.findViewById(R.id.groupView) != null && v.findViewById(R.id.groupView).getTag().toString().split(":")[1].equals("group")) {
            type = "group";
        } else if (v.findViewById(R.id.nestView) != null && v.findViewById(R.id.nestView).getTag().toString().split(":")[1].equals("nest")) {
            type = "nest";
        }

        // Must keep the "id:type" form that onActionItemClicked splits on ':'.
        String key = String.valueOf(id) + ":" + type;

        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key);
            v.findViewById(R.id.mLayout).setBackgroundResource(R.drawable.dashboard_rounded);
        } else {
            selectedKeys.add(key);
            v.findViewById(R.id.mLayout).setBackgroundResource(R.drawable.dashboard_rounded_selected);
        }

        // Finishing here runs onDestroyActionMode, which also nulls actionMode.
        if (selectedKeys.size() == 0) {
            actionMode.finish();
            return true;
        }

        // Invalidating calls onPrepareActionMode, which updates the count in the title.
        if (actionMode != null) {
            actionMode.invalidate();
        } else {
            actionMode = activity.startSupportActionMode(new ActionModeCallback());
        }
        return true;
    }

    /**
     * Each request method sends a command only while the fragment is attached. A detached fragment
     * drops the request without any result coming back.
     */
    private void requestGatewayList() {
        Activity activity = getActivity();
        if(activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", resultReceiver)
                    .putExtra("command", "COMMAND_GET_GATEWAY_LIST");
            activity.startService(intent);
        }
    }

    private void requestDeviceList() {
        Activity activity = getActivity();
        if(activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", resultReceiver)
                    .putExtra("command", "COMMAND_GET_DEVICE_LIST");
            activity.startService(intent);
        }
    }

    /**
     * The device id travels as a string. The outcome returns as result code 102 or 103, which
     * settles sensorCount.
     */
    private void requestTriggerList(String deviceId) {
        Activity activity = getActivity();
        if(activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", resultReceiver)
                    .putExtra("command", "COMMAND_GET_TRIGGER_LIST")
                    .putExtra("deviceId", deviceId);
            activity.startService(intent);
        }
    }

    private void requestGroupList() {
        Activity activity = getActivity();
        if(activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", resultReceiver)
                    .putExtra("command", "COMMAND_GET_GROUP_LIST");
            activity.startService(intent);
        }
    }

    private void requestNestThermostatList() {
        Activity activity = getActivity();
        if(activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", resultReceiver)
                    .putExtra("command", "COMMAND_GET_NEST_THERMOSTAT_LIST");
            activity.startService(intent);
        }
    }

    private void requestTimerList(String deviceId) {
        Activity activity = getActivity();
        if(activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", resultReceiver)
                    .putExtra("command", "COMMAND_GET_TIMER_LIST")
                    .putExtra("deviceId", deviceId);
            activity.startService(intent);
        }
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public FavouritesFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setupViews finds views through the activity, so it runs once the activity has been
        // created.
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favourites, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set before the first redraw and is paired with setListener(null) in onPause.
        resultReceiver.setListener(this);

        // The list is re-read from the database each time the fragment resumes. Bus registration
        // makes the @Subscribe methods live only while the fragment is resumed.
        updateList();
        VolleyApplication.sharedHelper.register(this);
    }

    @Override
    public void onPause() {
        resultReceiver.setListener(null);
        super.onPause();

        // Balances the register call in onResume.
        VolleyApplication.sharedHelper.unregister(this);
    }

    @Override
    public void onDestroyView() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroyView();
    }

    /** A pushed change to a device: the list shows the stored state again. */
    @Subscribe
    public void onSubdeviceEvent(SubdeviceEvent event) {
        updateList();
    }

    /** A pushed device this phone does not have yet: it is stored (as a favourite) for the list. */
    @Subscribe
    public void onNewSubdevice(JSONObject subdevice) {
        try {
            Device2.fromJson(subdevice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The gateway list is always requested; the spinner is shown only when a swipe is waiting to
     * be served.
     */
    public void refreshData() {
        if (refreshRequested) {
            if(!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
            refreshPending = true;
            refreshRequested = false;
        }

        // This starts the chain: the gateway result codes 106/107 lead to requestDeviceList, whose
        // result leads to timer and trigger requests.
        requestGatewayList();
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void setupViews() {
        // Views are looked up through getActivity(), so they must already be in its hierarchy. Any failure
        // is printed, and fields not yet assigned stay unset.
        try {
            swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_containerFav);
            swipeRefreshLayout.setOnRefreshListener(this);

            swipeRefreshLayout.setColorScheme(R.color.main_colour, R.color.secondary_colour, R.color.gray,
                    android.R.color.holo_blue_bright);

            //Set list view
            listView = (ListView) getActivity().findViewById(R.id.listViewFav);

            //Set empty view
            listView.setEmptyView(getActivity().findViewById(R.id.emptyViewFav));

            //Get list data and adapter
            ArrayList<Gateway> gateways = GatewayDao.listByUser(VolleyApplication.getHelper().getUserId());
            // Devices come from a cursor filtered by the user's gateways, while Nest thermostats
            // are loaded as a separate list for the adapter.
            cursor = Device2.queryDevicesByLocation(gateways);
            ArrayList<Thermostat> nestThermostats = NestDao.getAllDevices();
            adapter = new DashboardAdapter(getActivity(), cursor, true, selectedKeys, getActivity(), nestThermostats);

            listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
            listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));

            //Assign adapter to list view
            listView.setAdapter(adapter);

            swipeRefreshLayout.setRefreshing(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // No fetch happens here directly. The cast requires the host activity to be a Dashboard.
        refreshRequested = true;
        ((Dashboard) getActivity()).startPoller();
    }

    public void reloadNestThermostats() {
        requestNestThermostatList();
    }

    public void goToAddDevice(View view) {
        Intent intent = new Intent(getActivity(), DeviceStep1.class);
        startActivity(intent);
    }

    /**
     * Depends on setupViews having set adapter, listView and swipeRefreshLayout. With no gateways
     * the list is detached instead of queried.
     */
    public void updateList() {
        ArrayList<Gateway> gateways = GatewayDao.listByUser(VolleyApplication.getHelper().getUserId());

        if (!gateways.isEmpty()) {
            cursor = Device2.queryDevicesByLocation(gateways);
            adapter.changeCursor(cursor);
            // The adapter is re-attached only if an earlier call with no gateways had set it to
            // null.
            if (listView.getAdapter() != adapter) listView.setAdapter(adapter);
            listView.invalidateViews();
        } else {
            // With a null adapter, ListView shows the empty view set in setupViews.
            listView.setAdapter(null);
            refreshPending = true;
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    // Result codes posted back by DeviceAPIService through the receiver
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        int statusCode;
        String serverMessage;

        // The codes are posted by DeviceAPIService. Codes not listed fall through to default and
        // are ignored.
        switch (resultCode) {
            case 100:
                if (resultData != null) {
                    List<Device2> devices = resultData.getParcelableArrayList("devices");

                    if (devices != null) {
                        for (Device2 device : devices) {
                            if (device.deviceType.equals("etrv") || device.isThermostat() ||
                                    device.deviceType.equals("fourgang")) {
                                // A device counts as thermostat-like if it is an "etrv", a
                                // "fourgang" or reports isThermostat; each one adds one pending
                                // timer request.
                                thermostatCount++;
                                requestTimerList(String.valueOf(device.deviceId));
                            }

                            if (device.deviceType.equals("open") || device.deviceType.equals("motion")) {
                                sensorCount++;
                                requestTriggerList(String.valueOf(device.deviceId));
                            }
                        }
                    }
                }
                updateList();
                break;
            case 101:
                if (resultData != null) {
                    statusCode = resultData.getInt("code");
                    if (statusCode == 1 || statusCode == 2) {
                        serverMessage = (resultData.getString("message") != null)
                                ? resultData.getString("message")
                                : getActivity().getResources().getString(R.string.server_error);
                        RequestHelper.showErrorDialog(getActivity(), serverMessage, new ProgressDialog(getActivity()));
                    }
                }
                updateList();
                break;
            case 102:
                // Codes 102 and 103 both settle one trigger request. For example, with two sensors
                // the count starts at 2: the first result leaves it at 1 with no redraw, and the
                // second reaches 0 and redraws.
                if (--sensorCount == 0) {
                    updateList();
                }
                break;
            case 103:
                if (--sensorCount == 0) {
                    updateList();
                }
                RequestHelper.showErrorDialog(getActivity(), getActivity().getResources().getString(R.string.server_error), new ProgressDialog(getActivity()));
                break;
            case 104:
                if (--thermostatCount == 0) {
                    updateList();
                }
                break;
            case 105:
                // Unlike 104, this decrements without checking for zero and redraws at once, after
                // the error dialog.
                thermostatCount--;
                RequestHelper.showErrorDialog(getActivity(), getActivity().getResources().getString(R.string.server_error), new ProgressDialog(getActivity()));
                updateList();
                break;
            case 106:
                // When "isNotEmpty" is true the redraw is skipped and the device list is requested
                // straight away. Otherwise the list is redrawn first.
                if (resultData != null && resultData.getBoolean("isNotEmpty")) {
                    requestDeviceList();
                } else {
                    updateList();
                    requestDeviceList();
                }
                break;
            case 107:
                if (resultData == null) {
                    updateList();
                    break;
                }
                // Codes 1 and 2 show the server message, falling back to server_error. Code 3
                // redraws and then requests devices. Any other code does nothing.
                statusCode = resultData.getInt("code");
                if (statusCode == 1 || statusCode == 2) {
                    serverMessage = (resultData.getString("message") != null)
                            ? resultData.getString("message")
                            : getActivity().getResources().getString(R.string.server_error);
                    RequestHelper.showErrorDialog(getActivity(), serverMessage, new ProgressDialog(getActivity()));
                    updateList();
                } else if (statusCode == 3) {
                    updateList();
                    requestDeviceList();
                }
                break;
            case 108:
                // 108 reloads the Nest list, while 109 only shows an error and leaves the list as
                // it is.
                reloadNestThermostats();
                break;
            case 109:
                RequestHelper.showErrorDialog(getActivity(), getActivity().getResources().getString(R.string.server_error), new ProgressDialog(getActivity()));
                break;
            case 110:
                // Same pattern as 106, but it goes on to request the group list.
                if (resultData != null && resultData.getBoolean("isNotEmpty")) {
                    requestGroupList();
                } else {
                    updateList();
                    requestGroupList();
                }
                break;
            case 111:
                // Code 1 refreshes the Dashboard drawer and the list. Code 3 only redraws.
                if (resultData != null) {
                    statusCode = resultData.getInt("code");
                    if (statusCode == 1) {
                        ((Dashboard) getActivity()).updateDrawer();
                        updateList();
                    } else if (statusCode == 2) {
                        String error = resultData.getString("message");
                        if (error != null) {
                            // The match ignores case. On an unauthorized message the session is
                            // expired and no error dialog is shown before the redraw and the group
                            // request.
                            if (error.toLowerCase().contains("unauthorized".toLowerCase())) {
                                SessionHelper.expireSession();
                                ((Dashboard) getActivity()).updateDrawer();
                                updateList();
                                requestGroupList();
                                return;
                            }
                            RequestHelper.showErrorDialog(getActivity(), error, new ProgressDialog(getActivity()));
                        }
                        updateList();
                        requestGroupList();
                    } else if (statusCode == 3) {
                        updateList();
                    }
                }
                break;
            default:
                break;
        }
    }
}
