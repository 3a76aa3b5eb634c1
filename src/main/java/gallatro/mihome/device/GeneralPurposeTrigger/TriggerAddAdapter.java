/*
 * Drives an expandable list screen for creating or editing a rule that links an event on a
 * monitoring device to an action on a controlling device. The constructor loads the opened device,
 * fills the picker of counterpart devices (a four-socket controller becomes one row per socket),
 * and seeds a GeneralPurposeTrigger from any existing values. Each group shows a header label and
 * one child panel built from NumberPicker wheels, sliders and a text field. Their listeners write
 * each choice into both the trigger and the in-memory Device fields, which setAction and setEvent
 * read back. getTrigger refreshes the action and event values from those fields before returning
 * the shared trigger.
 */
package gallatro.mihome.device.GeneralPurposeTrigger;

import app.ui.MessageDialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import db.entities.Device;
import db.entities.DeviceDataHelper;

import gallatro.mihome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import utils.FontCache;
import utils.StringPicker;

/**
 * The opened device decides the layout. For a control device, group 0 is the action, group 1 the
 * triggering monitor and group 2 the event. For a monitor-only device, group 0 is the target
 * controller, group 1 the action, and group 2 is hidden.
 */
public class TriggerAddAdapter extends BaseExpandableListAdapter {

    /**
     * Upper bound shared by the turn-off minutes field and the energy threshold field; an entry of
     * 65536 is rejected with a dialog, while 65535 is accepted.
     */
    private static final int MAX_ACTION_EVENT_VALUE = 65535;
    /**
     * Minutes used when no turn-off time is known, or when the trigger holds 0 or -1 at the moment
     * the action text field is built.
     */
    private static final int TURN_OFF_AFTER_DEFAULT = 5;
    /**
     * Last accepted turn-off time in minutes; setAction copies it into the trigger for ON_OFF and
     * the two "_OFF" actions, so it must be updated before setAction runs.
     */
    private int turnOffAfter = TURN_OFF_AFTER_DEFAULT;
    private Context _context;
    private GeneralPurposeTriggerAdd _activity;
    private List<String> _listDataHeaders; // header titles
    private HashMap<String, List<String>> _listChildData;
    /**
     * The device whose action is chosen; its targetTemperature and targetLightLevel strings double
     * as the working store for the action value.
     */
    private Device controlDevice = null;
    /**
     * The device whose event is watched; its targetTemperature and currentKWH strings double as
     * the working store for the event threshold.
     */
    private Device monitorDevice = null;
    /**
     * Counterpart devices loaded in the constructor: all monitors when the opened device is a
     * control, otherwise all controllers.
     */
    private ArrayList<Device> devices;
    /**
     * The device the screen was opened for; its isControl and isMonitor flags select the group
     * layout in both view methods.
     */
    private Device device = null;
    private NumberPicker devicePicker;
    private NumberPicker actionPicker;
    private NumberPicker eventPicker;
    /**
     * Positions in the picker rows, kept so a rebuilt child panel scrolls its wheel back to the
     * current choice.
     */
    private int indexOfSelectedDevice = 0;
    private int indexOfSelectedAction = 0;
    private int indexOfSelectedEvent = 0;
    private GeneralPurposeTrigger trigger = null;
    private String[] eventPickerData;
    private String[] actionPickerData;
    /**
     * Picker rows built by getDeviceItems; a four-socket device contributes four rows, so
     * positions here can differ from positions in devices.
     */
    private DeviceItem[] devicePickerData;
    private ArrayList<Event> eventsForDevice = new ArrayList<>();
    private ArrayList<Action> actionsForDevice = new ArrayList<>();
    /**
     * Group header views captured in getGroupView so picker listeners can relabel them directly;
     * each stays null until its header has been drawn at least once.
     */
    private View actionLabelView = null;
    private View deviceLabelView = null;
    private View eventLabelView = null;
    private Typeface fontRegular;

