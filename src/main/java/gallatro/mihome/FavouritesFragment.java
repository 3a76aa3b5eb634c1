/*
 * A fragment that lists the user's favourite devices, groups and Nest thermostats and keeps that
 * list in step with the database, background sync results and bus events. A database cursor feeds
 * a DevicesCursorAdapter. Taps open a detail screen, and long presses build a selection that a
 * contextual action mode can remove from favourites. Sync requests go to DeviceAPIService with a
 * command string and this fragment's result receiver. onReceiveResult reads the numeric result
 * codes, chains further requests and refreshes the list. The Otto bus subscriptions patch visible
 * rows in place when a device notification or subscription payload arrives.
 */
package gallatro.mihome;

import adapters.DevicesCursorAdapter;
import adapters.SwitchButton;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import db.entities.Device;
import db.entities.DeviceDataHelper;
import db.entities.Gateway;
import db.entities.GatewayDataHelper;
import db.entities.GroupDataHelper;
import db.entities.Nest;
import db.entities.NestDataHelper;

import gallatro.mihome.groups.Group;
import gallatro.mihome.nest.NestUtils;
import gallatro.mihome.setup_device.DeviceStep1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import network.DeviceAPIService;
import network.MyResultReceiver;
import network.Notification;
import network.VolleyApplication;

import org.json.JSONObject;

import utils.Utils;

public class FavouritesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener , MyResultReceiver.Receiver {

    private DevicesCursorAdapter mAdapter;
    private Cursor mCursor;
    private ListView mListView;
    private ActionMode mActionMode;
    /**
     * Keys of the rows currently long-pressed, each "<id>:<type>" with type "device", "group" or
     * "nest". The same set instance is handed to the adapter, so clearing or changing it here
     * changes what the adapter sees.
     */
    private Set<String> mSelectedType = new HashSet<>();
    SwipeRefreshLayout swipeLayout;
    /**
     * Outstanding timer and alert requests launched from a code 100 device list; the list is
     * refreshed only when the matching counter falls back to zero.
     */
    int numberTimers = 0;
    int numberAlerts = 0;
    /**
     * Set when a refresh was requested by swipe or when no gateway exists; it is not read anywhere
     * in this class.
     */
    boolean has_changed = false;
    /**
     * True between a swipe gesture and the next getGateways call, which consumes it to show the
     * spinner.
     */
    private boolean isRefreshing = false;
    /**
     * Passed in every service intent as "receiver"; results are posted through a Handler created
     * on the thread that builds the fragment.
     */
    private MyResultReceiver mReceiver = new MyResultReceiver(new Handler());

    public static FavouritesFragment newInstance(String subreddit, String user) {
        return new FavouritesFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results reach onReceiveResult only while resumed; onPause detaches the receiver again.
        mReceiver.setReceiver(this);
        updateListView();
        // Registering here and unregistering in onPause limits both @Subscribe methods to the time
        // the fragment is in the foreground.
        VolleyApplication.bus.register(this);
    }

    @Override
    public void onPause() {
        mReceiver.setReceiver(null);
        super.onPause();
        VolleyApplication.bus.unregister(this);
    }

