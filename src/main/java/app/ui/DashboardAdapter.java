/*
 * Binds rows of a device cursor into dashboard list items and turns taps on their ON/OFF switch
 * buttons into power commands. newView and getItemViewType choose one of three layouts from the
 * row's deviceType. bindView then fills the selection and name, and hands off to bindGroup or
 * bindDevice, which hide every optional section before showing the ones that type needs, because
 * list rows are recycled. Thermostat taps start ThermostatAPIService and get their reply in
 * onReceiveResult, which finds the row through viewsById. Other device taps and group taps send
 * Volley requests whose callbacks either restore the buttons from stored state or apply and save
 * the new state. Both buttons stay disabled from the tap until the matching callback enables them
 * again.
 */
package app.ui;

import adapters.SwitchButton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;

import gallatro.mihome.Dashboard;
import gallatro.mihome.R;

import util.ChangeNotifier;
import http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import network.ApiRequests;
import network.ApiResponse;
import network.ThermostatAPIService;
import network.VolleyApplication;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Gateway;
import app.device.GatewayDao;
import app.device.Group2;
import app.device.Thermostat;

import com.android.volley.VolleyError;

import helpers.FontLoader;

public class DashboardAdapter extends CursorAdapter implements ChangeNotifier.ChangeListener {
    /**
     * Keys have the form "rowId:itemType", as built in bindSelection. The constructor stores the
     * caller's set as given, or an empty set when null is passed, so contains never runs on null.
     */
    private Set<String> selectedKeys;
    /**
     * Passed to ThermostatAPIService as the "receiver" extra, so service replies reach this
     * adapter's onReceiveResult once setListener has been called.
     */
    private final ChangeNotifier changeNotifier;
    /**
     * Maps a backend device id (Device2.deviceId, not the cursor _id) to the item view last used
     * for that device's thermostat command, so onReceiveResult can find its buttons. Entries are
     * overwritten per id, and nothing in this class removes them.
     */
    private Map<Integer, View> viewsById = new HashMap<>();
    /**
     * Loaded once in the constructor and shared by bindThermostat and bindMonitor. bindCounter
     * loads its own copy on each call.
     */
    private Typeface boldTypeface;

    private Activity activity;
    /**
     * Read by getTargetTemperature and getCurrentTemperature to replace cursor values for rows
     * linked to a Nest thermostat through nest_thermostat_id.
     */
    private List<Thermostat> thermostats;

    public DashboardAdapter(Context context, Cursor cursor, boolean autoRequery, Set<String> selectedKeys, Activity activity, List<Thermostat> thermostats) {
        super(context, cursor, autoRequery);

        // A null argument becomes an empty set, so no row shows as selected.
        this.selectedKeys = (selectedKeys != null) ? selectedKeys : new HashSet<>();
        this.activity = activity;
        this.thermostats = thermostats;

        // new Handler() binds to the Looper of the constructing thread, and replies posted through
        // changeNotifier run there. Because onReceiveResult changes views, the adapter has to be
        // built on the UI thread.
        this.changeNotifier = new ChangeNotifier(new Handler());

        this.boldTypeface = FontLoader.load("fonts/Sansation_Bold.ttf", context);
    }

    /**
     * For "nest" rows, the value comes straight from target_temperature. For other rows with
     * nest_thermostat_id 0, it comes from targetTemperature read as a double. For rows with a
     * nonzero nest_thermostat_id, the method starts from targetTemperature read as an int and then
     * takes the targetTemperature of the matching entry in thermostats, cast to int. The fraction
     * is lost, so 20.5 becomes 20. If several entries match, the last one wins, and if none match,
     * the cursor's int value is kept.
     */
    private float getTargetTemperature(String deviceType, Cursor cursor) {
        int index = -1;

        if (deviceType.equals("nest")) {
            index = cursor.getColumnIndex("target_temperature");
            return (float) cursor.getDouble(index);
        } else {
            Integer nestThermostatId = cursor.getInt(cursor.getColumnIndex("nest_thermostat_id"));
            if (nestThermostatId == 0) {
                index = cursor.getColumnIndex("targetTemperature");
                return (float) cursor.getDouble(index);
            } else {
                float targetTemperature = (float) cursor.getInt(cursor.getColumnIndex("targetTemperature"));

                for (int i = 0; i < thermostats.size(); i++) {
                    if (thermostats.get(i).nestThermostatId == nestThermostatId) {
                        targetTemperature = (int) thermostats.get(i).targetTemperature;
                    }
                }

                return targetTemperature;
            }
        }
    }

    /**
     * Collects the group's device names in list order and lets DeviceNameSummarizer shorten them
     * to fit the icon size from getIconSize. An empty list is passed through to the summarizer
     * unchanged.
     */
    private String getDeviceNames(ArrayList<Device2> devices) {
        ArrayList<String> deviceNames = new ArrayList<>();
        for (Device2 device : devices) {
            deviceNames.add(device.name);
        }

        DeviceNameSummarizer formatter = new DeviceNameSummarizer(getIconSize());
        return formatter.summarize(deviceNames);
    }

