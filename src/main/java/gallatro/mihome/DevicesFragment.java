/*
 * Shows the current user's devices and groups in a pull-to-refresh list. A tap opens a detail
 * screen, and a long press selects one row so it can be deleted. Sync commands go to
 * DeviceAPIService with mReceiver attached, and onReceiveResult either starts the next command or
 * redraws the list. Event-bus messages repaint single visible rows in place. updateListView
 * rebuilds the cursor from the stored gateways and is where most paths end. Row tags and selection
 * entries share the "id:type" string form, and the bus and receiver are attached only between
 * onResume and onPause.
 */
package gallatro.mihome;

import adapters.DevicesCursorAdapter;
import app.ui.MessageDialog;
import adapters.SwitchButton;

import android.annotation.SuppressLint;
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
import android.view.Menu;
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
import java.util.List;
import java.util.Set;

import network.APIUtils;
import network.DeviceAPIService;
import network.MiHomeApiRequest;
import network.MyResultReceiver;
import network.Notification;
import network.UncheckedJSONObject;
import network.VolleyApplication;

import org.json.JSONObject;

import utils.Utils;

/**
 * Devices fragment is used to display all the subdevices
 */
public class DevicesFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
        MyResultReceiver.Receiver {

    private ListView mListView;
    private ActionMode mActionMode;
    /**
     * Cursor over the devices of the user's gateways; replaced by updateListView and closed in
     * onDestroy if still open.
     */
    private Cursor mCursor;
    private DevicesCursorAdapter mAdapter;
    /**
     * Selected rows as "id:type" strings such as "42:device"; the adapter, the long-click handler
     * and the action mode all share this one set, and the long-click handler clears it before
     * adding, so it holds at most one entry.
     */
    private Set<String> mSelectedType = new HashSet<>();

    SwipeRefreshLayout swipeLayout;
    /**
     * Count of timer fetches started in case 100 of onReceiveResult and not yet answered; the list
     * is redrawn once the count drops back to zero.
     */
    int numberTimers = 0;
    /**
     * Count of trigger fetches started in case 100 and not yet answered; cases 102 and 103
     * decrement it.
     */
    int numberAlerts = 0;
    /**
     * Set when the list is emptied, when a pull-to-refresh reaches getGateways, or after a delete.
     */
    boolean has_changed = false;
    /**
     * Raised by onRefresh and cleared by getGateways, which uses it to keep the spinner showing
     * during a user-started refresh.
     */
    boolean isRefreshing = false;

    /**
     * The Handler is built on the thread that constructs the fragment, so results from the service
     * are handed back through that thread's looper.
     */
    private MyResultReceiver mReceiver = new MyResultReceiver(new Handler());

    /**
     * Returns a plain fragment; no arguments bundle is set.
     */
    public static DevicesFragment newInstance(String param1, String param2) {
        DevicesFragment fragment = new DevicesFragment();

        return fragment;
    }

    public DevicesFragment() {
        // Required empty public constructor
    }

    /**
     * Go to the Device step 1 activity.
     *
     * @param view
     *            the clicked view.
     */
    public void goToAddDevice(View view) {
        // Opens the first step of the add-device flow; the clicked view is not read.
        Intent i = new Intent(getActivity(), DeviceStep1.class);
        startActivity(i);
    }

    /**
     * If there are gateways then populate the list view
     */
    public void updateListView() {
        // Loads the stored gateways of the logged-in user; the list can only show devices when at
        // least one gateway exists.
        ArrayList<Gateway> gateway = GatewayDataHelper.getGateway(VolleyApplication.getSettings().getUser());

        if (gateway.isEmpty() == false) {
            // Builds a fresh cursor and swaps it into the adapter; CursorAdapter.changeCursor
            // closes the cursor it replaces.
            mCursor = Device.getCursor(gateway);
            mAdapter.changeCursor(mCursor);
            // The adapter may have been removed by the empty branch below, so it is reattached
            // before the views are redrawn.
            if (mListView.getAdapter() == null)
                mListView.setAdapter(mAdapter);
            mListView.invalidateViews();
        } else
            {
            // Removing the adapter leaves the list with no rows, so the empty view registered in
            // initListView is shown.
            mListView.setAdapter(null);

            // If list is invalidated then set has_changed to true
            this.has_changed = true;
        }

        // stop the refresh animation
        swipeLayout.setRefreshing(false);
    }

    /**
     * Initialising all the views and setting the adapters.
     */
    @SuppressLint("ResourceAsColor")
    public void initListView() {
        // Looks up views through the activity, so the fragment layout must already be attached;
        // onActivityCreated guarantees this. Any exception is printed and the rest of the setup is
        // skipped.
        try {

            swipeLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_containerDev);
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorScheme(R.color.main_colour, R.color.secondary_colour,
                    R.color.gray, android.R.color.holo_blue_bright);

            mListView = (ListView) getActivity().findViewById(R.id.listView);
            mListView.setEmptyView(getActivity().findViewById(R.id.emptyView));

            // Fetch the devices of the user's gateways which exist in DB
            mCursor = Device.getCursor(db.entities.GatewayDataHelper.getGateway(VolleyApplication.getSettings().getUser()));

            ArrayList<Nest> nestsArray = NestDataHelper.getNestsArray();

            // The adapter receives mSelectedType itself, so later changes to the selection show up
            // on the next redraw.
            mAdapter = new DevicesCursorAdapter(getActivity(), mCursor, true, mSelectedType, getActivity(),
                    nestsArray);

            // The row's id is handed to the next screen through the app settings, not as an intent
            // extra.
            mListView.setOnItemClickListener((parent, view, position, id) ->
            {
                 // A row counts as a group when it has a groupView whose tag has "group" after the
                 // colon, e.g. "7:group"; otherwise the nestView tag is checked the same way.
                 if (view.findViewById(R.id.groupView) !=
                        null && view.findViewById(R.id.groupView).getTag().toString().split(":")[1].equals("group")) {
                    Intent myIntent = new Intent(getActivity(), Group.class);
                    VolleyApplication.getSettings().setGroup(id);
                    startActivity(myIntent);
                } else if (view.findViewById(R.id.nestView) !=
                         null && view.findViewById(R.id.nestView).getTag().toString().split(":")[1].equals("nest")) {
                     Intent myIntent = new Intent(getActivity(), gallatro.mihome.device.Device.class);
                     // Rows tagged nest open the same device screen with the nestDevice flag set
                     // to true.
                     myIntent.putExtra("nestDevice", true);
                     VolleyApplication.getSettings().setDevice(id);
                     startActivity(myIntent);
                 }
                 else {
                    Intent myIntent = new Intent(getActivity(), gallatro.mihome.device.Device.class);
                    VolleyApplication.getSettings().setDevice(id);
                    startActivity(myIntent);
                }
            });

            // Selects the long-pressed row and starts or refreshes the contextual delete bar;
            // returning true consumes the press, so the normal click handler does not also fire.
            mListView.setOnItemLongClickListener((parent, view, position, id) -> {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                String deviceType = "device";

                // Rows tagged nest return before anything is selected, so their ids never enter
                // mSelectedType.
                if (view.findViewById(R.id.groupView) != null && view.findViewById(R.id.groupView).getTag().toString().split(":")[1].equals("group"))
                    deviceType = "group";
                else
                if (view.findViewById(R.id.nestView) != null && view.findViewById(R.id.nestView).getTag().toString().split(":")[1].equals("nest"))
                    return true; // NEST devices do not support selection

                // Builds the selection key in the same "id:type" form the row tags and the action
                // mode use, e.g. "15:group".
                String value = String.valueOf(id) + ":"  + deviceType;
                // Redrawing every row clears the highlight of any previously selected row before
                // the new one is marked.
                mListView.invalidateViews();
                // Clearing first keeps the selection to a single item, so a second long press
                // replaces the first choice.
                mSelectedType.clear();
                // Only want to be able to select one group or device, do not support multiple items selection
                if (mSelectedType.isEmpty()) {
                    mSelectedType.add(value);
                    // Highlights the pressed row directly, so the change shows without waiting for
                    // the adapter to redraw.
                    view.findViewById(R.id.mLayout).setBackgroundResource(R.drawable.dashboard_rounded_selected);

                    if (mSelectedType.size() == 0) {
                        mActionMode.finish();
                        return true;
                    }

                    // An open action mode is invalidated so onPrepareActionMode refreshes its
                    // title; otherwise a new one is started and kept in mActionMode until
                    // onDestroyActionMode clears it.
                    if (mActionMode != null) {
                        mActionMode.invalidate();
                    } else {
                        mActionMode = activity.startSupportActionMode(new
                                AnActionModeOfEpicProportions());
                    }
                } else {
                    Toast.makeText(getActivity(), "You can only select one device", Toast.LENGTH_SHORT).show();
                    return true;
                }

                return true;
            });

            // The adapter is attached only after both listeners are set.
            mListView.setAdapter(mAdapter);
            swipeLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * On resume the list view needs to be updated and we needs to subscribe for events to the
     * Bus.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is attached before updateListView so results from services started later
        // reach onReceiveResult.
        mReceiver.setReceiver(this);
        updateListView();
        // Registering on resume and unregistering on pause means the @Subscribe handlers below run
        // only while the fragment is in the foreground.
        VolleyApplication.bus.register(this);
    }

    /**
     * On pause unsubscribe from the Bus
     */
    @Override
    public void onPause() {
        mReceiver.setReceiver(null);
        super.onPause();
        VolleyApplication.bus.unregister(this);
    }

    @Override
    public void onRefresh() {
        // Sets the flag read by getGateways; the refresh itself is handed to the Dashboard
        // activity.
        isRefreshing = true;
        ((Dashboard) getActivity()).checkState();
    }

    /**
     * Starts the sync chain by requesting the thermostat list; case 108 of onReceiveResult calls
     * this.
     */
    public void launchSyncFlow() {
        launchSyncNest();
    }

    public void disableSwipeRefreshAnimation() {
        // Null-checked because this can be called before initListView has found the layout.
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeLayout;
    }

    public void getGateways() {
        // For a user-started refresh, the spinner is turned on if needed and the flag is consumed,
        // so one pull marks has_changed only once.
        if (isRefreshing) {
            if (!swipeLayout.isRefreshing())
                swipeLayout.setRefreshing(true);

            has_changed = true;
            isRefreshing = false;
        }

        Activity activity = getActivity();

        if (activity != null) {
            // Each sync helper sends the same kind of intent: a command name and this fragment's
            // receiver. Results return as result codes to onReceiveResult, and nothing is sent if
            // the fragment is detached.
            final Intent intent = new Intent(Intent.ACTION_SYNC, null, activity,
                    DeviceAPIService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("command", "COMMAND_GET_GATEWAY_LIST");
            activity.startService(intent);
        }
    }

    /**
     * Requests the group list; started from cases 110 and 111.
     */
    private void launchSyncGroups() {
        Activity activity = getActivity();
        if (activity != null) {
            final Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("command", "COMMAND_GET_GROUP_LIST");
            activity.startService(intent);
        }
    }

    /**
     * Requests the device list; started from cases 106 and 107.
     */
    private void launchSync() {
        Activity activity = getActivity();
        if (activity != null) {
            final Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("command", "COMMAND_GET_DEVICE_LIST");
            activity.startService(intent);

        }
    }

    /**
     * Requests the trigger list of one device; each call is counted in numberAlerts.
     */
    private void launchSyncAlerts(String deviceId) {
        Activity activity = getActivity();
        if (activity != null) {
            final Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("command", "COMMAND_GET_TRIGGER_LIST");
            intent.putExtra("deviceId", deviceId);
            activity.startService(intent);
        }
    }

    /**
     * Requests the timer list of one device; each call is counted in numberTimers.
     */
    private void launchSyncProgramme(String deviceId) {
        Activity activity = getActivity();
        if (activity != null) {
            final Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("command", "COMMAND_GET_TIMER_LIST");
            intent.putExtra("deviceId", deviceId);
            activity.startService(intent);
        }
    }

    private void launchSyncNest() {
        Activity activity = getActivity();
        if (activity != null) {
            final Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, DeviceAPIService.class);
            intent.putExtra("receiver", mReceiver);
            intent.putExtra("command", "COMMAND_GET_NEST_THERMOSTAT_LIST");
            activity.startService(intent);
        }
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
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list setup needs the activity's view tree, which is why it runs here and not in
        // onCreateView.
        super.onActivityCreated(savedInstanceState);
        // Code used to create the list view

        initListView();
    }

    @Override
    public void onDestroy() {
        // Closes the cursor that is current when the fragment is destroyed.
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
        super.onDestroy();
    }

    /**
     * Contextual bar for the single selected row: it shows a delete action, deletes the selected
     * item, and resets the selection when it closes.
     */
    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItemCompat.setShowAsAction(menu.add(getString(R.string.action_delete))
                    .setIcon(R.drawable.ic_delete), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            // The title is the selection size followed by a string resource, e.g. "1" plus its
            // text.
            mode.setTitle(mSelectedType.size() + getString(R.string.action_selected));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(mSelectedType.size() + getString(R.string.action_selected));
            // Returning false tells the framework the menu itself was not changed; only the title
            // is refreshed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The delete item is recognised by its title, so it must match the string resource
            // used when the item was added.
            if (item.getTitle().equals(getString(R.string.action_delete))) {
                for (String s : mSelectedType) {
                     String[] devOrGroup = s.split(":");
                    // Each entry is split on ":" into id and type; a group is deleted through
                    // db.entities.Group, which requeries the cursor and shows a toast when it
                    // finishes.
                    if (devOrGroup[1].equals("group")) {
                        db.entities.Group.deleteGroup(GroupDataHelper.getGroupById(Long.valueOf(devOrGroup[0])),
                                getActivity(), () -> {
                            mCursor.requery();
                            String str = "";

                            if (mSelectedType.size() > 1)
                                str = "s";

                            Toast.makeText(getActivity(), String.format(getString(R.string.group_deleted),
                                    mSelectedType.size(), str),
                                    Toast.LENGTH_SHORT).show();
                        });
                    } else if (devOrGroup[1].equals("nest"))
                        continue; //can't delete nest device

                    else {
                        // The local device row is looked up by its id and passed to deleteDevice,
                        // which asks the server to remove it.
                        Device removeDev = DeviceDataHelper.getDeviceById(Long.valueOf(devOrGroup[0]));
                        deleteDevice(removeDev);
                    }
                }
                // Marks the list as changed even though the deletions may still be in flight.
                has_changed = true;
            }
            // Closing the mode runs onDestroyActionMode and clears mSelectedType, whichever item
            // was clicked.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets the selection and redraws so the highlight disappears, and drops the
            // reference so the next long press starts a new action mode.
            mSelectedType.clear();
            mListView.invalidateViews();
            mActionMode = null;
        }
    }

    private void deleteDevice(final Device removeDev) {
        // The count is read when the request is built, because mode.finish() clears mSelectedType
        // before the response arrives.
        final int count = mSelectedType.size();
        // Posts the device's server id; the local row is removed only after the server answers
        // without an error.
        MiHomeApiRequest.Post fetchData = new MiHomeApiRequest.Post("https://api.example/api/v1" + "/subdevices/delete",
                new UncheckedJSONObject().put("id", removeDev.device_id),
                response -> {
                    APIUtils utils = new APIUtils(response);
                    // APIUtils reads the error out of the response body, so a request that
                    // succeeds over the network can still end in the error dialog.
                    if (utils.hasError())
                        new MessageDialog(getActivity(), utils.error).show();
                    else
                        {
                        try {
                            removeDev.delete();
                            // The cursor is requeried only while the user still has gateways;
                            // updateListView below rebuilds it in either case.
                            if (GatewayDataHelper.getGateway(VolleyApplication.getSettings().getUser()).isEmpty() == false) {
                                // When devices is removed then update the list
                                mCursor.requery();
                            }
                            // Plural suffix for the toast: a count of 1 gives "", a count of 2
                            // gives "s".
                            String str = "";
                            if (count > 1)
                                str = "s";

                            Toast.makeText(getActivity(), String.format(getString(R.string.device_deleted),
                                    count, str),
                                    Toast.LENGTH_SHORT).show();
                            updateListView();
                        } catch (Exception e) {
                            new MessageDialog(getActivity(),
                                    "Error when fetching the data").show();
                        }
                    }
                }, error -> new MessageDialog(getActivity(), getActivity()
                .getString(R.string.server_error)).show());

        // The request is sent only once it is added to the application's shared request queue.
        VolleyApplication.getInstance().getRequestQueue().add(fetchData);
    }

    /***
     * Receives a notification posted on the event bus
     *
     * @param notification the received notification
     */
    @Subscribe
    public void getMessage(Notification notification) {
        // This event redraws the whole list; every other notification is matched to a device by
        // subdevice_id.
        if (notification.event != null && notification.event.equals("nest_change_detected")) {
            updateListView();
        }
        else {
            Device device = DeviceDataHelper.getDevice(notification.subdevice_id);

            // Motion and open sensors are skipped here; their rows are handled by the branches at
            // the end.
            if (device != null && !device.deviceType.equals("motion") && !device.deviceType.equals("open")) {
                // Builds the same "id:type" tag the adapter puts on each row, so the visible row
                // can be found by comparing tags.
                String gtag;
                if (device.deviceType.equals("group")) {
                    gtag = device._id + ":group";
                } else
                    gtag = device._id + ":device";
                // Index of the last visible child, relative to the first visible position
                int firstViewListPosition = mListView.getFirstVisiblePosition();
                // Example: with rows 10 to 14 visible this gives 4, so the loop checks child
                // indexes 0 to 4.
                int lastViewListPosition = mListView.getLastVisiblePosition() - firstViewListPosition;

                for (int i = 0; i <= lastViewListPosition; i++) {
                    if ((mListView.getChildAt(i) != null) &&
                            gtag.equals(mListView.getChildAt(i).getTag())) {
                        View v = mListView.getChildAt(i);
                        // Only update the buttons when neither of them is running
                        if (!((SwitchButton) v.findViewById(R.id.onButton)).isRunning() &&
                                !((SwitchButton) v.findViewById(R.id.offButton)).isRunning()) {
                            ((SwitchButton) v.findViewById(R.id.onButton)).setBackground(device.isOn());
                            ((SwitchButton) v.findViewById(R.id.offButton)).setBackground(!device.isOn());
                        }
                        // At most one row carries a given tag, so the search stops at the first
                        // match.
                        break;
                    }
                }

                // Each group containing the device may change its on count, so every visible group
                // row for those groups is repainted.
                for (db.entities.Group group : device.groups) {
                    String tag = group._id + ":group";
                    // The group is reloaded so that its device list reflects the states already
                    // stored.
                    db.entities.Group gr = db.entities.Group.getGroupById(group._id);
                    lastViewListPosition = mListView.getLastVisiblePosition() - firstViewListPosition;

                    for (int i = 0; i <= lastViewListPosition; i++) {
                        if (mListView.getChildAt(i) == null)
                            continue;
                        if (tag.equals(mListView.getChildAt(i).getTag())) {
                            View v = mListView.getChildAt(i);
                            // Example: 2 of 3 member devices on sets the text "2/3" and lights the
                            // on button, because any count above zero counts as on.
                            int countOn = 0;
                            for (Device sub : gr.devices) {
                                if (sub.isOn()) {
                                    countOn++;
                                }
                            }
                            ((TextView) v.findViewById(R.id.devicesOnOff)).setText(countOn + "/" +
                                    gr.devices.size());

                            // Only update the buttons when neither of them is running
                            if (!((SwitchButton) v.findViewById(R.id.onButton)).isRunning() &&
                                    !((SwitchButton) v.findViewById(R.id.offButton)).isRunning()) {
                                Log.d("ENERG", "Running groups");
                                Log.d("ENERG", "Running ON  " + ((SwitchButton) v.findViewById(R.id.onButton)).isRunning());
                                Log.d("ENERG", "Running OFF  " + ((SwitchButton) v.findViewById(R.id.offButton)).isRunning());

                                ((SwitchButton) v.findViewById(R.id.onButton)).setBackground(countOn > 0);
                                ((SwitchButton) v.findViewById(R.id.offButton)).setBackground(!(countOn > 0));
                            }
                            break;
                        }
                    }
                }
            } else if (device != null && device.deviceType.equals("open")) {
                // An open sensor's sensor flag is saved locally and the whole list redrawn, not
                // just one row.
                device.isSensorOn = true;
                device.update();
                updateListView();
            } else
                updateListView();
        }
    }

    /***
     * Receives a device posted on the event bus
     *
     * @param json the device data
     */
    @Subscribe
    public void getMessage(JSONObject json) {
        try {
            // Builds a favourite device from a bus message. getInt and getString throw when id,
            // device_id, label or device_type is missing, and the empty catch then drops the
            // message. optInt yields 0 for a missing state, so the device is treated as off.
            Device dev = new Device();
            dev.device_id = json.getInt("id");
            dev.gateway_id = json.getInt("device_id");
            dev.name = json.getString("label");
            dev.deviceType = json.getString("device_type");
            dev.isFavourite = true;
            dev.setOn(json.optInt("power_state") == 1);
            dev.isSensorOn = json.optInt("sensor_state") == 1;

            // Extra fields are copied from the JSON only when the save returns true.
            if (dev.save())
                dev.updateFromJSON(json);
        } catch (Exception e) {
        }
    }

    // updates list view depending on what the receiver reports
    @SuppressWarnings("unchecked")
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        // Each branch reacts to one result from DeviceAPIService, either by redrawing, by showing
        // an error, or by starting the next command.
        switch (resultCode) {
            case 100:
                // With no bundle the list is simply redrawn; otherwise timer or trigger fetches
                // are started for the returned devices.
                if (resultData == null)
                    updateListView();
                else {
                    List<Device> devs = resultData.getParcelableArrayList("devices");
                    if (devs != null) {
                        for (Device dev : devs) {
                            // eTRV, thermostat and fourgang devices each get a timer fetch; open
                            // and motion sensors each get a trigger fetch.
                            if (dev.deviceType.equals("etrv") || dev.isThermostat() || dev.deviceType.equals("fourgang")) {
                                numberTimers++;
                                launchSyncProgramme(String.valueOf(dev.device_id));
                            }
                            if (dev.deviceType.equals("open") || dev.deviceType.equals("motion")) {
                                numberAlerts++;
                                launchSyncAlerts(String.valueOf(dev.device_id));
                            }
                        }
                    }
                    // When no fetch was started, nothing would redraw the list later, so it is
                    // redrawn now.
                    if (numberTimers == 0 && numberAlerts == 0)
                        updateListView();
                }
                break;
            case 101:
                if (resultData != null) {
                    int code = resultData.getInt("code");
                    // Codes 1 and 2 show the message from the bundle, or the server error text if
                    // it has none; the list is redrawn for any code.
                    if (code == 1 || code == 2) {
                        String msg = resultData.getString("message");
                        if (msg == null)
                            msg = getActivity()
                                    .getResources().getString(R.string.server_error);
                        Utils.displayErrorMessage(getActivity(), msg, new ProgressDialog(getActivity()));
                    }
                }
                updateListView();
                break;
            case 102:
                // Each trigger reply, successful or failed, settles one outstanding fetch, and
                // only the last one redraws the list.
                numberAlerts--;
                if (numberAlerts == 0)
                    updateListView();
                break;
            case 103:
                numberAlerts--;
                if (numberAlerts == 0)
                    updateListView();
                Utils.displayErrorMessage(getActivity(), getActivity()
                        .getResources().getString(R.string.server_error), new ProgressDialog(getActivity()));
                break;
            case 104:
                // 104 and 105 each settle one timer request started from case 100; 105 also shows
                // the server error and redraws the list.
                numberTimers--;
                if (numberTimers == 0)
                    updateListView();
                break;
            case 105:
                numberTimers--;
                Utils.displayErrorMessage(getActivity(), getActivity()
                        .getResources().getString(R.string.server_error), new ProgressDialog(getActivity()));
                updateListView();
                break;
            case 106:
                // Redraws at once when the bundle says nothing was returned, then always goes on
                // to request the device list.
                if (resultData == null || !resultData.getBoolean("isNotEmpty"))
                    updateListView();
                launchSync();
                break;
            case 107:
                if (resultData != null) {
                    int code = resultData.getInt("code");
                    // Code 3 redraws and requests the device list; codes 1 and 2 show an error and
                    // redraw without going further.
                    if (code == 3) {
                        updateListView();
                        launchSync();
                    } else if (code == 1 || code == 2) {
                        String msg = getActivity()
                                .getResources().getString(R.string.server_error);
                        if (resultData.getString("message") != null)
                            msg = resultData.getString("message");
                        Utils.displayErrorMessage(getActivity(), msg, new ProgressDialog(getActivity()));
                        updateListView();
                    }
                } else
                    updateListView();
                break;
            case 109:
                Utils.displayErrorMessage(getActivity(), getActivity()
                        .getResources().getString(R.string.server_error), new ProgressDialog(getActivity()));
                break;
            case 110:
                // Redraws only when nothing was returned, then always requests the group list.
                if (resultData == null || !resultData.getBoolean("isNotEmpty")) {
                    updateListView();
                }
                launchSyncGroups();
                break;
            case 108:
                // This code begins the sync chain through launchSyncFlow.
                launchSyncFlow();
                break;
            case 111:
                if (resultData != null) {
                    int code = resultData.getInt("code");

                    // Code 1 refreshes the activity's drawer and the list.
                    if (code == 1) {
                        ((Dashboard) getActivity()).updateDrawerItems();
                        updateListView();
                    } else if (code == 2) {
                        String msg = resultData.getString("message");

                        if (msg != null) {
                            // An "unauthorized" message, matched case-insensitively, calls
                            // unlinkNest and refreshes the drawer instead of showing a dialog.
                            if (msg.toLowerCase().contains("unauthorized".toLowerCase())) {
                                NestUtils.unlinkNest();
                                ((Dashboard) getActivity()).updateDrawerItems();
                            } else
                                Utils.displayErrorMessage(getActivity(),
                                        msg, new ProgressDialog(getActivity()));
                        }
                        updateListView();
                        // After code 2 the chain goes on to the group list whether or not a
                        // message was shown.
                        launchSyncGroups(); // Proceed to retrieve groups
                    } else if (code == 3) {
                        // Even if there are no Nest data to be fetched we still need to update the list
                        updateListView();
                    }
                }
                break;
            case 218:
                // Only the adapter's rows are refreshed; the cursor is left as it is.
                mAdapter.notifyDataSetChanged();
                break;

            case 219:
                mAdapter.notifyDataSetChanged();
                // Same refresh as above, plus a short failure toast.
                Toast.makeText(getActivity(), "Unable to set operating mode. Please try again later.", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
