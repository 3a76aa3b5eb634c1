/*
 * Drives an expandable list whose groups at positions 0 to 2, each with one child, let the user
 * build one TriggerRule: the device acted upon, the action applied to it, and the event that fires
 * it. The constructor loads devices through DeviceDao and decides which side the current device
 * fills, switchable or sensor. It then restores an edited rule's choices into the selected indices
 * and device fields. getGroupView draws the headers and keeps them in actionRow, triggerRow and
 * eventRow. getChildView inflates fresh editors whose picker, slider and text listeners update
 * triggerSettings, relabel those headers and call notifyDataSetChanged, and buildTriggerSettings
 * reapplies the chosen types to produce the final rule.
 */
package app.trigger.ui;

import app.ui.MessageDialog;

import android.content.Context;
import android.content.res.Resources;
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

import app.device.Device2;
import app.device.DeviceDao;
import helpers.FontLoader;
import gallatro.mihome.R;
import gallatro.mihome.device.Device;
import gallatro.mihome.device.GeneralPurposeTrigger.GeneralPurposeTriggerAdd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import net.simonvt.numberpicker.NumberPicker;

import utils.StringPicker;

public class TriggerAddAdapter extends BaseExpandableListAdapter {
    /**
     * Header order fixes the group positions used by getGroupView and getChildView, and getChild
     * looks up childItems by the name at each position.
     */
    private List<String> groupNames;
    private HashMap<String, List<String>> childItems;

    private Context context;
    /**
     * The three picker fields always point at the most recently built picker; the scroll handlers
     * read the chosen index from these fields rather than from the picker argument they receive.
     */
    private NumberPicker valuePicker;
    private NumberPicker devicePicker;
    private NumberPicker actionPicker;
    private Typeface typeface;
    private GeneralPurposeTriggerAdd triggerAdd;

    /**
     * One entry per device, or four per "fourgang" device (one per socket), so selectedDeviceIndex
     * indexes this array and not the devices list.
     */
    private DeviceOption[] deviceOptions;
    /**
     * Indices into deviceOptions, valueTypes and actionTypes respectively; the pickers are
     * restored to them whenever a child row is rebuilt.
     */
    private int selectedDeviceIndex = 0;
    private int selectedValueIndex = 0;
    private int selectedActionIndex = 0;

    /**
     * The rule being built: its target id follows triggerDevice and its triggering id follows
     * actionDevice once the constructor finishes.
     */
    private TriggerRule triggerSettings = null;
    /**
     * Source of the event list (actionTypes) and holder of event values, targetTemperature and
     * currentKwh, which applyTriggerType copies into the rule.
     */
    private Device2 actionDevice = null;
    /**
     * Source of the action list (valueTypes) and holder of action values, targetTemperature and
     * targetLightLevel, which applyActionType copies into the rule.
     */
    private Device2 triggerDevice = null;
    private Device2 currentDevice = null;

    private String[] valueNames;
    private String[] actionNames;
    private ArrayList<Device2> devices;
    /**
     * Header views captured in getGroupView so scroll handlers can relabel them directly; each
     * stays null until its header has been drawn.
     */
    private View actionRow;
    private View triggerRow;
    private View eventRow;
    /**
     * Minutes copied into turnOffAfter by applyActionType for the types that turn off later; 5
     * until the user or an edited rule supplies another value.
     */
    private int offAfterMinutes = 5;
    /**
     * valueTypes holds ActionType values offered for triggerDevice, while actionTypes holds
     * EventType values offered for actionDevice.
     */
    private ArrayList<ActionType> valueTypes;
    private ArrayList<EventType> actionTypes;