    /**
     * Resets every optional section of a recycled device row to GONE so that bindDevice only has
     * to show the sections the current type needs. nestLayout is handled separately, at the end of
     * bindDevice.
     */
    private void hideLayouts(View view) {
        view.findViewById(R.id.radiatorLayout).setVisibility(View.GONE);
        view.findViewById(R.id.monitorLayout).setVisibility(View.GONE);
        view.findViewById(R.id.legacyLayout).setVisibility(View.GONE);
        view.findViewById(R.id.fourgangLayout).setVisibility(View.GONE);
        view.findViewById(R.id.sensorsLayout).setVisibility(View.GONE);
        view.findViewById(R.id.alertsLayout).setVisibility(View.GONE);
        view.findViewById(R.id.switchButtonsLayout).setVisibility(View.GONE);

        // Checked for null because not every inflated layout has to contain the clicker section.
        if (view.findViewById(R.id.clickerSquareLayout) != null) {
            view.findViewById(R.id.clickerSquareLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Success callback for sendDevicePower. On an API error or any exception while handling the
     * reply, both buttons go back to the power state stored on the device (slot
     * powerStateOverride) and are enabled again. On success, the state the server returns in
     * power_state decides which button shows as pressed, not the button that was tapped. So a tap
     * on ON that gets power_state false shows OFF.
     */
    private void onDevicePowerResponse(String requestPath,
                                       View offButton,
                                       Device2 device,
                                       int powerStateOverride,
                                       View onButton,
                                       String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        System.out.println("RESPONSE FOR " + requestPath + ": " + String.valueOf(apiResponse.data));

        activity.setProgressBarIndeterminateVisibility(false);

        // The device object has not been changed yet, so getPowerState still returns the state
        // from before the tap.
        if (apiResponse.hasError()) {
            SwitchButton onButtonSwitch = (SwitchButton) onButton;
            SwitchButton offButtonSwitch = (SwitchButton) offButton;

            offButtonSwitch.setOn(!device.getPowerState(powerStateOverride));
            onButtonSwitch.setOn(device.getPowerState(powerStateOverride));

            onButton.setEnabled(true);
            offButton.setEnabled(true);

            // "control" devices get no dialog; the dashboard's container peek animation runs
            // instead.
            if (!device.deviceType.equals("control")) {
                new MessageDialog(activity, apiResponse.message).show();
            } else {
                ((Dashboard) activity).peekContainerViewAnimated();
            }

            return;
        }

        try {
            // The analytics action follows the request that was sent.
            String eventAction = requestPath.equals("/subdevices/power_on")? "Power on" : "Power off";
            ((VolleyApplication)activity.getApplication())
                    .getTracker()
                    .send(new EventBuilder()
                            .setCategory("Devices")
                            .setAction(eventAction)
                            .build());

            // A missing or non-boolean power_state throws here, and control moves to the catch
            // block, which reverts the buttons.
            boolean newPowerState = apiResponse.dataObject.getBoolean("power_state");

            SwitchButton newPressedButton = (SwitchButton) (newPowerState? onButton : offButton);
            SwitchButton newReleasedButton = (SwitchButton) (newPowerState? offButton : onButton);

            // The device is updated before saveToDatabase, so the saved row matches what the
            // buttons now show.
            device.setPowerState(powerStateOverride, newPowerState);

            newPressedButton.setOn(true);
            newReleasedButton.setOn(false);

            device.saveToDatabase();

            onButton.setEnabled(true);
            offButton.setEnabled(true);
        } catch (Exception e) {
            // Same revert as the API-error branch, but the dialog is also shown for "control"
            // devices.
            SwitchButton onButtonSwitch = (SwitchButton) onButton;
            SwitchButton offButtonSwitch = (SwitchButton) offButton;

            offButtonSwitch.setOn(!device.getPowerState(powerStateOverride));
            onButtonSwitch.setOn(device.getPowerState(powerStateOverride));
            onButton.setEnabled(true);
            offButton.setEnabled(true);
            new MessageDialog(activity, "Error when fetching the data").show();
        }
    }

    /**
     * Error callback for sendDevicePower, used when the request itself fails. The buttons revert
     * to the device's stored state, and the server_error string is shown, except for "control"
     * devices, which peek the dashboard container instead.
     */
    private void onDevicePowerError(View offButton, Device2 device, int powerStateOverride, View onButton, VolleyError error) {
        activity.setProgressBarIndeterminateVisibility(false);
        SwitchButton offButtonSwitch = (SwitchButton) offButton;
        SwitchButton onButtonSwitch = (SwitchButton) onButton;
        offButtonSwitch.setOn(!device.getPowerState(powerStateOverride));
        onButtonSwitch.setOn(device.getPowerState(powerStateOverride));
        offButton.setEnabled(true);
        onButton.setEnabled(true);

        if (!device.deviceType.equals("control")) {
            new MessageDialog(activity, activity.getString(R.string.server_error)).show();
        } else {
            ((Dashboard) activity).peekContainerViewAnimated();
        }
    }

    /**
     * Success callback for sendGroupPower. On an API error, the buttons reflect
     * group.hasActiveDevice(), which is still the state from before the tap because nothing was
     * changed. On success, the new state comes from onClicked, not from the response: every device
     * in the group is set to that power state and saved, and a "Groups" analytics event is sent.
     */
    private void onGroupPowerResponse(String requestPath, Group2 group, View offButton, View onButton, boolean onClicked, String response) {
        ApiResponse apiResponse = new ApiResponse(response);

        System.out.println("RESPONSE RECEIVED FOR " + requestPath + ": " + String.valueOf(apiResponse.data));

        activity.setProgressBarIndeterminateVisibility(false);

        if (apiResponse.hasError()) {
            boolean isPowerOn = group.hasActiveDevice();

            SwitchButton onButtonSwitch = (SwitchButton) onButton;
            SwitchButton offButtonSwitch = (SwitchButton) offButton;

            offButtonSwitch.setOn(!isPowerOn);
            onButtonSwitch.setOn(isPowerOn);
            offButton.setEnabled(true);
            onButton.setEnabled(true);

            ((Dashboard) activity).peekContainerViewAnimated();
        }
        else {
            try {
                String eventAction = onClicked? "Power on" : "Power off";

                if (onClicked) {
                    SwitchButton onButtonSwitch = (SwitchButton) onButton;
                    SwitchButton offButtonSwitch = (SwitchButton) offButton;

                    onButtonSwitch.setOn(true);
                    offButtonSwitch.setOn(false);

                    // Each device is saved on its own, so a group of five devices leads to five
                    // saveToDatabase calls.
                    for (Device2 device : group.devices) {
                        device.setPowerOn(true);
                        device.saveToDatabase();
                    }
                } else {
                    SwitchButton onButtonSwitch = (SwitchButton) onButton;
                    SwitchButton offButtonSwitch = (SwitchButton) offButton;

                    onButtonSwitch.setOn(false);
                    offButtonSwitch.setOn(true);

                    for (Device2 device : group.devices) {
                        device.setPowerOn(false);
                        device.saveToDatabase();
                    }
                }

                ((VolleyApplication)activity.getApplication())
                        .getTracker()
                        .send(new EventBuilder()
                                .setCategory("Groups")
                                .setAction(eventAction)
                                .build());

                offButton.setEnabled(true);
                onButton.setEnabled(true);
            }
            catch (Exception e) {
                // Reached when setting, saving or tracking throws. Some devices may already be
                // updated by then, and hasActiveDevice reads that partly changed state.
                boolean isPowerOn = group.hasActiveDevice();

                SwitchButton onButtonSwitch = (SwitchButton) onButton;
                SwitchButton offButtonSwitch = (SwitchButton) offButton;
                offButtonSwitch.setOn(!isPowerOn);
                onButtonSwitch.setOn(isPowerOn);
                offButton.setEnabled(true);
                onButton.setEnabled(true);
                new MessageDialog(activity, "Error when fetching the data").show();
            }
        }
    }

    /**
     * Network-failure path for group commands. The buttons revert to whether any device in the
     * group is on, and the dashboard container peeks instead of showing a dialog.
     */
    private void onGroupPowerError(Group2 group, View offButton, View onButton, VolleyError error) {
        activity.setProgressBarIndeterminateVisibility(false);
        boolean isPowerOn = group.hasActiveDevice();
        SwitchButton offButtonSwitch = (SwitchButton) offButton;
        SwitchButton onButtonSwitch = (SwitchButton) onButton;
        offButtonSwitch.setOn(!isPowerOn);
        onButtonSwitch.setOn(isPowerOn);
        offButton.setEnabled(true);
        onButton.setEnabled(true);
        ((Dashboard) activity).peekContainerViewAnimated();
    }

    /**
     * The clicked view passed in is onButton itself, because setSwitchListeners registers this on
     * onButton. Both buttons are disabled before the request so a second tap cannot send another
     * command while one is pending.
     */
    private void onGroupOnClick(SwitchButton onButton, SwitchButton offButton, long deviceId, View onButtonBackground) {
        onButton.setEnabled(false);
        offButton.setEnabled(false);
        onButton.showProgress();

        sendGroupPower(deviceId, onButtonBackground, offButton, true);
    }

    /**
     * Mirror of onGroupOnClick. The clicked view takes the offButton position in the
     * sendGroupPower call.
     */
    private void onGroupOffClick(SwitchButton offButton, SwitchButton onButton, long deviceId, View offButtonBackground) {
        offButton.setEnabled(false);
        onButton.setEnabled(false);
        offButton.showProgress();

        sendGroupPower(deviceId, onButton, offButtonBackground, false);
    }

    /**
     * Both device click handlers funnel into handleSwitchClick and differ only in the onClicked
     * flag.
     */
    private void onDeviceOnClick(View itemView,
                                 String deviceType,
                                 SwitchButton onButton,
                                 SwitchButton offButton,
                                 long deviceId,
                                 View clickedView) {
        handleSwitchClick(itemView, deviceType, onButton, offButton, deviceId, clickedView, true);
    }

    private void onDeviceOffClick(View itemView,
                                  String deviceType,
                                  SwitchButton onButton,
                                  SwitchButton offButton,
                                  long deviceId,
                                  View clickedView) {
        handleSwitchClick(itemView, deviceType, onButton, offButton, deviceId, clickedView, false);
    }

    /**
     * Returns 78 only at exactly 320 dpi (DisplayMetrics.DENSITY_XHIGH). Every other density,
     * higher ones included, gets 44.
     */
    private int getIconSize() {
        int density = mContext.getResources().getDisplayMetrics().densityDpi;

        return (density != 320) ? 44 : 78;
    }

    /**
     * Looks up the device by its cursor row id and posts to the power_on or power_off path. It
     * sends the device's gatewayId, cast to int, as device_id and its backend deviceId as id. The
     * same Device2 instance is captured by both callbacks, so the response handler updates and
     * saves that object. powerStateOverride is passed unchanged to getPowerState and setPowerState
     * in the callbacks.
     */
    private void sendDevicePower(final long deviceId,
                                 View onButton,
                                 View offButton,
                                 final int powerStateOverride,
                                 final boolean isPowerOn) {
        VolleyApplication.getHelper().setBusy(true);
        Device2 device = DeviceDao.getDeviceById(deviceId);
        final String requestPath = isPowerOn? "/subdevices/power_on" : "/subdevices/power_off";

        activity.setProgressBarIndeterminateVisibility(true);

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://smarthome.example/api/v1" + requestPath,
                new RequestParams().put("device_id", (int) device.gatewayId)
                        .put("id", device.deviceId),
                response -> onDevicePowerResponse(requestPath, offButton, device, powerStateOverride, onButton, response),
                error -> onDevicePowerError(offButton, device, powerStateOverride, onButton, error));

        // Only the request is queued here; the callbacks run later on the request queue's delivery
        // thread.
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Reloads the group by id and sends only its groupId. The captured group is the one whose
     * devices the response callback updates.
     */
    private void sendGroupPower(final long groupId, View onButton, View offButton, final boolean onClicked) {
        VolleyApplication.getHelper().setBusy(true);
        final Group2 group = Group2.findById(groupId);
        final String requestPath = onClicked? "/device_groups/power_on" : "/device_groups/power_off";

        activity.setProgressBarIndeterminateVisibility(true);

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://smarthome.example/api/v1" + requestPath,
                new RequestParams().put("id", group.groupId),
                response -> onGroupPowerResponse(requestPath, group, offButton, onButton, onClicked, response),
                error -> onGroupPowerError(group, offButton, onButton, error));

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Stores the item view before starting the service so the reply in onReceiveResult can find
     * its buttons under the same deviceId. The mode extra is 1 for on and 0 for off.
     */
    private void setOperatingMode(int deviceId, View view, boolean mode) {
        viewsById.put(deviceId, view);

        Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, ThermostatAPIService.class)
                .putExtra("receiver", changeNotifier)
                .putExtra("command", "COMMAND_SET_OPERATING_MODE")
                .putExtra("deviceId", deviceId)
                .putExtra("mode", mode ? 1 : 0);
        activity.startService(intent);
    }

    /**
     * Shows the alert section only when the device has at least one alert. For example, 1 alert
     * gives "Triggered 1 time" and 3 give "Triggered 3 times". With zero alerts, the section keeps
     * the GONE set by hideLayouts.
     */
    private void bindAlerts(View view, Context context, Cursor cursor) {
        long deviceId = cursor.getLong(cursor.getColumnIndex("_id"));
        Device2 device = DeviceDao.getDeviceById(deviceId);

        Typeface typeface = FontLoader.load("fonts/Sansation_Regular.ttf", context);

        final TextView alertsText = (TextView) view.findViewById(R.id.alertsText);
        alertsText.setTypeface(typeface);
        int alertCount = device.getAlerts().size();

        if (alertCount > 0) {
            view.findViewById(R.id.alertsLayout).setVisibility(View.VISIBLE);
            boolean plural = alertCount > 1;
            alertsText.setText("Triggered " + alertCount + " time" + (plural? "s" : ""));
        }
    }

    /**
     * The batteryLow column is looked up first because a cursor without it returns index -1. The
     * warning icon is drawn at half its intrinsic size to the right of the name. bindName runs
     * earlier in bindView and clears it, so a recycled row does not keep an old icon.
     */
    private void bindLowBattery(View view, Context context, Cursor cursor) {
        boolean lowBattery = false;

        if (cursor.getColumnIndex("batteryLow") != -1) {
            lowBattery = cursor.getInt(cursor.getColumnIndex("batteryLow")) == 1;
        }

        if (lowBattery) {
            Drawable alertIcon = ContextCompat.getDrawable(context, R.drawable.low_battery);
            alertIcon.setBounds(0, 0, alertIcon.getIntrinsicWidth() / 2, alertIcon.getIntrinsicHeight() / 2);

            TextView deviceName = (TextView) view.findViewById(R.id.deviceName);
            deviceName.setCompoundDrawablePadding(10);
            deviceName.setCompoundDrawables(null, null, alertIcon, null);
        }
    }

    /**
     * Shows the number of powered devices over the group size; for example, 2 of 5 on gives "2/5".
     */
    private void bindCounter(Context context, TextView counter, int onDevices, int maxDevices) {
        Typeface boldTypeface = FontLoader.load("fonts/Sansation_Bold.ttf", context);
        counter.setTypeface(boldTypeface);
        counter.setText(onDevices + "/" + maxDevices);
    }

    /**
     * "wifiplug" devices and devices whose gateway cannot be found hide the text. Any other device
     * shows the gateway name with an alert icon when that gateway is offline. This method never
     * makes the text visible again, so bindDevice does that before calling it.
     */
    private void bindGateway(Context context, Device2 device, TextView gatewayText) {
        if (!device.deviceType.equals("wifiplug")) {
            Gateway gateway = GatewayDao.findByDeviceId(device.gatewayId);
            if (gateway != null) {
                gatewayText.setText("Gateway: " + gateway.name);
                setAlertIcon(context, gatewayText, gateway.isOffline());
                return;
            }
        }

        gatewayText.setVisibility(View.GONE);
    }

    /**
     * Clears the drawables when no alert is needed, because a recycled view may still show the
     * icon from an earlier row.
     */
    private void setAlertIcon(Context context, TextView textView, boolean showAlertIcon) {
        if (!showAlertIcon) {
            textView.setCompoundDrawables(null, null, null, null);
        } else {
            Drawable alertIcon = ContextCompat.getDrawable(context, R.drawable.dash_alert_icon);
            alertIcon.setBounds(0, 0, alertIcon.getIntrinsicWidth() / 2, alertIcon.getIntrinsicHeight() / 2);

            textView.setCompoundDrawablePadding(10);
            textView.setCompoundDrawables(null, null, alertIcon, null);
        }
    }

    /**
     * Builds the row key from _id and the itemType column, for example "7:socket", and stores it
     * as the view tag. The row gets the selected background when that key is in selectedKeys, so
     * keys added to that set have to use the same format.
     */
    private void bindSelection(View view, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String deviceType = cursor.getString(cursor.getColumnIndex("itemType"));

        String idKey = String.valueOf(id) + ":" + deviceType;
        view.setTag(idKey);

        boolean selectionState = selectedKeys.contains(idKey);
        int backgroundResource = selectionState ?
                R.drawable.dashboard_rounded_selected :
                R.drawable.dashboard_rounded_style;

        View mainLayout = view.findViewById(R.id.mLayout);
        mainLayout.setBackgroundResource(backgroundResource);
    }

    /**
     * A structure_status containing "away" in any case, such as "Away", is shown as "away"; other
     * values are shown as stored. The structure name is then set a second time, shortened the same
     * way as device names.
     */
    private void bindNest(View view, Cursor cursor, TextView deviceSubname) {
        view.findViewById(R.id.nestLayout).setVisibility(View.VISIBLE);

        deviceSubname.setText(String.valueOf(cursor.getString(cursor.getColumnIndex("structure_name"))));

        String structureStatus = cursor.getString(cursor.getColumnIndex("structure_status"));
        structureStatus = structureStatus.toLowerCase().contains("away") ? "away" : cursor.getString(cursor.getColumnIndex("structure_status"));

        String nestString = activity.getResources().getString(R.string.nest_dashboard_status_label) + " " + structureStatus;

        TextView nestSubname = (TextView) view.findViewById(R.id.nestText);
        nestSubname.setText(nestString);

        // Shorten names longer than 15 characters
        String structureName = cursor.getString(cursor.getColumnIndex("structure_name"));
        // A 20-character name becomes its first 12 characters plus "...", which is 15 characters
        // in total. Names of 15 characters or fewer stay whole.
        if (structureName != null && structureName.length() > 15) {
            structureName = String.format("%s...", structureName.substring(0, 12));
        }

        deviceSubname.setText(structureName);
    }

    /**
     * Listeners are set on every bind, so a recycled view always refers to the group id of the row
     * it now shows.
     */
    private void setSwitchListeners(SwitchButton onButton, SwitchButton offButton, long deviceId) {
        onButton.setOnClickListener(onButtonBackground -> onGroupOnClick(onButton, offButton, deviceId, onButtonBackground));
        offButton.setOnClickListener(offButtonBackground -> onGroupOffClick(offButton, onButton, deviceId, offButtonBackground));
    }

    /**
     * Runs before the type-specific binders, so clearing the compound drawables here comes before
     * bindLowBattery may add the battery icon again.
     */
    private void bindName(View view, Cursor cursor) {
        TextView deviceName = (TextView) view.findViewById(R.id.deviceName);

        // Clears any low battery icon left from an earlier row, since views are recycled.
        deviceName.setCompoundDrawables(null, null, null, null);

        String text = cursor.getString(cursor.getColumnIndex("name"));
        // Replaces the three-character sequence with the warning sign U+26A0 wherever it appears
        // in the name.
        text = (text != null) ? text.replace("\u00e2\u009a\u00a0", "\u26A0") : null;
        // Names longer than 15 characters keep 12 characters plus "...". For example, a
        // 16-character name becomes 15 characters.
        text = (text != null && text.length() > 15) ? text.substring(0, 12) + "..." : text;
        deviceName.setText(text);
    }

    /**
     * Shows the radiator section for "etrv", "nest" and "thermostat" rows. It resets every
     * temperature view to the two-value layout first, because a recycled row may have been left in
     * the single-value or powered-off state.
     */
    private void bindThermostat(View view, Context context, Cursor cursor, String deviceType) {
        long deviceId = cursor.getLong(cursor.getColumnIndex("_id"));
        view.findViewById(R.id.radiatorLayout).setVisibility(View.VISIBLE);

        TextView targetTemperatureText = (TextView) view.findViewById(R.id.targetTemperatureText);
        TextView temperatureText = (TextView) view.findViewById(R.id.temperatureText);
        TextView currentTemperatureText = (TextView) view.findViewById(R.id.currentTemperatureText);
        TextView currentTemperatureSymbol = (TextView) view.findViewById(R.id.currentSymbol);
        TextView currentTemperatureTempSymbol = (TextView) view.findViewById(R.id.currentTempSymbol);
        TextView targetTemperatureSymbol = (TextView) view.findViewById(R.id.targetSymbol);
        TextView targetTemperatureTempSymbol = (TextView) view.findViewById(R.id.targetTempSymbol);
        TextView tempSymbol = (TextView) view.findViewById(R.id.tempSymbol);
        TextView tempTempSymbol = (TextView) view.findViewById(R.id.tempTempSymbol);
        TextView tempText = (TextView) view.findViewById(R.id.tempText);

        targetTemperatureText.setVisibility(View.VISIBLE);
        temperatureText.setVisibility(View.VISIBLE);
        currentTemperatureText.setVisibility(View.VISIBLE);
        currentTemperatureSymbol.setVisibility(View.VISIBLE);
        currentTemperatureTempSymbol.setVisibility(View.VISIBLE);
        targetTemperatureSymbol.setVisibility(View.VISIBLE);
        targetTemperatureTempSymbol.setVisibility(View.VISIBLE);
        tempText.setVisibility(View.GONE);
        tempSymbol.setVisibility(View.GONE);
        tempTempSymbol.setVisibility(View.GONE);

        //Set a bold font.
        targetTemperatureText.setTypeface(boldTypeface);
        currentTemperatureText.setTypeface(boldTypeface);
        tempText.setTypeface(boldTypeface);
        temperatureText.setTypeface(boldTypeface);

        currentTemperatureSymbol.setTypeface(boldTypeface);
        currentTemperatureTempSymbol.setTypeface(boldTypeface);
        targetTemperatureSymbol.setTypeface(boldTypeface);
        targetTemperatureTempSymbol.setTypeface(boldTypeface);
        tempSymbol.setTypeface(boldTypeface);
        tempTempSymbol.setTypeface(boldTypeface);

        // Both values come from the same cursor row, or from the matching thermostats entry for
        // rows linked by nest_thermostat_id.
        float targetTemperature = getTargetTemperature(deviceType, cursor);
        float currentTemperature = getCurrentTemperature(deviceType, cursor);

        // "##.###" drops trailing zeros and keeps up to three decimals, so 21.0f shows "21" and
        // 20.5f shows "20.5".
        DecimalFormat format = new DecimalFormat("##.###");

        targetTemperatureText.setText(String.valueOf(format.format(targetTemperature)));
        currentTemperatureText.setText(String.valueOf(format.format(currentTemperature)));

        //Set colors based on thermostat temperatures
        if (targetTemperature == currentTemperature) {
            // When target and current match exactly, only the single temperature is shown, in the
            // hot color. It uses String.valueOf rather than the format, so 21.0f shows "21.0".
            targetTemperatureText.setVisibility(View.GONE);
            temperatureText.setVisibility(View.GONE);
            currentTemperatureText.setVisibility(View.GONE);
            currentTemperatureSymbol.setVisibility(View.GONE);
            currentTemperatureTempSymbol.setVisibility(View.GONE);
            targetTemperatureSymbol.setVisibility(View.GONE);
            targetTemperatureTempSymbol.setVisibility(View.GONE);

            tempText.setVisibility(View.VISIBLE);
            tempSymbol.setVisibility(View.VISIBLE);
            tempTempSymbol.setVisibility(View.VISIBLE);

            tempText.setTextColor(ContextCompat.getColor(context, R.color.hot));
            tempText.setText(String.valueOf(currentTemperature));
        } else {
            // A target above the current value reads "heating to", with the current value in the
            // cool color and the target in the hot color. For example, target 21 and current 18
            // give "heating to 21". Otherwise the colors swap and the text reads "cooling to".
            int temperatureColor = targetTemperature > currentTemperature ? ContextCompat.getColor(context, R.color.cool) : ContextCompat.getColor(context, R.color.hot);
            int statusColor = targetTemperature > currentTemperature ? ContextCompat.getColor(context, R.color.hot) : ContextCompat.getColor(context, R.color.cool);
            String status = targetTemperature > currentTemperature ? "heating to" : "cooling to";

            currentTemperatureText.setTextColor(temperatureColor);
            currentTemperatureSymbol.setTextColor(temperatureColor);
            currentTemperatureTempSymbol.setTextColor(temperatureColor);
            targetTemperatureText.setTextColor(statusColor);
            targetTemperatureSymbol.setTextColor(statusColor);
            targetTemperatureTempSymbol.setTextColor(statusColor);
            temperatureText.setTextColor(statusColor);
            temperatureText.setText(status);
        }

        // Only "thermostat" rows check the stored power state. When the device is off, the current
        // value turns gray and the target part is hidden, which overrides the colors set above.
        if (deviceType.equals("thermostat")) {
            Device2 device = DeviceDao.getDeviceById(deviceId);

            if (!device.isOn()) {
                currentTemperatureText.setTextColor(Color.GRAY);
                currentTemperatureSymbol.setTextColor(Color.GRAY);
                currentTemperatureTempSymbol.setTextColor(Color.GRAY);
                targetTemperatureText.setVisibility(View.GONE);
                targetTemperatureSymbol.setVisibility(View.GONE);
                targetTemperatureTempSymbol.setVisibility(View.GONE);
                temperatureText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * HashMap iteration order is unspecified, so the joined gateway names may appear in any order.
     */
    private ArrayList<String> getGatewayNames(HashMap<Long, Pair<String, Boolean>> gateways) {
        ArrayList<String> names = new ArrayList<>();

        for (Pair<String, Boolean> pair : gateways.values()) {
            names.add(pair.first);
        }

        return names;
    }

    /**
     * Returns true at the first gateway marked offline. Gateways missing from GatewayDao are
     * stored as online by buildGatewayMap, so they never make this true.
     */
    private boolean hasOffDevice(HashMap<Long, Pair<String, Boolean>> gateways) {
        for (Pair<String, Boolean> pair : gateways.values()) {
            // At least one known gateway is not online
            boolean isOnline = pair.second;

            if (!isOnline) {
                return true;
            }
        }

        return false;
    }

    /**
     * Disables both buttons and shows progress on the tapped one. Thermostats are switched through
     * setOperatingMode under their backend deviceId, not the cursor row id. All other types go to
     * sendDevicePower with slot -1, and the clicked view takes the place of the pressed button.
     */
    private void handleSwitchClick(View itemView,
                                   String deviceType,
                                   SwitchButton onButton,
                                   SwitchButton offButton,
                                   long deviceId,
                                   View clickedView,
                                   boolean onClicked) {
        onButton.setEnabled(false);
        offButton.setEnabled(false);

        SwitchButton pressedButton = onClicked? onButton : offButton;
        pressedButton.showProgress();

        if (deviceType.equals("thermostat")) {
            Device2 device = DeviceDao.getDeviceById(deviceId);
            int backendId = device.deviceId;

            if (onClicked) {
                viewsById.put(backendId, itemView);
            }

            setOperatingMode(backendId, itemView, onClicked);
        } else {
            sendDevicePower(deviceId,
                    onClicked? clickedView : onButton,
                    onClicked? offButton : clickedView,
                    -1,
                    onClicked);
        }
    }

    /**
     * Counts the devices whose isOn() is true; an empty list gives 0.
     */
    private int countOn(ArrayList<Device2> gatewayDevices) {
        int onDevices = 0;

        for (Device2 gatewayDevice : gatewayDevices) {
            if (gatewayDevice.isOn()) {
                ++onDevices;
            }
        }

        return onDevices;
    }

    /**
     * Same lookup rules as getTargetTemperature, using ambient_temperature for "nest" rows,
     * currentTemperature otherwise, and the matching thermostats entry's ambientTemperature,
     * truncated to an int.
     */
    private float getCurrentTemperature(String deviceType, Cursor cursor) {
        int index = -1;

        if (deviceType.equals("nest")) {
            index = cursor.getColumnIndex("ambient_temperature");
            return (float) cursor.getDouble(index);
        } else {
            Integer nestThermostatId = cursor.getInt(cursor.getColumnIndex("nest_thermostat_id"));
            if (nestThermostatId == 0) {
                index = cursor.getColumnIndex("currentTemperature");
                return (float) cursor.getDouble(index);
            } else {
                float currentTemperature = (float) cursor.getInt(cursor.getColumnIndex("currentTemperature"));

                for (int i = 0; i < thermostats.size(); i++) {
                    if (thermostats.get(i).nestThermostatId == nestThermostatId) {
                        currentTemperature = (int) thermostats.get(i).ambientTemperature;
                    }
                }

                return currentTemperature;
            }
        }
    }

    /**
     *  gatewayId -> (gatewayName, online or unknown)
     */
    private HashMap<Long, Pair<String, Boolean>> buildGatewayMap(ArrayList<Device2> devices) {
        // Each gatewayId gets one entry, looked up once, and "wifiplug" devices are skipped. A
        // gateway that GatewayDao cannot find gets the name "" and counts as online. For example,
        // three devices on gateway 4 plus one wifiplug give a single entry.
        HashMap<Long, Pair<String, Boolean>> gateways = new HashMap<>();

        for (Device2 device : devices) {
            if (!device.deviceType.equals("wifiplug") && !gateways.containsKey(device.gatewayId)) {
                Gateway gateway = GatewayDao.findByDeviceId(device.gatewayId);

                String name = (gateway == null)? "" : gateway.name;
                Boolean isOnline = (gateway == null || !gateway.isOffline());

                gateways.put(device.gatewayId, new Pair<>(name, isOnline));
            }
        }

        return gateways;
    }

    /**
     * Joins the names with ", " after a "Gateways: " prefix. For example, Hall and Loft give
     * "Gateways: Hall, Loft", and no names give "Gateways: None".
     */
    private String joinGateways(Iterable<String> gateways) {
        StringBuilder result = new StringBuilder();

        for (String gateway : gateways) {
            if (result.length() > 0) {
                result.append(", ");
            }

            result.append(gateway);
        }

        return "Gateways: " + ((result.length() > 0)? result.toString() : "None");
    }

    /**
     * Returns 0 for "group", 1 for "nest" and 2 for every other type. These numbers have to match
     * the layouts newView inflates and stay below getViewTypeCount.
     */
    private int getDeviceViewType(Cursor cursor) {
        // A cursor positioned before the first row has no deviceType to read, so it falls back to
        // the general device type.
        if (cursor.getPosition() == -1) {
            return 2;
        }

        String deviceType = cursor.getString(cursor.getColumnIndex("deviceType"));

        if (deviceType.equals("group")) {
            return 0;
        } else if (deviceType.equals("nest")) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Registers this adapter as the change listener on each bind, then binds selection and name
     * before the type-specific fields so that later binders can add to the name view.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        changeNotifier.setListener(this);

        bindSelection(view, cursor);
        bindName(view, cursor);

        String deviceType = cursor.getString(cursor.getColumnIndex("deviceType"));

        if (deviceType.equals("group")) {
            bindGroup(view, context, cursor);
        } else {
            bindDevice(view, context, cursor, deviceType);
        }
    }

    /**
     * Lets the list recycle a view only into rows that use the same layout, so bindGroup and
     * bindDevice always find the views they expect.
     */
    @Override
    public int getItemViewType(int position) {
        // Moves the adapter's cursor to the given position
        getItem(position);

        // getItem has just moved mCursor to the requested position, so the type read here belongs
        // to that row.
        return getDeviceViewType(mCursor);
    }

    /**
     * Three types, numbered 0 to 2, as returned by getDeviceViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Inflates the group, Nest or general device layout, using the same deviceType tests as
     * getDeviceViewType, so each view type always pairs with one layout.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        changeNotifier.setListener(this);

        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate((cursor.getString(cursor.getColumnIndex("deviceType")).equals("group")) ?
                R.layout.item_group_list :
                        (cursor.getString(cursor.getColumnIndex("deviceType")).equals("nest")) ?
                                R.layout.item_nest : R.layout.item_device,
                parent, false);
    }

    /**
     * Handles ThermostatAPIService replies sent through changeNotifier. The deviceId in the bundle
     * is the backend id that setOperatingMode stored in viewsById. Result code 218 carries a
     * "mode" value that is stored and shown. Any other code only restores the buttons from the
     * device's saved isOn() state and enables them again.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode != 218) {
            int deviceId = resultData.getInt("deviceId");
            Device2 deviceByDeviceId = DeviceDao.getDeviceByDeviceId(deviceId);
            View view = viewsById.get(deviceId);

            SwitchButton onButton = (SwitchButton) view.findViewById(R.id.onButton);
            SwitchButton offButton = (SwitchButton) view.findViewById(R.id.offButton);
            onButton.setOn(deviceByDeviceId.isOn());
            offButton.setOn(!deviceByDeviceId.isOn());
            onButton.setEnabled(true);
            offButton.setEnabled(true);
        } else {
            int operatingMode = resultData.getInt("mode");
            boolean isRunning = (1 == operatingMode);

            int deviceId = resultData.getInt("deviceId");
            Device2 deviceByDeviceId = DeviceDao.getDeviceByDeviceId(deviceId);
            View view = viewsById.get(deviceId);

            // The numeric mode is stored as a string, so 1 becomes "1", and it is saved so later
            // binds see the new state.
            deviceByDeviceId.operatingMode = "" + operatingMode;
            deviceByDeviceId.saveToDatabase();

            SwitchButton onButton = (SwitchButton) view.findViewById(R.id.onButton);
            SwitchButton offButton = (SwitchButton) view.findViewById(R.id.offButton);

            if (isRunning) {
                onButton.setOn(true);
                offButton.setOn(false);
            } else {
                onButton.setOn(false);
                offButton.setOn(true);
            }

            onButton.setEnabled(true);
            offButton.setEnabled(true);
        }
    }

    /**
     * The isOn column decides the starting state, where 1 means on. The last setup flag is true
     * only for the light-style types listed below. Listeners are set again on every bind so a
     * recycled view acts on the device of the row it now shows.
     */
    private void bindSwitchButtons(View view, Cursor cursor, String deviceType, SwitchButton onButton, SwitchButton offButton, long deviceId) {
        view.findViewById(R.id.switchButtonsLayout).setVisibility(View.VISIBLE);
        boolean isPowerOn = cursor.getInt(cursor.getColumnIndex("isOn")) == 1;

        onButton.setOn(isPowerOn);
        offButton.setOn(!isPowerOn);
        onButton.setEnabled(true);
        offButton.setEnabled(true);

        boolean hasLight = deviceType.equals("legacy")
                || deviceType.equals("socket")
                || deviceType.equals("relay")
                || deviceType.equals("dimmer")
                || deviceType.equals("light")
                || deviceType.equals("double_light");

        if (hasLight) {
            onButton.setup("ON", R.drawable.on_selected_button_notext, R.drawable.legacy_button_notext, isPowerOn, true);
            offButton.setup("OFF", R.drawable.off_selected_button_notext, R.drawable.legacy_button_notext, !isPowerOn, true);
        } else {
            onButton.setup("ON", R.drawable.on_selected_button_notext, R.drawable.legacy_button_notext, isPowerOn, false);
            offButton.setup("OFF", R.drawable.off_selected_button_notext, R.drawable.legacy_button_notext, !isPowerOn, false);
        }

        onButton.setOnClickListener(clickedView -> onDeviceOnClick(view, deviceType, onButton, offButton, deviceId, clickedView));
        offButton.setOnClickListener(clickedView -> onDeviceOffClick(view, deviceType, onButton, offButton, deviceId, clickedView));
    }

    /**
     * Loads the group by its cursor _id. A group that cannot be found is treated as having no
     * devices, which gives "0/0", "Gateways: None" and the OFF button pressed.
     */
    private void bindGroup(View view, Context context, Cursor cursor) {
        View onButtonBackground = view.findViewById(R.id.onButton);
        SwitchButton onButton = (SwitchButton) onButtonBackground;

        View offButtonBackground = view.findViewById(R.id.offButton);
        SwitchButton offButton = (SwitchButton) offButtonBackground;
        TextView deviceList = (TextView) view.findViewById(R.id.deviceList);
        TextView groupGateways = (TextView) view.findViewById(R.id.groupGateways);
        TextView counter = (TextView) view.findViewById(R.id.devicesOnOff);
        long groupId = cursor.getLong(cursor.getColumnIndex("_id"));

        // Buttons start in the OFF state and switch to ON below only when at least one device is
        // on. For example, 1 of 4 devices on shows ON.
        onButton.setup("ON", R.drawable.on_selected_button_notext, R.drawable.legacy_button_notext, false, false);
        offButton.setup("OFF", R.drawable.off_selected_button_notext, R.drawable.legacy_button_notext, true, false);

        Group2 deviceById = Group2.findById(groupId);
        ArrayList<Device2> devices = (deviceById == null)? new ArrayList<>() : deviceById.devices;

        HashMap<Long, Pair<String, Boolean>> gateways = buildGatewayMap(devices);

        int onDevices = countOn(devices);
        boolean isPowerOn = (onDevices > 0);

        if (isPowerOn) {
            onButton.setup("ON", R.drawable.on_selected_button_notext, R.drawable.legacy_button_notext, true, false);
            offButton.setup("OFF", R.drawable.off_selected_button_notext, R.drawable.legacy_button_notext, false, false);
        }

        deviceList.setText(getDeviceNames(devices));
        groupGateways.setText(joinGateways(getGatewayNames(gateways)));
        setAlertIcon(context, groupGateways, hasOffDevice(gateways));

        setSwitchListeners(onButton, offButton, groupId);

        bindCounter(context, counter, onDevices, devices.size());
    }

    /**
     * Only "open" sensors change the section background between triggered and not triggered. Both
     * "open" and "motion" show the alert count.
     */
    private void bindSensors(View view, Context context, Cursor cursor, String deviceType) {
        view.findViewById(R.id.sensorsLayout).setVisibility(View.VISIBLE);

        if (deviceType.equals("open")) {
            boolean isOn = cursor.getInt(cursor.getColumnIndex("isSensorOn")) == 1;
            View sensorLayout = view.findViewById(R.id.sensorsLayout);
            int sensorBackground = isOn ? R.drawable.door_window_triggered : R.drawable.door_window_not_triggered;

            sensorLayout.setBackgroundResource(sensorBackground);
        }

        bindAlerts(view, context, cursor);
    }

    /**
     * Shows the currentKWH column as stored, without formatting.
     */
    private void bindMonitor(View view, Cursor cursor) {
        view.findViewById(R.id.monitorLayout).setVisibility(View.VISIBLE);

        TextView currentKhw = (TextView) view.findViewById(R.id.currentKhw);
        TextView kwhText = (TextView) view.findViewById(R.id.kwhText);

        // Set bold font
        currentKhw.setTypeface(boldTypeface);
        kwhText.setTypeface(boldTypeface);

        currentKhw.setText(cursor.getString(cursor.getColumnIndex("currentKWH")));
    }

    /**
     * After hideLayouts, each type test shows its own section, and one type can match several
     * tests. "control" gets both the monitor section and switch buttons. "thermostat" gets the
     * radiator section, switch buttons and the low-battery icon. "nest" gets the radiator section
     * and the Nest section but no switch buttons.
     */
    private void bindDevice(View view, Context context, Cursor cursor, String deviceType) {
        View onButtonBackground = view.findViewById(R.id.onButton);
        SwitchButton onButton = (SwitchButton) onButtonBackground;

        View offButtonBackground = view.findViewById(R.id.offButton);
        SwitchButton offButton = (SwitchButton) offButtonBackground;

        long deviceId = cursor.getLong(cursor.getColumnIndex("_id"));
        boolean hasSwitchButtons;

        hideLayouts(view);

        if (deviceType.equals("etrv") || deviceType.equals("nest") || deviceType.equals("thermostat")) {
            bindThermostat(view, context, cursor, deviceType);
        }

        if (deviceType.equals("house") || deviceType.equals("monitor") || deviceType.equals("control")) {
            bindMonitor(view, cursor);
        }

        if (deviceType.equals("motion") || deviceType.equals("open")) {
            bindSensors(view, context, cursor, deviceType);
        }

        if (deviceType.equals("legacy")
                || deviceType.equals("socket")
                || deviceType.equals("light")
                || deviceType.equals("double_light")
                || deviceType.equals("relay")
                || deviceType.equals("dimmer")
                || deviceType.equals("wifiplug")) {
            view.findViewById(R.id.legacyLayout).setVisibility(View.VISIBLE);
        }

        if (deviceType.equals("fourgang")) {
            view.findViewById(R.id.fourgangLayout).setVisibility(View.VISIBLE);
        }

        if (deviceType.equals("clicker")) {
            view.findViewById(R.id.clickerSquareLayout).setVisibility(View.VISIBLE);
        }

        hasSwitchButtons = deviceType.equals("control")
                || deviceType.equals("thermostat")
                || deviceType.equals("wifiplug")
                || deviceType.equals("legacy")
                || deviceType.equals("socket")
                || deviceType.equals("light")
                || deviceType.equals("double_light")
                || deviceType.equals("relay")
                || deviceType.equals("dimmer");

        if (hasSwitchButtons) {
            bindSwitchButtons(view, cursor, deviceType, onButton, offButton, deviceId);
        }

        TextView deviceSubname = (TextView) view.findViewById(R.id.deviceSubname);
        // bindGateway may have hidden this view on an earlier row, so it is made visible again
        // before each bind.
        deviceSubname.setVisibility(View.VISIBLE);

        if (deviceType.equals("nest")) {
            bindNest(view, cursor, deviceSubname);
        } else {
            // nestLayout is not reset by hideLayouts, so every row that is not "nest" hides it
            // here.
            view.findViewById(R.id.nestLayout).setVisibility(View.GONE);
            Device2 device = DeviceDao.getDeviceById(deviceId);
            bindGateway(context, device, deviceSubname);
        }

        if (deviceType.equals("thermostat")) {
            bindLowBattery(view, context, cursor);
        }
    }
}
