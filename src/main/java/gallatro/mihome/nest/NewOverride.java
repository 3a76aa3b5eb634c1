/*
 * Lets the user create or edit a thermostat override, made of active weekdays, a start and end
 * time and a target temperature, and send it to the server. onCreate loads an existing override by
 * the "deviceId" extra or builds a new one, then initViews wires the two time pickers and the
 * temperature seek bar. Every control writes straight into the shared override and calls
 * updateDirtyState, which compares it with originalOverride to decide whether the save menu item
 * shows. The save item calls updateOverride when originalOverride was loaded and createOverride
 * otherwise; on success each stores the server's id and temperature locally, returns RESULT_OK and
 * finishes.
 */
package gallatro.mihome.nest;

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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import app.device.NestDao;
import app.device.NestOverride;

import helpers.FontLoader;

import gallatro.mihome.R;

import http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class NewOverride extends AppCompatActivity {
    /**
     * Last whole-degree value picked on the seek bar, from 12 to 30, since progress runs 0..18 and
     * 12 is added.
     */
    private int temperature;
    SeekBar temperatureSeek;

    private ActionBar actionBar;
    /**
     * Working copy that every control edits in place; it is what gets sent to the server and
     * saved.
     */
    NestOverride override;
    /**
     * Stored copy found by the override's id in populateFields; it stays null for a new override,
     * which keeps the save item always visible and routes saving to createOverride.
     */
    NestOverride originalOverride;
    int subdeviceId;
    /**
     * Menu item id of the save action; onOptionsItemSelected matches on it.
     */
    private final int menuSaveId = 92;

    /**
     * Mirrors whether all seven days are on, so the all-days button can toggle them and show the
     * matching icon.
     */
    private boolean allDaysOn = false;
    /**
     * Index 0 is Monday through 6 Sunday. Only indexes 0..6 are ever written, so the rest stay
     * false and never change the result of allDaysOff.
     */
    private boolean[] daysActive = new boolean[21];
    /**
     * Read by onCreateOptionsMenu; true until an edited override is found equal to its stored
     * copy.
     */
    private boolean showFollowOption = true;

    /**
     * Styles the labels, makes the time pickers 24-hour, builds the temperature seek bar and
     * attaches listeners that write each picked time into override. It must run before
     * populateFields or the default setup in onCreate, because temperatureSeek is only assigned
     * here.
     */
    private void initViews() {
        // Puts the middle resource string in bold between the first and third; Html.fromHtml turns
        // the tags into styled text.
        String influenceText = getResources().getString(R.string.nest_override_info_1) + "<b> " +
                getResources().getString(R.string.nest_override_info_2) + " </b>" +
                getResources().getString(R.string.nest_override_info_3);

        ((TextView) findViewById(R.id.nest_override_warning)).setText(Html.fromHtml(influenceText));
        ((TextView) findViewById(R.id.textSelect)).setText(getResources().getString(R.string.select_days_nest));
        ((TextView) findViewById(R.id.textDevice)).setText(getResources().getString(R.string.active_override_nest));
        ((TextView) findViewById(R.id.timerDateTv)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.nest_override_warning)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        ((TextView) findViewById(R.id.textSelect)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        ((TextView) findViewById(R.id.textDevice)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);

        ((TextView) findViewById(R.id.nest_override_warning)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this));
        ((TextView) findViewById(R.id.targetText)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this));
        ((TextView) findViewById(R.id.timerDateTv)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this));
        ((TextView) findViewById(R.id.textSelect)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this));
        ((TextView) findViewById(R.id.textDevice)).setTypeface(FontLoader.load("fonts/Sansation_Light.ttf", this));

        // Flat colour background for the timer-date row, taken from the device_item colour
        // resource.
        ColorDrawable device = new ColorDrawable();
        device.setColor(getResources().getColor(R.color.device_item));

        ((RelativeLayout) findViewById(R.id.lyTimerDate)).setBackgroundDrawable(device);

        ((TimePicker) findViewById(R.id.onoffonHour)).setIs24HourView(true);
        ((TimePicker) findViewById(R.id.onoffoffHour)).setIs24HourView(true);

        // Built before the pickers' listeners, and the seek listener guards against a null
        // override, because it can fire before one is assigned.
        setupTemperatureSeekBar();

        ((TimePicker) findViewById(R.id.onoffonHour)).setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Rebuilds the start time as a 24-hour "HH:mm" string from the picker, so picking
                // 7:05 stores "07:05", the same form populateFields parses back.
                Calendar c = Calendar.getInstance();
                DateFormat df = new SimpleDateFormat("HH:mm");
                c.set(Calendar.HOUR_OF_DAY, ((TimePicker) findViewById(R.id.onoffonHour)).getCurrentHour());
                c.set(Calendar.MINUTE, ((TimePicker) findViewById(R.id.onoffonHour)).getCurrentMinute());
                // This listener dereferences override without a check, so override must be
                // assigned before the user can touch a picker.
                override.onTime = df.format(c.getTime());
                updateDirtyState();
            }
        });

        ((TimePicker) findViewById(R.id.onoffoffHour)).setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar c = Calendar.getInstance();
                DateFormat df = new SimpleDateFormat("HH:mm");
                c.set(Calendar.HOUR_OF_DAY, ((TimePicker) findViewById(R.id.onoffoffHour)).getCurrentHour());
                c.set(Calendar.MINUTE, ((TimePicker) findViewById(R.id.onoffoffHour)).getCurrentMinute());
                // End time stored in the same "HH:mm" form; as with the start time, any change
                // rechecks whether the override differs from its stored copy.
                override.offTime = df.format(c.getTime());
                updateDirtyState();
            }
        });
    }

    /**
     * Posts a new override for subdeviceId to the server. It stops with a message if no day is
     * selected. On success it takes the server's id and target temperature, saves the override
     * locally, and closes with RESULT_OK; on any failure it shows a dialog and leaves the screen
     * open.
     */
    private void createOverride() {
        Dialog errorDialog;
        if (allDaysOff(daysActive)) {
            errorDialog = new MessageDialog(this, "Please select at least one day");
            errorDialog.show();
            return;
        }
        // Turns the title-bar progress spinner on; every response path below turns it off again.
        setProgressBarIndeterminateVisibility(true);
        // The seek listener stores whole numbers such as "20", so appending ".001" sends 20.001 as
        // the target temperature. Days go as the override's bitmask; times go as the "HH:mm"
        // strings.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://api.home.example/api/v1/thermostat_overrides/create",
                new RequestParams()
                        .put("subdevice_id", Integer.valueOf(subdeviceId))
                        .put("days_active", override.daysBitmask())
                        .put("start_time", override.onTime)
                        .put("end_time", override.offTime)
                        .put("target_temperature", new Float(override.targetTemperature + ".001")),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is parsed by ApiResponse; a reported error shows the
                        // server's message and keeps the screen open.
                        ApiResponse res = new ApiResponse(response);
                        setProgressBarIndeterminateVisibility(false);

                        if (res.hasError()) {
                            new MessageDialog(NewOverride.this, res.message).show();
                        } else {
                            try {
                                // The server's id and temperature replace the local ones, so the
                                // stored copy matches what the server holds, for example 20.0
                                // rather than the 20.001 that was sent.
                                override.overrideId = res.dataObject.getInt("id");
                                override.targetTemperature = String.valueOf(res.dataObject.getDouble("target_temperature"));
                                // A new override is saved locally here, while updateOverride calls
                                // update on an existing one.
                                override.save();
                                setResult(RESULT_OK);
                                finish();
                            } catch (Exception e) {
                                new MessageDialog(NewOverride.this, "Error when fetching the data").show();
                            }
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures from Volley show the generic server error
                        // string.
                        setProgressBarIndeterminateVisibility(false);
                        new MessageDialog(NewOverride.this, getString(R.string.server_error)).show();
                    }
                }
        );
        // The request is queued on the app-wide Volley queue, and the response arrives later
        // through the listeners above.
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }


    /**
     * Sets up the temperature seek bar. On every progress change it turns the progress into a
     * temperature and redraws the thumb as a tinted bitmap with the number on a white circle. When
     * an override exists, it also stores the temperature as the target.
     */
    private void setupTemperatureSeekBar() {
        temperatureSeek = (SeekBar) findViewById(R.id.seekTemperature);
        // Eighteen steps above the 12-degree floor gives a top of 30 degrees.
        temperatureSeek.setMax(18);

        temperatureSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int red;
                int green;
                int blue;

                // Progress 8 becomes 20 degrees and progress 18 becomes 30.
                temperature = progress * 1 + 12;

                // Thumb colour moves from blue (12) towards red as the temperature rises.
                if (temperature < 21) {
                    // Worked values: 12 gives (49,194,248); 20 gives 49+8*19=201, 194-64=130,
                    // 248-64=184, so (201,130,184).
                    red = 49 + ((temperature - 12) * 19);
                    green = 194 + ((temperature - 12) * (-8));
                    blue = 248 + ((temperature - 12) * (-8));
                } else {
                    // From 21 up a second ramp starts at (221,118,171); 30 gives 221+18=239,
                    // 118-81=37, 171-108=63, so (239,37,63). Every channel stays within 0..255
                    // across 12..30.
                    red = 221 + ((temperature - 21) * 2);
                    green = 118 + ((temperature - 21) * (-9));
                    blue = 171 + ((temperature - 21) * (-12));
                }

                // The same colour tints the thumb and draws the number.
                int color = Color.rgb(red, green, blue);

                Bitmap output;
                Canvas canvas;
                Paint paint = new Paint();
                Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress);
                // The ic_progress resource is decoded again on each change and copied into a new
                // mutable ARGB_8888 bitmap of its size, which this canvas draws into.
                output = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);

                canvas = new Canvas(output);

                // LightingColorFilter multiplies each pixel's RGB by this colour and adds 1, so
                // white areas of the thumb take on the temperature colour.
                LightingColorFilter lightingColorFilter = new LightingColorFilter(color, 1);

                paint.setColorFilter(lightingColorFilter);
                canvas.drawBitmap(background, 0, 0, paint);


                int textSize = getResources().getDimensionPixelSize(R.dimen.font_thumb);
                int top = getResources().getDimensionPixelSize(R.dimen.thumb_top);
                int radius = getResources().getDimensionPixelSize(R.dimen.thumb_radius);

                String text = Integer.toString(temperature);
                Paint textPaint = new Paint();
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setTextSize(textSize);
                textPaint.setColor(color);
                int textWidth = (int) (textPaint.measureText(text));
                // Horizontal start that centres the text, using integer division of the leftover
                // width.
                float x2 = (float) ((output.getWidth() - textWidth) / 2);
                // Vertical baseline that centres the text about the bitmap's middle: half the
                // height minus the average of descent and ascent, then raised by the thumb_top
                // dimension, the same offset the circle uses.
                float y2 = (float) (int) (((float) (canvas.getHeight() / 2) - (textPaint.descent() + textPaint.ascent()) / 2.0f)) - top;
                Paint paint1 = new Paint();
                Rect textRect = new Rect();

                // Bounds are measured on at least two characters, so the circle's size comes from
                // a two-digit width.
                if (text.length() < 2) {
                    String specialText = "0" + text;
                    textPaint.getTextBounds(specialText, 0, specialText.length(), textRect);
                } else {
                    textPaint.getTextBounds(text, 0, text.length(), textRect);
                }

                paint1.setColor(Color.WHITE);
                paint1.setAntiAlias(true);
                // The circle's radius is the text width minus the thumb_radius dimension; at
                // exactly 21 only half of that dimension is subtracted, which gives a larger
                // circle.
                if (temperature == 21) {
                    canvas.drawCircle(output.getWidth() / 2, (output.getHeight() / 2) - top, textRect.width() - radius / 2, paint1);
                } else {
                    canvas.drawCircle(output.getWidth() / 2, (output.getHeight() / 2) - top, textRect.width() - radius, paint1);
                }

                canvas.drawText(text, x2, y2, textPaint);

                // A StateListDrawable with the empty state set applies this bitmap in every state
                // of the thumb.
                StateListDrawable b = new StateListDrawable();
                b.addState(new int[]{}, new BitmapDrawable(getResources(), output));
                temperatureSeek.setThumb(b);

                // Skipped when override is still null; otherwise the target becomes a whole-number
                // string, for example "20".
                if (override != null) {
                    override.targetTemperature = String.valueOf(temperature);
                    updateDirtyState();
                }
            }
        });
    }

    /**
     * Copies a loaded override into the controls: seek bar, day flags and icons, the all-days
     * button and both time pickers. Setting the controls fires their listeners, which write the
     * values back into override. It then runs updateDirtyState, which hides the save item if
     * nothing differs from the stored copy.
     */
    private void populateFields() {
        // Assigned before any control is set, so the listeners' dirty checks can already compare
        // against it.
        originalOverride = NestOverride.findByOverrideId(override.overrideId);

        // A stored value like "21.5" parses to 21.5 and is cut to 21 by intValue, giving progress
        // 9.
        Double maxTargetTemperature = Double.parseDouble(override.targetTemperature);

        // SeekBar only calls its listener when progress changes, so moving to 1 first makes the
        // next call fire even when the target equals the current progress, for example progress 0
        // for 12 degrees.
        temperatureSeek.setProgress(1);
        temperatureSeek.setProgress(maxTargetTemperature.intValue() - 12);

        // Copies the model's day flags into the array that onClickDay, onClickOn and allDaysOff
        // work on.
        daysActive[0] = override.monday;
        daysActive[1] = override.tuesday;
        daysActive[2] = override.wednesday;
        daysActive[3] = override.thursday;
        daysActive[4] = override.friday;
        daysActive[5] = override.saturday;
        daysActive[6] = override.sunday;

        // Only active days get the green icon; inactive days keep whatever image the layout gives
        // them.
        if (override.monday)
            ((ImageView) findViewById(R.id.monday0)).setImageResource(R.drawable.ic_m_green);
        if (override.tuesday)
            ((ImageView) findViewById(R.id.tuesday0)).setImageResource(R.drawable.ic_t_green);
        if (override.wednesday)
            ((ImageView) findViewById(R.id.wednesday0)).setImageResource(R.drawable.ic_w_green);
        if (override.thursday)
            ((ImageView) findViewById(R.id.thursday0)).setImageResource(R.drawable.ic_t_green);
        if (override.friday)
            ((ImageView) findViewById(R.id.friday0)).setImageResource(R.drawable.ic_f_green);
        if (override.saturday)
            ((ImageView) findViewById(R.id.saturday0)).setImageResource(R.drawable.ic_s_green);
        if (override.sunday)
            ((ImageView) findViewById(R.id.sunday0)).setImageResource(R.drawable.ic_s_green);

        // When all seven days are set, the all-days toggle starts on, so one press of onClickOn
        // clears them.
        if (override.monday && override.sunday && override.tuesday && override.wednesday && override.thursday && override.friday && override.saturday) {
            allDaysOn = true;
            ((ImageView) findViewById(R.id.onOffButton)).setImageResource(R.drawable.ic_on);
        }

        // Times are parsed as 24-hour "HH:mm"; setting the pickers fires their listeners, which
        // write the times back in the same format.
        DateFormat df = new SimpleDateFormat("HH:mm");
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        // If onTime parses but offTime does not, the start picker is already set and the end
        // picker keeps its current time.
        try {
            cal1.setTime(df.parse(override.onTime));
            ((TimePicker) findViewById(R.id.onoffonHour)).setCurrentHour(cal1.get(Calendar.HOUR_OF_DAY));
            ((TimePicker) findViewById(R.id.onoffonHour)).setCurrentMinute(cal1.get(Calendar.MINUTE));
            cal2.setTime(df.parse(override.offTime));
            ((TimePicker) findViewById(R.id.onoffoffHour)).setCurrentHour(cal2.get(Calendar.HOUR_OF_DAY));
            ((TimePicker) findViewById(R.id.onoffoffHour)).setCurrentMinute(cal2.get(Calendar.MINUTE));
        } catch (Exception e) {
            // A parse failure is only logged; the screen still opens.
            e.printStackTrace();
        }

        // Runs once after all controls are set, so the save item reflects the loaded values.
        updateDirtyState();
    }

    /**
     * Sends the edited override to the server by its id. The checks, spinner and response handling
     * mirror createOverride, except that success calls update on the local record.
     */
    private void updateOverride() {
        Dialog errorDialog;
        if (allDaysOff(daysActive)) {
            errorDialog = new MessageDialog(this, "Please select at least one day");
            errorDialog.show();
            return;
        }

        setProgressBarIndeterminateVisibility(true);

        // An unparseable target temperature is sent as 0.
        Float temperature;
        try {
            temperature = Float.valueOf(override.targetTemperature);
        } catch (Exception e) {
            temperature = Float.valueOf("0");
        }

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://api.home.example/api/v1/thermostat_overrides/update",
                new RequestParams()
                        .put("id", Integer.valueOf(override.overrideId))
                        .put("days_active", override.daysBitmask())
                        .put("start_time", override.onTime)
                        .put("end_time", override.offTime)
                        .put("target_temperature", temperature),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ApiResponse res = new ApiResponse(response);
                        setProgressBarIndeterminateVisibility(false);

                        if (res.hasError()) {
                            new MessageDialog(NewOverride.this, res.message).show();
                        } else {
                            try {
                                // The id and temperature from the response replace the local ones
                                // before the local record is updated.
                                override.overrideId = res.dataObject.getInt("id");
                                override.targetTemperature = String.valueOf(res.dataObject.getDouble("target_temperature"));
                                override.update();
                                setResult(RESULT_OK);
                                finish();
                            } catch (Exception e) {
                                new MessageDialog(NewOverride.this, "Error when fetching the data").show();
                            }
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setProgressBarIndeterminateVisibility(false);
                        new MessageDialog(NewOverride.this, getString(R.string.server_error)).show();
                    }
                }
        );
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Recomputes whether the save item should show, and only while editing a loaded override; it
     * compares through isSameAs and rebuilds the menu through supportInvalidateOptionsMenu.
     */
    public void updateDirtyState() {
        if (override != null && originalOverride != null) {
            showFollowOption = !override.isSameAs(originalOverride);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Handles a tap on a day icon. The view's tag names the day, which picks its array index and
     * its green and grey icons. The day's flag is flipped and the icon swapped, then the all-days
     * button is synced, the flags are copied into override, and the dirty state is rechecked.
     */
    public void onClickDay(View view) {
        String day_of_week = view.getTag().toString();
        int day_index = 0;

        int icon_active = 0;
        int icon_inactive = 0;

        if (day_of_week.equals("monday")) {
            icon_active = R.drawable.ic_m_green;
            icon_inactive = R.drawable.ic_m_grey;
            day_index = 0;
        } else if (day_of_week.equals("tuesday")) {
            icon_active = R.drawable.ic_t_green;
            icon_inactive = R.drawable.ic_t_grey;
            day_index = 1;
        } else if (day_of_week.equals("wednesday")) {
            icon_active = R.drawable.ic_w_green;
            icon_inactive = R.drawable.ic_w_grey;
            day_index = 2;
        } else if (day_of_week.equals("thursday")) {
            icon_active = R.drawable.ic_t_green;
            icon_inactive = R.drawable.ic_t_grey;
            day_index = 3;
        } else if (day_of_week.equals("friday")) {
            icon_active = R.drawable.ic_f_green;
            icon_inactive = R.drawable.ic_f_grey;
            day_index = 4;
        } else if (day_of_week.equals("saturday")) {
            icon_active = R.drawable.ic_s_green;
            icon_inactive = R.drawable.ic_s_grey;
            day_index = 5;
        } else if (day_of_week.equals("sunday")) {
            icon_active = R.drawable.ic_s_green;
            icon_inactive = R.drawable.ic_s_grey;
            day_index = 6;
        }

        // Each tap flips the day, so tapping Monday twice leaves it as it was.
        daysActive[day_index] = !daysActive[day_index];

        ImageView i = (ImageView) view;

        if (daysActive[day_index]) {
            i.setImageResource(icon_active);
        } else {
            i.setImageResource(icon_inactive);
        }

        // Any single day off turns the all-days toggle and its icon off; all seven on turns them
        // on.
        if (daysActive[0] && daysActive[6] && daysActive[1] && daysActive[2] && daysActive[3] && daysActive[4] && daysActive[5]) {
            allDaysOn = true;
            ((ImageView) findViewById(R.id.onOffButton)).setImageResource(R.drawable.ic_on);
        } else {
            allDaysOn = false;
            ((ImageView) findViewById(R.id.onOffButton)).setImageResource(R.drawable.ic_off);
        }

        // Copies the array back into the model, since the request and isSameAs read the model's
        // flags.
        if (override != null) {
            override.monday = daysActive[0];
            override.tuesday = daysActive[1];
            override.wednesday = daysActive[2];
            override.thursday = daysActive[3];
            override.friday = daysActive[4];
            override.saturday = daysActive[5];
            override.sunday = daysActive[6];
        }

        updateDirtyState();
    }

    /**
     * Toggles all seven days together. It sets every day icon to green or grey, all seven flags to
     * the new state, copies them into override, and rechecks the dirty state. The day views are
     * found by name through getIdentifier, so their ids must stay monday0 to sunday0.
     */
    public void onClickOn(View view) {
        allDaysOn = !allDaysOn;

        if (allDaysOn) {
            ((ImageView) view).setImageResource(R.drawable.ic_on);

            ((ImageView) findViewById(getResources().getIdentifier("monday0", "id", getPackageName()))).setImageResource(R.drawable.ic_m_green);
            ((ImageView) findViewById(getResources().getIdentifier("tuesday0", "id", getPackageName()))).setImageResource(R.drawable.ic_t_green);
            ((ImageView) findViewById(getResources().getIdentifier("wednesday0", "id", getPackageName()))).setImageResource(R.drawable.ic_w_green);
            ((ImageView) findViewById(getResources().getIdentifier("thursday0", "id", getPackageName()))).setImageResource(R.drawable.ic_t_green);
            ((ImageView) findViewById(getResources().getIdentifier("friday0", "id", getPackageName()))).setImageResource(R.drawable.ic_f_green);
            ((ImageView) findViewById(getResources().getIdentifier("saturday0", "id", getPackageName()))).setImageResource(R.drawable.ic_s_green);
            ((ImageView) findViewById(getResources().getIdentifier("sunday0", "id", getPackageName()))).setImageResource(R.drawable.ic_s_green);

            daysActive[0] = true;
            daysActive[1] = true;
            daysActive[2] = true;
            daysActive[3] = true;
            daysActive[4] = true;
            daysActive[5] = true;
            daysActive[6] = true;
        } else {
            ((ImageView) view).setImageResource(R.drawable.ic_off);

            ((ImageView) findViewById(getResources().getIdentifier("monday0", "id", getPackageName()))).setImageResource(R.drawable.ic_m_grey);
            ((ImageView) findViewById(getResources().getIdentifier("tuesday0", "id", getPackageName()))).setImageResource(R.drawable.ic_t_grey);
            ((ImageView) findViewById(getResources().getIdentifier("wednesday0", "id", getPackageName()))).setImageResource(R.drawable.ic_w_grey);
            ((ImageView) findViewById(getResources().getIdentifier("thursday0", "id", getPackageName()))).setImageResource(R.drawable.ic_t_grey);
            ((ImageView) findViewById(getResources().getIdentifier("friday0", "id", getPackageName()))).setImageResource(R.drawable.ic_f_grey);
            ((ImageView) findViewById(getResources().getIdentifier("saturday0", "id", getPackageName()))).setImageResource(R.drawable.ic_s_grey);
            ((ImageView) findViewById(getResources().getIdentifier("sunday0", "id", getPackageName()))).setImageResource(R.drawable.ic_s_grey);

            daysActive[0] = false;
            daysActive[1] = false;
            daysActive[2] = false;
            daysActive[3] = false;
            daysActive[4] = false;
            daysActive[5] = false;
            daysActive[6] = false;
        }

        // The same copy-back as in onClickDay, so the model and the array agree.
        if (override != null) {
            override.monday = daysActive[0];
            override.tuesday = daysActive[1];
            override.wednesday = daysActive[2];
            override.thursday = daysActive[3];
            override.friday = daysActive[4];
            override.saturday = daysActive[5];
            override.sunday = daysActive[6];
        }

        updateDirtyState();
    }

    /**
     * Sets up the action bar, loads the override named by the "deviceId" extra, and builds the
     * views. It then fills them from an existing override, or makes a new override for the
     * "subdeviceId" extra with the pickers' current times and 20 degrees.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_override);

        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.nest_overrides_screen_title);

        // A missing extra gives the lookup an id of 0.
        override = NestDao.findOverrideById(getIntent().getLongExtra("deviceId", 0));
        subdeviceId = getIntent().getIntExtra("subdeviceId", 0);

        // Must come after override is assigned, since the pickers' listeners write into it;
        // populateFields and the setProgress call below need the seek bar made here.
        initViews();

        // An override is edited only when it was found and a non-zero id was passed; any other
        // case starts a new one.
        if (override != null && getIntent().getLongExtra("deviceId", 0) != 0) {
            populateFields();
        } else {
            // A new override has no originalOverride, so updateDirtyState does nothing and the
            // save item stays visible.
            override = new NestOverride();
            override.subdeviceId = subdeviceId;

            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();

            DateFormat df = new SimpleDateFormat("HH:mm");

            // The new override copies whatever times the pickers show on opening, so saving
            // without touching them sends those times.
            c1.set(Calendar.HOUR_OF_DAY, ((TimePicker) findViewById(R.id.onoffonHour)).getCurrentHour());
            c1.set(Calendar.MINUTE, ((TimePicker) findViewById(R.id.onoffonHour)).getCurrentMinute());
            c2.set(Calendar.HOUR_OF_DAY, ((TimePicker) findViewById(R.id.onoffoffHour)).getCurrentHour());
            c2.set(Calendar.MINUTE, ((TimePicker) findViewById(R.id.onoffoffHour)).getCurrentMinute());

            override.onTime = df.format(c1.getTime());
            override.offTime = df.format(c2.getTime());

            // A new override starts at 20 degrees; progress is the temperature minus 12.
            temperatureSeek.setProgress(20 - 12);
        }
    }

    /**
     * Adds the save item with id menuSaveId on top of the inflated menu only while
     * showFollowOption is true. Each supportInvalidateOptionsMenu call from updateDirtyState
     * reruns this method.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nests, menu);
        if (showFollowOption) {
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, menuSaveId, Menu.NONE, getString(R.string.nest_to_follow_title_screen)).setIcon(R.drawable.ic_done), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int myId = item.getItemId();
        if (myId == menuSaveId) {
            // An existing override was loaded, so it is updated instead of created.
            if (originalOverride != null) {
                updateOverride();
            } else {
                createOverride();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // After going back it still falls through to super, whose result is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when no element of the array is set, including for an empty array; both save paths stop
     * with a message in that case.
     */
    public static boolean allDaysOff(boolean[] daysActive) {
        for (boolean active : daysActive) {
            if (active) {
                return false;
            }
        }
        return true;
    }
}