    /**
     * targetDevice and triggeringDevice are -1 for a new rule and carry the existing rule's device
     * ids when editing. Whichever branch runs must fill valueTypes and actionTypes and set both
     * devices, because restoreAction and restoreTrigger at the end index those lists and write
     * into those devices.
     */
    public TriggerAddAdapter(Context context, long currentDevice, GeneralPurposeTriggerAdd gptrigger,
                             List<String> headers, HashMap<String, List<String>> items,
                             int targetDevice, int triggeringDevice,
                             EventType edit_event, String edit_event_value,
                             ActionType edit_action, String edit_action_value,
                             int edit_off_after, int edit_socket) {
        this.triggerSettings = new TriggerRule();
        this.context = context;
        this.triggerAdd = gptrigger;

        valueTypes = new ArrayList<>();
        actionTypes = new ArrayList<>();
        actionRow = null;
        triggerRow = null;
        eventRow = null;

        this.groupNames = headers;
        this.childItems = items;

        // Provisional ids only; further down they are replaced by the ids of triggerDevice and
        // actionDevice whenever those end up non-null.
        this.triggerSettings.setTargetId(triggeringDevice);
        this.triggerSettings.setTriggeringId(targetDevice);

        // Kept before the branches so the sensor branch can match a "fourgang" option by its
        // socket as well as its id.
        this.triggerSettings.setSocketNumber(edit_socket);

        this.currentDevice = DeviceDao.getDeviceById(currentDevice); //this is the device we are adding the trigger to

        typeface = FontLoader.load("fonts/Sansation_Regular.ttf", context);
        //If the user selected a switchable device to add the trigger to
        //Then add this switch to be the triggering device

        if(this.currentDevice.isSwitchable()) {

            //Our current device is switchable (i.e. socket, light, plug...)
            //Use this as the triggering device
            triggerDevice = this.currentDevice;

            // Only active devices are offered here, whereas the sensor branch offers all devices;
            // the list must be non-empty since entry 0 is the default.
            devices = DeviceDao.getActiveDevices();

            //Default action device
            actionDevice = devices.get(0);

            int found = 0;

            // When editing, the stored device id replaces the default if present; a missing id
            // leaves the first device selected.
            if (targetDevice != -1) {
                //Editing an existing trigger: select the device it refers to
                for(int i = 0; i < devices.size(); i++) {
                    if(devices.get(i).deviceId == targetDevice) {
                        actionDevice = devices.get(i);
                        found = i;
                        break;
                    }
                }
                selectedDeviceIndex = found;
            }

            // The index is recomputed against deviceOptions because a "fourgang" device takes four
            // entries: for devices [fourgang A, lamp B] the options are [A socket 1..4, B], so B
            // sits at list index 1 but option index 4.
            deviceOptions = buildDeviceOptions(devices);
            selectedDeviceIndex = optionIndexOf(actionDevice.deviceId);

            actionTypes = TriggerCatalog.getEventsFor(actionDevice.deviceType);

            valueTypes = TriggerCatalog.getActionsFor(triggerDevice.deviceType);
        }
        //If the device selected was not a switch, ie a sensor, then the trigger to be added
        //is for the current sensor, and the user selects the device to be actioned upon

        else if(this.currentDevice.isSensorDevice() && !this.currentDevice.isSwitchable() ) {
            // The sensor is the event side here, and the picker chooses which device is acted
            // upon.
            actionDevice = this.currentDevice;

            //decide the device that is to be actioned upon
            devices = DeviceDao.getAllDevices();
            deviceOptions = buildDeviceOptions(devices);
            // Defaults to the first option; for a new rule its socket is stored too, giving -1 for
            // a plain device or 1 for a "fourgang" device.
            triggerDevice = DeviceDao.getDeviceByDeviceId(deviceOptions[0].deviceId);
            if (triggeringDevice == -1) this.triggerSettings.setSocketNumber(deviceOptions[0].socketNumber);

            int found = 0;
            if(triggeringDevice != -1) {

                for(int i = 0; i <deviceOptions.length; i++) {

                    System.out.println("devicepickerdata  name: "+deviceOptions[i].name +" socket: "+deviceOptions[i].socketNumber + " | triggerSocket: "+this.triggerSettings.getSocketNumber());

                    // Both id and socket must match, so a rule on socket 3 of a "fourgang" device
                    // listed first selects option index 2 rather than the socket 1 entry.
                    if(deviceOptions[i].deviceId == triggeringDevice && deviceOptions[i].socketNumber == this.triggerSettings.getSocketNumber() ) {

                        triggerDevice = DeviceDao.getDeviceByDeviceId(deviceOptions[i].deviceId);
                        found = i;
                        break;
                    }
                }
                selectedDeviceIndex = found;
            }

            // Rebuilt from the same device list, so the entries and selectedDeviceIndex still line
            // up.
            deviceOptions = buildDeviceOptions(devices);

            valueTypes = TriggerCatalog.getActionsFor(triggerDevice.deviceType);
            actionTypes = TriggerCatalog.getEventsFor(actionDevice.deviceType);
        }

        // The final ids come from the resolved devices, overriding the provisional values set from
        // the arguments.
        if(triggerDevice != null) {
            this.triggerSettings.setTargetId(triggerDevice.deviceId);
        }
        if(actionDevice != null) {
            this.triggerSettings.setTriggeringId(actionDevice.deviceId);
        }
        // Run last because both need the device fields and type lists filled by the branches
        // above.
        restoreAction(edit_action, edit_action_value, edit_off_after);
        restoreTrigger(edit_event, edit_event_value);
    }

    /**
     * Turns a temperature range into half-degree seek steps and returns the lower bound for
     * callers to offset progress with: 9.5 to 30 gives max 41, 11.5 to 30 gives max 37.
     */
    private float configureSeekRange(SeekBar seekBar, Device2 device, float
            first_step, float last_step) {
        float my_min = first_step;
        float my_max = last_step;
        seekBar.setMax((int) ((my_max - my_min) / 0.5F));
        return my_min;
    }

    /**
     * Index i of the picker displays options[i], which keeps picker values aligned with
     * deviceOptions, valueTypes and actionTypes in the scroll handlers.
     */
    private void setupPicker(NumberPicker valuePicker, String[] options) {
        valuePicker.setMinValue(0);
        try {
            valuePicker.setMaxValue(options.length - 1);
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Caught ArrayIndexOutOfBoundsException: " + e.getMessage());
        }
        valuePicker.setDisplayedValues(options);
    }

    private void setupValuePicker(final View view) {
        View valuePickerLayout = view.findViewById(R.id.triggerPickerLayout);
        valuePicker = (StringPicker) valuePickerLayout.findViewById(R.id.nrPicker);

        // Reloaded on every build so that after a new device is picked the list matches that
        // device's type; selectedValueIndex must stay inside it, which the device handler ensures
        // by resetting it to 0.
        valueTypes = TriggerCatalog.getActionsFor(triggerDevice.deviceType);
        valueNames = actionTypeNames(valueTypes);

        setupPicker(valuePicker, valueNames);

        valuePicker.setValue(selectedValueIndex);

        // The row is passed along so the handler can rebuild that row's inputs for the newly
        // chosen action.
        valuePicker.setOnScrollListener((picker, scrollState) -> onValueScrolled(view, picker, scrollState));
    }

    /**
     * Shows the temperature slider for the two temperature actions and the percentage slider for
     * the two intensity actions, hiding whichever does not apply.
     */
    private void updateActionViews(View rowView) {
        if (triggerSettings.getActionType() == ActionType.SET_TEMPERATURE || triggerSettings.getActionType() == ActionType.SET_TEMPERATURE_OFF) {
            setupTempSlider(rowView, true, true);
        } else {
            setupTempSlider(rowView, true, false);
        }

        if (triggerSettings.getActionType() == ActionType.SET_INTENSITY || triggerSettings.getActionType() == ActionType.SET_INTENSITY_OFF) {

            setupPercentageSlider(rowView, true);
            rowView.findViewById(R.id.percentageSlider).setVisibility(View.VISIBLE);
        } else {
            setupPercentageSlider(rowView, false);
            rowView.findViewById(R.id.percentageSlider).setVisibility(View.GONE);
        }
    }

