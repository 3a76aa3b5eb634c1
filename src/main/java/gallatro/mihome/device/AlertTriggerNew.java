/*
 * An Android screen that edits the alert schedule for the selected device: an on/off switch,
 * "always" versus "between times" mode, weekday toggles, and start and end time pickers. onCreate
 * reads the edited trigger from the launching Intent, and setupViews draws it and wires the
 * listeners. Each user change updates the working trigger and calls updateDoneState, which shows a
 * done menu item only while the working trigger differs from the baseline copy. Tapping done sends
 * a create, update or delete request through the Volley request queue. A successful response
 * updates the local trigger copy and usually closes the screen.
 */
package gallatro.mihome.device;

import app.ui.MessageDialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import api.ApiStatus;

import app.device.AlertTrigger;
import app.device.Device2;
import app.device.DeviceDao;

import helpers.FontLoader;

import gallatro.mihome.R;

import java.util.Map;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class AlertTriggerNew extends AppCompatActivity {

    /**
     * alertTrigger is the copy the form edits in place; originalTrigger is the baseline it is
     * compared against to decide whether the done item is shown.
     */
    private AlertTrigger alertTrigger, originalTrigger;
    private long deviceId;
    /**
     * Fixed id for the done item that is added at runtime; onOptionsItemSelected matches on it.
     */
    private final int doneMenuId = 90;
    /**
     * Read by addDoneMenuItem each time the menu is rebuilt, so it must be set before
     * supportInvalidateOptionsMenu is called.
     */
    private boolean doneVisible = false;
    /**
     * Mirrors the on/off switch; it decides whether a save or create sends anything, and whether
     * done updates or deletes an existing trigger.
     */
    private boolean enabled = false;
    /**
     * True while the "always" mode is chosen; fillTriggerFromForm copies it into the trigger and
     * validateDays skips the day check when it is set.
     */
    private boolean alwaysMode = false;
    /**
     * Stays true for the whole of setupViews, so programmatic picker changes and icon resets there
     * do not modify the trigger or the done state.
     */
    private boolean initializing = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Keeps alertTrigger.endTime in step with the end picker as "HH:mm", for example hour 7 and
     * minute 5 give "07:05".
     */
    private void setupEndTimePicker() {
        TimePicker timePicker = ((TimePicker) findViewById(R.id.endTime));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                // Setting the picker from the loaded trigger in setupViews fires this listener;
                // returning here stops that load from counting as a user change.
                if (initializing) return;
                if (alertTrigger == null) {
                    return;
                }

                String hourString = hour < 10 ? "0" + hour : String.valueOf(hour);
                String minuteString = minute < 10 ? "0" + minute : String.valueOf(minute);
                alertTrigger.endTime = hourString + ":" + minuteString;
                updateDoneState();
            }
        });

    }

    /**
     * Greys every day icon and shows the overlay; once setup is done it also clears all day flags
     * and the always flag through setAllDays.
     */
    private void showDisabledIcons() {
        findViewById(R.id.overlayLayout).setVisibility(View.VISIBLE);
        // During setupViews this is skipped, so a trigger loaded in the disabled state keeps its
        // stored days.
        if (alertTrigger != null && !initializing)
            setAllDays(false);
        ((ImageView) findViewById(R.id.disableButton)).setImageResource(R.drawable.ic_off);
        ((ImageView) findViewById(R.id.monday)).setImageResource(R.drawable.ic_m_grey);
        ((ImageView) findViewById(R.id.tuesday)).setImageResource(R.drawable.ic_t_grey);
        ((ImageView) findViewById(R.id.wednesday)).setImageResource(R.drawable.ic_w_grey);
        ((ImageView) findViewById(R.id.thursday)).setImageResource(R.drawable.ic_t_grey);
        ((ImageView) findViewById(R.id.friday)).setImageResource(R.drawable.ic_f_grey);
        ((ImageView) findViewById(R.id.saturday)).setImageResource(R.drawable.ic_s_grey);
        ((ImageView) findViewById(R.id.sunday)).setImageResource(R.drawable.ic_s_grey);
    }

    /**
     * Shows the switch as on and reloads the working trigger from the stored device: when that
     * device has any triggers, the first one replaces alertTrigger and its selected days turn
     * green.
     */
    private void showEnabledIcons() {
        ((ImageView) findViewById(R.id.disableButton)).setImageResource(R.drawable.ic_on);
        findViewById(R.id.overlayLayout).setVisibility(View.GONE);
        // The device comes from the selected device id held by the application helper, not from
        // the deviceId extra.
        Device2 userDevice = DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId());
        if (userDevice.triggers.size() > 0) {
            alertTrigger = userDevice.triggers.get(0);
            if (alertTrigger.monday)
                ((ImageView) findViewById(R.id.monday)).setImageResource(R.drawable.ic_m_green);
            if (alertTrigger.tuesday)
                ((ImageView) findViewById(R.id.tuesday)).setImageResource(R.drawable.ic_t_green);
            if (alertTrigger.wednesday)
                ((ImageView) findViewById(R.id.wednesday)).setImageResource(R.drawable.ic_w_green);
            if (alertTrigger.thursday)
                ((ImageView) findViewById(R.id.thursday)).setImageResource(R.drawable.ic_t_green);
            if (alertTrigger.friday)
                ((ImageView) findViewById(R.id.friday)).setImageResource(R.drawable.ic_f_green);
            if (alertTrigger.saturday)
                ((ImageView) findViewById(R.id.saturday)).setImageResource(R.drawable.ic_s_green);
            if (alertTrigger.sunday)
                ((ImageView) findViewById(R.id.sunday)).setImageResource(R.drawable.ic_s_green);
            if (alertTrigger.enabled)
                ((ImageView) findViewById(R.id.disableButton)).setImageResource(R.drawable.ic_on);
        } else if (alertTrigger != null)
            setAllDays(false);


    }

    /**
     * Flips the on/off state, redraws the icons, and makes sure a working trigger exists so the
     * change can be tracked.
     */
    private void setupDisableButton() {
        findViewById(R.id.disableButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                enabled = !enabled;
                if (enabled) {
                    // showEnabledIcons may assign alertTrigger from the stored device, so this
                    // must run before the null check below.
                    showEnabledIcons();
                } else {
                    showDisabledIcons();
                }

                // Reached when the screen opened without a trigger and the device has none stored.
                // Both copies are filled from the same form state, so they start out equal.
                if (alertTrigger == null) {
                    alertTrigger = new AlertTrigger();
                    fillTriggerFromForm(alertTrigger, DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId()));
                    originalTrigger = new AlertTrigger();
                    fillTriggerFromForm(originalTrigger, DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId()));
                }
                // Set after creation so the new trigger records the toggled state; the baseline
                // keeps whatever fillTriggerFromForm gave it.
                alertTrigger.enabled = enabled;
                updateDoneState();

            }
        });
    }

    /**
     * Same as the end picker, but for alertTrigger.startTime; for example 13:30 is stored as
     * "13:30".
     */
    private void setupStartTimePicker() {
        TimePicker timePicker = ((TimePicker) findViewById(R.id.startTime));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                if (initializing) return;
                if (alertTrigger == null) {
                    return;
                }
                String hourString = hour < 10 ? "0" + hour : String.valueOf(hour);
                String minuteString = minute < 10 ? "0" + minute : String.valueOf(minute);

                alertTrigger.startTime = hourString + ":" + minuteString;
                updateDoneState();

            }

        });

    }

    /**
     * Copies the device id, the time pickers and the mode onto the trigger, overwriting any times
     * the listeners stored. This is also the only way picker values reach a trigger created by the
     * disable button, since its pickers have no listeners.
     */
    private void fillTriggerFromForm(AlertTrigger trigger, Device2 device) {
        trigger.deviceId = device.rowId;
        // triggerType is set only for "open" and "motion" devices; any other device type keeps
        // whatever triggerType the trigger already had.
        if (device.deviceType.equals("open"))
            trigger.triggerType = "all";
        else if (device.deviceType.equals("motion"))
            trigger.triggerType = "motion_started";

        // Each picker value is zero-padded to two digits, so hour 9 and minute 0 become "09" and
        // "00", giving "09:00".
        String startHour = ((TimePicker) findViewById(R.id.startTime)).getCurrentHour() < 10 ? "0" + ((TimePicker) findViewById(R.id.startTime)).getCurrentHour() : String.valueOf(((TimePicker) findViewById(R.id.startTime)).getCurrentHour());
        String startMinute = ((TimePicker) findViewById(R.id.startTime)).getCurrentMinute() < 10 ? "0" + ((TimePicker) findViewById(R.id.startTime)).getCurrentMinute() : String.valueOf(((TimePicker) findViewById(R.id.startTime)).getCurrentMinute());

        String endHour = ((TimePicker) findViewById(R.id.endTime)).getCurrentHour() < 10 ? "0" + ((TimePicker) findViewById(R.id.endTime)).getCurrentHour() : String.valueOf(((TimePicker) findViewById(R.id.endTime)).getCurrentHour());
        String endMinute = ((TimePicker) findViewById(R.id.endTime)).getCurrentMinute() < 10 ? "0" + ((TimePicker) findViewById(R.id.endTime)).getCurrentMinute() : String.valueOf(((TimePicker) findViewById(R.id.endTime)).getCurrentMinute());

        trigger.startTime = startHour + ":" + startMinute;
        trigger.endTime = endHour + ":" + endMinute;
        // In "between" mode the value from isAlwaysOn on the trigger is kept instead.
        trigger.always = alwaysMode;
        if (!trigger.always)
            trigger.always = trigger.isAlwaysOn();

    }

    /**
     * Posts the edited trigger as an update. On success it writes the local record through update
     * and closes the screen; server errors and failures stay on screen with a dialog.
     */
    private void sendUpdateRequest(final Device2 device, final AlertTrigger trigger) {

        setProgressBarIndeterminateVisibility(true);
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://smarthome.example/api/v1/triggers/update",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress indicator is cleared on every response path before the
                        // result is examined.
                        ApiResponse result = new ApiResponse(response);
                        setProgressBarIndeterminateVisibility(false);
                        if (result.hasError())
                            new MessageDialog(AlertTriggerNew.this, result.message).show();
                        else
                            try {
                                // If the local update or finish throws, the user sees a dialog and
                                // the screen stays open.
                                trigger.update();
                                AlertTriggerNew.this.finish();

                            } catch (Exception e) {
                                new MessageDialog(AlertTriggerNew.this, "Error when fetching the data").show();
                            }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        setProgressBarIndeterminateVisibility(false);
                        new MessageDialog(AlertTriggerNew.this, getString(R.string.server_error)).show();
                    }

                }) {
            @Override
            public Map<String, String> getParams() {
                // The body parameters come from the device for this trigger and are read from the
                // trigger's fields when the request asks for them.
                return device.buildTriggerSaveParams(trigger);
            }
        };
        VolleyApplication.getInstance().getRequestQueue().add(request);


    }

    /**
     * Update path: it stops when validateDays rejects the days, refreshes the trigger from the
     * form, and sends only while switched on. When switched off nothing is sent and the screen
     * stays open.
     */
    private void saveTrigger(AlertTrigger trigger) {
        if (validateDays(trigger))
            return;
        Device2 device = DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId());
        fillTriggerFromForm(trigger, device);
        if (enabled)
            sendUpdateRequest(device, trigger);


    }

    /**
     * True only when all seven weekday flags are false; the always flag is not considered, so an
     * always trigger with no days still counts as having no days.
     */
    public static boolean hasNoDays(AlertTrigger trigger) {
        boolean no = !trigger.monday && !trigger.tuesday && !trigger.wednesday && !trigger.thursday && !trigger.friday && !trigger.saturday && !trigger.sunday;
        return no;
    }


    /**
     * Posts a new trigger. On success the id the server returns is stored in triggerId before the
     * local save, so a later done tap takes the update or delete path instead of creating again.
     */
    private void sendCreateRequest(final Device2 device, final AlertTrigger trigger) {

        setProgressBarIndeterminateVisibility(true);
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://smarthome.example/api/v1/triggers/create",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ApiResponse result = new ApiResponse(response);
                        setProgressBarIndeterminateVisibility(false);
                        if (result.hasError())
                            new MessageDialog(AlertTriggerNew.this, result.message).show();
                        else
                            try {

                                // A missing or non-integer "id" throws here, which lands in the
                                // catch and shows the generic error dialog without saving.
                                trigger.triggerId = result.dataObject.getInt("id");
                                trigger.save();
                                AlertTriggerNew.this.finish();

                            } catch (Exception e) {
                                new MessageDialog(AlertTriggerNew.this, "Error when fetching the data").show();
                            }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        setProgressBarIndeterminateVisibility(false);
                        new MessageDialog(AlertTriggerNew.this, getString(R.string.server_error)).show();
                    }

                }) {
            @Override
            public Map<String, String> getParams() {
                return device.buildTriggerParams(trigger);
            }
        };
        VolleyApplication.getInstance().getRequestQueue().add(request);


    }


    /**
     * Create path, with the same steps as saveTrigger: validate days, fill from the form, and send
     * only while switched on.
     */
    private void createTrigger(AlertTrigger trigger) {
        if (validateDays(trigger))
            return;
        Device2 device = DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId());
        fillTriggerFromForm(trigger, device);
        if (enabled)
            sendCreateRequest(device, trigger);


    }

    /**
     * Posts a delete for one trigger and removes both local copies on success. A NOT_FOUND status
     * is treated as success, so local records that are gone on the server still get removed.
     */
    private void sendDeleteRequest(final Device2 device, final AlertTrigger trigger, final AlertTrigger original) {

        setProgressBarIndeterminateVisibility(true);
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://smarthome.example/api/v1/triggers/delete",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ApiResponse result = new ApiResponse(response);
                        setProgressBarIndeterminateVisibility(false);
                        if (result.hasError() && result.getStatus() != ApiStatus.NOT_FOUND) {
                            new MessageDialog(AlertTriggerNew.this, result.message).show();
                        } else
                            try {

                                trigger.delete();
                                original.delete();
                                // The caller clears device.triggers right after queueing these
                                // requests, so by the time a response arrives the list is normally
                                // empty and the screen closes.
                                if (device.triggers.isEmpty())
                                    AlertTriggerNew.this.finish();

                            } catch (Exception e) {
                                new MessageDialog(AlertTriggerNew.this, "Error when fetching the data").show();
                            }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        setProgressBarIndeterminateVisibility(false);
                        new MessageDialog(AlertTriggerNew.this, getString(R.string.server_error)).show();
                    }

                }) {
            @Override
            public Map<String, String> getParams() {
                return device.buildRemoveTriggerParams(trigger);
            }
        };
        VolleyApplication.getInstance().getRequestQueue().add(request);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, which looks up every view by id.
        setContentView(R.layout.activity_alert_trigger_new);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The trigger being edited arrives as a Parcelable extra; without it alertTrigger is null
        // and setupViews takes its short path.
        alertTrigger = (AlertTrigger) getIntent().getParcelableExtra("alertTrigger");
        // Defaults to -1 when the extra is absent.
        deviceId = getIntent().getLongExtra("deviceId", -1);
        setupViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_timer_new, menu);
        // Runs again after every supportInvalidateOptionsMenu call, so the done item appears or
        // disappears with doneVisible.
        addDoneMenuItem(menu);
        return true;
    }

    /**
     * The item is rebuilt on each menu creation rather than toggled, so its presence always
     * reflects the current doneVisible.
     */
    private void addDoneMenuItem(Menu menu) {

        if (doneVisible) {
            MenuItem sendItem = menu.add(Menu.NONE, doneMenuId, Menu.NONE, getString(R.string.done))
                    .setIcon(R.drawable.ic_done);
            // Shown in the action bar with its label when there is room.
            MenuItemCompat.setShowAsAction(sendItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        }

    }

    /**
     * Done is offered only when a working trigger exists and sameAs reports it differs from the
     * baseline; the menu is then rebuilt to match.
     */
    public void updateDoneState() {

        if (alertTrigger != null)
            doneVisible = !alertTrigger.sameAs(originalTrigger);
        else
            doneVisible = false;
        supportInvalidateOptionsMenu();
    }

    // Verify at least one day is selected
    private boolean validateDays(AlertTrigger tr) {
        // The check applies only while switched on and in "between" mode. Turning the switch off,
        // or choosing always, lets an empty day set through, and returning true tells the caller
        // to stop.
        if (hasNoDays(tr) && enabled && !alwaysMode) {
            new MessageDialog(this, "Please select at least one day").show();
            return true;
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item only exists after updateDoneState saw a non-null alertTrigger, and no
        // shown code sets it back to null.
        int id = item.getItemId();

        if (id == doneMenuId) {
            AlertTrigger tr = alertTrigger;
            // A triggerId of 0 means the trigger was never created on the server, so it goes
            // through the create path. Otherwise the enabled flag chooses between update and
            // delete.
            if (tr != null && tr.triggerId != 0) {
                // Existing trigger left on: update it on the server.
                if (enabled)
                    saveTrigger(tr);
                else {

                    // Switched off: every trigger stored on the device is deleted, the list is
                    // cleared, and then the working trigger is deleted together with its baseline.
                    Device2 device = DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId());
                    for (AlertTrigger t : device.triggers)
                        sendDeleteRequest(device, t, t);
                    device.triggers.clear();
                    sendDeleteRequest(device, alertTrigger, originalTrigger);
                }
            } else {
                // New trigger, which is created on the server.
                createTrigger(tr);
            }


            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the form from alertTrigger in a fixed order. Listeners are attached before the
     * pickers are set, and initializing stays true until the end so those programmatic changes are
     * ignored.
     */
    private void setupViews() {
        Typeface font = FontLoader.load("fonts/Sansation_Regular.ttf", this);
        ((TextView) findViewById(R.id.infoText)).setTypeface(font);
        ((TextView) findViewById(R.id.textSelect)).setTypeface(font);
        ((TextView) findViewById(R.id.textDevice)).setTypeface(font);

        ((TimePicker) findViewById(R.id.startTime)).setIs24HourView(true);
        ((TimePicker) findViewById(R.id.endTime)).setIs24HourView(true);

        ((TextView) findViewById(R.id.infoText)).setText(Html.fromHtml("<b>Only</b> send me an alert between the<br> following times"));

        // This first icon pass runs before enabled is read from the trigger; showEnabledIcons here
        // may already replace alertTrigger with the device's first stored trigger.
        if (alertTrigger != null && alertTrigger.enabled)
            showEnabledIcons();
        else
            showDisabledIcons();
        setupDisableButton();
        setupBetweenButton();
        setupAlwaysButton();
        // With no trigger passed in, setup stops here. The time pickers get no listeners, and
        // originalTrigger stays null until the disable button first creates one.
        if (alertTrigger == null) {
            initializing = false;
            return;
        }
        // The baseline is reloaded from local storage by localId, so later changes are compared
        // against the stored record and not against the passed-in object.
        originalTrigger = AlertTrigger.load(alertTrigger.localId);
        // An always trigger opens with the always button active and with the day and time sections
        // hidden, matching what setupAlwaysButton does on click.
        if (alertTrigger.always) {
            ((TextView) findViewById(R.id.infoText)).setText(Html.fromHtml("<b>Always</b> send me an alert when this<br> sensor is tripped"));
            findViewById(R.id.betweenButton).setEnabled(true);
            findViewById(R.id.alwaysButton).setEnabled(false);
            ((Button) findViewById(R.id.betweenButton)).setTextColor(getResources().getColor(R.color.main_colour));
            ((Button) findViewById(R.id.alwaysButton)).setTextColor(getResources().getColor(R.color.white));

            findViewById(R.id.separator1).setVisibility(View.GONE);
            findViewById(R.id.lyDaysSelect).setVisibility(View.GONE);
            findViewById(R.id.timeLayout).setVisibility(View.GONE);
            alwaysMode = true;
        }

        // The listeners are attached here, after the null check, so they can assume a trigger
        // exists.
        setupStartTimePicker();
        setupEndTimePicker();
        if (alertTrigger.monday)
            ((ImageView) findViewById(R.id.monday)).setImageResource(R.drawable.ic_m_green);
        if (alertTrigger.tuesday)
            ((ImageView) findViewById(R.id.tuesday)).setImageResource(R.drawable.ic_t_green);
        if (alertTrigger.wednesday)
            ((ImageView) findViewById(R.id.wednesday)).setImageResource(R.drawable.ic_w_green);
        if (alertTrigger.thursday)
            ((ImageView) findViewById(R.id.thursday)).setImageResource(R.drawable.ic_t_green);
        if (alertTrigger.friday)
            ((ImageView) findViewById(R.id.friday)).setImageResource(R.drawable.ic_f_green);
        if (alertTrigger.saturday)
            ((ImageView) findViewById(R.id.saturday)).setImageResource(R.drawable.ic_s_green);
        if (alertTrigger.sunday)
            ((ImageView) findViewById(R.id.sunday)).setImageResource(R.drawable.ic_s_green);
        if (alertTrigger.enabled)
            ((ImageView) findViewById(R.id.disableButton)).setImageResource(R.drawable.ic_on);
        else
            ((ImageView) findViewById(R.id.disableButton)).setImageResource(R.drawable.ic_off);
        // enabled is taken from the trigger only now; before this the switch state field still has
        // its default of false.
        enabled = alertTrigger.enabled;
        ((TimePicker) findViewById(R.id.startTime)).setCurrentHour(Integer.parseInt(alertTrigger.startTime.split(":")[0]));
        ((TimePicker) findViewById(R.id.startTime)).setCurrentMinute(Integer.parseInt(alertTrigger.startTime.split(":")[1]));
        ((TimePicker) findViewById(R.id.endTime)).setCurrentHour(Integer.parseInt(alertTrigger.endTime.split(":")[0]));
        ((TimePicker) findViewById(R.id.endTime)).setCurrentMinute(Integer.parseInt(alertTrigger.endTime.split(":")[1]));

        // The icons are redrawn a second time now that enabled is known. For an enabled trigger
        // this reloads the stored device's first trigger into alertTrigger.
        if (!enabled)
            showDisabledIcons();
        else
            showEnabledIcons();

        // This sets the initial done visibility while initializing is still true; afterwards user
        // events take over.
        updateDoneState();
        initializing = false;
    }

    /**
     * Sets every weekday and the always flag to the same value on the working trigger; callers
     * check that it is non-null first.
     */
    private void setAllDays(boolean value) {
        alertTrigger.monday = value;
        alertTrigger.tuesday = value;
        alertTrigger.wednesday = value;
        alertTrigger.thursday = value;
        alertTrigger.friday = value;
        alertTrigger.saturday = value;
        alertTrigger.sunday = value;
        alertTrigger.always = value;

    }

    /**
     * Switches the form to always mode: the always button becomes inactive and highlighted, and
     * the day and time sections are hidden.
     */
    private void setupAlwaysButton() {
        findViewById(R.id.alwaysButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                findViewById(R.id.betweenButton).setEnabled(true);
                findViewById(R.id.alwaysButton).setEnabled(false);
                ((Button) findViewById(R.id.betweenButton)).setTextColor(getResources().getColor(R.color.main_colour));
                ((Button) findViewById(R.id.alwaysButton)).setTextColor(getResources().getColor(R.color.white));
                findViewById(R.id.separator1).setVisibility(View.GONE);
                findViewById(R.id.lyDaysSelect).setVisibility(View.GONE);
                findViewById(R.id.timeLayout).setVisibility(View.GONE);
                alwaysMode = true;
                ((TextView) findViewById(R.id.infoText)).setText(Html.fromHtml("<b>Always</b> send me an alert when this<br> sensor is tripped"));
                if (alertTrigger != null) {
                    // Always mode marks every day as selected and sets the always flag, so the
                    // trigger has a full week if it is later switched back to "between".
                    setAllDays(true);

                    updateDoneState();
                }
            }
        });


    }

    /**
     * Switches to "between" mode and shows the day and time sections again.
     */
    private void setupBetweenButton() {
        findViewById(R.id.betweenButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                findViewById(R.id.betweenButton).setEnabled(false);
                findViewById(R.id.alwaysButton).setEnabled(true);
                ((Button) findViewById(R.id.betweenButton)).setTextColor(getResources().getColor(R.color.white));
                ((Button) findViewById(R.id.alwaysButton)).setTextColor(getResources().getColor(R.color.main_colour));
                alwaysMode = false;
                findViewById(R.id.separator1).setVisibility(View.VISIBLE);
                findViewById(R.id.lyDaysSelect).setVisibility(View.VISIBLE);
                findViewById(R.id.timeLayout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.infoText)).setText(Html.fromHtml("<b>Only</b> send me an alert between the<br> following times"));
                if (alertTrigger != null) {
                    // Only the always flag is cleared; the day flags keep whatever they held, for
                    // example all seven if always mode set them.
                    alertTrigger.always = false;
                    updateDoneState();
                }
            }
        });
    }


    /**
     * Click handler for a day icon: the view's tag names the weekday, and that flag is toggled
     * along with the icon. It needs a non-null alertTrigger. An unrecognised tag changes no flag
     * and leaves imageId at 0.
     */
    public void onClickDay(View v) {
        int imageId = 0;

        String tag = v.getTag().toString();

        if (tag.equals("monday")) {
            alertTrigger.monday = !alertTrigger.monday;
            if (alertTrigger.monday)
                imageId = R.drawable.ic_m_green;
            else
                imageId = R.drawable.ic_m_grey;
        } else if (tag.equals("tuesday")) {
            alertTrigger.tuesday = !alertTrigger.tuesday;
            if (alertTrigger.tuesday)
                imageId = R.drawable.ic_t_green;
            else
                imageId = R.drawable.ic_t_grey;
        } else if (tag.equals("wednesday")) {
            alertTrigger.wednesday = !alertTrigger.wednesday;
            if (alertTrigger.wednesday)
                imageId = R.drawable.ic_w_green;
            else
                imageId = R.drawable.ic_w_grey;
        } else if (tag.equals("thursday")) {
            alertTrigger.thursday = !alertTrigger.thursday;
            if (alertTrigger.thursday)
                imageId = R.drawable.ic_t_green;
            else
                imageId = R.drawable.ic_t_grey;
        } else if (tag.equals("friday")) {
            alertTrigger.friday = !alertTrigger.friday;
            if (alertTrigger.friday)
                imageId = R.drawable.ic_f_green;
            else
                imageId = R.drawable.ic_f_grey;
        } else if (tag.equals("saturday")) {
            alertTrigger.saturday = !alertTrigger.saturday;
            if (alertTrigger.saturday)
                imageId = R.drawable.ic_s_green;
            else
                imageId = R.drawable.ic_s_grey;
        } else if (tag.equals("sunday")) {
            alertTrigger.sunday = !alertTrigger.sunday;
            if (alertTrigger.sunday)
                imageId = R.drawable.ic_s_green;
            else
                imageId = R.drawable.ic_s_grey;
        }
        ((ImageView) v).setImageResource(imageId);
        // Each toggle is checked against the baseline, so toggling the same day twice hides done
        // again if nothing else changed.
        updateDoneState();
    }

    /**
     * Click handler that changes no state and does not touch the done item.
     */
    public void doNothing(View v) {

    }


}