    @Override
    public void onDestroy() {
        // Handing the adapter a null cursor lets it drop the cursor it holds; the null check
        // covers a fragment whose initListView failed or never ran.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /**
     * Requires initListView to have run first, because it uses mAdapter, mListView and swipeLayout
     * without null checks. onActivityCreated does this before the first onResume. With at least
     * one gateway for the current user it requeries favourites and swaps the cursor; with none it
     * detaches the adapter so the empty view shows.
     */
    public void updateListView() {
        ArrayList<Gateway> g = GatewayDataHelper.getGateway(VolleyApplication.getSettings().getUser());
        if (!g.isEmpty()) {
            mCursor = Device.getFavouritesCursor(g);
            mAdapter.changeCursor(mCursor);
            // The adapter may have been detached by the empty-gateway branch on an earlier call,
            // so it is reattached here.
            if (mListView.getAdapter() == null) {
                mListView.setAdapter(mAdapter);
            }
            mListView.invalidateViews();
        }
        else {
            mListView.setAdapter(null);
            has_changed=true;
        }
        // Stops the spinner in both branches, so every refresh path that ends here also ends a
        // pull-to-refresh.
        swipeLayout.setRefreshing(false);
    }

    /**
     * Looks views up through the activity, so the fragment layout must already be attached, which
     * onActivityCreated guarantees. Any exception in setup is printed and swallowed, leaving
     * fields possibly null.
     */
    public void initListView() {
        try {
            swipeLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_containerFav);
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorScheme(R.color.main_colour,
                    R.color.secondary_colour,
                    R.color.gray,
                    android.R.color.holo_blue_bright);

            mListView = (ListView) getActivity().findViewById(R.id.listViewFav);
            mListView.setEmptyView(getActivity().findViewById(R.id.emptyViewFav));

            ArrayList<Gateway> gateway1 = GatewayDataHelper.getGateway(VolleyApplication.getSettings().getUser());
            mCursor = Device.getFavouritesCursor(gateway1);

            final ArrayList<Nest> nestsArray = NestDataHelper.getNestsArray();
            mAdapter = new DevicesCursorAdapter(getActivity(), mCursor, true, mSelectedType, getActivity(), nestsArray);

            // Row type comes from the tag of a marker view, "<something>:group" or
            // "<something>:nest". The row id is stored in settings before the matching activity
            // starts. For example, a group row with id 7 stores group 7 and opens Group.
            mListView.setOnItemClickListener((parent, view, position, id) -> {

                Intent intent;
                // The second part of the colon-split tag decides the type; a row with no groupView
                // or nestView falls through to the plain device branch.
                if (view.findViewById(R.id.groupView) != null && view.findViewById(R.id.groupView).getTag().toString().split(":")[1].equals("group")) {
                    intent = new Intent(getActivity(), Group.class);
                    VolleyApplication.getSettings().setGroup(id);
                }
                else if (view.findViewById(R.id.nestView) != null && view.findViewById(R.id.nestView).getTag().toString().split(":")[1].equals("nest")) {
                    intent = new Intent(getActivity(), gallatro.mihome.device.Device.class);
                    intent.putExtra("nestDevice", true);
                    VolleyApplication.getSettings().setDevice(id);
                }
                else {
                    intent = new Intent(getActivity(), gallatro.mihome.device.Device.class);
                    VolleyApplication.getSettings().setDevice(id);
                }

                startActivity(intent);
            });

            // A long press toggles the row in or out of the selection and repaints its background,
            // then starts, refreshes or ends the action mode to match.
            mListView.setOnItemLongClickListener((parent, view, position, id) -> {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                String type = "device";
                if(view.findViewById(R.id.groupView) != null &&
                        view.findViewById(R.id.groupView).getTag().toString().split(":")[1].equals("group"))
                    type = "group";
                else if (view.findViewById(R.id.nestView) != null &&
                        view.findViewById(R.id.nestView).getTag().toString().split(":")[1].equals("nest"))
                    type = "nest";

                // Type is part of the key because a device, a group and a nest can share the same
                // numeric id; "5:group" and "5:device" are separate selections.
                String key = String.valueOf(id) + ":" + type;
                if(mSelectedType.contains(key)){
                    mSelectedType.remove(key);
                    view.findViewById(R.id.mLayout).setBackgroundResource(R.drawable.dashboard_rounded);
                }
                else{
                    mSelectedType.add(key);
                    view.findViewById(R.id.mLayout).setBackgroundResource(R.drawable.dashboard_rounded_selected);
                }
                // Deselecting the last row ends the mode; onDestroyActionMode then clears the set
                // and nulls mActionMode.
                if(mSelectedType.size() == 0) {
                    mActionMode.finish();
                    return true;
                }
                // Invalidating makes onPrepareActionMode run again, which rewrites the "N
                // selected" title with the new count.
                if (mActionMode != null) {
                    mActionMode.invalidate();
                } else {
                    mActionMode = activity.startSupportActionMode(new AnActionModeOfEpicProportions());
                }
                return true;
            });
            mListView.setAdapter(mAdapter);
            swipeLayout.setRefreshing(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRefresh() {
        // Only records that the user pulled; the Dashboard's checkState decides what happens next,
        // and getGateways later reads this flag.
        isRefreshing = true;
        ((Dashboard) getActivity()).checkState();
    }

    public void launchSyncFlow() {
        launchSyncNest();
    }

    /**
     * Turns a pending swipe into a visible spinner once, clears the flag, then always asks the
     * service for the gateway list.
     */
    public void getGateways() {
        if (isRefreshing == true) {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }

            has_changed = true;
            isRefreshing = false;
        }
        FavouritesFragment.this.launchIntent();
    }

    /**
     * Every launch method checks getActivity first, so a request made while detached is silently
     * dropped.
     */
    private void launchIntent() {
        final Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", mReceiver).putExtra("command", "COMMAND_GET_GATEWAY_LIST");
            activity.startService(intent);
        }
    }

    public void disableSwipeRefreshAnimation() {
        swipeLayout.setRefreshing(false);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeLayout;
    }

    /**
     * Starts the sync chain by asking for Nest thermostats; later result codes in onReceiveResult
     * move on to groups, then devices.
     */
    private void launchSyncNest() {
        final Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", mReceiver).putExtra("command", "COMMAND_GET_NEST_THERMOSTAT_LIST");
            activity.startService(intent);
        }
    }