    private void setupDevicePicker(final View view) {
        View devicePickerLayout = view.findViewById(R.id.triggerPickerLayout);
        devicePicker = (StringPicker) devicePickerLayout.findViewById(R.id.nrPicker);

        // Names come from deviceOptions, so a "fourgang" device appears four times with its socket
        // label appended.
        String[] deviceNameList = new String[deviceOptions.length];

        for (int i = 0; i < deviceOptions.length; i++) {
            deviceNameList[i] = deviceOptions[i].name;
        }

        setupPicker(devicePicker, deviceNameList);

        devicePicker.setValue(selectedDeviceIndex);

        devicePicker.setOnScrollListener((picker, scrollState) -> onDeviceScrolled(view, picker, scrollState));
    }

    private void setupActionTypePicker(final View view) {
        View actionPickerLayout = view.findViewById(R.id.triggerPickerLayout);

        // Refreshed from actionDevice each time so a newly picked event source offers its own
        // events.
        actionTypes = TriggerCatalog.getEventsFor(actionDevice.deviceType);
        actionNames = triggerTypeNames(actionTypes);

        // Applied before the picker is built so setupEventTypeViews and setupEnergyInput, which
        // run next, see the event type at selectedActionIndex.
        triggerSettings = applyTriggerType(triggerSettings, actionTypes.get(selectedActionIndex));

        actionPicker = (StringPicker) actionPickerLayout.findViewById(R.id.nrPicker);

        setupPicker(actionPicker, actionNames);

        actionPicker.setValue(selectedActionIndex);

        actionPicker.setOnScrollListener((picker, scrollState) -> onActionScrolled(view, picker, scrollState));
    }

    /**
     * setupValuePicker runs first to refresh valueTypes; the slider and text setup then read the
     * action type already stored in triggerSettings.
     */
    private void setupActionViews(final View view) {
        setupValuePicker(view);

        updateActionViews(view);

        setupTextInput(view);
    }

