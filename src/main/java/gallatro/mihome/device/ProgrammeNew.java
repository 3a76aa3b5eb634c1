/*
 * Lets the user create a new weekly timer or edit an existing one for the selected device, then
 * saves it to the server and mirrors it in local storage. onCreate reads the selected device and
 * socket number from the app preferences and an optional timer parcel from the intent; a null
 * parcel means a new timer. The screen has two modes: a socket on/off mode, used when the timer
 * has a socket or a socket number is set, and a temperature mode with a seek bar otherwise. Edits
 * to an existing timer are written into it at once and compared with the stored copy to decide
 * whether the Done action is shown; a new timer keeps its edits in the activity's fields until
 * Done. Done calls createTimer or updateTimer, and their response handlers store the timer locally
 * and close the screen on success.
 */
package gallatro.mihome.device;

import app.ui.MessageDialog;

import android.app.Dialog;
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
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import helpers.RequestHelper;

import gallatro.mihome.R;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Timer2;

import network.ApiRequests;
import network.ApiResponse;
import network.AppPrefs;
import network.VolleyApplication;

import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class ProgrammeNew extends AppCompatActivity {
    /**
     * Assigned only in temperature mode; saveExistingTimer treats null here as a sign that the
     * temperature controls were never set up.
     */
    SeekBar temperatureSeekBar;
    /**
     * Id of the Done item, which is added in code in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int doneMenuId = 90;
    /**
     * Selected weekdays, from Monday at index 0 to Sunday at index 6. noneSelected scans every
     * slot, but slots past 6 are never set, so they stay false.
     */
    private boolean[] days = new boolean[21];
    /**
     * The timer being edited, taken from the intent. It is null while creating a new timer, and
     * that null is how Done chooses between update and create.
     */
    private Timer2 timer;
    /**
     * Locally stored copy loaded by row id; updateHasChanges compares against it.
     */
    private Timer2 originalTimer;
    /**
     * State of the all-days toggle; onClickDay does not change it, so after single-day clicks it
     * may not match days.
     */
    private boolean allDaysOn = false;
    /**
     * Socket number from the preferences; -1 means no socket, and any other value puts the screen
     * in on/off mode.
     */
    private int deviceId;
    /**
     * False only when an edited socket timer has the OFF type or after the user flips the toggle.
     */
    private boolean turnedOn = true;
    /**
     * The value turnedOn has after onCreate; updateHasChanges compares the two to detect a changed
     * on/off choice.
     */
    private boolean initiallyTurnedOn = true;
    /**
     * Starts true so a new timer always offers Done; for an edited timer it is recomputed on each
     * edit.
     */
    private boolean hasChanges = true;
    /**
     * Degrees last shown by the seek bar, from 12 to 30; it stays 0 in on/off mode, where it is
     * not used.
     */
    private int temperature;

    /**
     * Returns true for an empty array or one whose entries are all false; for example, {false,
     * true} gives false.
     */
    public static boolean noneSelected(final boolean[] array) {
        for (boolean b : array) {
            if (b) return false;
        }
        return true;
    }

    /**
     * Because && binds tighter than ||, this is true when the timer has a socket, or when a socket
     * number other than -1 is set even if there is no timer.
     */
    private boolean isTurnDeviceMode() {
        return this.timer != null && this.timer.hasSocket() || this.deviceId != -1;
    }

    /**
     * Ignores the hour and minute arguments and reads both back from the picker. The date, seconds
     * and zone come from the current moment, so hour 7 and minute 5 give a time part of 07:05,
     * then the current seconds and an offset such as +0100.
     */
    private void updateTimeFromPicker(TimePicker timePicker, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        calendar.set(Calendar.HOUR_OF_DAY, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentHour());
        calendar.set(Calendar.MINUTE, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentMinute());
        // Writing onTime before updateHasChanges lets that comparison already see the new time.
        timer.onTime = dateFormat.format(calendar.getTime());
        updateHasChanges();
    }

    /**
     * Runs when the create request returns; the timer gets its local row only after the server
     * reply supplies an id.
     */
    private void handleCreateResponse(Timer2 newTimer, String response) {
        ApiResponse result = new ApiResponse(response);
        // Hides the spinner started in createTimer on both the error and the success path.
        setProgressBarIndeterminateVisibility(false);
        if (result.hasError()) {
            new MessageDialog(this, result.message).show();
        } else {
            // A missing id, or any failure while reading the reply or inserting, ends in the catch
            // and leaves the screen open so Done can be tried again.
            try {
                newTimer.timerId = result.dataObject.getInt("id");
                newTimer.insert();
                finish();
            } catch (Exception e) {
                Dialog errorDialog = new MessageDialog(this, "Error when fetching the data");
                errorDialog.show();
            }
        }
    }

    /**
     * Network or HTTP failure of the create request; nothing is stored locally and the screen
     * stays open.
     */
    private void handleCreateError(VolleyError error) {
        setProgressBarIndeterminateVisibility(false);
        Dialog errorDialog = new MessageDialog(this, getString(R.string.server_error));
        errorDialog.show();
    }

    /**
     * The local update runs only after the server accepted the change, so an error reply leaves
     * the stored copy untouched.
     */
    private void handleUpdateResponse(Timer2 updatedTimer, String response) {
        ApiResponse result = new ApiResponse(response);
        setProgressBarIndeterminateVisibility(false);
        if (result.hasError()) {
            new MessageDialog(this, result.message).show();
        } else {
            try {
                updatedTimer.update();
                finish();
            } catch (Exception e) {
                Dialog errorDialog = new MessageDialog(this, "Error when fetching the data");
                errorDialog.show();
            }
        }
    }

    /**
     * Network or HTTP failure of the update request; the edited timer is not written locally.
     */
    private void handleUpdateError(VolleyError error) {
        setProgressBarIndeterminateVisibility(false);
        Dialog errorDialog = new MessageDialog(this, getString(R.string.server_error));
        errorDialog.show();
    }

    /**
     * Shows the on/off toggle only in socket mode. Both the toggle and the pointer icon follow
     * turnedOn, so onCreate must call this after turnedOn is read from the timer.
     */
    private void updateTurnDeviceView() {
        RelativeLayout turnDeviceLayout = findViewById(R.id.relativelayout_programme_turndevice);

        if (!isTurnDeviceMode()) {
            turnDeviceLayout.setVisibility(View.GONE);
        } else {
            turnDeviceLayout.setVisibility(View.VISIBLE);
            ImageView turnDevice = findViewById(R.id.imageview_programme_turndevice);
            turnDevice.setImageResource(turnedOn ? R.drawable.ic_on : R.drawable.ic_off);
            ImageView timePointer = findViewById(R.id.imageview_programme_timepointer);
            timePointer.setImageResource(turnedOn ? R.drawable.ic_on : R.drawable.ic_off);
        }
    }

    /**
     * Sets up the seek bar only outside socket mode. It reads timer.value, so it must run after
     * the timer is loaded in onCreate.
     */
    private void setupTemperatureView() {
        final RelativeLayout temperatureLayout = findViewById(R.id.lyRadiator);

        if (isTurnDeviceMode()) {
            temperatureLayout.setVisibility(View.GONE);
        } else {
            temperatureLayout.setVisibility(View.VISIBLE);
            temperatureSeekBar = findViewById(R.id.seekTemperature);
            // Progress 0 to 18 maps to 12 to 30 degrees through the listener below.
            temperatureSeekBar.setMax(18);
            temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // For example, progress 8 gives 20 degrees.
                    temperature = 12 + (progress * 1);
                    int color;
                    // Colour follows two linear ramps: 12 degrees gives (49,194,248) and 20 gives
                    // (201,130,184); from (221,118,171) at 21 it moves to (239,37,63) at 30. For
                    // 16 degrees: 49+19*4=125, 194-8*4=162, 248-8*4=216.
                    if (temperature < 21) {
                        color = Color.rgb(49 + (19 * (temperature - 12)), 194 + (-8 * (temperature - 12)), 248 + (-8 * (temperature - 12)));
                    } else {
                        color = Color.rgb(221 + (2 * (temperature - 21)), 118 + (-9 * (temperature - 21)), 171 + (-12 * (temperature - 21)));
                    }

                    // The thumb is redrawn on every change: the base bitmap is copied into a
                    // mutable one, tinted by the filter, and the number is drawn on a white disc.
                    Bitmap bitMap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress);
                    Bitmap mutableBitmap = Bitmap.createBitmap(bitMap.getWidth(), bitMap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mutableBitmap);
                    Paint paintColor = new Paint();
                    // LightingColorFilter multiplies each channel by the colour and adds 1, so
                    // white areas of the icon take the ramp colour.
                    LightingColorFilter cf = new LightingColorFilter(color, 1);
                    paintColor.setColorFilter(cf);
                    canvas.drawBitmap(bitMap, 0f, 0f, paintColor);

                    int textSize = getResources().getDimensionPixelSize(R.dimen.font_thumb);
                    int yOffset = getResources().getDimensionPixelSize(R.dimen.thumb_top);
                    int radius = getResources().getDimensionPixelSize(R.dimen.thumb_radius);
                    String valueStr = Integer.toString(temperature);

                    Paint paint = new Paint();
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(textSize);
                    paint.setColor(color); // text color
                    int textWidth = (int) paint.measureText(valueStr);
                    // Since ascent is negative, (descent + ascent) / 2 is the offset from the
                    // baseline to the text's centre; this puts the text centre at the bitmap's
                    // middle, then lifts it by yOffset to match the circle.
                    int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) - yOffset;

                    Paint contourPaint = new Paint();
                    Rect textRect = new Rect();
                    paint.getTextBounds(valueStr, 0, valueStr.length(), textRect);
                    contourPaint.setColor(Color.WHITE);
                    contourPaint.setAntiAlias(true);

                    /*
                     * At 21 degrees the radius is reduced to 50%
                     */
                    if (temperature == 21) {
                        // The disc's radius is the rendered digits' width minus the thumb radius
                        // dimension; at 21 only half that dimension is subtracted, so a width of
                        // 40 and radius of 10 give 35 instead of 30.
                        canvas.drawCircle(mutableBitmap.getWidth() / 2, mutableBitmap.getHeight() / 2 - yOffset,
                                textRect.width() - radius / 2, contourPaint);
                    } else {
                        canvas.drawCircle(mutableBitmap.getWidth() / 2, mutableBitmap.getHeight() / 2 - yOffset,
                                textRect.width() - radius, contourPaint);
                    }

                    // The horizontal start centres the measured text width on the bitmap.
                    canvas.drawText(valueStr, (mutableBitmap.getWidth() - textWidth) / 2, yPos, paint);

                    StateListDrawable thumbLayer = new StateListDrawable();
                    // An empty state set matches every state, so this one bitmap is used whether
                    // or not the thumb is pressed.
                    thumbLayer.addState(new int[]{}, new BitmapDrawable(getResources(), mutableBitmap));
                    temperatureSeekBar.setThumb(thumbLayer);

                    TextView tvTemp = findViewById(R.id.valueTemperature);
                    tvTemp.setText(String.valueOf(temperature) + " " + '\u00b0' + "C");

                    // A new timer keeps the degrees only in the temperature field; saveNewTimer
                    // reads it on Done.
                    if (timer != null) {
                        timer.value = String.valueOf(temperature);
                        updateHasChanges();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }
            });

            // The bar starts at 0 and the listener fires only on a change, so moving to 1 forces
            // the first thumb to be drawn; a new timer therefore defaults to 13 degrees. The
            // listener then writes 13 into timer.value, so an edited timer's value is read first.
            String value = timer == null ? null : timer.value;
            temperatureSeekBar.setProgress(1);

            if (timer != null) {
                TextView tvTemp = findViewById(R.id.valueTemperature);
                // Shows the saved text as it is. If the next setProgress leaves the bar unchanged,
                // as for a saved 13, the listener does not run and this text stays; otherwise the
                // listener replaces it with whole degrees.
                tvTemp.setText(value + " " + '\u00b0' + "C");
                // The value may hold a fraction; casting truncates, e.g. "20.5" gives progress 8
                // (20 degrees). A non-numeric value throws NumberFormatException. Progress outside
                // 0..18 is clamped by the SeekBar.
                float temperature = Float.valueOf(value);
                temperatureSeekBar.setProgress((int) temperature - 12);
            }
        }
    }

    /**
     * Sends a new timer to the server and, once the server has assigned it an id,
     * saves it locally.
     */
    private void createTimer(Device2 device, Timer2 timer) {
        // Both response handlers turn the spinner off again.
        setProgressBarIndeterminateVisibility(true);
        // Socket timers go to the multisocket endpoint; updateTimer uses the same hasSocket test
        // to pick its endpoint.
        String method = timer.hasSocket() ? "/multisocket_timers/create" : "/timers/create";
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://smarthome.example/api/v1" + method,
                response -> handleCreateResponse(timer, response),
                error -> handleCreateError(error)) {

            @Override
            public Map<String, String> getParams() {
                // The params are built when the queue asks for them, from the timer object
                // captured here.
                Map<String, String> params = device.buildActionParams(timer);
                return params;
            }
        };
        // The reply comes back through the two lambdas above, which run handleCreateResponse or
        // handleCreateError.
        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(request));
    }

    /**
     * Sends the changes of an existing timer to the server and updates the local copy.
     */
    private void updateTimer(Device2 device, Timer2 timer) {
        setProgressBarIndeterminateVisibility(true);
        String method = timer.hasSocket() ? "/multisocket_timers/update" : "/timers/update";
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://smarthome.example/api/v1" + method,
                response -> handleUpdateResponse(timer, response),
                error -> handleUpdateError(error)) {

            @Override
            public Map<String, String> getParams() {
                // Update uses a different parameter builder from create.
                Map<String, String> params = device.buildTimerSaveParams(timer);
                return params;
            }
        };

        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(request));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Does nothing until both the edited timer and its stored copy exist, so a new timer keeps
     * hasChanges true. Otherwise Done is shown when the fields differ or the on/off choice was
     * flipped, and invalidating the menu makes onCreateOptionsMenu run again to add or drop the
     * item.
     */
    public void updateHasChanges() {
        if (timer != null && originalTimer != null) {
            hasChanges = !timer.isSameAs(originalTimer) || initiallyTurnedOn != turnedOn;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns result code 1 with no data; the save paths finish without setting a result, so
        // the default result is left for them.
        setResult(1, null);
        finish();
    }

    /**
     * Maps the view's tag to a weekday index and its green and grey icons; Tuesday and Thursday
     * share the T icons, and Saturday and Sunday share the S icons. An unknown tag leaves index 0
     * and both icons at 0, so it toggles Monday with no icon.
     */
    public void onClickDay(View v) {
        int day = 0;
        int on_resource = 0;
        int off_resource = 0;
        switch (v.getTag().toString()) {
            case "monday":
                on_resource = R.drawable.ic_m_green;
                off_resource = R.drawable.ic_m_grey;
                day = 0;
                break;
            case "tuesday":
                on_resource = R.drawable.ic_t_green;
                off_resource = R.drawable.ic_t_grey;
                day = 1;
                break;
            case "wednesday":
                on_resource = R.drawable.ic_w_green;
                off_resource = R.drawable.ic_w_grey;
                day = 2;
                break;
            case "thursday":
                on_resource = R.drawable.ic_t_green;
                off_resource = R.drawable.ic_t_grey;
                day = 3;
                break;
            case "friday":
                on_resource = R.drawable.ic_f_green;
                off_resource = R.drawable.ic_f_grey;
                day = 4;
                break;
            case "saturday":
                on_resource = R.drawable.ic_s_green;
                off_resource = R.drawable.ic_s_grey;
                day = 5;
                break;
            case "sunday":
                on_resource = R.drawable.ic_s_green;
                off_resource = R.drawable.ic_s_grey;
                day = 6;
                break;
            default:
                break;
        }
        days[day] = !days[day];
        ((ImageView) v).setImageResource(days[day] ? on_resource : off_resource);

        // Edits to an existing timer are copied into it right away so updateHasChanges sees them;
        // a new timer reads days in saveNewTimer.
        if (timer != null) {
            timer.monday = days[0];
            timer.tuesday = days[1];
            timer.wednesday = days[2];
            timer.thursday = days[3];
            timer.friday = days[4];
            timer.saturday = days[5];
            timer.sunday = days[6];
        }

        updateHasChanges();
    }

    /**
     * Sets all seven days together and shows the toggle's own state. The day views are found by
     * names that match the day tags used in onClickDay.
     */
    public void onClickOn(View v) {
        allDaysOn = !allDaysOn;

        if (allDaysOn) {
            ((ImageView) v).setImageResource(R.drawable.ic_on);
            ((ImageView) findViewById(getResources().getIdentifier("monday", "id", getPackageName()))).setImageResource(R.drawable.ic_m_green);
            ((ImageView) findViewById(getResources().getIdentifier("tuesday", "id", getPackageName()))).setImageResource(R.drawable.ic_t_green);
            ((ImageView) findViewById(getResources().getIdentifier("wednesday", "id", getPackageName()))).setImageResource(R.drawable.ic_w_green);
            ((ImageView) findViewById(getResources().getIdentifier("thursday", "id", getPackageName()))).setImageResource(R.drawable.ic_t_green);
            ((ImageView) findViewById(getResources().getIdentifier("friday", "id", getPackageName()))).setImageResource(R.drawable.ic_f_green);
            ((ImageView) findViewById(getResources().getIdentifier("saturday", "id", getPackageName()))).setImageResource(R.drawable.ic_s_green);
            ((ImageView) findViewById(getResources().getIdentifier("sunday", "id", getPackageName()))).setImageResource(R.drawable.ic_s_green);

            days[0] = true;
            days[1] = true;
            days[2] = true;
            days[3] = true;
            days[4] = true;
            days[5] = true;
            days[6] = true;
        } else {
            ((ImageView) v).setImageResource(R.drawable.ic_off);
            ((ImageView) findViewById(getResources().getIdentifier("monday", "id", getPackageName()))).setImageResource(R.drawable.ic_m_grey);
            ((ImageView) findViewById(getResources().getIdentifier("tuesday", "id", getPackageName()))).setImageResource(R.drawable.ic_t_grey);
            ((ImageView) findViewById(getResources().getIdentifier("wednesday", "id", getPackageName()))).setImageResource(R.drawable.ic_w_grey);
            ((ImageView) findViewById(getResources().getIdentifier("thursday", "id", getPackageName()))).setImageResource(R.drawable.ic_t_grey);
            ((ImageView) findViewById(getResources().getIdentifier("friday", "id", getPackageName()))).setImageResource(R.drawable.ic_f_grey);
            ((ImageView) findViewById(getResources().getIdentifier("saturday", "id", getPackageName()))).setImageResource(R.drawable.ic_s_grey);
            ((ImageView) findViewById(getResources().getIdentifier("sunday", "id", getPackageName()))).setImageResource(R.drawable.ic_s_grey);

            days[0] = false;
            days[1] = false;
            days[2] = false;
            days[3] = false;
            days[4] = false;
            days[5] = false;
            days[6] = false;
        }

        // Same copy into the edited timer as in onClickDay, so the change counts in
        // updateHasChanges.
        if (timer != null) {
            timer.monday = days[0];
            timer.tuesday = days[1];
            timer.wednesday = days[2];
            timer.thursday = days[3];
            timer.friday = days[4];
            timer.saturday = days[5];
            timer.sunday = days[6];
        }

        updateHasChanges();
    }

    /**
     * Only flips turnedOn and the icons; the save methods turn it into the timer's type, so
     * updateHasChanges detects it through initiallyTurnedOn.
     */
    public void onClickTurnDevice(View v) {
        turnedOn = !turnedOn;

        ImageView turnDevice = findViewById(R.id.imageview_programme_turndevice);
        turnDevice.setImageResource(turnedOn ? R.drawable.ic_on : R.drawable.ic_off);
        ImageView timePointer = findViewById(R.id.imageview_programme_timepointer);
        timePointer.setImageResource(turnedOn ? R.drawable.ic_on : R.drawable.ic_off);

        updateHasChanges();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programme_new);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppPrefs helper = VolleyApplication.getHelper();
        // Must be read before isTurnDeviceMode is first called below.
        deviceId = helper.getSocketNumber();

        // The selected device decides the thermostat hint and later supplies the request params.
        Device2 device = DeviceDao.getDeviceById(helper.getSelectedDeviceId());
        TimePicker timePicker = findViewById(R.id.onHour);
        timePicker.setIs24HourView(true);

        TextView text = findViewById(R.id.timersText);
        TextView hint = findViewById(R.id.timersHint);

        // The heading and hint depend on the mode; thermostat and other temperature devices share
        // the heading and differ only in the hint.
        if (isTurnDeviceMode()) {
            text.setText(getText(R.string.turn_device_on_and_off));
            hint.setText(getText(R.string.turn_device_on_and_off_hint));
        } else if (device.isThermostat()) {
            text.setText(getText(R.string.programme_target_temperatures));
            hint.setText(getText(R.string.thermostat_will_activate_your_desired_temperature_at_a_set_time));
        } else {
            text.setText(getText(R.string.programme_target_temperatures));
            hint.setText(getText(R.string.programme_target_temperatures_hint));
        }

        /*
         * This value will be null if we are just creating a new timer
         */
        timer = getIntent().getParcelableExtra("timer");

        // The listener is set before the picker is filled from onTime below, so filling it can
        // already run updateTimeFromPicker and rewrite onTime with the current seconds. New timers
        // get no listener; their time is read on Done.
        if (timer != null) {
            timePicker.setOnTimeChangedListener((view, hourOfDay, minute) ->
                    updateTimeFromPicker(view,
                            hourOfDay,
                            minute));

            // Only a socket timer with the OFF type starts switched off; every other timer keeps
            // turnedOn true.
            if (timer.hasSocket() && timer.type == Timer2.PowerMode.OFF.getValue()) {
                turnedOn = false;
            }

            initiallyTurnedOn = turnedOn;
            // The baseline is the locally stored row, not the parcel that is being edited.
            originalTimer = Timer2.findById(timer.rowId);

            // Copies the weekdays into days so the click handlers and noneSelected all work from
            // the same array.
            days[0] = timer.monday;
            days[1] = timer.tuesday;
            days[2] = timer.wednesday;
            days[3] = timer.thursday;
            days[4] = timer.friday;
            days[5] = timer.saturday;
            days[6] = timer.sunday;

            // Only selected days are recoloured; unselected ones keep the icons from the layout.
            if (timer.monday) ((ImageView) findViewById(R.id.monday)).setImageResource(R.drawable.ic_m_green);
            if (timer.tuesday) ((ImageView) findViewById(R.id.tuesday)).setImageResource(R.drawable.ic_t_green);
            if (timer.wednesday) ((ImageView) findViewById(R.id.wednesday)).setImageResource(R.drawable.ic_w_green);
            if (timer.thursday) ((ImageView) findViewById(R.id.thursday)).setImageResource(R.drawable.ic_t_green);
            if (timer.friday) ((ImageView) findViewById(R.id.friday)).setImageResource(R.drawable.ic_f_green);
            if (timer.saturday) ((ImageView) findViewById(R.id.saturday)).setImageResource(R.drawable.ic_s_green);
            if (timer.sunday) ((ImageView) findViewById(R.id.sunday)).setImageResource(R.drawable.ic_s_green);

            if (!timer.enabled) ((ImageView) findViewById(R.id.onTimerIcon)).setImageResource(R.drawable.ic_off);

            // allDaysOn starts true only when all seven days are set, so the first all-days click
            // then clears them.
            if (timer.monday && timer.sunday && timer.tuesday && timer.wednesday && timer.thursday && timer.friday && timer.saturday) {
                allDaysOn = true;
            }

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Calendar calender = Calendar.getInstance();

            try {
                // A missing or malformed onTime throws here; the stack trace is printed and the
                // picker keeps its current time.
                calender.setTime(dateFormat.parse(timer.onTime));

                ((TimePicker) findViewById(R.id.onHour)).setCurrentHour(calender.get(Calendar.HOUR_OF_DAY));
                ((TimePicker) findViewById(R.id.onHour)).setCurrentMinute(calender.get(Calendar.MINUTE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both setup calls need timer, turnedOn and deviceId settled above.
        setupTemperatureView();
        updateTurnDeviceView();

        // The title follows the same mode test as the rest of the screen.
        setTitle(isTurnDeviceMode() ? R.string.timers : R.string.title_activity_programme_new);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_timer_new, menu);

        // hasChanges decides whether Done exists at all; updateHasChanges re-runs this method
        // through supportInvalidateOptionsMenu.
        if (hasChanges) {
            MenuItem item = menu.add(0, doneMenuId, 0, getString(R.string.done));
            MenuItemCompat.setShowAsAction(item.setIcon(R.drawable.ic_done), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // A null timer means the screen was opened for a new timer.
        if (id == doneMenuId) {
            if (timer != null) {
                saveExistingTimer();
            } else {
                saveNewTimer();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refuses to save when no day is selected; otherwise it builds a fresh, enabled timer for the
     * selected device from the screen state.
     */
    public void saveNewTimer() {
        if (noneSelected(days)) {
            new MessageDialog(this, "Please select at least one day").show();
            return;
        }

        Timer2 timer = new Timer2();
        AppPrefs helper = VolleyApplication.getHelper();
        Device2 device = DeviceDao.getDeviceById(helper.getSelectedDeviceId());
        timer.deviceId = device.deviceId;
        timer.enabled = true;
        timer.monday = days[0];
        timer.tuesday = days[1];
        timer.wednesday = days[2];
        timer.thursday = days[3];
        timer.friday = days[4];
        timer.saturday = days[5];
        timer.sunday = days[6];

        // In on/off mode the type comes from turnedOn and the value is fixed at "1"; otherwise the
        // value is the seek bar's degrees, which is 13 unless the bar was moved.
        if (isTurnDeviceMode()) {
            timer.type = turnedOn ? Timer2.PowerMode.ON.getValue() : Timer2.PowerMode.OFF.getValue();
            timer.socketNumber = deviceId;
            timer.value = "1";
        } else {
            timer.type = Timer2.PowerMode.TEMPERATURE.getValue();
            timer.value = String.valueOf(temperature);
        }
        // The time is read from the picker here, since a new timer has no picker listener.
        Calendar calendar = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        calendar.set(Calendar.HOUR_OF_DAY, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentHour());
        calendar.set(Calendar.MINUTE, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentMinute());
        timer.onTime = dateFormat.format(calendar.getTime());

        createTimer(device, timer);
    }

    /**
     * Runs the same day check as saveNewTimer, then writes the screen state into the edited timer.
     */
    public void saveExistingTimer() {
        if (noneSelected(days)) {
            new MessageDialog(this, "Please select at least one day").show();
            return;
        }

        AppPrefs helper = VolleyApplication.getHelper();
        Device2 device = DeviceDao.getDeviceById(helper.getSelectedDeviceId());
        timer.monday = days[0];
        timer.tuesday = days[1];
        timer.wednesday = days[2];
        timer.thursday = days[3];
        timer.friday = days[4];
        timer.saturday = days[5];
        timer.sunday = days[6];

        // Uses the timer's own socket flag rather than isTurnDeviceMode, and replaces socketNumber
        // with the socket number from the preferences.
        if (timer.hasSocket()) {
            timer.type = turnedOn ? Timer2.PowerMode.ON.getValue() : Timer2.PowerMode.OFF.getValue();
            timer.socketNumber = deviceId;
            timer.value = "1";
        } else {
            timer.type = Timer2.PowerMode.TEMPERATURE.getValue();
            // When the seek bar was never set up, the stored value is kept.
            if (temperatureSeekBar != null) timer.value = String.valueOf(temperature);
        }

        // The time is read again from the picker, so any onTime written by updateTimeFromPicker is
        // replaced with the same hour and minute and new seconds.
        Calendar calendar = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        calendar.set(Calendar.HOUR_OF_DAY, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentHour());
        calendar.set(Calendar.MINUTE, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentMinute());
        timer.onTime = dateFormat.format(calendar.getTime());

        // The local copy is updated only in handleUpdateResponse, after the server accepts the
        // change.
        updateTimer(device, timer);
    }
}