    /**
     * Builds the trigger from the ids, values and socket passed in, where -1 marks a missing
     * triggering device, target device, turn-off time or socket. The opened device is fetched by
     * id and must exist. The action is seeded before the event, and both run after the device
     * fields are fixed, because setAction and setEvent read controlDevice and monitorDevice.
     */
    public TriggerAddAdapter(Context context,
                             long deviceId,
                             GeneralPurposeTriggerAdd activity,
                             List<String> listDataHeader,
                             HashMap<String, List<String>> listChildData,
                             int triggeringDeviceId,
                             int targetDeviceId,
                             Event initialEvent,
                             String eventValue,
                             Action initialAction,
                             String actionValue,
                             int initialTurnOffAfter,
                             int socketNr) {
        _context = context;
        _activity = activity;
        _listDataHeaders = listDataHeader;
        _listChildData = listChildData;
        trigger = new GeneralPurposeTrigger();
        trigger.setTargetID(targetDeviceId);
        trigger.setTriggeringdeviceID(triggeringDeviceId);
        trigger.setSocketNr(socketNr);
        device = DeviceDataHelper.getDeviceById(deviceId);
        fontRegular = FontCache.get("fonts/Sansation_Regular.ttf", context);

        // A device that is both control and monitor takes this branch, so it is edited as a
        // control. A device that is neither leaves both counterpart fields null and both lists
        // empty.
        if (device.isControl()) {
            controlDevice = device;

            devices = DeviceDataHelper.getAllMonitors();
            // Defaults to the first monitor; this needs at least one monitor to exist, or get(0)
            // throws.
            monitorDevice = devices.get(0);
            // When editing, the search by device_id replaces the default. For example, with
            // monitors of ids 7, 9 and 12 and triggeringDeviceId 9, the wheel starts at position
            // 1. If no id matches, the position stays 0 while monitorDevice stays the first
            // monitor.
            if (triggeringDeviceId != -1) {
                //there was an already existing trigger for this device, changing its parameters
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).device_id == triggeringDeviceId) {
                        monitorDevice = devices.get(i);
                        indexOfSelectedDevice = i;
                        break;
                    } else {
                        indexOfSelectedDevice = 0;
                    }
                }
            }

            devicePickerData = getDeviceItems(devices);

            // Actions come from the controller's type and events from the monitor's type, so both
            // lists depend on the device chosen above.
            actionsForDevice = DeviceActionsAndEvents.getActions(controlDevice.deviceType);

            eventsForDevice = DeviceActionsAndEvents.getEvents(monitorDevice.deviceType);
        } else if (device.isMonitor() && !device.isControl()) {
            monitorDevice = device;

            // For a monitor, the counterpart list holds controllers, expanded into socket rows
            // before the default target is chosen.
            devices = DeviceDataHelper.getAllControlers();
            devicePickerData = getDeviceItems(devices);
            controlDevice = DeviceDataHelper.getDevice(devicePickerData[0].id);
            // A new trigger takes the socket of the first row, which is -1 unless that row belongs
            // to a four-socket device.
            if (targetDeviceId == -1) trigger.setSocketNr(devicePickerData[0].socketNr);

            // An existing trigger is located by both id and socket, because one four-socket
            // controller fills four rows sharing the same id. For example, id 5 with socket 3
            // selects the third of that device's rows.
            if (targetDeviceId != -1) {
                //there was an already existing trigger for this device, changing its parameters
                for (int i = 0; i < devicePickerData.length; i++) {
                    System.out.println("devicepickerdata  name: " + devicePickerData[i].name + " socket: " + devicePickerData[i].socketNr + " | triggerSocket: " + trigger.getSocketNr());
                    if (devicePickerData[i].id == targetDeviceId && devicePickerData[i].socketNr == trigger.getSocketNr()) {
                        controlDevice = DeviceDataHelper.getDevice(devicePickerData[i].id);
                        indexOfSelectedDevice = i;
                        break;
                    } else {
                        indexOfSelectedDevice = 0;
                    }
                }

            }


            // Rebuilds the rows from the same list, giving the same contents as the earlier call.
            devicePickerData = getDeviceItems(devices);

            actionsForDevice = DeviceActionsAndEvents.getActions(controlDevice.deviceType);

            eventsForDevice = DeviceActionsAndEvents.getEvents(monitorDevice.deviceType);
        }


        /*** Overriding any default values  ***/
        if (controlDevice != null) trigger.setTargetID(controlDevice.device_id);
        // Overwrites the ids passed to the constructor with the devices actually resolved, so a
        // missing or unmatched id falls back to the first picker entry.
        if (monitorDevice != null) trigger.setTriggeringdeviceID(monitorDevice.device_id);

        // The action goes first so that initialTurnOffAfter lands after setAction has written its
        // own default. The event follows, once monitorDevice is final.
        setInitialAction(initialAction, actionValue, initialTurnOffAfter);
        setInitialEvent(initialEvent, eventValue);


    }

    /**
     * Selects the starting event and stores any saved threshold on monitorDevice, where setEvent
     * and the event widgets read it.
     */
    private void setInitialEvent(Event initialEvent, String eventValue) {
        if (initialEvent == null) {
            //no initial event, we use the first one in the list
            indexOfSelectedEvent = 0;
        } else {
            int i = 0;
            // Linear search by enum identity. An initial event that this monitor type does not
            // offer falls back to position 0.
            while ((i < eventsForDevice.size()) && (initialEvent != eventsForDevice.get(i)))
                i++;
            if (i != eventsForDevice.size()) {
                indexOfSelectedEvent = i;
            } else {
                indexOfSelectedEvent = 0;
            }
        }

        // eventValue must not be null when an event is given, or isEmpty throws. An empty string
        // keeps the device's current reading. For example, TEMPERATURE_FALLS_BELOW with "18.5"
        // sets targetTemperature to "18.5", which setEvent then copies into the trigger.
        if (initialEvent != null && !eventValue.isEmpty()) {
            //the values are stored on the monitor device, from where the views read them
            switch (initialEvent) {
                case TEMPERATURE_RISES_ABOVE:
                    monitorDevice.targetTemperature = "" + eventValue;
                    break;
                case TEMPERATURE_FALLS_BELOW:
                    monitorDevice.targetTemperature = "" + eventValue;
                    break;
                case ENERGY_RISES_ABOVE:
                    monitorDevice.currentKWH = "" + eventValue;
                    break;
                case ENERGY_FALLS_BELOW:
                    monitorDevice.currentKWH = "" + eventValue;
                    break;
                default:
                    break;
            }
        }

        // Needs at least one event for the monitor type, since position 0 is used as the fallback.
        trigger = setEvent(trigger, eventsForDevice.get(indexOfSelectedEvent));
    }


    /**
     * Mirrors setInitialEvent for the action side, and also applies a saved turn-off time.
     */
    private void setInitialAction(Action initialAction, String actionValue, int initialTurnOffAfter) {
        //check if the initial Action is valid
        if (initialAction == null) {
            //no initial action, we use the first one in the list
            indexOfSelectedAction = 0;
        } else {
            //there was a valid initial action
            int i = 0;
            while ((i < actionsForDevice.size()) && (initialAction != actionsForDevice.get(i)))
                i++;
            if (i != actionsForDevice.size()) {
                //we found initialAction in the actionListAllowed
                indexOfSelectedAction = i;
            } else {
                //we didn't find initialAction
                indexOfSelectedAction = 0;
            }
        }

        // The saved value is written to the trigger and to controlDevice. setAction below then
        // recomputes it from controlDevice, so the device field is the copy that survives. Actions
        // without a value end with null from setAction.
        if (initialAction != null && !actionValue.isEmpty()) {
            trigger.setActionValue(actionValue);
            switch (initialAction) {
                case SET_TEMPERATURE:
                    controlDevice.targetTemperature = "" + actionValue;
                    break;
                case SET_INTENSITY:
                    controlDevice.targetLightLevel = "" + actionValue;
                    break;
                case SET_INTENSITY_OFF:
                    controlDevice.targetLightLevel = "" + actionValue;
                    break;
                case SET_TEMPERATURE_OFF:
                    controlDevice.targetTemperature = "" + actionValue;
                    break;
                default:
                    break;
            }
        }

        // setAction writes the field turnOffAfter, 5 by default, for ON_OFF and the "_OFF"
        // actions, and -1 for the rest. A saved time therefore has to be applied after this call.
        trigger = setAction(trigger, actionsForDevice.get(indexOfSelectedAction));

        // A saved time replaces the default even for actions whose setAction branch cleared it to
        // -1.
        if (initialTurnOffAfter != -1) {
            turnOffAfter = initialTurnOffAfter;
            trigger.setActionTurnOffAfter(turnOffAfter);
        }
    }


    @Override
    public int getGroupCount() {
        return this._listDataHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child: the panel holding that group's picker and input
        // widgets.
        return 1;
    }


    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Looks up the child string through the header title of the group; the panel views are
        // built from adapter state rather than from this data.
        return this._listChildData.get(this._listDataHeaders.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reuses a recycled header when one is offered. Every call resets the colours, label, icon,
     * hint and visibility, because a recycled view may come from another group. The label view for
     * each role is recorded for later relabelling by the picker listeners.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.layout_general_purpose_add_trigger_group, null);
        }

        ImageView eventFaceImage = (ImageView) convertView.findViewById(R.id.events_icon);
        eventFaceImage.setVisibility(View.GONE);

        // An expanded header blends into its panel by taking the panel colour and dropping the
        // separator; a collapsed one shows both.
        if (isExpanded) {
            convertView.setBackgroundColor(_context.getResources().getColor(R.color.device_item));
            convertView.findViewById(R.id.separatorLine).setVisibility(View.GONE);
        } else {
            convertView.setBackgroundColor(_context.getResources().getColor(R.color.trigger_group_unselected));
            convertView.findViewById(R.id.separatorLine).setVisibility(View.VISIBLE);
        }

        switch (groupPosition) {
            case 0:
                if (device.isControl()) {
                    setGroupView(convertView, trigger.getActionLabel());
                    ImageView arrow = (ImageView) convertView.findViewById(R.id.listViewImage);
                    arrow.setImageResource(R.drawable.pink_action);

                    TextView hint = (TextView) convertView.findViewById(R.id.hint);
                    hint.setText("Select the action to be performed");
                    hint.setVisibility(View.VISIBLE);
                    actionLabelView = convertView;
                } else if (device.isMonitor()) {
                    // Only four-socket controllers get a socket suffix in the title. Socket -1
                    // adds nothing, through getSocketName.
                    if ("fourgang".equals(controlDevice.deviceType)) {
                        setGroupView(convertView, "Set "+controlDevice.name+getSocketName(controlDevice,trigger.getSocketNr()));
                    } else {
                        setGroupView(convertView, "Set "+controlDevice.name);
                    }
                    ImageView arrow = (ImageView) convertView.findViewById(R.id.listViewImage);
                    arrow.setImageResource(R.drawable.pink_devices);

                    TextView hint = (TextView) convertView.findViewById(R.id.hint);
                    hint.setText("Select the device controlled by this trigger");
                    hint.setVisibility(View.VISIBLE);

                    deviceLabelView = convertView;
                }
                convertView.setVisibility(View.VISIBLE);
                break;
            case 1:
                if (device.isControl()) {
                    setGroupView(convertView, "When " + monitorDevice.name);
                    ImageView arrow = (ImageView) convertView.findViewById(R.id.listViewImage);
                    arrow.setImageResource(R.drawable.pink_devices);

                    TextView hint = (TextView) convertView.findViewById(R.id.hint);
                    hint.setText("Select the triggering device");
                    hint.setVisibility(View.VISIBLE);
                    deviceLabelView = convertView;
                } else if (device.isMonitor()) {
                    setGroupView(convertView, trigger.getActionLabelForMonitor());
                    ImageView arrow = (ImageView) convertView.findViewById(R.id.listViewImage);
                    arrow.setImageResource(R.drawable.pink_action);

                    TextView hint = (TextView) convertView.findViewById(R.id.hint);
                    hint.setText("Select the action to be performed");
                    hint.setVisibility(View.VISIBLE);
                    actionLabelView = convertView;
                }
                convertView.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Group 2 shows the event for control devices, and for devices that are neither
                // control nor monitor. A monitor-only device has no event to choose here, so the
                // header is hidden.
                if (device.isControl() || !device.isMonitor()) {
                    setGroupView(convertView, trigger.getEventLabel());
                    ImageView arrow = (ImageView) convertView.findViewById(R.id.listViewImage);
                    arrow.setImageResource(R.drawable.pink_event);

                    TextView hint = (TextView) convertView.findViewById(R.id.hint);
                    hint.setText("Select the triggering event");
                    hint.setVisibility(View.VISIBLE);
                    eventLabelView = convertView;
                } else {
                    convertView.setVisibility(View.GONE);
                }

                break;
        }
        // The arrow points right when collapsed and down (90 degrees) when expanded, reapplied on
        // every bind.
        ImageView arrow = (ImageView) convertView.findViewById(R.id.listViewImage);
        if (isExpanded) {
            arrow.setRotation(90);
        } else {
            arrow.setRotation(0);
        }
        return convertView;
    }

    /**
     * Returns a ": Socket ..." suffix for display, or an empty string when the item has no socket.
     */
    private String getSocketName(Device device, int socketNr) {
        if(socketNr== -1){
            return "";
        }else{
            return ": Socket "+device.getSocketName(socketNr);
        }
    }

    /**
     * Inflates a fresh layout on every call instead of reusing convertView. Wheel positions,
     * slider positions and listeners are therefore always rebuilt from the adapter fields and the
     * trigger. Group positions map to the same roles as in getGroupView.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        switch (groupPosition) {
            //  Action expandable list, for control device
            case 0:
                if (device.isControl()) {

                    final LayoutInflater layoutInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.layout_gptrigger_add_action, null);
                    setupActionGui(convertView);
                } else {
                    //  Monitor device, for select picker
                    if (device.isMonitor()) {
                        LayoutInflater layoutInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = layoutInflater.inflate(R.layout.layout_gptrigger_add_device, null);
                        setUpDevicePicker(convertView);
                    }
                }
                break;
            case 1:
                if (device.isControl()) {
                    LayoutInflater layoutInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.layout_gptrigger_add_device, null);
                    setUpDevicePicker(convertView);


                } else {
                    if (device.isMonitor()) {
                        LayoutInflater layoutInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = layoutInflater.inflate(R.layout.layout_gptrigger_add_action, null);
                        setupActionGui(convertView);
                    }
                }
                break;
            case 2:
                LayoutInflater layoutInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.layout_gptrigger_add_event, null);
                setupEventGui(convertView);

                break;
        }
        return convertView;
    }

    /**
     * Builds the wheel first, because it resets the trigger's event. The slider and text field
     * then choose visibility from that event.
     */
    private void setupEventGui(View convertView) {

        setUpEventPicker(convertView);
        setupEventSliders(convertView);
        setupEventTextField(convertView);

    }

    /**
     * Builds the wheel first so the trigger's action is current. The sliders and the text field
     * then read it to decide which inputs to show.
     */
    private void setupActionGui(View convertView) {

        setUpActionPicker(convertView);
        setUpActionSliders(convertView);
        setupActionTextField(convertView);

    }


    /**
     * The temperature slider appears only for the two temperature events; all other events hide
     * it.
     */
    private void setupEventSliders(View convertView) {

        if (trigger.getEvent() == Event.TEMPERATURE_RISES_ABOVE || trigger.getEvent() == Event.TEMPERATURE_FALLS_BELOW) {
            setupTemperatureSlider(convertView, false, true);
        } else {
            setupTemperatureSlider(convertView, false, false);
        }
    }

    /**
     * Temperature actions show the temperature slider and intensity actions show the percentage
     * slider, so at most one of them is visible. ON_OFF hides both and shows the turn-off field
     * instead.
     */
    private void setUpActionSliders(View convertView) {

        if (trigger.getAction() == Action.SET_TEMPERATURE || trigger.getAction() == Action.SET_TEMPERATURE_OFF) {
            setupTemperatureSlider(convertView, true, true);
        } else {
            setupTemperatureSlider(convertView, true, false);
        }

        if (trigger.getAction() == Action.SET_INTENSITY || trigger.getAction() == Action.SET_INTENSITY_OFF) {
            setupPercentageSlider(convertView, true);
            convertView.findViewById(R.id.percentageSlider).setVisibility(View.VISIBLE);
        } else {
            setupPercentageSlider(convertView, false);
            convertView.findViewById(R.id.percentageSlider).setVisibility(View.GONE);
        }

    }

    /**
     * Reloads the actions for the current controller each time, so a device change made elsewhere
     * is picked up when the panel is rebuilt.
     */
    private void setUpActionPicker(View convertView) {

        View pickerLayout = convertView.findViewById(R.id.triggerPickerLayout);
        actionPicker = (StringPicker) pickerLayout.findViewById(R.id.nrPicker);
        actionsForDevice = DeviceActionsAndEvents.getActions(controlDevice.deviceType);
        actionPickerData = getActionLabels(actionsForDevice);
        setPickerData(actionPicker, actionPickerData);
        actionPicker.setValue(indexOfSelectedAction);


        actionPicker.setOnScrollListener((NumberPicker picker, int scrollState) -> {
            // Acts only once the wheel has stopped (state 0, idle), so intermediate rows passed
            // while flinging do not change the trigger.
            if (scrollState == 0) {
                int newAction = actionPicker.getValue();
                //updates view and data of the trigger for this action
                trigger = setAction(trigger, actionsForDevice.get(newAction));
                indexOfSelectedAction = newAction;

                setGroupView(actionLabelView, trigger.getActionLabel());
                hideKeyboardFrom(_context, convertView);
                notifyDataSetChanged();

                // Rebuilding the same panel switches sliders and text field to match the new
                // action.
                setupActionGui(convertView);
            }
        });

    }

    /**
     * Reloads the events for the current monitor and reapplies the selected one, so the threshold
     * is re-read from monitorDevice before the widgets are configured.
     */
    private void setUpEventPicker(View convertView) {

        eventsForDevice = DeviceActionsAndEvents.getEvents(monitorDevice.deviceType);
        eventPickerData = getEventLabels(eventsForDevice);
        trigger = setEvent(trigger, eventsForDevice.get(indexOfSelectedEvent));

        View pickerLayout = convertView.findViewById(R.id.triggerPickerLayout);
        eventPicker = (StringPicker) pickerLayout.findViewById(R.id.nrPicker);
        setPickerData(eventPicker, eventPickerData);
        eventPicker.setValue(indexOfSelectedEvent);

        eventPicker.setOnScrollListener((NumberPicker picker, int scrollState) -> {
            if (scrollState == 0) {
                int newEvent = eventPicker.getValue();
                //updates view and data of the trigger for this event
                trigger = setEvent(trigger, eventsForDevice.get(newEvent));
                indexOfSelectedEvent = newEvent;

                setGroupView(eventLabelView, trigger.getEventLabel());

                hideKeyboardFrom(_context, convertView);

                notifyDataSetChanged();

                setupEventGui(convertView);
            }
        });

    }

    /**
     * Fills the wheel with row names, which include a socket suffix for four-socket devices. The
     * listener then changes whichever counterpart the opened device needs.
     */
    private void setUpDevicePicker(final View convertView) {
        View pickerLayout = convertView.findViewById(R.id.triggerPickerLayout);
        devicePicker = (StringPicker) pickerLayout.findViewById(R.id.nrPicker);
        String[] devList;

        devList = new String[devicePickerData.length];
        for (int i = 0; i < devicePickerData.length; i++) {
            devList[i] = devicePickerData[i].name;
        }

        setPickerData(devicePicker, devList);

        devicePicker.setValue(indexOfSelectedDevice);
        devicePicker.setOnScrollListener((NumberPicker picker, int scrollState) -> {
            if (scrollState == 0) {
                int newDevice = devicePicker.getValue();
                // A control device is choosing its triggering monitor. The position indexes
                // devices directly, the event resets to the first one for the new monitor's type,
                // and its threshold is read from that monitor.
                if (device.isControl()) {
                    monitorDevice = devices.get(newDevice);
                    indexOfSelectedDevice = newDevice;
                    indexOfSelectedEvent = 0;

                    eventsForDevice = DeviceActionsAndEvents.getEvents(monitorDevice.deviceType);

                    trigger.setTriggeringdeviceID(monitorDevice.device_id);
                    trigger = setEvent(trigger, eventsForDevice.get(indexOfSelectedEvent));

                    setGroupView(deviceLabelView, "When " + monitorDevice.name);
                    setGroupView(eventLabelView, trigger.getEventLabel());
                } else {
                    // A monitor is choosing its target. The position indexes devicePickerData, so
                    // a socket row sets both the device id and the socket number. The action
                    // resets to the first one for the controller's type.
                    if (device.isMonitor()) {
                        indexOfSelectedDevice = newDevice;
                        controlDevice = DeviceDataHelper.getDevice(devicePickerData[indexOfSelectedDevice].id);


                        indexOfSelectedAction = 0;

                        actionsForDevice = DeviceActionsAndEvents.getActions(controlDevice.deviceType);

                        trigger.setTargetID(controlDevice.device_id);
                        trigger = setAction(trigger, actionsForDevice.get(indexOfSelectedAction));
                        trigger.setSocketNr(devicePickerData[indexOfSelectedDevice].socketNr);

                        setGroupView(deviceLabelView, "To Device:" + devicePickerData[indexOfSelectedDevice].name);
                        setGroupView(actionLabelView, trigger.getActionLabel());
                    }
                }
                hideKeyboardFrom(_context, convertView);

                notifyDataSetChanged();
                // Rebinds the wheel and its listener to the current data after the choice.
                setUpDevicePicker(convertView);
            }
        });
    }

    /**
     * Sets the range to 0..length-1 before the labels. An empty array gives a maximum of -1. Any
     * ArrayIndexOutOfBoundsException thrown while setting the maximum is only printed, and the
     * labels are still applied.
     */
    private void setPickerData(NumberPicker picker, String[] listToSet) {

        picker.setMinValue(0);
        try {
            picker.setMaxValue(listToSet.length - 1);
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Caught ArrayIndexOutOfBoundsException: " +
                    e.getMessage());
        }
        picker.setDisplayedValues(listToSet);
    }


    /**
     * Maps each event to its display text with Event.label, keeping the same order so wheel
     * positions match eventsForDevice.
     */
    private String[] getEventLabels(ArrayList<Event> eventsForDevice) {
        String[] eventLabels = new String[eventsForDevice.size()];
        for (int i = 0; i < eventsForDevice.size(); i++) {
            Event event = eventsForDevice.get(i);
            eventLabels[i] = Event.label(event);
        }
        return eventLabels;
    }

    /**
     * Flattens devices into picker rows. A four-socket device adds four rows, for sockets 1 to 4,
     * each named with its socket suffix; any other device adds one row with socket -1. For
     * example, one four-socket strip plus one plug gives five rows.
     */
    private DeviceItem[] getDeviceItems(ArrayList<Device> devices) {
        ArrayList<DeviceItem> labelsList = new ArrayList<DeviceItem>();
        for (int i = 0; i < devices.size(); i++) {
            if (("fourgang").equals(devices.get(i).deviceType)) {
                for (int j = 1; j <= 4; j++) {
                    labelsList.add(new DeviceItem(devices.get(i).name + getSocketName(devices.get(i), j), devices.get(i).device_id, devices.get(i).deviceType, j));
                }
            } else {
                labelsList.add(new DeviceItem(devices.get(i).name, devices.get(i).device_id, devices.get(i).deviceType, -1));
            }
        }
        return labelsList.toArray(new DeviceItem[labelsList.size()]);
    }

    /**
     * Maps each action to its display text with Action.label, keeping list order so wheel
     * positions match actionsForDevice.
     */
    private String[] getActionLabels(ArrayList<Action> actionsForDevice) {

        String[] actionLabels = new String[actionsForDevice.size()];
        for (int i = 0; i < actionsForDevice.size(); i++) {
            Action action = actionsForDevice.get(i);
            actionLabels[i] = Action.label(action);
        }
        return actionLabels;
    }

    public List<String> get_listDataHeaders() {
        return _listDataHeaders;
    }

    public void set_listDataHeaders(List<String> _listDataHeaders) {
        this._listDataHeaders = _listDataHeaders;
    }

    public HashMap<String, List<String>> get_listChildData() {
        return _listChildData;
    }

    public void set_listChildData(HashMap<String, List<String>> _listChildData) {
        this._listChildData = _listChildData;
    }

    /**
     * Throws NullPointerException when no monitor was resolved. Otherwise it re-runs setAction and
     * setEvent on the current choices, so the values come from the device fields most recently
     * edited by sliders and text fields. It returns the adapter's own trigger instance.
     */
    public GeneralPurposeTrigger getTrigger() throws NullPointerException {
        ensureCorrectSelection();

        trigger = setAction(trigger, trigger.getAction());
        trigger = setEvent(trigger, trigger.getEvent());

        return trigger;
    }

    /**
     * Sets the action and derives its value from controlDevice, with fallbacks for empty fields.
     * An empty targetTemperature gives "10" and an empty targetLightLevel gives "20". ON_OFF and
     * the "_OFF" actions carry turnOffAfter. Any other action clears the value to null and the
     * turn-off time to -1.
     */
    private GeneralPurposeTrigger setAction(GeneralPurposeTrigger gpTrigger, Action action) {
        gpTrigger.setAction(action);

        switch (gpTrigger.getAction()) {
            case SET_TEMPERATURE:
                gpTrigger.setActionValue(controlDevice.targetTemperature.equals("") ? "10" : controlDevice.targetTemperature);
                break;
            case SET_INTENSITY:
                gpTrigger.setActionValue(controlDevice.targetLightLevel.equals("") ? "20" : controlDevice.targetLightLevel);
                break;
            case SET_INTENSITY_OFF:
                gpTrigger.setActionValue(controlDevice.targetLightLevel.equals("") ? "20" : controlDevice.targetLightLevel);
                gpTrigger.setActionTurnOffAfter(turnOffAfter);
                break;
            case SET_TEMPERATURE_OFF:
                gpTrigger.setActionValue(controlDevice.targetTemperature.equals("") ? "10" : controlDevice.targetTemperature);
                gpTrigger.setActionTurnOffAfter(turnOffAfter);
                break;
            case ON_OFF:
                gpTrigger.setActionTurnOffAfter(turnOffAfter);
                gpTrigger.setActionValue(null);
                break;
            default:
                gpTrigger.setActionValue(null);
                gpTrigger.setActionTurnOffAfter(-1);
                break;
        }
        return gpTrigger;
    }

    //method that given a trigger changes  it to set the event given
    private GeneralPurposeTrigger setEvent(GeneralPurposeTrigger gpTrigger, Event event) {

        // Threshold events copy the matching monitorDevice string, which may be empty or null.
        // Every other event stores null as its value.
        gpTrigger.setEvent(event);
        switch (event) {
            case ENERGY_RISES_ABOVE:
                gpTrigger.setEventValue(monitorDevice.currentKWH);
                break;
            case ENERGY_FALLS_BELOW:
                gpTrigger.setEventValue(monitorDevice.currentKWH);
                break;
            case TEMPERATURE_FALLS_BELOW:
                gpTrigger.setEventValue(monitorDevice.targetTemperature);
                break;
            case TEMPERATURE_RISES_ABOVE:
                gpTrigger.setEventValue(monitorDevice.targetTemperature);
                break;
            default:
                gpTrigger.setEventValue(null);
                break;
        }
        return gpTrigger;
    }


    /**
     * Shown for ON_OFF and the two "_OFF" actions; it edits the minutes until the device is
     * switched off again.
     */
    private void setupActionTextField(View convertView) {
        final RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.textLayout);

        if (trigger.getAction() == Action.ON_OFF || trigger.getAction() == Action.SET_TEMPERATURE_OFF || trigger.getAction() == Action.SET_INTENSITY_OFF) {

            relativeLayout.setVisibility(View.VISIBLE);

            final EditText textField = (EditText) relativeLayout.findViewById(R.id.plain_text_input);
            textField.setHint("Turn OFF after(min)");

            TextView textLabel = (TextView) relativeLayout.findViewById(R.id.textLabel);
            textLabel.setText(R.string.turnOffAfter);
            textLabel.setTypeface(fontRegular);
            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            // A stored 0 or -1 reads as no time set, so the field and the trigger both start from
            // the 5-minute default.
            if (trigger.getActionTurnOffAfter() == 0 || trigger.getActionTurnOffAfter() == -1) {
                turnOffAfter = TURN_OFF_AFTER_DEFAULT;
                trigger.setActionTurnOffAfter(TURN_OFF_AFTER_DEFAULT);
            }
            textField.setText("" + trigger.getActionTurnOffAfter());
            textField.setTypeface(fontRegular);
            textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Handles only the keyboard's Done action. Returning false after an error
                    // leaves the keyboard open for a correction.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String text = textField.getText().toString();
                        try {
                            // Accepts 0 to 65535. For example, "90" becomes 90 minutes, "-3" and
                            // "70000" show a range message, and "1.5" fails to parse and shows the
                            // integer message.
                            int newTurnOffAfter = Integer.parseInt(text);

                            if (newTurnOffAfter < 0) {
                                MessageDialog errorDialog = new MessageDialog(_activity, "Please specify a time after which to turn the device should turn off");
                                errorDialog.show();
                                return false;
                            } else if (newTurnOffAfter > MAX_ACTION_EVENT_VALUE) {
                                MessageDialog errorDialog = new MessageDialog(_activity, "Please insert a value below " + MAX_ACTION_EVENT_VALUE);
                                errorDialog.show();
                                return false;
                            } else {
                                turnOffAfter = newTurnOffAfter;
                                trigger.setActionTurnOffAfter(turnOffAfter);
                                notifyDataSetChanged();
                            }

                        } catch (Exception e) {
                            MessageDialog errorDialog = new MessageDialog(_activity, "Please enter a integer");
                            errorDialog.show();
                            return false;
                        }
                        hideKeyboardFrom(_context, convertView);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            relativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only for the two energy events, where the user types a whole-number threshold.
     */
    public void setupEventTextField(View convertView) {
        final RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.textLayout);

        if (trigger.getEvent() == Event.ENERGY_RISES_ABOVE || trigger.getEvent() == Event.ENERGY_FALLS_BELOW) {
            relativeLayout.setVisibility(View.VISIBLE);
            TextView textLabel = (TextView) relativeLayout.findViewById(R.id.textLabel);
            textLabel.setText(R.string.currentKWH);
            textLabel.setTypeface(fontRegular);
            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            final EditText textField = (EditText) relativeLayout.findViewById(R.id.plain_text_input);
            textField.setHint("Energy Usage(W)");
            // A value already on the trigger wins and is also copied back to monitorDevice, so
            // setEvent in getTrigger keeps it. Without one, the field shows the monitor's current
            // reading.
            if (trigger.getEventValue() != null) {
                textField.setText("" + trigger.getEventValue());
                textField.setTypeface(fontRegular);
                textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                monitorDevice.currentKWH = trigger.getEventValue();
            } else {
                textField.setText(monitorDevice.currentKWH);
            }

            textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String text = textField.getText().toString();
                        try {
                            // The parsed number is used only for the range check; the raw text is
                            // what gets stored. For example, "0500" passes and is saved as "0500".
                            int energyValue = Integer.parseInt(text);

                            if (energyValue > MAX_ACTION_EVENT_VALUE) {
                                MessageDialog errorDialog = new MessageDialog(_activity, "Please insert a value below " + MAX_ACTION_EVENT_VALUE);
                                errorDialog.show();
                                return false;
                            }
                            if (energyValue < 0) {
                                MessageDialog errorDialog = new MessageDialog(_activity, "Please insert a positive integer");
                                errorDialog.show();
                                return false;
                            }
                        } catch (Exception e) {
                            MessageDialog errorDialog = new MessageDialog(_activity, "Please enter a integer");
                            errorDialog.show();
                            return false;
                        }
                        trigger.setEventValue(text);
                        monitorDevice.currentKWH = text;
                        notifyDataSetChanged();
                        hideKeyboardFrom(_context, convertView);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            relativeLayout.setVisibility(View.GONE);
        }
    }

    /*
     *  Intensity slider
     */
    private void setupPercentageSlider(View convertView, boolean visible) {

        // Intensity slider for the SET_INTENSITY actions. Seekbar progress is the light level
        // minus 20.
        final RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.percentageSlider);

        if (visible) {
            relativeLayout.setVisibility(View.VISIBLE);

            final SeekBar seekBar = (SeekBar) relativeLayout.findViewById(R.id.seekbar_percentageslider);
            seekBar.setVisibility(View.VISIBLE);

            View separatorLine = relativeLayout.findViewById(R.id.separatorLine);
            separatorLine.setVisibility(View.GONE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                TextView title = (TextView) relativeLayout.findViewById(R.id.textview_percentageslider_title);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                title.setTextColor(_context.getResources().getColor(R.color.main_colour));
                title.setGravity(Gravity.START);
            }

            // A saved level of "55" puts the thumb at progress 35. An empty or null level leaves
            // the progress as found.
            if (controlDevice.targetLightLevel != null && !controlDevice.targetLightLevel.isEmpty()) {
                seekBar.setProgress(Math.round(Float.parseFloat(controlDevice.targetLightLevel)) - 20);
            }
            //  Progress 0..80 maps to light level 20..100
            seekBar.setMax(80);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                    // The raw progress passes through calculateAllowedPercentageValue and is
                    // written back to the bar. The stored level is that result plus 20, going to
                    // both controlDevice and the trigger.
                    progress = gallatro.mihome.device.Device.calculateAllowedPercentageValue(progress);

                    int lightLevel = progress + 20;

                    seekBar.setProgress(progress);

                    controlDevice.targetLightLevel = "" + lightLevel;
                    trigger.setActionValue(String.valueOf(lightLevel));


                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Redraws the list once dragging ends, not on every step.
                    notifyDataSetChanged();
                }
            });
        } else {
            relativeLayout.setVisibility(View.GONE);
        }
    }

    /*
     * Temperature slider
     */
    private void setupTemperatureSlider(View convertView, final Boolean forAction, Boolean visible) {
        // Temperature slider in half-degree steps, shared by actions (forAction true, editing
        // controlDevice) and events (false, editing monitorDevice). The lowest temperature is 11.5
        // for "etrv" devices and 9.5 otherwise, with 30 at the top.
        if (visible) {
            final RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.tempSlider);
            relativeLayout.setVisibility(View.VISIBLE);


            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                TextView textView = (TextView) relativeLayout.findViewById(R.id.targetText);
                textView.setGravity(Gravity.RIGHT);
            }
            TextView textView = (TextView) relativeLayout.findViewById(R.id.targetText);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setTextColor(_context.getResources().getColor(R.color.main_colour));
            // The later Gravity.START replaces the RIGHT set just above, so the text ends
            // start-aligned on every API level.
            textView.setGravity(Gravity.START);

            final SeekBar seekBar = (SeekBar) relativeLayout.findViewById(R.id.seekTemperature);
            float minimumTemp;

            TextView targetText = (TextView) relativeLayout.findViewById(R.id.targetText);
            targetText.setTypeface(fontRegular);
            seekBar.setVisibility(View.VISIBLE);
            View separatorLine = relativeLayout.findViewById(R.id.tempSeparatorLine);
            separatorLine.setVisibility(View.GONE);

            final float currentTemp;

            // The range is chosen from the type of the device being edited. The starting
            // temperature is that device's stored target, or 0 when it is empty.
            if (forAction) {
                if (controlDevice.deviceType.equals("etrv")) {
                    minimumTemp = setMaxTemp(seekBar, monitorDevice, 11.5f, 30f); //etrv
                } else {
                    minimumTemp = setMaxTemp(seekBar, monitorDevice, 9.5f, 30f);
                }
                if (controlDevice.targetTemperature != null && !controlDevice.targetTemperature.isEmpty()) {
                    currentTemp = Float.parseFloat(controlDevice.targetTemperature);
                } else {
                    currentTemp = 0;
                }

            } else {
                if (monitorDevice.deviceType.equals("etrv")) {
                    minimumTemp = setMaxTemp(seekBar, monitorDevice, 11.5f, 30f); //etrv
                } else {
                    minimumTemp = setMaxTemp(seekBar, monitorDevice, 9.5f, 30f);
                }
                if (monitorDevice.targetTemperature != null && !monitorDevice.targetTemperature.isEmpty()) {
                    currentTemp = Float.parseFloat(monitorDevice.targetTemperature);
                } else {
                    currentTemp = 0;
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                    // Each move recomputes the temperature from the progress and redraws the
                    // thumb. "etrv" targets are floored to whole degrees. The device's type is
                    // looked up again through the id stored on the trigger.
                    if (forAction) {
                        double roundedTemperatureValue = 0;
                        if ((DeviceDataHelper.getDevice(trigger.getTargetID())).deviceType.equals("etrv"))
                            roundedTemperatureValue = Math.floor(tempProgressChanged(seekBar, progress, 11.5f));
                        else
                            roundedTemperatureValue = tempProgressChanged(seekBar, progress, 9.5f);

                        controlDevice.targetTemperature = "" + roundedTemperatureValue;
                        trigger.setActionValue(String.valueOf(roundedTemperatureValue));


                    } else {
                        double roundedTemperatureValue = 0;
                        if ((DeviceDataHelper.getDevice(trigger.getTriggeringdeviceID())).deviceType.equals("etrv"))
                            roundedTemperatureValue = Math.floor(tempProgressChanged(seekBar, progress, 11.5f));
                        else
                            roundedTemperatureValue = tempProgressChanged(seekBar, progress, 9.5f);

                        monitorDevice.targetTemperature = "" + roundedTemperatureValue;
                        trigger.setEventValue(String.valueOf(roundedTemperatureValue));

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    notifyDataSetChanged();
                    // Pushes the thumb off the lowest stop; with a 9.5 minimum, progress 0 means
                    // 9.5 and progress 1 means 10.0.
                    if (seekBar.getProgress() < 1) {
                        seekBar.setProgress(1);
                    }
                }
            });

            // Set after the listener is attached so the thumb is drawn at once. For example, a
            // stored 21.0 with a 9.5 minimum gives progress (21.0 - 9.5) * 2 = 23. A stored value
            // of 0 gives a negative progress.
            seekBar.setProgress((int) ((currentTemp - minimumTemp) * 2));
        } else {
            convertView.findViewById(R.id.tempSlider).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the maximum to the number of half-degree steps and returns the minimum, which callers
     * use as the offset. For 9.5 to 30 that is 41 steps; for 11.5 to 30 it is 37.
     */
    private float setMaxTemp(SeekBar seekBar, Device targetDevice, float minTemp, float maxTemp) {
        seekBar.setMax((int) ((maxTemp - minTemp) / 0.5f));
        return minTemp;
    }

    /**
     * Returns 10 for thermostats and 12 for other devices.
     */
    private int getMinTemperatureForDevice(Device device) {
        if (device.isThermostat()) {
            return 10;
        } else {
            return 12;
        }
    }

    /**
     * Returns 30 whether or not the device is a thermostat.
     */
    private int getMaxTemperatureForDevice(Device device) {
        if (device.isThermostat()) {
            return 30;
        } else {
            return 30;
        }
    }

    /**
     * Guards getTrigger. With no monitor, there is no triggering device to save.
     */
    private void ensureCorrectSelection() {

        if (monitorDevice == null) {
            throw new NullPointerException("device");
        }
    }

    /**
     * Closes the soft keyboard for the window that holds the given view, using that view's window
     * token.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Converts progress to degrees as minTemperature + progress * 0.5, raised to at least 10. It
     * then tints the thumb and draws the whole-degree number inside a white circle. Below 20,
     * colour channels step per degree from minTemperature: with minimum 9.5 and progress 3, 11.0
     * gives offset 1.5 and rgb(77, 181, 235). At 20 and above, the base is 21: progress 25 gives
     * 22.0 and rgb(223, 108, 158).
     */
    private double tempProgressChanged(SeekBar seekBar, int progress, float minTemperature) {
        float currentTemperatureValue = minTemperature + (progress * 0.5f);
        int junction = 20;
        float redThermometerValue;
        float greenThermometerValue;
        float blueThermometerValue;
        float baseTemperatureValue;
        float C_diff, G_diff, B_diff;
        if (currentTemperatureValue < 10) currentTemperatureValue = 10;
        if (currentTemperatureValue < junction) {
            redThermometerValue = 49;
            greenThermometerValue = 194;
            blueThermometerValue = 248;

            // per-degree steps from 49,194,248 towards 221,118,171
            C_diff = 19.11111f;
            G_diff = -8.444445f;
            B_diff = -8.555555f;

            baseTemperatureValue = minTemperature;

        } else { //currentTemperatureValue>=junction
            redThermometerValue = 221;
            greenThermometerValue = 118;
            blueThermometerValue = 171;

            C_diff = 2.7f;
            G_diff = -9.3f;
            B_diff = -12.8f;

            baseTemperatureValue = 21;
        }

        float currentValue;
        float C, G, B;

        currentValue = (currentTemperatureValue - baseTemperatureValue);

        C = redThermometerValue + C_diff * currentValue;
        G = greenThermometerValue + G_diff * currentValue;
        B = blueThermometerValue + B_diff * currentValue;

        int currentColor = Color.rgb((int) C, (int) G, (int) B);
        Bitmap thumb = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.ic_progress);
        Bitmap processedBitmap = Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(processedBitmap);

        Paint paint = new Paint();
        // A multiply colour of currentColor with an add of 1 tints the thumb image toward the
        // temperature colour.
        LightingColorFilter filter = new LightingColorFilter(currentColor, 1);
        paint.setColorFilter(filter);
        c.drawBitmap(thumb, 0, 0, paint);


        int textSize = _activity.getResources().getDimensionPixelSize(R.dimen.font_thumb);
        int thumbTop = _activity.getResources().getDimensionPixelSize(R.dimen.thumb_top);
        int thumbRadius = _activity.getResources().getDimensionPixelSize(R.dimen.thumb_radius);


        String str1 = Integer.toString((int) currentTemperatureValue);

        Paint paintText = new Paint();
        paintText.setTypeface(Typeface.DEFAULT_BOLD);

        paintText.setTextSize(textSize);
        paintText.setColor(currentColor);

        int xPos = (int) paintText.measureText(str1);

        // Centres the text baseline vertically, using the average of ascent and descent, then
        // raises it by thumbTop so it sits in the circle drawn below.
        int yPos = (int) ((c.getHeight() / 2) - ((paintText.descent() + paintText.ascent()) / 2)) - thumbTop;

        Paint pBackground = new Paint();
        Rect bounds = new Rect();
        paintText.getTextBounds(str1, 0, str1.length(), bounds);
        pBackground.setColor(Color.WHITE);
        pBackground.setAntiAlias(true);

        // At exactly 21 degrees the circle radius shrinks by half of thumbRadius instead of all of
        // it, so it is larger than at other temperatures.
        if (currentTemperatureValue == 21) {
            c.drawCircle(processedBitmap.getWidth() / 2, processedBitmap.getHeight() / 2 - thumbTop, bounds.width() - (thumbRadius / 2), pBackground);
        } else {
            c.drawCircle(processedBitmap.getWidth() / 2, processedBitmap.getHeight() / 2 - thumbTop, bounds.width() - thumbRadius, pBackground);
        }

        c.drawText(str1, (processedBitmap.getWidth() - xPos) / 2, yPos, paintText);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // A single state with an empty state set makes this bitmap the thumb in every pressed or
        // focused state.
        stateListDrawable.addState(new int[]{}, new BitmapDrawable(_activity.getResources(), processedBitmap));

        seekBar.setThumb(stateListDrawable);

        return currentTemperatureValue;
    }


    /**
     * Writes a header label into the given group view. The view must already exist, so the stored
     * label views must be non-null when pickers call this.
     */
    private void setGroupView(View convertView, String label) {
        TextView settingsHeaderLabel = (TextView) convertView
                .findViewById(R.id.label);
        settingsHeaderLabel.setText(label);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * One picker row: the display name, with a socket suffix when the device has sockets, plus the
     * device id, type and socket number that choosing the row applies to the trigger.
     */
    private class DeviceItem {

        String name = "";
        int id = 0;
        String deviceType = "";
        int socketNr = -1; //set to -1 if device doesn't use sockets

        DeviceItem(String name, int id, String deviceType, int socketNr) {
            this.name = name;
            this.id = id;
            this.deviceType = deviceType;
            this.socketNr = socketNr;

        }
    }

}