    private void setupTextInput(final View rowView) {
        RelativeLayout textLayout = (RelativeLayout) rowView.findViewById(R.id.textLayout);

        // The turn-off field appears only for ON_OFF and the two "_OFF" action types, the same
        // ones for which applyActionType stores offAfterMinutes.
        if (triggerSettings.getActionType() == ActionType.ON_OFF || triggerSettings.getActionType() == ActionType.SET_TEMPERATURE_OFF || triggerSettings.getActionType() == ActionType.SET_INTENSITY_OFF) {
            textLayout.setVisibility(View.VISIBLE);

            final EditText editText = (EditText) textLayout.findViewById(R.id.plain_text_input);
            editText.setHint("Turn OFF after(min)");

            TextView label = (TextView) textLayout.findViewById(R.id.textLabel);

            label.setText(R.string.turnOffAfter);
            label.setTypeface(typeface);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            // Zero and -1 both count as unset and are replaced by 5 in the field and in the rule;
            // so an entered 0 is accepted below but shows as 5 when this row is next rebuilt.
            if (triggerSettings.getTurnOffAfter() == 0 || triggerSettings.getTurnOffAfter() == -1) {
                offAfterMinutes = 5;
                triggerSettings.setTurnOffAfter(5);
            }

            editText.setText("" + triggerSettings.getTurnOffAfter());

            editText.setTypeface(typeface);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(android.widget.TextView textView, int i, android.view.KeyEvent keyEvent) {
                    // Only the keyboard's Done action commits the value; any other editor action
                    // returns false and leaves the text uncommitted.
                    if (i == EditorInfo.IME_ACTION_DONE) {

                        String value = editText.getText().toString();

                        try {
                            // Accepts whole numbers from 0 to 65535 inclusive: "70000" and "-3"
                            // bring up a dialog, and text that does not parse, such as "" or
                            // "2.5", lands in the catch block with its own dialog.
                            int minutes = Integer.parseInt(value);

                            if (minutes < 0) {

                                MessageDialog errDialog = new MessageDialog(triggerAdd, "Please specify a time after which to turn the device should turn off");
                                errDialog.show();
                                return false;
                            } else if (minutes > 65535) {

                                MessageDialog errDialog = new MessageDialog(triggerAdd, "Please insert a value below 65535");
                                errDialog.show();
                                return false;
                            }
                            offAfterMinutes = minutes;
                            triggerSettings.setTurnOffAfter(offAfterMinutes);
                            // Redrawing the list rebuilds the child rows, so this row's field is
                            // filled again from triggerSettings.
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            MessageDialog errDialog = new MessageDialog(triggerAdd, "Please enter a integer");
                            errDialog.show();
                            return false;
                        }

                        hideKeyboard(context, rowView);

                        return true;
                    }
                    return false;
                }
            });
        } else {
            textLayout.setVisibility(View.GONE);
        }
    }

    // Sets up the event picker and the inputs for the selected event
    private void setupEventViews(View rowView) {
        // The picker must come first because it stores the event type that the slider and energy
        // input then test.
        setupActionTypePicker(rowView);
        setupEventTypeViews(rowView);

        setupEnergyInput(rowView);
    }

    private void setupEventTypeViews(final View rowView) {
        // Temperature events use the slider on the event side (forTrigger false), writing into
        // actionDevice and the rule's event value.
        if (triggerSettings.getEventType() == EventType.TEMPERATURE_RISES_ABOVE || triggerSettings.getEventType() == EventType.TEMPERATURE_FALLS_BELOW) {
            setupTempSlider(rowView, false, true);
        } else {
            setupTempSlider(rowView, false, false);
        }
    }

    private void setupPercentageSlider(final View view, boolean enabled) {
        RelativeLayout temperatureLayout = (RelativeLayout) view.findViewById(R.id.percentageSlider);

        if (enabled) {
            temperatureLayout.setVisibility(View.VISIBLE);

            //get the seekbar/slider
            final SeekBar seekBar = (SeekBar) temperatureLayout.findViewById(R.id.seekbar_percentageslider);
            seekBar.setVisibility(View.VISIBLE);

            temperatureLayout.findViewById(R.id.separatorLine).setVisibility(View.GONE);

            TextView percentageText = (TextView) temperatureLayout.findViewById(R.id.textview_percentageslider_title);
            percentageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            percentageText.setTextColor(context.getResources().getColor(R.color.main_colour));
            percentageText.setGravity(Gravity.START);

            // Restored as level minus 20, so a stored "55" puts the bar at 35; the listener is
            // attached only afterwards, so restoring writes nothing back.
            if (triggerDevice.targetLightLevel != null && !triggerDevice.targetLightLevel.isEmpty()) {
                seekBar.setProgress(Math.round(Float.parseFloat(triggerDevice.targetLightLevel)) - 20);
            }

            // Progress 0 to 80 maps to levels 20 to 100.
            seekBar.setMax(80);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The raw progress is rounded by Device.roundDimmerStep, shifted up by 20, and
                    // the rounded value is written back to the bar so the thumb sits on the step
                    // that was stored.
                    progress = Device.roundDimmerStep(progress);
                    progress += 20;

                    seekBar.setProgress(progress - 20);

                    triggerDevice.targetLightLevel = "" + progress;

                    triggerSettings.setActionValue(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Redrawing on release rather than on each move keeps the row from being
                    // rebuilt while the thumb is dragged.
                    notifyDataSetChanged();
                }
            });

        } else {
            temperatureLayout.setVisibility(View.GONE);
        }

    }

    /**
     * forTrigger true drives the action side, reading triggerDevice and writing the action value;
     * false drives the event side, reading actionDevice and writing the event value.
     */
    private void setupTempSlider(final View rowView, final Boolean forTrigger, Boolean enabled) {
        View temperatureLayout = rowView.findViewById(R.id.tempSlider);

        if (enabled) {
            final float my_min;
            float my_progress_value = 0;

            temperatureLayout.setVisibility(View.VISIBLE);
            RelativeLayout temperatureLayoutRa = (RelativeLayout) temperatureLayout;

            TextView target = (TextView) temperatureLayoutRa.findViewById(R.id.targetText);
            target.setGravity(Gravity.RIGHT);

            TextView eventText = (TextView) temperatureLayoutRa.findViewById(R.id.targetText);
            eventText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            eventText.setTextColor(context.getResources().getColor(R.color.main_colour));
            eventText.setGravity(Gravity.START);

            final SeekBar seekBar = (SeekBar) temperatureLayoutRa.findViewById(R.id.seekTemperature);

            TextView temperatureCurrent = (TextView) temperatureLayoutRa.findViewById(R.id.targetText);
            temperatureCurrent.setTypeface(typeface);

            seekBar.setVisibility(View.VISIBLE);

            temperatureLayoutRa.findViewById(R.id.tempSeparatorLine).setVisibility(View.GONE);

            if (forTrigger) {
                // "etrv" devices start at 11.5 (37 steps), other devices at 9.5 (41 steps), both
                // ending at 30.
                if (triggerDevice.deviceType.equals("etrv"))
                    my_min = configureSeekRange(seekBar, actionDevice, 11.5F, 30F);
                else
                    my_min = configureSeekRange(seekBar, actionDevice, 9.5F, 30F);

                if (triggerDevice.targetTemperature != null && !triggerDevice.targetTemperature.isEmpty())
                    my_progress_value = Float.parseFloat(triggerDevice.targetTemperature);
            } else {
                if (actionDevice.deviceType.equals("etrv")) {
                    my_min = configureSeekRange(seekBar, actionDevice, 11.5F, 30F);
                } else
                    my_min = configureSeekRange(seekBar, actionDevice, 9.5F, 30F);

                if (actionDevice.targetTemperature != null && !actionDevice.targetTemperature.isEmpty())
                    my_progress_value = Float.parseFloat(actionDevice.targetTemperature);
            }

            // This listener is attached before the setProgress at the end, so restoring a stored
            // temperature also draws the thumb and writes the value back into the device and the
            // rule.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    double temperature;
                    if (forTrigger) {
                        // The device type is looked up through the ids held in triggerSettings,
                        // which the constructor and scroll handlers keep in step with
                        // triggerDevice and actionDevice.
                        if (DeviceDao.getDeviceByDeviceId(triggerSettings.getTargetId()).deviceType.equals("etrv")) {
                            // "etrv" temperatures are floored to whole degrees: progress 5 gives
                            // 11.5 + 2.5 = 14.0, while on other devices progress 24 gives 9.5 + 12
                            // = 21.5.
                            temperature = Math.floor(updateThumb(seekBar, progress, 11.5F));
                        } else temperature = updateThumb(seekBar, progress, 9.5F);

                        triggerDevice.targetTemperature = "" + temperature;
                        triggerSettings.setActionValue(String.valueOf(temperature));

                    } else {
                        if (DeviceDao.getDeviceByDeviceId(triggerSettings.getTriggeringId()).deviceType.equals("etrv")) {
                            temperature = Math.floor(updateThumb(seekBar, progress, 11.5F));
                        } else temperature = updateThumb(seekBar, progress, 9.5F);

                        actionDevice.targetTemperature = "" + temperature;
                        triggerSettings.setEventValue(String.valueOf(temperature));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    notifyDataSetChanged();
                    // Progress 0 is lifted to 1 after the drag ends, so the lowest stored value is
                    // 10.0 on other devices and 12.0 on "etrv" devices.
                    if (seekBar.getProgress() < 1) {
                        seekBar.setProgress(1);
                    }

                }
            });

            // Inverse of updateThumb: a stored "21.5" with minimum 9.5 gives progress 24; an empty
            // value leaves my_progress_value at 0, making the product negative.
            seekBar.setProgress((int) ((my_progress_value - my_min) * 2));

        } else {
            temperatureLayout.setVisibility(View.GONE);
        }
    }

    // Draws a thumb tinted for the selected temperature and returns that temperature
    private double updateThumb(final SeekBar seekBar, int progress, float minTemp) {
        float temp;
        // Each step is half a degree from minTemp, with a floor of 10: minTemp 9.5 at progress 0
        // reads 10, not 9.5.
        temp = minTemp + progress * 0.5F;

        if (temp < 10) temp = 10;

        float currentR;
        float currentG;
        float currentB;

        float currentR_Step;
        float currentG_Step;
        float currentB_Step;

        float thres;

        // From 20 up the colour is offset from (221,118,171) by the per-degree steps measured from
        // 21; below 20 it is offset from (49,194,248) measured from minTemp. At 22 this gives
        // (223,108,158); at 10 with minTemp 9.5 it gives (58,189,243).
        if (temp >= 20) {
            currentR = 221;
            currentG = 118;
            currentB = 171;
            currentR_Step = 2.7F;
            currentG_Step = -9.3F;
            currentB_Step = -12.8F;
            thres = 21F;

        } else {
            currentR = 49;
            currentG = 194;
            currentB = 248;

            currentR_Step = 19.11111F;
            currentG_Step = -8.444445F;
            currentB_Step = -8.555555F;
            thres = minTemp;

        }

        float increment_diff = temp - thres;

        currentR += increment_diff * currentR_Step;
        currentG += increment_diff * currentG_Step;
        currentB += increment_diff * currentB_Step;

        int newTextColour = Color.rgb((int) currentR, (int) currentG, (int) currentB);

        Bitmap base = BitmapFactory.decodeResource(triggerAdd.getResources(), R.drawable.ic_progress);

        Bitmap thumb = Bitmap.createBitmap(base.getWidth(), base.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(thumb);
        Paint paint = new Paint();

        // The lighting filter scales each channel of the base image by the matching channel of the
        // colour over 255 and adds 1, tinting the thumb in that colour.
        LightingColorFilter filter = new LightingColorFilter(newTextColour, 1);
        paint.setColorFilter(filter);
        canvas.drawBitmap(base, 0, 0, paint);

        int textSize = triggerAdd.getResources().getDimensionPixelSize(R.dimen.font_thumb);
        int  textYmargin = triggerAdd.getResources().getDimensionPixelSize(R.dimen.thumb_top);
        int textRadius = triggerAdd.getResources().getDimensionPixelSize(R.dimen.thumb_radius);

        // The label drops the fraction, so 21.5 shows as "21".
        String text = Integer.toString((int) temp);

        Paint textPaint = new Paint();

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textSize);
        textPaint.setColor(newTextColour);

        int textWidth = (int) textPaint.measureText(text);
        // Subtracting half of ascent plus descent centres the text glyphs on the thumb's midline,
        // then the top margin lifts it to match the circle below.
        int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) - textYmargin; // Text Top padding

        Paint paint2 = new Paint();

        Rect bounds = new Rect();

        textPaint.getTextBounds(text, 0, text.length(), bounds);
        paint2.setColor(Color.WHITE);
        paint2.setAntiAlias(true);

        // The white disc behind the number is sized from the text width; exactly 21.0 subtracts
        // only half of thumb_radius, giving a larger disc than at other values.
        if (temp == 21.0) {
            canvas.drawCircle((thumb.getWidth() / 2),
                    (thumb.getHeight() / 2) - textYmargin,
                    bounds.width() - (textRadius / 2), paint2);
        } else
            canvas.drawCircle((thumb.getWidth() / 2),
                    (thumb.getHeight() / 2) - textYmargin,
                    bounds.width() - textRadius, paint2);


        canvas.drawText(text, (thumb.getWidth() - textWidth) / 2, yPos, textPaint);

        StateListDrawable list = new StateListDrawable();

        // The empty state set matches every state, so the tinted thumb is used whether pressed or
        // not.
        list.addState(new int[]{}, new BitmapDrawable(triggerAdd.getResources(), thumb));

        seekBar.setThumb(list);

        return temp;
    }

    private void checkDeviceSet() {
        // Throws NullPointerException with message "device" when no event-side device was
        // resolved, before buildTriggerSettings reads its fields.
        Objects.requireNonNull(actionDevice, "device");
    }

    private int optionIndexOf(int deviceId) {
        // Returns the first match, which for a "fourgang" device is its socket 1 entry, and 0 when
        // the id is absent.
        for (int i = 0; i < deviceOptions.length; i++) {
            if (deviceOptions[i].deviceId == deviceId) return i;
        }
        return 0;
    }

    private String[] actionTypeNames(ArrayList<ActionType> types) {
        String[] names = new String[types.size()];

        for (int i = 0; i < types.size(); i++) {
            names[i] = ActionType.getLabel(types.get(i));
        }

        return names;
    }

    /**
     * A "fourgang" device expands into entries for sockets 1 to 4; any other device gets one entry
     * with socket -1. Three devices with one "fourgang" among them yield six options.
     */
    private DeviceOption[] buildDeviceOptions(ArrayList<Device2> devices) {
        ArrayList<DeviceOption> options = new ArrayList<>();

        for (int i = 0; i < devices.size(); i++) {
            if ("fourgang".equals(devices.get(i).deviceType)) {
                for (int socket = 1; socket <= 4; socket++) {
                    options.add(new DeviceOption(
                            devices.get(i).name + socketLabel(devices.get(i), socket),
                            devices.get(i).deviceId,
                            devices.get(i).deviceType,
                            socket));
                }
            } else {
                options.add(new DeviceOption(
                        devices.get(i).name,
                        devices.get(i).deviceId,
                        devices.get(i).deviceType,
                        -1));
            }
        }

        return options.toArray(new DeviceOption[options.size()]);
    }

    private String[] triggerTypeNames(ArrayList<EventType> types) {
        String[] names = new String[types.size()];

        for (int i = 0; i < types.size(); i++) {
            names[i] = EventType.getLabel(types.get(i));
        }

        return names;
    }

    private String socketLabel(Device2 device, int socket) {
        // Socket -1 marks a device without sockets, so its name is used unchanged.
        if (socket == -1) return "";

        return ": Socket " + device.getSocketLabel(socket);
    }

    /**
     * One picker entry: the device id and type plus the socket it addresses, or -1 when the entry
     * stands for a whole device.
     */
    private class DeviceOption {
        String name;
        int deviceId;
        String deviceType;
        int socketNumber;

        DeviceOption(String name, int deviceId, String deviceType, int socketNumber) {
            this.name = name;
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.socketNumber = socketNumber;
        }
    }

    public static void hideKeyboard(Context ctx, View v) {
        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so the view must be attached to a window for the
        // keyboard to close.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void onValueScrolled(View rowView, NumberPicker picker, int scrollState) {
        // Changes are committed only when scrolling stops, so the values passed during a fling are
        // never applied.
        if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
            int index = valuePicker.getValue();

            triggerSettings = applyActionType(triggerSettings, valueTypes.get(index));
            selectedValueIndex = index;

            // Relabelling the action header requires actionRow to have been drawn by getGroupView
            // beforehand.
            setLabel(actionRow, triggerSettings.describeAction());

            hideKeyboard(context, rowView);

            notifyDataSetChanged();

            // Rebuilds the same row so the sliders and turn-off field match the newly chosen
            // action type.
            setupActionViews(rowView);
        }
    }

    private void onDeviceScrolled(View rowView, NumberPicker picker, int scrollState) {
        if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
            int index = devicePicker.getValue();

            // With a switchable current device the picked option becomes the event source; the
            // event choice resets to index 0 since the new device may offer a different list.
            if (currentDevice.isSwitchable()) {
                actionDevice = DeviceDao.getDeviceByDeviceId(deviceOptions[index].deviceId);
                selectedDeviceIndex = index;
                selectedActionIndex = 0;

                actionTypes = TriggerCatalog.getEventsFor(actionDevice.deviceType);

                triggerSettings.setTriggeringId(actionDevice.deviceId);
                triggerSettings = applyTriggerType(triggerSettings, actionTypes.get(selectedActionIndex));

                setLabel(triggerRow, "When " + actionDevice.name);
                setLabel(eventRow, triggerSettings.describeEvent());
            } else if (currentDevice.isSensorDevice()) {
                selectedDeviceIndex = index;
                triggerDevice = DeviceDao.getDeviceByDeviceId(deviceOptions[index].deviceId);
                selectedValueIndex = 0;

                valueTypes = TriggerCatalog.getActionsFor(triggerDevice.deviceType);

                triggerSettings.setTargetId(triggerDevice.deviceId);

                triggerSettings = applyActionType(triggerSettings, valueTypes.get(selectedValueIndex));
                triggerSettings.setSocketNumber(deviceOptions[selectedDeviceIndex].socketNumber);

                setLabel(triggerRow, "To Device:" + deviceOptions[selectedDeviceIndex].name);
                setLabel(actionRow, triggerSettings.describeAction());
            }

            hideKeyboard(context, rowView);

            notifyDataSetChanged();

            // Rebuilding re-registers this listener on the row and restores the picker to
            // selectedDeviceIndex.
            setupDevicePicker(rowView);
        }
    }

    private void onActionScrolled(View rowView, NumberPicker picker, int scrollState) {
        if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
            int index = actionPicker.getValue();

            triggerSettings = applyTriggerType(triggerSettings, actionTypes.get(index));
            selectedActionIndex = index;

            setLabel(eventRow, triggerSettings.describeEvent());

            hideKeyboard(context, rowView);

            notifyDataSetChanged();

            // Rebuilds the event row so the slider or energy field matches the new event type.
            setupEventViews(rowView);
        }
    }

    /**
     * Fills the action value from triggerDevice for types that take one, defaulting to "20" for an
     * empty light level and "10" for an empty temperature; the matching field must be non-null
     * since equals is called on it. Types ending in "_OFF" and ON_OFF also take offAfterMinutes.
     */
    private TriggerRule applyActionType(TriggerRule settings, ActionType actionType) {
        settings.setActionType(actionType);

        switch (settings.getActionType()) {
            case ON_OFF:
                settings.setActionValue(null);
                settings.setTurnOffAfter(offAfterMinutes);
                break;

            case SET_INTENSITY:
                settings.setActionValue(!triggerDevice.targetLightLevel.equals("") ? triggerDevice.targetLightLevel : "20");
                break;

            case SET_INTENSITY_OFF:
                settings.setActionValue(!triggerDevice.targetLightLevel.equals("") ? triggerDevice.targetLightLevel : "20");
                settings.setTurnOffAfter(offAfterMinutes);
                break;

            case SET_TEMPERATURE:
                settings.setActionValue(!triggerDevice.targetTemperature.equals("") ? triggerDevice.targetTemperature : "10");
                break;

            case SET_TEMPERATURE_OFF:
                settings.setActionValue(!triggerDevice.targetTemperature.equals("") ? triggerDevice.targetTemperature : "10");
                settings.setTurnOffAfter(offAfterMinutes);
                break;

            default:
                // Actions outside the listed cases carry no value, and -1 marks that there is no
                // turn-off time.
                settings.setActionValue(null);
                settings.setTurnOffAfter(-1);
                break;
        }

        return settings;
    }

    /**
     * Copies the event threshold from actionDevice: its target temperature for temperature events,
     * its currentKwh for energy events, and null for any other event.
     */
    private TriggerRule applyTriggerType(TriggerRule settings, EventType triggerType) {
        settings.setEventType(triggerType);

        switch (triggerType) {
            case TEMPERATURE_FALLS_BELOW:
            case TEMPERATURE_RISES_ABOVE:
                settings.setEventValue(actionDevice.targetTemperature);
                break;

            case ENERGY_FALLS_BELOW:
            case ENERGY_RISES_ABOVE:
                settings.setEventValue(actionDevice.currentKwh);
                break;

            default:
                settings.setEventValue(null);
                break;
        }
        return settings;
    }

    private void setLabel(View groupRow, String labelText) {
        // Expects a header view from getGroupView, which holds the R.id.label text view.
        TextView label = (TextView) groupRow.findViewById(R.id.label);
        label.setText(labelText);
    }

    /**
     * When action is set, actionValue must be non-null since isEmpty is called on it. An action
     * absent from valueTypes falls back to index 0.
     */
    private void restoreAction(ActionType action, String actionValue, int offAfter) {
        if (action != null) {
            int i = 0;
            while (i < valueTypes.size() && action != valueTypes.get(i)) i++;

            if (i != valueTypes.size()) {
                selectedValueIndex = i;
            } else {
                selectedValueIndex = 0;
            }
        } else {
            selectedValueIndex = 0;
        }

        // The value goes into triggerDevice before applyActionType runs, because that call sets
        // the rule's action value from those fields; for SET_INTENSITY with "60" it stores 60 as
        // targetLightLevel and then reads it back.
        if (action != null && !actionValue.isEmpty()) {
            this.triggerSettings.setActionValue(actionValue);

            switch (action) {
                case SET_TEMPERATURE:
                    triggerDevice.targetTemperature = "" + actionValue;
                    break;

                case SET_INTENSITY:
                    triggerDevice.targetLightLevel = "" + actionValue;
                    break;

                case SET_INTENSITY_OFF:
                    triggerDevice.targetLightLevel = "" + actionValue;
                    break;

                case SET_TEMPERATURE_OFF:
                    triggerDevice.targetTemperature = "" + actionValue;
                    break;

                default:
                    break;
            }
        }

        // This sets turnOffAfter to offAfterMinutes or -1, so the stored turn-off time is applied
        // only afterwards.
        triggerSettings = applyActionType(triggerSettings, valueTypes.get(selectedValueIndex));

        if (offAfter != -1) {
            offAfterMinutes = offAfter;
            triggerSettings.setTurnOffAfter(offAfter);
        }
    }


    /**
     * Mirrors restoreAction for the event side: when triggerType is set, triggerValue must be
     * non-null, and the value goes into actionDevice where applyTriggerType reads it from.
     */
    private void restoreTrigger(EventType triggerType, String triggerValue) {
        if (triggerType != null) {
            int i = 0;
            while (i < actionTypes.size() && triggerType != actionTypes.get(i)) i++;

            if (i != actionTypes.size()) {
                selectedActionIndex = i;
            } else {
                selectedActionIndex = 0;
            }
        } else {
            selectedActionIndex = 0;
        }

        if (triggerType != null && !triggerValue.isEmpty()) {
            switch (triggerType) {
                case TEMPERATURE_FALLS_BELOW:
                    actionDevice.targetTemperature = "" + triggerValue;
                    break;

                case TEMPERATURE_RISES_ABOVE:
                    actionDevice.targetTemperature = "" + triggerValue;
                    break;

                case ENERGY_FALLS_BELOW:
                    actionDevice.currentKwh = "" + triggerValue;
                    break;


                case ENERGY_RISES_ABOVE:
                    actionDevice.currentKwh = "" + triggerValue;
                    break;


                default:
                    break;
            }
        }

        triggerSettings = applyTriggerType(triggerSettings, actionTypes.get(selectedActionIndex));
    }

    /**
     * Shows the energy threshold field for the two energy events and hides the row's text layout
     * for any other event.
     */
    public void setupEnergyInput(final View rowView) {
        RelativeLayout textLayout = (RelativeLayout) rowView.findViewById(R.id.textLayout);

        if (triggerSettings.getEventType() == EventType.ENERGY_RISES_ABOVE || triggerSettings.getEventType() == EventType.ENERGY_FALLS_BELOW) {
            textLayout.setVisibility(View.VISIBLE);

            TextView label = (TextView) textLayout.findViewById(R.id.textLabel);
            label.setText(R.string.currentKWH);

            label.setTypeface(typeface);

            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            final EditText editText = (EditText) textLayout.findViewById(R.id.plain_text_input);

            editText.setHint("Energy Usage(W)");


            // A stored event value wins and is copied into actionDevice, so a later
            // applyTriggerType keeps it; without one the device's currentKwh is shown.
            if (triggerSettings.getEventValue() != null) {
                editText.setText(triggerSettings.getEventValue());

                editText.setTypeface(typeface);

                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                actionDevice.currentKwh = triggerSettings.getEventValue();
            } else
                editText.setText(actionDevice.currentKwh);

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(android.widget.TextView textView, int i, android.view.KeyEvent keyEvent) {
                    if (i == EditorInfo.IME_ACTION_DONE) {

                        String value = editText.getText().toString();

                        try {
                            // Whole numbers 0 to 65535 are accepted, but the text is stored as
                            // typed, so "0150" is kept as "0150" rather than 150.
                            int energyValue = Integer.parseInt(value);
                            if (energyValue > 65535) {
                                MessageDialog errDialog = new MessageDialog(triggerAdd, "Please insert a value below 65535");
                                errDialog.show();
                                return false;
                            }

                            if (energyValue < 0) {
                                MessageDialog errDialog = new MessageDialog(triggerAdd, "Please insert a positive integer");
                                errDialog.show();
                                return false;
                            }
                        } catch (Exception e) {
                            MessageDialog errDialog = new MessageDialog(triggerAdd, "Please enter a integer");
                            errDialog.show();
                            return false;
                        }

                        // Written to both the rule and actionDevice, since buildTriggerSettings
                        // later refills the event value from actionDevice.currentKwh.
                        triggerSettings.setEventValue(value);

                        actionDevice.currentKwh = value;

                        notifyDataSetChanged();
                        hideKeyboard(context, rowView);

                        return true;
                    }

                    return false;
                }
            });
        } else {
            textLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group's name keys its child list in childItems, so every header must have an entry
        // there.
        return childItems.get(groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Inflates a new layout on every call instead of reusing convertView, so each redraw wires
     * fresh listeners. A switchable device shows the action editor at position 0 and the device
     * picker at 1; a sensor swaps them; position 2 is always the event editor.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean b, View convertView, ViewGroup parent) {
        switch (groupPosition) {
            case 0:
                if(currentDevice.isSwitchable()) {
                    LayoutInflater layoutInflater2 = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater2.inflate(R.layout.layout_gptrigger_add_action, null);
                    setupActionViews(convertView);
                }
                else if(currentDevice.isSensorDevice()) {
                    LayoutInflater layoutInflater2 = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater2.inflate(R.layout.layout_gptrigger_add_device, null);
                    setupDevicePicker(convertView);
                }
                break;

            case 1:
                if(currentDevice.isSwitchable()) {
                    LayoutInflater layoutInflater2 = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater2.inflate(R.layout.layout_gptrigger_add_device, null);
                    setupDevicePicker(convertView);
                }

                else if(currentDevice.isSensorDevice()) {
                    LayoutInflater layoutInflater2 = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater2.inflate(R.layout.layout_gptrigger_add_action, null);
                    setupActionViews(convertView);
                }

                break;

            //Event
            case 2:

                LayoutInflater layoutInflater2 = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater2.inflate(R.layout.layout_gptrigger_add_event, null);

                setupEventViews(convertView);
                break;
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child: the whole editor for that step.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Reuses convertView, updates colours for expansion state, and records each header in
     * actionRow, triggerRow or eventRow for the scroll handlers to relabel later.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.layout_general_purpose_add_trigger_group, null);
        }
        ImageView hint_image = (ImageView) convertView.findViewById(R.id.events_icon);
        hint_image.setVisibility(View.GONE);

        Resources r = context.getResources();

        if (isExpanded) {
            convertView.setBackgroundColor(r.getColor(R.color.device_item));
            convertView.findViewById(R.id.separatorLine).setVisibility(View.GONE);

        } else {
            convertView.setBackgroundColor(r.getColor(R.color.trigger_group_unselected));
            convertView.findViewById(R.id.separatorLine).setVisibility(View.VISIBLE);
        }


        switch (groupPosition) {

            case 0:
                if(currentDevice.isSwitchable()) {
                    // For a switchable device position 0 is the action header, labelled with the
                    // rule's action description.
                    setLabel(convertView, triggerSettings.describeAction());
                    ImageView hint_img = (ImageView) convertView.findViewById(R.id.listViewImage);
                    hint_img.setImageResource(R.drawable.pink_action);

                    TextView hint = (TextView) convertView.findViewById(R.id.hint);
                    hint.setText("Select the action to be performed");
                    hint.setVisibility(View.VISIBLE);

                    actionRow = convertView;
                }

                else if(currentDevice.isSensorDevice()) {
                    // For a sensor position 0 names the device acted upon, adding the socket label
                    // for "fourgang" devices, so "Set " plus the name plus ": Socket " and its
                    // socket label.
                    String setString = "Set ";

                    //For a fourgang switch, include the socket in the text
                    if("fourgang".equals(triggerDevice.deviceType)) {
                        setString += triggerDevice.name + socketLabel(triggerDevice,triggerSettings.getSocketNumber());
                    }
                    else {
                        setString += triggerDevice.name;
                    }

                    setLabel(convertView, setString);
                    ImageView hint_img = (ImageView) convertView.findViewById(R.id.listViewImage);
                    hint_img.setImageResource(R.drawable.pink_devices);

                    TextView hint = (TextView) convertView.findViewById(R.id.hint);
                    hint.setText("Select the device controlled by this trigger");
                    hint.setVisibility(View.VISIBLE);

                    triggerRow = convertView;
                }
                convertView.setVisibility(View.VISIBLE);
                break;

            case 1:
                if(currentDevice.isSwitchable()) {
                    setLabel(convertView, "When " + actionDevice.name);
                    ImageView hint_img = (ImageView) convertView.findViewById(R.id.listViewImage);
                    hint_img.setImageResource(R.drawable.pink_devices);

                    TextView hint = (TextView) convertView.findViewById(R.id.hint);
                    hint.setText("Select the triggering device");
                    hint.setVisibility(View.VISIBLE);

                    triggerRow = convertView;
                    convertView.setVisibility(View.VISIBLE);
                }

                else if(currentDevice.isSensorDevice()) {

                    setLabel(convertView, triggerSettings.describeActionShort());
                    ImageView hint_img = (ImageView) convertView.findViewById(R.id.listViewImage);
                    hint_img.setImageResource(R.drawable.pink_action);

                    TextView hint = (TextView) convertView.findViewById(R.id.hint);
                    hint.setText("Select the action to be performed");
                    hint.setVisibility(View.VISIBLE);

                    actionRow = convertView;
                    convertView.setVisibility(View.VISIBLE);
                }

                else {
                    convertView.setVisibility(View.VISIBLE);
                }

                break;

            case 2:
                // A sensor that is not switchable hides the event header, since the sensor itself
                // is the event source.
                if(!currentDevice.isSwitchable() && currentDevice.isSensorDevice()) {
                    convertView.setVisibility(View.GONE);
                }

                else {

                    setLabel(convertView, triggerSettings.describeEvent());
                    ImageView hint_img = (ImageView) convertView.findViewById(R.id.listViewImage);
                    hint_img.setImageResource(R.drawable.pink_event);

                    TextView hint = (TextView) convertView.findViewById(R.id.hint);
                    hint.setText("Select the triggering event");
                    hint.setVisibility(View.VISIBLE);

                    eventRow = convertView;
                }
                break;
        }

        ImageView listIcon = (ImageView) convertView.findViewById(R.id.listViewImage);
        // The header icon rotates 90 degrees while its group is expanded.
        listIcon.setRotation(isExpanded ? 90 : 0);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Reapplying both types refreshes the action and event values from triggerDevice and
     * actionDevice and the turn-off time from offAfterMinutes, so the latest slider and text
     * entries end up in the returned rule.
     */
    public TriggerRule buildTriggerSettings() {
        checkDeviceSet();

        triggerSettings = applyActionType(triggerSettings, triggerSettings.getActionType());
        triggerSettings = applyTriggerType(triggerSettings, triggerSettings.getEventType());

        return triggerSettings;
    }
}