    private void launchSyncGroups() {
        final Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", mReceiver).putExtra("command", "COMMAND_GET_GROUP_LIST");
            activity.startService(intent);
        }
    }

    private void launchSync() {
        final Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", mReceiver).putExtra("command", "COMMAND_GET_DEVICE_LIST");
            activity.startService(intent);
        }
    }

    /**
     * The device id travels as a string extra; the reply arrives as code 102 or 103 and decrements
     * numberAlerts.
     */
    private void launchSyncAlerts(String deviceId) {
        final Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", mReceiver).putExtra("command", "COMMAND_GET_TRIGGER_LIST")
                    .putExtra("deviceId", deviceId);
            activity.startService(intent);
        }
    }

    /**
     * The reply arrives as code 104, which decrements numberTimers.
     */
    private void launchSyncProgramme(String deviceId) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class)
                    .putExtra("receiver", mReceiver).putExtra("command", "COMMAND_GET_TIMER_LIST")
                    .putExtra("deviceId", deviceId);
            activity.startService(intent);
        }
    }

    public void goToAddDevice(View view) {
        startActivity(new Intent(getActivity(), DeviceStep1.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favourites, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListView();
    }

    /**
     * Handles a live device notification. A Nest change or an unknown, motion or open device
     * triggers a full requery. Any other device has only its visible row and the visible rows of
     * its groups patched, so the list does not jump.
     */
    @Subscribe
    public void getMessage(Notification notification) {
        String deviceKey;
        SwitchButton onButton, offButton;
        // Nest events carry no subdevice to look up, so the list is simply reloaded.
        if (notification.event != null && notification.event.equals("nest_change_detected")) {
            updateListView();
           return;
        }
        Device d = DeviceDataHelper.getDevice(notification.subdevice_id);
        // An open sensor notification is stored as sensor-on before the reload, so the requeried
        // row shows the new state.
        if (d == null || d.deviceType.equals("motion") || d.deviceType.equals("open")) {
            if (d != null && d.deviceType.equals("open")) {
                d.isSensorOn = true;
                d.update();
            }
            updateListView();
            return;
        }
        // Builds the same "<id>:<type>" form the row views are tagged with, so a visible row can
        // be matched by tag.
        deviceKey = d._id + ":" + (d.deviceType.equals("group")?"group":"device");
        // Child indexes count from the first visible row. For example, with positions 3 to 7 on
        // screen, last is 4 and children 0 to 4 are checked.
        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getLastVisiblePosition() - first;
        for (int i = 0; i <= last; i++) {
            if ((mListView.getChildAt(i) != null) && deviceKey.equals(mListView.getChildAt(i).getTag())) {
                View v = mListView.getChildAt(i);
                onButton = (SwitchButton) v.findViewById(R.id.onButton);
                offButton = (SwitchButton) v.findViewById(R.id.offButton);
                // Buttons still animating are left alone, so a notification cannot overwrite a
                // toggle the user just started.
                if (!onButton.isRunning() && !offButton.isRunning()) {
                    onButton.setBackground(d.isOn() ? true : false);
                    offButton.setBackground(d.isOn() ? false : true);
                }
                break;
            }
        }

        // Each group containing the device is reloaded by id so its member list reflects the new
        // state. Its visible row then shows an "on/total" count, for example "2/3" when two of
        // three members are on.
        for (db.entities.Group g : d.groups) {
            String groupKey = g._id + ":group";
            db.entities.Group tg = db.entities.Group.getGroupById((g._id));
            int groupsLast = mListView.getLastVisiblePosition() - first;
            for (int i = 0; i <= groupsLast; i++) {
                if ((mListView.getChildAt(i) != null) && groupKey.equals(mListView.getChildAt(i).getTag())) {
                    View view = mListView.getChildAt(i);
                    int count = 0;
                    for (Device ed : tg.devices) {
                        if (ed.isOn())
                            count++;
                    }
                    TextView amountOfDevicesOn = (TextView) view.findViewById(R.id.devicesOnOff);
                    amountOfDevicesOn.setText(count + "/" + tg.devices.size());

                    SwitchButton onButton2 = (SwitchButton) view.findViewById(R.id.onButton);
                    SwitchButton offButton2 = (SwitchButton) view.findViewById(R.id.offButton);
                    if (!onButton2.isRunning() && !offButton2.isRunning()) {
                        Log.d("ENERG", "Running groups");
                        Log.d("ENERG", "Running ON  " + onButton2.isRunning());
                        Log.d("ENERG", "Running OFF  " + offButton2.isRunning());
                        // A group counts as on when any member is on, so the on button lights for
                        // "1/3" as well as "3/3".
                        boolean is_on = (count>0) ? true : false;
                        onButton2.setBackground(is_on);
                        offButton2.setBackground(!is_on);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Stores a subscription payload as a favourite device. "id", "device_id", "label" and
     * "device_type" are required, and a missing one throws and is swallowed with nothing saved.
     * The optional fields default to empty strings or 0, so a payload without power_state gives an
     * off device.
     */
    @Subscribe
    public void getMessage(JSONObject subscriptionObject) {
        try {
            Device d = new Device();
            d.device_id = subscriptionObject.getInt("id");
            d.gateway_id = subscriptionObject.getInt("device_id");
            d.name = subscriptionObject.getString("label");
            d.deviceType = subscriptionObject.getString("device_type");
            d.currentTemperature = subscriptionObject.optString("last_temperature");
            d.targetTemperature = subscriptionObject.optString("target_temperature");
            d.isFavourite = true;
            d.setOn((subscriptionObject.optInt("power_state") == 1) ? true : false);
            d.isSensorOn = ((subscriptionObject.optInt("sensor_state")) == 1) ? true : false;
            // The remaining JSON fields are applied only when the first save succeeded.
            if (d.save()) {
                d.updateFromJSON(subscriptionObject);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // result codes are sent back by DeviceAPIService
        switch (resultCode) {
            // A device list arrived. For each thermostat-like device a timer request is launched,
            // and for each sensor an alert request, with the counters tracking replies. For
            // example, two etrv devices and one motion sensor give numberTimers 2 and numberAlerts
            // 1.
            case 100: {
                if (resultData == null) {
                    updateListView();
                    break;
                }
                List<Device> devices = resultData.getParcelableArrayList("devices");
                if(devices != null) {
                    for (Device d : devices) {
                        if (d.deviceType.equals("etrv") || d.isThermostat() || d.deviceType.equals("fourgang")) {
                            numberTimers++;
                            launchSyncProgramme(String.valueOf(d.device_id));
                        }
                        if (d.deviceType.equals("open") || d.deviceType.equals("motion")) {
                            numberAlerts++;
                            launchSyncAlerts(String.valueOf(d.device_id));
                        }
                    }
                }
                updateListView();
                break;
            }
            // An error reply; codes 1 and 2 show the server's message, or the generic server error
            // when none was sent. The list is refreshed either way.
            case 101:
                if (resultData != null) {
                    final int errorCode = resultData.getInt("code");
                    if (errorCode == 1 || errorCode == 2) {
                        String errorMessage = resultData.getString("message");
                        if(errorMessage == null) {
                            errorMessage = getActivity().getResources().getString(R.string.server_error);
                        }
                        Utils.displayErrorMessage(getActivity(), errorMessage, new ProgressDialog(getActivity()));
                    }
                }
                updateListView();
                break;
            // One alert reply came back; the list is reloaded only after the last outstanding one.
            case 102:
                numberAlerts--;
                if (numberAlerts == 0) {
                    updateListView();
                }
                break;
            case 103:
                numberAlerts--;
                if (numberAlerts == 0) {
                    updateListView();
                }
                Utils.displayErrorMessage(getActivity(), getActivity().getResources().getString(R.string.server_error), new ProgressDialog(getActivity()));
                break;
            // Each timer reply lowers the count; with two requests outstanding, the first 104
            // leaves 1 and only the second reloads the list.
            case 104:
                numberTimers--;
                if (numberTimers == 0) {
                    updateListView();
                }
                break;
            case 105:
                Utils.displayErrorMessage(getActivity(), getActivity().getResources().getString(R.string.server_error), new ProgressDialog(getActivity()));
                updateListView();
                break;
            // When the reply reports no data, or carries no bundle, the list is reloaded at once;
            // the device list request follows in both cases.
            case 106:
                if (resultData == null || !resultData.getBoolean("isNotEmpty")) {
                    updateListView();
                }
                launchSync();
                break;
            // Codes 1 and 2 are shown as errors; code 3 reloads and continues with the device
            // list; any other code stops here without a reload.
            case 107: {
                if (resultData == null) {
                    updateListView();
                    break;
                }
                final int errorCode = resultData.getInt("code");
                if (errorCode != 1 && errorCode != 2) {
                    if (errorCode == 3) {
                        updateListView();
                        launchSync();
                    }
                    break;
                }
                String errorMessage = resultData.getString("message");
                if(errorMessage == null) {
                    errorMessage = getActivity().getResources().getString(R.string.server_error);
                }
                Utils.displayErrorMessage(getActivity(), errorMessage, new ProgressDialog(getActivity()));
                updateListView();
                break;
            }
            // Starts the chain over at the Nest request.
            case 108:
                launchSyncFlow();
                break;
            case 109:
                Utils.displayErrorMessage(getActivity(), getActivity().getResources().getString(R.string.server_error), new ProgressDialog(getActivity()));
                break;
            // Same pattern as 106, except that the next request is the group list.
            case 110:
                if (resultData == null || !resultData.getBoolean("isNotEmpty")) {
                    updateListView();
                }
                launchSyncGroups();
                break;
            // Reply to the Nest step, keyed by "code". Code 1 refreshes the drawer and list. Code
            // 3 only reloads. Code 2 handles the error and still moves on to groups.
            case 111: {
                if (resultData == null) {
                    break;
                }
                final int errorCode = resultData.getInt("code");
                switch (errorCode) {
                    case 1:
                        ((Dashboard) getActivity()).updateDrawerItems();
                        updateListView();
                        break;
                    case 2:
                        final String errorMessage = resultData.getString("message");
                        if(errorMessage != null) {
                            // An "unauthorized" message in any letter case unlinks Nest and
                            // refreshes the drawer instead of showing a dialog.
                            if(errorMessage.toLowerCase().contains("unauthorized".toLowerCase())) {
                                NestUtils.unlinkNest();
                                ((Dashboard) getActivity()).updateDrawerItems();
                            } else {
                                Utils.displayErrorMessage(getActivity(), errorMessage, new ProgressDialog(getActivity()));
                            }
                        }
                        updateListView();
                        launchSyncGroups();
                        break;
                    case 3:
                        updateListView();
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Contextual action bar for the long-press selection; it reads and finally clears
     * mSelectedType and resets mActionMode when closed.
     */
    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            // add the delete action
            MenuItemCompat.setShowAsAction(menu.add(getString(R.string.action_delete)).setIcon(R.drawable.ic_delete), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            mode.setTitle(mSelectedType.size() + getString(R.string.action_selected));
            return true;
        }

        /**
         * Returns false because only the title changes; the menu itself is left as built.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode,  android.view.Menu menu) {
            mode.setTitle(mSelectedType.size() + getString(R.string.action_selected));
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The clicked item is recognised by its title text, the only item added in
            // onCreateActionMode.
            if (item.getTitle().equals(getString(R.string.action_delete))) {
                // Every selected key is split into id and type, the matching database row is
                // loaded and its favourite flag is cleared. The toast text is picked from the type
                // of the last entry.
                for (Iterator<String> it = mSelectedType.iterator(); it.hasNext();) {
                    String entry = it.next();
                    String[] split = entry.split(":");
                    if (split[1].equals("group")) {
                        db.entities.Group fav = GroupDataHelper.getGroupById(Long.valueOf(split[0]));
                        fav.isFavourite = false;
                        fav.update();
                        // The plural suffix comes from the whole selection size, and the toast is
                        // shown once, for the last entry.
                        String removed = mSelectedType.size() > 1 ? "s" : "";
                        if (!it.hasNext()) Toast.makeText(getActivity(), String.format(getString(R.string.group_deleted_favourites), mSelectedType.size(), removed), Toast.LENGTH_SHORT).show();
                    }
                    else if (split[1].equals("nest")) {
                        Nest fav = NestDataHelper.getNestByDatabaseId(Long.valueOf(split[0]));
                        fav.isFavourite = false;
                        fav.update();
                        String removed = mSelectedType.size() > 1 ? "s" : "";
                        if (!it.hasNext()) Toast.makeText(getActivity(), String.format(getString(R.string.group_deleted_favourites), mSelectedType.size(), removed), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Device fav = DeviceDataHelper.getDeviceById(Long.valueOf(split[0]));
                        fav.isFavourite = false;
                        fav.update();
                        String removed = mSelectedType.size() > 1 ? "s" : "";
                        if (!it.hasNext()) Toast.makeText(getActivity(), String.format(getString(R.string.device_deleted_favourites), mSelectedType.size(), removed), Toast.LENGTH_SHORT).show();
                    }
                }
                // Requeries before the mode closes, so removed favourites disappear from the list.
                updateListView();
            }
            // Finishing the mode on every click runs onDestroyActionMode, which empties the
            // selection.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mSelectedType.clear();
            mListView.invalidateViews();
            mActionMode = null;
        }
    }

}
