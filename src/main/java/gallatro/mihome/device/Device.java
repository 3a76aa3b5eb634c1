/*
 * Drives the detail screen for one device, in one of two modes picked in onCreate: a subdevice
 * loaded through DeviceDao, or, when the launching intent carries nestDevice, a nest thermostat
 * loaded through NestDao. setupView hides every section and then shows the ones that match the
 * device type, wiring sliders, switches, the usage pager and trigger counts. Data comes back along
 * two paths: Volley requests whose handlers copy JSON fields into the model, save it and re-read
 * it, and started services that report through mReceiver to onReceiveResult. The fields subdevice,
 * nestThermostat, showLoading and requestPending are shared by these paths. A 5-second poll loop
 * runs while polling is set, and slider changes are held back and sent only after the touch ends.
 */
package gallatro.mihome.device;

import adapters.CirclePageIndicatorOnboarding;
import adapters.SwitchButton;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Subscribe;

import model.SubdeviceEvent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import callbacks.DashboardCallbacks;

import com.echo.holographlibrary.Line;

import com.echo.holographlibrary.LineGraph;

import gallatro.mihome.R;
import gallatro.mihome.device.GeneralPurposeTrigger.GeneralPurposeTriggersList;
import gallatro.mihome.nest.NestDevices;
import gallatro.mihome.nest.ThermostatOverrides;
import gallatro.mihome.onboarding.StaticOnboardingActivity;
import gallatro.mihome.setup_device.DeviceNew;

import util.ChangeNotifier;
import http.RequestParams;

import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.device.Alert;
import app.device.AlertTrigger;
import app.device.Device2;
import app.device.DeviceDao;
import app.device.Gateway;
import app.device.NestDao;
import app.device.Reading;
import app.device.Thermostat;
import app.device.Trigger;

import network.ApiRequests;
import network.ApiRequests.ApiRequest;
import network.ApiResponse;
import network.AppPrefs;
import network.DeviceAPIService;
import network.DeviceRequests;
import network.NestRequests;
import network.ThermostatAPIService;
import network.VolleyApplication;

import org.json.JSONArray;
import org.json.JSONException;

import app.trigger.ui.EventType;
import app.trigger.ui.TriggerRule;

import session.SessionHelper;

import app.ui.DeviceExpandableAdapter;
import app.ui.DevicePagerAdapter;
import app.ui.MessageDialog;

import helpers.RequestHelper;
import helpers.FontLoader;

/**
 * The interface callbacks implemented here are onToolbarVisibilityChanged, scheduleRefresh and
 * onReceiveResult; the last one gets the result codes of the services started with mReceiver as
 * their receiver.
 */
public class Device extends AppCompatActivity implements DashboardCallbacks, ChangeNotifier.ChangeListener {

    /**
     * Re-fetched from the same view id by several methods; its progress counts half-degree steps
     * above the minimum temperature, so progress p means min + p * 0.5 degrees.
     */
    private SeekBar temperatureSeekBar;
    /**
     * Shown only while showLoading is set; hideProgress and the error paths dismiss it after
     * checking that it is non-null and showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null unless the fourgang layout was built, which is why refreshFourgangList checks it
     * first.
     */
    private DeviceExpandableAdapter fourgangAdapter;
    /**
     * The sliding connection banner; setupView assigns it, so showConnectionBanner and hideGreyOut
     * can only run after setupView.
     */
    private TextView connectionFailView;

    /**
     * targetValue holds the last temperature put on the gauge and is what sendPendingTemperature
     * sends; dimmerValue plays the same role for sendPendingDimmer.
     */
    private float targetValue, dimmerValue;
    /**
     * Current positions of the target and average gauges; each animation starts from them and
     * stores what RequestHelper.animateGauge returns, so the next animation carries on from there.
     */
    private float target, average;

    /**
     * Created in the constructor with the no-argument Handler, so they post to the looper of the
     * thread that builds the activity.
     */
    private Handler pollHandler, temperatureHandler, dimmerHandler;
    /**
     * pollTask re-fetches the device; the two send tasks deliver a slider value once its touch has
     * ended.
     */
    private Runnable pollTask, sendTemperatureTask, sendDimmerTask;

    /**
     * Null in nest mode; in device mode it is replaced by a fresh database read after most server
     * responses.
     */
    private Device2 subdevice;
    /**
     * In nest mode this is the device shown. Otherwise it is the thermostat the etrv follows,
     * looked up in updateNestFollowViews, and it may be null.
     */
    private Thermostat nestThermostat;

    /**
     * Assigned only in showNestLayout, so the methods that use them are meant for nest mode.
     */
    private SwitchButton hvacOnButton, ecoSwitchButton;
    /**
     * Handed to every started service as the receiver extra; onResume sets this activity as its
     * listener and onPause clears it.
     */
    private ChangeNotifier mReceiver;

    /**
     * Recreated whenever a usage or cost toggle changes which page variant the UsagePagerAdapter
     * builds.
     */
    private PagerAdapter pagerAdapter;
    private ViewPager pager;

    /**
     * These three flags choose between the two layout variants of pager pages 1, 2 and 0;
     * UsagePagerAdapter reads them directly.
     */
    private boolean showDailyUsage = true;
    private boolean showKwhCosts = true;
    private boolean showOverallUsage = true;
    /**
     * True until the first successful load runs hideProgress; while set, fetches show the progress
     * dialog and ask for the full usage history.
     */
    private boolean showLoading = true;
    /**
     * Read by pollTask after each run; clearing it ends the loop after the run in progress.
     */
    private boolean polling = false;
    /**
     * Set when a fetch starts and cleared when it finishes or fails, so pollTask skips a refresh
     * while a request is in flight.
     */
    private boolean requestPending = false;
    /**
     * Set when the finger leaves a slider and cleared when a new touch starts, so a value is sent
     * only for a finished drag.
     */
    private boolean temperatureTracking = false;
    private boolean dimmerTracking = false;

    /**
     * Set while the banner slides; a new banner request during that time changes only the text.
     */
    private boolean animatingBanner = false;
    /**
     * Set once in onCreate from the nestDevice extra and never cleared; most branches in the class
     * choose their path on it.
     */
    private boolean nestMode = false;
    /**
     * Cleared by onReceiveResult while it flips the segmented group back, so the resulting change
     * event sends no new mode command.
     */
    private boolean radioEnabled = true;

    /**
     * The handlers and tasks are built in the constructor, so they exist before onCreate and
     * before any lifecycle method posts or removes them.
     */
    public Device() {
        pollHandler = new Handler();
        temperatureHandler = new Handler();
        dimmerHandler = new Handler();
        target = 0.0f;
        average = 0.0f;
        sendTemperatureTask = () -> sendPendingTemperature();

        sendDimmerTask = () -> sendPendingDimmer();
        pollTask = new Runnable() {
            @Override
            public void run() {
                // Skipping a refresh while requestPending is set keeps overlapping fetches from
                // piling up when a response takes longer than the poll interval.
                if (!requestPending) refreshData();
                // The task reposts itself every 5000 ms; with polling false it runs once and
                // stops.
                if (polling) pollHandler.postDelayed(this, 5000);
            }
        };
    }

    /**
     * The JSON array of the response goes to saveUsageArray to update alerts; errors are dropped
     * by ignoreError.
     */
    private void loadSubdevice() {
        DeviceRequests.fetchSubdevice(subdevice.deviceId,
                array -> saveUsageArray(array),
                error -> ignoreError(error));
    }

    /**
     * The value -1 stands for the whole device rather than a numbered socket.
     */
    private void openGeolocationDefault() {
        openGeolocation(-1);
    }

    /**
     * The history is saved and the daily graph redrawn only during the first load, while
     * showLoading is still set; current and average usage are updated on every poll.
     */
    private void updateUsageViews(ApiResponse response, TextView usageCurrent, TextView graph_average) throws JSONException {

        /* parse and save usage data only while the loading flag is set */
        if (showLoading) {
            saveUsageData(response);

            if (showDailyUsage) {
                // Arguments are mode 0 (daily), 5 points, offset 0 and page counter 1, the newest
                // page, on which loadUsageGraph hides the right arrow.
                loadUsageGraph(0, 5, 0, 1);
            }
        }

        setCurrentUsage(response, usageCurrent);
        setAverageUsage(graph_average);
    }

    /**
     * Response and error both end by clearing requestPending, so the next pollTask run can fetch
     * again.
     */
    private void fetchSubdeviceInfo() {
        // Set before the request is queued so a pollTask run that fires meanwhile skips this
        // refresh.
        requestPending = true;

        if (showLoading) {
            progressDialog = ProgressDialog.show(this,  "Please wait...","Retrieving info from your device",true);
        }

        RequestParams params = new RequestParams().put("id", subdevice.deviceId);

        // After the first load succeeds, polls omit include_usage_data and updateUsageViews no
        // longer reparses the history.
        if (showLoading) {
            // usage data is only requested while loading
            params.put("include_usage_data", 1);
        }

        ApiRequest fetchSubdevice = new ApiRequest("https://hub.example/api/v1/subdevices/show", params,
                s -> handleUsageResponse(s),
                t_ -> handleUsageError(t_));

        // This request goes through RequestHelper.prepare before queueing, whereas the nest fetch
        // sets its own retry policy instead.
        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(fetchSubdevice));
    }

    /**
     * The socket number is stored in the shared prefs helper rather than as an intent extra, so
     * the next screen reads it from there.
     */
    private void openGeolocation(int subdeviceNumber) {
        VolleyApplication.getHelper().setSocketNumber(subdeviceNumber);

        Intent intent;
        // A location of exactly (0, 0) counts as not set and opens the setup flow, or its
        // onboarding first if that has not been completed yet.
        if ((subdevice.latitude == 0 && subdevice.longitude == 0)) {
            if (!VolleyApplication.getHelper().isGeolocationOnboardingDone()) {
                intent = new Intent(this, StaticOnboardingActivity.class);
            } else {
                intent = new Intent(this, GeolocationSetup.class);
            }

            // The onboarding screen receives this destination so it can continue to the setup
            // screen; the setup screen gets the same extra.
            intent.putExtra("intentDestination", "GeolocationSetup");
        } else {
            intent = new Intent(this, GeolocationSettings.class);
        }

        // Any number up to 0, including the default -1, opens the screen for the whole device;
        // sockets 1 to 4 open it for a socket.
        Trigger.TriggerType type = subdeviceNumber == -1 || subdeviceNumber <= 0 ? Trigger.TriggerType.DEVICE : Trigger.TriggerType.SOCKET;
        intent.putExtra("triggerType", type.getValue());
        intent.putExtra("isFromDevice", true);
        this.startActivity(intent);
    }

    /**
     * Only runs for an etrv outside nest mode, and it has three cases: following a brand
     * thermostat, following a nest thermostat that exists locally, or following nothing; in every
     * case it ends in updateTemperatureControls.
     */
    private void updateNestFollowViews() {
        if (!nestMode) {
            if (subdevice.deviceType.equals("etrv")) {
                findViewById(R.id.lyFollowNest).setVisibility(View.VISIBLE);

                // Reassigned on each call, so after the follow screen changes the link the lookup
                // picks up the new thermostat, or null if there is no local row.
                nestThermostat = NestDao.findDeviceByDeviceId(subdevice.nestThermostatId);

                TextView followNest = (TextView) findViewById(R.id.followNest);
                ImageView goFollowNest = (ImageView) findViewById(R.id.goFollowNest);
                TextView followNestHint = (TextView) findViewById(R.id.followNestHint);
                TextView timersText = (TextView) findViewById(R.id.timersText);
                TextView timersHint = (TextView) findViewById(R.id.timersHint);

                int color = getResources().getColor(R.color.blue_nest);
                Drawable drawableGo = getResources().getDrawable(R.drawable.nest_following);

                // The brand thermostat is checked first, so when both links are set the brand one
                // is shown.
                if (subdevice.hasBrandThermostat()) {
                    Device2 linkedDevice = DeviceDao.getDeviceByDeviceId(subdevice.brandThermostatId);

                    followNest.setTextColor(color);
                    followNest.setText(R.string.following_gallatro_thermostat);
                    goFollowNest.setImageDrawable(drawableGo);
                    followNestHint.setText(linkedDevice.name);
                    timersText.setText(R.string.thermostat_overrides);
                    timersHint.setText(R.string.thermostat_overrides_label);

                    // When following a thermostat the counter shows overrides, which
                    // updateTimerCount reads from NestDao, instead of timers.
                    updateTimerCount();
                } else if (subdevice.hasNestThermostatId() && nestThermostat != null) {
                    followNest.setTextColor(color);
                    followNest.setText(getResources().getString(R.string.following_nest_label));
                    goFollowNest.setImageDrawable(drawableGo);
                    followNestHint.setText(nestThermostat.name);
                    timersText.setText(R.string.thermostat_overrides);
                    timersHint.setText(R.string.thermostat_overrides_label);

                    updateTimerCount();

                    RelativeLayout.LayoutParams radiatorParam;
                    // A locked thermostat makes the radiator section 90dp tall to fit the
                    // locked-mode row, and an unlocked one makes it 60dp; for example at density
                    // 2.0, 90 * 2 + 0.5 = 180.5, which truncates to 180 pixels, so the 0.5 rounds
                    // to the nearest pixel.
                    if (nestThermostat.isLocked) {
                        radiatorParam = (RelativeLayout.LayoutParams) findViewById(R.id.lyRadiator).getLayoutParams();
                        radiatorParam.height = (int) (90 * getResources().getDisplayMetrics().density + 0.5f);

                        findViewById(R.id.lyRadiator).setLayoutParams(radiatorParam);
                    } else {
                        radiatorParam = (RelativeLayout.LayoutParams) findViewById(R.id.lyRadiator).getLayoutParams();
                        radiatorParam.height = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);

                        findViewById(R.id.lyRadiator).setLayoutParams(radiatorParam);
                    }
                } else {
                    followNest.setTextColor(getResources().getColor(R.color.black));
                    followNest.setText(getResources().getString(R.string.follow_nest_label));
                    goFollowNest.setImageDrawable(drawableGo);
                    followNestHint.setText(getResources().getString(R.string.none_label));
                    timersText.setText(R.string.programmes);
                    timersHint.setText(R.string.programmes_hint);

                    //If locked mode is OFF shrink the radiator section to hide the locked mode options.
                    RelativeLayout.LayoutParams radiatorParam = (RelativeLayout.LayoutParams) findViewById(R.id.lyRadiator).getLayoutParams();
                    radiatorParam.height = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);

                    findViewById(R.id.lyRadiator).setLayoutParams(radiatorParam);

                    // Float.parseFloat throws if the stored target is null or not numeric.
                    float current_temp = Float.parseFloat(subdevice.targetTemperature);
                    int max = getMaxTemperature();
                    int min = getMinTemperature();
                    temperatureSeekBar = (SeekBar) findViewById(R.id.seekTemperature);
                    // With max 30 and the etrv minimum 12 this gives (30 - 12) / 0.5 = 36 steps; a
                    // stored target of 21.5 then maps to progress (21.5 - 12) / 0.5 = 19.
                    temperatureSeekBar.setMax((int) ((max - min) / 0.5f));
                    // Set just before the programmatic setProgress; animateTargetValue, which the
                    // slider listener calls when the progress actually changes, reads and clears
                    // it.
                    ignoreSeekChange = true;
                    temperatureSeekBar.setProgress((int) ((current_temp - min) / 0.5f));

                    findViewById(R.id.lockedMode).setVisibility(View.GONE);
                    findViewById(R.id.minLockedTempTv).setVisibility(View.GONE);
                    findViewById(R.id.maxLockedTempTv).setVisibility(View.GONE);
                }
            }
        }
        //Display the correct temperature controls
        updateTemperatureControls();
    }

    /**
     * Sends the auth token and the thermostat id; handleNestResponse copies the reply into
     * nestThermostat and redraws the nest controls.
     */
    private void fetchNestThermostat() {
        requestPending = true;

        // While the connection banner is visible, the repeated fetches that follow a failed
        // response run without a progress dialog.
        if (showLoading && connectionFailView.getVisibility() != View.VISIBLE) {
            progressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving info from your device", true);
        }

        RequestParams params = new RequestParams()
                .put("auth", VolleyApplication.getHelper().getAuthToken())
                .put("nest_id", nestThermostat.thermostatId);
        Request<String> fetchNest = new ApiRequest("https://hub.example/api/v1/nest_thermostats/show", params,
                s -> handleNestResponse(s),
                t_ -> handleRequestError(t_));
        // Volley DefaultRetryPolicy arguments: a 10000 ms timeout, 0 retries and a backoff
        // multiplier of 1.0, so a timeout fails at once into handleRequestError.
        fetchNest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        VolleyApplication.getInstance().getRequestQueue().add(fetchNest);
    }

    /**
     * Redraws the socket rows after trigger data changes; does nothing before the fourgang list
     * exists.
     */
    private void refreshFourgangList() {
        if (fourgangAdapter != null) {
            fourgangAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by pollTask and by applyConnectionState; both branches set requestPending before they
     * queue their request.
     */
    private void refreshData() {
        if (nestMode) {
            fetchNestThermostat();
        } else {
            fetchSubdeviceInfo();
        }
    }

    private void openRenameDefault() {
        openRename(-1);
    }

    /**
     * Opens the shared rename screen with the device entity, so DeviceNew works on the same object
     * in rename mode.
     */
    private void openRename(int subdeviceNumber) {
        Intent intent = new Intent(this, DeviceNew.class);
        intent.putExtra("deviceEntity", subdevice);
        intent.putExtra("deviceType", subdevice.deviceType);
        intent.putExtra("example", "e.g. Kettle, Microwave");
        intent.putExtra("rename", true);

        // Any number up to 0 renames the device itself using its name with a known prefix removed;
        // 1 to 4 rename that socket, and only then is socketNumber added.
        if (subdeviceNumber == -1 || subdeviceNumber <= 0) {
            intent.putExtra("title", "Device Rename");
            intent.putExtra("name", subdevice.name.replace("\u00e2\u009a\u00a0 ","")); // removes the mis-encoded warning sign prefix from the name
            intent.putExtra("hint", "Enter Device Name");
        } else {
            intent.putExtra("title", "Socket Rename");
            intent.putExtra("name", socketName(subdeviceNumber));
            intent.putExtra("hint", "Enter Socket Name");
            intent.putExtra("socketNumber", subdeviceNumber);
        }

        this.startActivity(intent);
    }

    /**
     * Returns at once when no thermostat is known. Otherwise it shows or hides the locked-mode
     * limits and rebuilds the slider range: when locked, the range is the lock limits, for example
     * 16 to 24 gives (24 - 16) / 0.5 = 16 steps, and a target of 20 sits at progress 8.
     */
    private void updateTemperatureControls() {
        if (nestThermostat == null) {
            return;
        }

        View lockedModeView = findViewById(R.id.lockedMode);
        TextView minTempView = (TextView) findViewById(R.id.minLockedTempTv);
        TextView maxTempView = (TextView) findViewById(R.id.maxLockedTempTv);

        if (nestThermostat.isLocked) {
            lockedModeView.setVisibility(View.VISIBLE);
            TextView lockedModeTv = (TextView) findViewById(R.id.lockedModeTv);
            lockedModeTv.setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this));
            // The locked-mode string is filled with the lower and upper limits, each truncated to
            // a whole number.
            lockedModeTv.setText(String.format(
                    getResources().getString(R.string.locked_mode),
                    String.valueOf((int) nestThermostat.lockedTempMin),
                    String.valueOf((int) nestThermostat.lockedTempMax)));

            showLockedTemperature(minTempView, nestThermostat.lockedTempMin);
            showLockedTemperature(maxTempView, nestThermostat.lockedTempMax);
        } else {
            lockedModeView.setVisibility(View.GONE);
            minTempView.setVisibility(View.GONE);
            maxTempView.setVisibility(View.GONE);
        }

        int max = nestThermostat.isLocked ? (int) nestThermostat.lockedTempMax : getMaxTemperature();
        int min = nestThermostat.isLocked ? (int) nestThermostat.lockedTempMin : getMinTemperature();

        temperatureSeekBar = (SeekBar) findViewById(R.id.seekTemperature);
        temperatureSeekBar.setMax((int) ((max - min) / 0.5f));

        // Guards the setProgress below, so that in nest mode animateTargetValue shows the
        // thermostat's own target instead of the value the slider position works out to.
        ignoreSeekChange = true;
        temperatureSeekBar.setProgress((int) ((nestThermostat.targetTemperature - min) / 0.5));

        // The radiator is greyed out while locked; setRadiatorGreyOut also greys it out for any
        // mode other than heat.
        setRadiatorGreyOut(nestThermostat.isLocked);
    }

    /**
     * Needs all three usage arrays and every key below; a missing key throws JSONException, which
     * ends in the error dialog of handleUsageResponse.
     */
    private void saveUsageData(ApiResponse response) throws JSONException {
        subdevice.updateUsageHistory(
                response.dataObject.getJSONArray("daily_data_usage"),
                response.dataObject.getJSONArray("hourly_data_usage"),
                response.dataObject.getJSONArray("monthly_data_usage")
        );

        subdevice.idleRatioToday = response.dataObject.getString("idle_ratio_today");
        subdevice.idleRatioMonth = response.dataObject.getString("idle_ratio_this_month");
        // Only the two totals are passed through ApiResponse.parseAmount; the idle ratios and the
        // daily average are stored as the raw strings.
        subdevice.totalUsageToday = ApiResponse.parseAmount(response.dataObject.getString("total_usage_today"));
        subdevice.totalUsageMonth = ApiResponse.parseAmount(response.dataObject.getString("total_usage_this_month"));
        subdevice.averageUsageToday = response.dataObject.getString("average_usage_today");
    }

    /**
     * Also reached from onReceiveResult when the thermostat service reports result 200.
     */
    private void openThermostatSettings() {
        Intent intent = new Intent(this, ThermostatSettings.class);
        startActivity(intent);
    }
    //Shows a locked temperature limit on the given field
    private void showLockedTemperature(TextView textView, double temperature) {
        textView.setVisibility(View.VISIBLE);
        textView.setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this));
        // The limit is truncated before it is shown, so 18.5 shows as 18 followed by the degree
        // sign and C.
        textView.setText((int) temperature + "" + "\u00B0C");
    }

    /**
     * Returns 30 in nest mode and for every subdevice type, so every slider range ends at 30
     * degrees.
     */
    private int getMaxTemperature() {
        int max;
        if (nestMode) {
            max = 30;
        } else {
            max = subdevice.isThermostat() ? 30 : 30;
        }
        return max;
    }

    private void openTimersDefault() {
        openTimers(-1);
    }

    /**
     * Returns without change unless the structure status is exactly away or home; otherwise the
     * active choice gets the green background and white text, and the other one grey.
     */
    private void updateHomeAwayButtons() {
        if (!nestThermostat.structureStatus.equals("away") && !nestThermostat.structureStatus.equals("home")) return;

        boolean awayStatus = nestThermostat.structureStatus.equals("away");
        TextView homeBtn = (TextView) findViewById(R.id.nestHomeBtn);
        TextView awayBtn = (TextView) findViewById(R.id.nestAwayBtn);

        homeBtn.setBackgroundResource(awayStatus ? R.drawable.grey_button : R.drawable.green_button);
        homeBtn.setTextColor(getResources().getColor(awayStatus ? R.color.nest_inactive_structure_button : R.color.white));

        awayBtn.setBackgroundResource(awayStatus ? R.drawable.green_button : R.drawable.grey_button);
        awayBtn.setTextColor(getResources().getColor(awayStatus ? R.color.white : R.color.nest_inactive_structure_button));
    }

    //Minimum selectable temperature: 10 for Nest and thermostat devices, 12 otherwise
    private int getMinTemperature() {
        // With the maximum of 30, thermostats and nest mode get (30 - 10) / 0.5 = 40 slider steps
        // and every other type 36.
        return nestMode ? 10 : subdevice.deviceType.equals("thermostat") ? 10 : 12;
    }

    /*
        Run the timers screen.
     */
    private void openTimers(int subdeviceNumber) {
        // As in openGeolocation, the socket number goes through the shared prefs helper; -1 stands
        // for the whole device.
        VolleyApplication.getHelper().setSocketNumber(subdeviceNumber);

        Intent intent;
        // An etrv or fourgang that follows a thermostat opens its overrides list, which needs the
        // subdevice extra; without a followed thermostat it opens programmes.
        if (subdevice.deviceType.equals("etrv") || subdevice.deviceType.equals("fourgang")) {
            if ((subdevice.hasNestThermostatId() && nestThermostat != null) || subdevice.hasBrandThermostat()) {
                intent = new Intent(this, ThermostatOverrides.class);
                intent.putExtra("subdevice", subdevice);
            } else {
                intent = new Intent(this, Programmes.class);
            }
        } else if (subdevice.isThermostat()) {
            intent = new Intent(this, Programmes.class);
        } else {
            // Plain devices see the timers onboarding first until it is done, and the destination
            // extra lets onboarding continue to Timers.
            if (!VolleyApplication.getHelper().isTimersOnboardingDone()) {
                intent = new Intent(this, StaticOnboardingActivity.class);
            } else {
                intent = new Intent(this, Timers.class);
            }
            intent.putExtra("intentDestination", "Timers");
        }
        intent.putExtra("isFromDevice", true);
        this.startActivity(intent);
    }

    //Refreshes the HVAC and eco switches after an HVAC mode change.
    private void updateEcoButtons(boolean isHeatingMode) {
        // The switches are set on, off and on again before setSwitchState re-runs their setup with
        // the final state.
        hvacOnButton.setOn(true);
        hvacOnButton.setOn(false);
        ecoSwitchButton.setOn(true);

        setSwitchState(hvacOnButton, isHeatingMode);
        // The parameter is reused to hold whether the stored mode is eco, which onHvacResponse has
        // just saved, so the eco switch and the hint follow the thermostat rather than the
        // request.
        isHeatingMode = nestThermostat.hvacMode.equals("eco");

        setSwitchState(ecoSwitchButton, isHeatingMode);
        updateEcoHint(isHeatingMode);
    }

    //Wraps a day label in a font tag coloured by whether the day is active.
    private String dayLabelHtml(String day, boolean isActive) {
        // Active days are green and inactive ones grey; for example ("M", true) gives three
        // non-breaking spaces and then M inside a font tag with color #3FAD2A.
        String color = isActive ? "#3FAD2A" : "#c5c5c5";
        String tab = "&#160;&#160;&#160;";
        return tab + "<font color=\"" + color + "\">" + day + "</font>";
    }

    //Shows the number of thermostat overrides for this device
    private void updateTimerCount(){
        // Only the row count is read, and the cursor is closed right after so it is not left open.
        Cursor query = NestDao.queryOverridesBySubdevice(subdevice.deviceId);
        TextView timerCount = (TextView) findViewById(R.id.numberTimer);
        timerCount.setText(String.valueOf(query.getCount()));
        query.close();
    }

    /**
     * Starts the DeviceAPIService to request the relay list of this device.
     */
    private void requestRelayList() {
        // mReceiver goes along as the receiver extra so the service can report back to
        // onReceiveResult.
        Intent i = new Intent(Intent.ACTION_SYNC, null, this, DeviceAPIService.class);
        i.putExtra("receiver", mReceiver);
        i.putExtra("command", "COMMAND_GET_RELAY_LIST");
        startService(i);
    }

    /**
     * Sets up the UI for the expandablelistiew for the fourgang device type.
     */
    private void setupFourgangList() {
        ExpandableListView fourgangListView = (ExpandableListView) findViewById(R.id.expandablelistview_fourgang);
        // Group clicks are consumed and re-expand the group, so socket groups cannot be collapsed;
        // child clicks open the per-socket screens.
        fourgangListView.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClick(parent, v, groupPosition, id));
        fourgangListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onChildClick(parent, v, groupPosition, childPosition, id));
        // The adapter gets the database row id of the device and this activity as its callback
        // target.
        fourgangAdapter = new DeviceExpandableAdapter(this, subdevice.rowId, this);
        fourgangListView.setAdapter(fourgangAdapter);
        // Every group is expanded up front, so each socket's option rows are visible at once.
        for(int i=0; i < fourgangAdapter.getGroupCount(); i++)
            fourgangListView.expandGroup(i);
        fourgangListView.invalidate();

    }

    // returns name of socket depending on socketNumber
    private String socketName(int socketNumber) {
        // Numbers outside 1 to 4, such as the -1 used for the whole device, give an empty string.
        switch (socketNumber) {
            case 1:
                return subdevice.socket1Label;
            case 2:
                return subdevice.socket2Label;
            case 3:
                return subdevice.socket3Label;
            case 4:
                return subdevice.socket4Label;
            default:
                return "";
        }
    }

    /**
     * Mode off sets both switches off. Any other mode sets the HVAC switch on and sets the eco
     * switch on only for eco, and the eco hint follows the same test.
     */
    private void updateNestModeButtons() {
        if (nestThermostat == null) return;

        boolean isHeatingMode;
        isHeatingMode = nestThermostat.hvacMode.equals("eco");

        if (nestThermostat.hvacMode.equals("off")) {
            setSwitchState(hvacOnButton, false);
            setSwitchState(ecoSwitchButton, false);

        } else {
            setSwitchState(hvacOnButton, true);
            setSwitchState(ecoSwitchButton, isHeatingMode);
        }

        updateEcoHint(isHeatingMode);
    }

    private void animateAverage(float fromValue, float toValue, float timeLapsed) {
        ImageView graph_average = (ImageView) findViewById(R.id.valueAverage);
        // The gauge's new position is kept in average for the next animation. Callers pass the
        // reading first and then two range numbers, for example (reading, 1, 100), and they are
        // forwarded after the gauge's current position in that order.
        average = RequestHelper.animateGauge(graph_average, average, fromValue, toValue, timeLapsed);
    }

    private void hideAlertsFirstDefault(View v){
        // View.GONE is passed as the number of data points; its value is 8, matching the eight
        // hour slots that showAlertsGraph fills. Offset -1 moves one page back from the newest.
        showAlertsGraph(View.GONE,-1);
    }

    /**
     * Drives one of two displays. A dimmer updates the percentage text and dimmerValue; every
     * other type updates the target temperature text and targetValue, which is what the delayed
     * send task later sends. The gauge is animated from target and the result is kept there for
     * the next animation.
     */
    private void animateTargetValue(float toValue, float fromValue, float timeLapsed) {
        ImageView valueDisplay;
        if (subdevice != null && subdevice.deviceType.equals("dimmer")) {
            valueDisplay = (ImageView) findViewById(R.id.imageview_dimmer_value);
            TextView percentage = (TextView) findViewById(R.id.textview_dimmer_percentage);
            percentage.setText(String.valueOf((int) toValue));
            dimmerValue = toValue;
        }
        else {
            valueDisplay = (ImageView) findViewById(R.id.valueCurrent);

            // In nest mode after a programmatic setProgress the thermostat's own target is shown
            // instead of the slider value; the flag is cleared below, so this applies to one
            // change only.
            if (nestMode && ignoreSeekChange && nestThermostat != null) {
                toValue = (float) nestThermostat.targetTemperature;
            }

            TextView targetTemperature = (TextView) findViewById(R.id.targetTemperature);
            targetTemperature.setText(String.valueOf(toValue));

            targetValue = toValue;
            ignoreSeekChange = false;
        }

        // The three numbers are forwarded in the order the caller gave them, for example (toValue,
        // min, max) from the slider.
        target = RequestHelper.animateGauge(valueDisplay, target, toValue, fromValue, timeLapsed);
    }

    private void navigateAlertsForward(int graphCounter, View root){
        // Alert pages use offsets 0, -1 and -2, where 0 is the newest; forward adds one.
        showAlertsGraph(View.GONE,graphCounter+1);
    }

    /**
     * Shares onAwayResponse with sendHome, which reads the new structure status from the reply and
     * recolours the buttons.
     */
    private void sendAway() {
        RequestParams requestParams = new RequestParams().put("nest_id", nestThermostat.thermostatId);
        ApiRequest toAway = new ApiRequest("https://hub.example/api/v1/nest_thermostats/set_away", requestParams,
                s-> onAwayResponse(s),
                t_-> onNestRequestError(t_));
        VolleyApplication.getInstance().getRequestQueue().add(toAway);
    }

    private void navigateAlertsBack(int graphCounter, View root){
        showAlertsGraph(View.GONE,graphCounter-1);
    }

    private void updateBoilerIndicator() {
        // A positive switch state shows the boiler icon; zero or a negative value hides it.
        if (0 < subdevice.thermostatSwitchState) {
            findViewById(R.id.imageview_boiler_indicator).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imageview_boiler_indicator).setVisibility(View.GONE);
        }
    }

    /**
     * The right arrow of the oldest page, offset -2, returns to offset -1.
     */
    private void navigateAlertsToEnd(View root) { showAlertsGraph(View.GONE,-1); }

    /**
     * Started from onSegmentChanged after the group is disabled; onReceiveResult enables it again
     * on results 204 to 207.
     */
    private void sendComfortMode() {
        Intent i = new Intent(Intent.ACTION_SYNC, null, this, ThermostatAPIService.class);
        i.putExtra("receiver", mReceiver);
        i.putExtra("deviceId", subdevice.deviceId);
        i.putExtra("command", "COMMAND_SET_COMFORT_MODE");
        startService(i);
    }

    private void onNestConfirmed(String mode, final DialogInterface dialog, int which) {
        // Reached from the OK button of confirmNestAway, with the mode label that was shown in the
        // dialog.
        applyNestStatus(mode);
    }

    private void sendDimmerValue(float dimmerValue) {
        // Only dimmers send a level; any other type does nothing here.
        if(subdevice.deviceType.equals("dimmer")) {
            DeviceRequests.setDimmerLevel(this, subdevice, dimmerValue);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void sendEcoMode() {
        Intent i = new Intent(Intent.ACTION_SYNC, null, this, ThermostatAPIService.class);
        i.putExtra("receiver", mReceiver);
        i.putExtra("deviceId", subdevice.deviceId);
        i.putExtra("command", "COMMAND_SET_ECO_MODE");
        startService(i);
    }

    /**
     * Runs from the dialog's show listener because AlertDialog.getButton returns the buttons only
     * after the dialog has been shown.
     */
    private void styleDialogButtons(final AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.main_colour));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.main_colour));
    }

    private void sendHome() {
        RequestParams requestParams = new RequestParams().put("nest_id", nestThermostat.thermostatId);
        ApiRequest toHome = new ApiRequest("https://hub.example/api/v1/nest_thermostats/set_home", requestParams,
                s-> onAwayResponse(s),
                t_-> onHomeError(t_));
        VolleyApplication.getInstance().getRequestQueue().add(toHome);
    }

    private void navigateUsagePrevious(int showDaily, int offsetBy, int graphCounter, View root){
        // Moves one page older: with 5 points and counter 1 the next page uses offset 5 and
        // counter 2, and counter 4 moves to offset 20 and counter 5, where loadUsageGraph hides
        // the left arrow.
        loadUsageGraph(showDaily, offsetBy, offsetBy * graphCounter, graphCounter + 1);
    }

    /**
     * The path is added after the API base, and the response handler receives the same path so it
     * can tell which mode was requested.
     */
    private void sendHvacMode(String path) {
        RequestParams requestParams = new RequestParams().put("nest_thermostat_id", nestThermostat.nestThermostatId);
        ApiRequest setHvac = new ApiRequest("https://hub.example/api/v1" + path, requestParams,
                s -> onHvacResponse(path, s),
                t_ -> onHvacError(t_));
        // Same policy as the nest fetch: a 10 second timeout and no retries.
        setHvac.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        VolleyApplication.getInstance().getRequestQueue().add(setHvac);
    }

    private void navigateUsageNext(int showDaily, int offsetBy, int graphCounter, View root){
        int offset = 2;
        // Moves one page newer: offset is dataPoints * (counter - 2), so counter 3 goes to offset
        // 5 and counter 2, and counter 2 goes to offset 0 and counter 1, where the right arrow is
        // hidden. This keeps offset equal to dataPoints * (counter - 1).
        loadUsageGraph(showDaily, offsetBy, offsetBy * (graphCounter - offset), graphCounter -1);
    }

    /**
     * The power buttons send 1 for on and 0 for off; the service's result comes back to
     * onReceiveResult, where result 218 carries the mode again.
     */
    private void sendOperatingMode(int deviceId, int operatingMode) {
        Intent i = new Intent(Intent.ACTION_SYNC, null, this, ThermostatAPIService.class);
        i.putExtra("receiver", mReceiver);
        i.putExtra("command", "COMMAND_SET_OPERATING_MODE");
        i.putExtra("deviceId", deviceId);
        i.putExtra("mode",operatingMode);
        startService(i);
    }

    /**
     * Handles every poll of a subdevice. It copies power and sensor states, optionally usage,
     * temperatures and per-type switches into the model, saves it and re-reads it, then ends the
     * loading state; any exception lands in one error dialog.
     */
    private void handleUsageResponse(String s){
        ApiResponse response = new ApiResponse(s);

        /* Handle errors */
        if (response.hasError()) {
            // The dialog helper receives the progress dialog so that both error and loading
            // indicator are dealt with together; requestPending is cleared so polling can try
            // again.
            RequestHelper.showErrorDialog(Device.this, response.message, progressDialog);
            requestPending = false;
            return;
        }

        try {
            TextView usageCurrent = (TextView) findViewById(R.id.usageCurrent);
            TextView graph_average = (TextView) findViewById(R.id.usageAverage);

            TextView currentTemperature = (TextView) findViewById(R.id.currentTemperature);
            TextView targetTemperature = (TextView) findViewById(R.id.targetTemperature);
            // optInt gives 0 for a missing key, so an absent power or sensor state is read as off.
            subdevice.setPowerOn(response.dataObject.optInt("power_state") == 1);
            subdevice.isOn1 = response.dataObject.optInt("power_state_1") == 1;
            subdevice.isOn2 = response.dataObject.optInt("power_state_2") == 1;
            subdevice.isOn3 = response.dataObject.optInt("power_state_3") == 1;
            subdevice.isOn4 = response.dataObject.optInt("power_state_4") == 1;
            subdevice.isSensorOn = response.dataObject.optInt("sensor_state") == 1;

            if (subdevice.deviceType.equals("open") || subdevice.deviceType.equals("motion")) {
                subdevice.saveHistoricalSensorData(response.dataObject.getJSONObject("historical_sensor_data"));
            }

            // Monitor and legacy types are not synced here; their buttons keep their current
            // state.
            if (!subdevice.deviceType.equals("monitor") && !subdevice.deviceType.equals("legacy")) {
                SwitchButton b0 = (SwitchButton) findViewById(R.id.powerButton);
                SwitchButton b1 = (SwitchButton) findViewById(R.id.offButton);
                b0.setOn(subdevice.isOn());
                b1.setOn(!subdevice.isOn());
            }


            /* parse usage data if available */
            boolean hasUsageData = subdevice.deviceType.equals("monitor") ||
                    subdevice.deviceType.equals("house") ||
                    subdevice.deviceType.equals("control");

            if (hasUsageData) {
                updateUsageViews(response, usageCurrent, graph_average);
            }

            // A JSON null returns from getString as the text null, which is why the target is
            // compared with that text.
            if (subdevice.deviceType.equals("etrv") || subdevice.deviceType.equals("thermostat")) {
                int max = getMaxTemperature();
                int min = getMinTemperature();
                setCurrentTemperature(currentTemperature, min, max, response.dataObject.getString("last_temperature"));
                if (targetTemperature != null) {
                    String target = response.dataObject.getString("target_temperature");
                    if (target.equals("null")) {
                        targetTemperature.setText("-");
                    } else {
                        targetTemperature.setText(target);
                        float toValue = Float.parseFloat(target);
                        animateTargetValue(toValue,min, max);
                        // The slider is moved without setting ignoreSeekChange; for example a
                        // target of 21 with min 12 puts it at progress 18.
                        temperatureSeekBar.setProgress((int) ((toValue - min) / 0.5f));
                    }
                }
            }

            if (subdevice.deviceType.equals("etrv")) {
                subdevice.optimiseWarmUpSchedule = response.dataObject.optBoolean("optimise_warm_up_schedule", false);
                updateOptimiseWarmUpSwitch();
            }
            if (subdevice.deviceType.equals("wifiplug")) {
                subdevice.notificationsEnabled = response.dataObject.optBoolean("notifications_enabled", true);
                updateNotificationsSwitch();
            }
            // Saving and then reloading by row id keeps subdevice matching what is in the database
            // for the next refresh.
            subdevice.saveToDatabase();
            subdevice = DeviceDao.getDeviceById(subdevice.rowId);

            // For thermostats the loading state is left to onReceiveResult, whose relay results
            // call hideProgress, so showLoading and requestPending stay set until that result
            // arrives.
            if (subdevice.deviceType.equals("thermostat")) {
                requestRelayList();
            } else {
                hideProgress();
            }
        } catch (Exception e) {
            MessageDialog errorDialog = new MessageDialog(this, "Error when fetching the data");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            errorDialog.show();
            e.printStackTrace();
            requestPending = false;
        }

    }

    private void handleUsageError(VolleyError error){
        RequestHelper.showErrorDialog(Device.this, getString(R.string.server_error), progressDialog);
        requestPending = false;
    }

    /**
     * Redraws the switch as ON or OFF and enables it. When a thermostat is known it also updates
     * the unsupported-mode label and the home/away grey-out: heat and eco count as supported, off
     * greys out home/away, and heat-cool and cool leave it usable.
     */
    private void setSwitchState(SwitchButton switchButton, boolean state) {
        if (state) {
            switchButton.setup("ON", R.drawable.on_selected_button_notext, R.drawable.legacy_button_notext, true, false);
        } else {
            switchButton.setup("OFF", R.drawable.off_selected_button_notext, R.drawable.legacy_button_notext, true, false);
        }

        switchButton.setEnabled(true);

        if (nestThermostat == null) return;

        TextView hvacModeUnsupported = (TextView) findViewById(R.id.hvacModeUnsupported);
        hvacModeUnsupported.setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this));

        if (!nestThermostat.hvacMode.equals("heat") && !nestThermostat.hvacMode.equals("eco")) {
            String html;
            switch (nestThermostat.hvacMode) {
                case "off":
                    setHomeAwayGreyOut(true);
                    html = "Turn your Nest ON to make changes";
                    break;
                case "heat-cool":
                    setHomeAwayGreyOut(false);
                    html = "Heat Cool Mode <b>not</b> supported";
                    break;
                case "cool":
                    setHomeAwayGreyOut(false);
                    html = "Cool Mode <b>not</b> supported";
                    break;
                default:
                    html = String.format("HVAC mode %s <b>not</b> supported", nestThermostat.hvacMode);
                    break;
            }

            // Html.fromHtml with flags exists from API 24; older systems use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                hvacModeUnsupported.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            } else {
                hvacModeUnsupported.setText(Html.fromHtml(html));
            }

            /* The 'hvac mode unsupported' label stays hidden while the thermostat is locked */
            if (!nestThermostat.isLocked) {
                hvacModeUnsupported.setVisibility(View.VISIBLE);
            }
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift
            // between modes.
            hvacModeUnsupported.setVisibility(View.INVISIBLE);
            setHomeAwayGreyOut(false);
        }
    }

    /**
     * Handles a nest fetch. An authorization error expires the session and leaves the screen.
     * Other errors show a dialog. A reply that contains an error marker or null data is treated as
     * a lost connection. A good reply refreshes every stored field and every nest control.
     */
    private void handleNestResponse(String s){
        ApiResponse response = new ApiResponse(s);
        try {
            if (response.hasError()) {
                // The whole raw reply is searched case-insensitively for unauthorized, and only
                // then is the session expired.
                if (s.toLowerCase().contains("unauthorized".toLowerCase())) {
                    SessionHelper.expireSession();
                    onBackPressed();
                } else {
                    MessageDialog errorDialog = new MessageDialog(this, response.message);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    errorDialog.show();
                }
                requestPending = false;
                return;
            }
            // A false connection state leads through applyConnectionState to the banner and to
            // refreshData, so such a reply is followed at once by another fetch, and that fetch
            // shows no progress dialog while the banner is visible.
            if (response.raw.toString().contains("error") || response.raw.toString().contains("\"data\":null")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                onToolbarVisibilityChanged(false);
                return;
            } else {
                // A true state calls refreshGateway, which does nothing in nest mode because
                // subdevice is null.
                onToolbarVisibilityChanged(true);
            }
            TextView currentTemperature = (TextView) findViewById(R.id.currentTemperature);
            TextView targetTemperature = (TextView) findViewById(R.id.targetTemperature);
            nestThermostat.thermostatId = response.dataObject.getString("thermostat_id");
            nestThermostat.name = response.dataObject.getString("name");
            nestThermostat.structureId = response.dataObject.getString("structure_id");
            nestThermostat.structureName = response.dataObject.getString("structure_name");
            nestThermostat.structureStatus = response.dataObject.getString("structure_away");
            nestThermostat.targetTemperature = response.dataObject.getDouble("target_temperature_c");
            nestThermostat.ambientTemperature = response.dataObject.getDouble("ambient_temperature_c");
            // The opt getters give defaults for missing keys: an empty string for the mode, false
            // for the lock and NaN for the two limits; the keys read with get above throw instead.
            nestThermostat.hvacMode = response.dataObject.optString("hvac_mode");
            nestThermostat.isLocked = response.dataObject.optBoolean("is_locked");
            nestThermostat.lockedTempMin = response.dataObject.optDouble("locked_temp_min_c");
            nestThermostat.lockedTempMax = response.dataObject.optDouble("locked_temp_max_c");
            nestThermostat.update();

            setCurrentTemperature(currentTemperature, 1, 100,
                    nestThermostat == null ? "null" : String.valueOf(nestThermostat.ambientTemperature));

            if (targetTemperature != null) {
                String target = String.valueOf(nestThermostat.targetTemperature);
                if (target.equals("null")) {
                    targetTemperature.setText("-");
                } else {
                    targetTemperature.setText(target);
                    float toValue = Float.valueOf(target);
                    animateTargetValue(toValue, 12, 30);

                    ignoreSeekChange = true;
                    // A fixed minimum of 12 is used here, for example a target of 20 gives
                    // progress 16; updateNestFollowViews below ends in updateTemperatureControls,
                    // which sets range and progress again from the thermostat's own limits.
                    temperatureSeekBar.setProgress((int) ((toValue - 12) / 0.5f));
                }
            }

            updateHomeAwayButtons();
            updateNestModeButtons();
            updateNestFollowViews();

            // Re-read from NestDao so later handlers work on the saved row.
            nestThermostat = NestDao.findDeviceById(nestThermostat.id);
            hideProgress();
        } catch (Exception e) {
            // A NullPointerException is treated like a lost connection, which shows the banner and
            // fetches again; any other exception shows an error dialog. Both paths clear
            // requestPending.
            if (e instanceof NullPointerException) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                onToolbarVisibilityChanged(false);
            } else {
                MessageDialog errorDialog = new MessageDialog(this, "Error when fetching the data");
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                errorDialog.show();
            }
            e.printStackTrace();
            requestPending = false;
        }
    }

    /**
     * Three routes: nest mode goes through NestRequests, a thermostat subdevice goes through
     * ThermostatAPIService with result 217 on failure, and any other type, in practice an etrv,
     * goes through DeviceRequests.
     */
    private void sendTargetTemperature(float targetTemperature) {
        if (nestMode) {
            NestRequests.setTargetTemperature(this, nestThermostat, targetTemperature);
        } else if (subdevice.deviceType.equals("thermostat")) {
            sendTargetTemperatureToDevice(subdevice.deviceId, targetTemperature);
        } else {
            DeviceRequests.sendRadiatorTarget(this, subdevice, targetTemperature);
        }
    }

    /**
     * Ends a failed nest fetch quietly, with no dialog, so the next poll can try again.
     */
    private void handleRequestError(VolleyError error){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        requestPending = false;
    }

    private void sendTargetTemperatureToDevice(int deviceId, float targetTemperature) {
        Intent i = new Intent(Intent.ACTION_SYNC, null, this, ThermostatAPIService.class);
        i.putExtra("receiver", mReceiver);
        i.putExtra("command", "COMMAND_SET_TARGET_TEMPERATURE");
        i.putExtra("deviceId", deviceId);
        i.putExtra("value", targetTemperature);
        startService(i);
    }

    private void sendPendingTemperature() {
        // Sends only after the finger has left the slider; onPause also calls this so a pending
        // value is sent when the screen is left instead of waiting out the delay.
        if (temperatureTracking) {
            sendTargetTemperature(targetValue);
        }
    }

    /**
     * Clickers have no power or timer rows; the three trigger rows share one row layout and get
     * their labels here.
     */
    private void showClickerLayout() {
        findViewById(R.id.clickerLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.lyTimer).setVisibility(View.GONE);
        findViewById(R.id.lyAlerts).setVisibility(View.GONE);
        findViewById(R.id.powerButton).setVisibility(View.GONE);
        findViewById(R.id.offButton).setVisibility(View.GONE);

        View singleClickRowView = findViewById(R.id.lySingleClick);
        singleClickRowView.setVisibility(View.VISIBLE);
        ((TextView) singleClickRowView.findViewById(R.id.triggersText)).setText("Single Click");

        View doubleClickRowView = findViewById(R.id.lyDoubleClick);
        doubleClickRowView.setVisibility(View.VISIBLE);
        ((TextView) doubleClickRowView.findViewById(R.id.triggersText)).setText("Double Click");

        View longClickRowView = findViewById(R.id.lyLongClick);
        longClickRowView.setVisibility(View.VISIBLE);
        ((TextView) longClickRowView.findViewById(R.id.triggersText)).setText("Long Click");
    }

    /**
     * Same rule as for temperature, but sendDimmerValue sends only for dimmers.
     */
    private void sendPendingDimmer() {
        if (dimmerTracking) {
            sendDimmerValue(dimmerValue);
        }
    }

    private void setupSegmentedGroup() {
        SegmentedGroup roomRgbSegmentedGroup = (SegmentedGroup) findViewById(R.id.segmentedgroup_settingsradio);
        // Checking the left button before the listener is attached keeps this first check from
        // sending a comfort mode command.
        roomRgbSegmentedGroup.check(R.id.radiobutton_settingsradio_left);
        roomRgbSegmentedGroup.setOnCheckedChangeListener
                ((radioGroup, i) -> onSegmentChanged(radioGroup, i));
    }

    private void handleOptimiseResponse(boolean optimiseState, ApiResponse response) {
        // The new setting is stored only once the server has replied, while the switch already
        // shows it.
        subdevice.optimiseWarmUpSchedule = optimiseState;
        subdevice.saveToDatabase();
        System.out.println("-----------RESPONSE-----------");
        System.out.println(response.dataObject);

    }

    /**
     * Used for the control type; its pager and power buttons are set up afterwards by setupView.
     */
    private void showGeolocationLayout() {
        findViewById(R.id.lyGeolocation).setVisibility(View.VISIBLE);
        findViewById(R.id.lyTimer).setVisibility(View.VISIBLE);
        findViewById(R.id.normalLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.powerButton).setVisibility(View.VISIBLE);
        findViewById(R.id.offButton).setVisibility(View.VISIBLE);

        findViewById(R.id.lyTrigger).setVisibility(View.VISIBLE);
    }

    private void handleNotificationsResponse(boolean enableNotifications, ApiResponse response) {
        // Update values
        subdevice.notificationsEnabled = enableNotifications;
        subdevice.saveToDatabase();

        // Debugging
        System.out.println("-----------RESPONSE-----------");
        System.out.println(response.dataObject);
    }

    private void showDimmerLayout() {
        findViewById(R.id.dimmerLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.lyPercentage).setVisibility(View.VISIBLE);
        findViewById(R.id.lyGeolocation).setVisibility(View.VISIBLE);
        findViewById(R.id.lyTimer).setVisibility(View.VISIBLE);
        findViewById(R.id.powerButton).setVisibility(View.VISIBLE);
        findViewById(R.id.offButton).setVisibility(View.VISIBLE);
        findViewById(R.id.radiatorSeparator).setVisibility(View.GONE);

        findViewById(R.id.lyTrigger).setVisibility(View.VISIBLE);
        // The slider is set up after the dimmer rows are visible, and it reads its start value
        // from the stored light level.
        setupDimmerSlider();
    }

    /**
     * The device passed in is the copy loaded by sendPowerCommand. An error reply puts both
     * buttons back to the stored state, and a control device also gets the connection banner.
     * Success reads the new state from the reply, saves it, makes that copy the screen's device
     * and refreshes the screen.
     */
    private void onSwitchResponse(View offButton, Device2 subdevice, int subdeviceNumber, View onButton, boolean powerOn, String s){
        ApiResponse response = new ApiResponse(s);
        setProgressBarIndeterminateVisibility(false);

        if (response.hasError()) {
            ((SwitchButton) offButton).setOn(!subdevice.getPowerState(subdeviceNumber));
            ((SwitchButton) onButton).setOn(subdevice.getPowerState(subdeviceNumber));
            offButton.setEnabled(true);
            onButton.setEnabled(true);
            if (subdevice.deviceType.equals("control")) {
                showConnectionBanner(this.getResources().getString(R.string.connection_failed), true);
            }
            return;
        }

        try {
            System.out.println("Switching deviceEntity on/off");
            System.out.println(response.raw.toString());

            String status = powerOn ? "Power on" : "Power off";
            ((VolleyApplication) getApplication()).getTracker().send(new EventBuilder().setCategory("Devices").setAction(status).build());

            // Only -1 maps to the plain power_state key; socket 2, for example, reads
            // power_state_2.
            String key = (subdeviceNumber == -1) ? "power_state" : String.format("power_state_%d", subdeviceNumber);
            boolean isOn = response.dataObject.getBoolean(key);
            // The button states follow the state the server returns, not the one requested.
            SwitchButton activeButton = (isOn) ? (SwitchButton) onButton : (SwitchButton) offButton;
            SwitchButton inactiveButton = (isOn) ? (SwitchButton) offButton : (SwitchButton) onButton;

            subdevice.setPowerState(subdeviceNumber, isOn);

            inactiveButton.setOn(false);
            activeButton.setOn(true);

            subdevice.saveToDatabase();
            this.subdevice = subdevice;
            offButton.setEnabled(true);
            onButton.setEnabled(true);
            refreshDeviceState();
        } catch (Exception e) {
            ((SwitchButton) offButton).setOn(!subdevice.getPowerState(subdeviceNumber));
            ((SwitchButton) onButton).setOn(subdevice.getPowerState(subdeviceNumber));

            offButton.setEnabled(true);
            onButton.setEnabled(true);
            e.printStackTrace();
            new MessageDialog(this, "Error when fetching the data").show();
        }
    }

    private void showFourgangLayout() {
        findViewById(R.id.fourgangLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.lyEnergy).setBackgroundResource(R.color.dashboard_background);

        // The fourgang list needs its layout visible first, and setupFourgangList expands every
        // socket group.
        setupFourgangList();

    }

    /**
     * Puts both buttons back to the stored state of the device copy and enables them; only control
     * devices show the connection banner.
     */
    private void onSwitchError(View offButton, Device2 subdevice, int subdeviceNumber, View onButton, VolleyError error){
        setProgressBarIndeterminateVisibility(false);
        ((SwitchButton) offButton).setOn(!subdevice.getPowerState(subdeviceNumber));
        ((SwitchButton) onButton).setOn(subdevice.getPowerState(subdeviceNumber));
        offButton.setEnabled(true);
        onButton.setEnabled(true);
        if (subdevice.deviceType.equals("control")) {
            showConnectionBanner(this.getResources().getString(R.string.connection_failed), true);
        }
    }

    /**
     * Starts from hideAllLayouts and shows the sections for the device type, or the nest layout in
     * nest mode. Pager and power buttons are added only for types that set the flags; unknown
     * types get the standard layout without power buttons wired. The name, timer count, trigger
     * count and favourite icon are then filled in.
     */
    private void setupView(){
        this.connectionFailView = (TextView) findViewById(R.id.dashboard_conn_fail_view);

        boolean showPager = false;
        boolean showStandardButtons = false;

        hideAllLayouts();

        if (!nestMode) {
            switch (subdevice.deviceType) {
                case "wifiplug":
                    showStandardLayout();
                    updateNotificationsSwitch();
                    showStandardButtons = true;
                    break;
                case "dimmer":
                    showDimmerLayout();
                    showStandardButtons = true;
                    break;
                case "legacy":
                case "socket":
                case "light":
                case "relay":
                case "double_light":
                    showStandardLayout();
                    showStandardButtons = true;
                    break;
                case "motion":
                case "open":
                    showSensorLayout();
                    break;
                case "etrv":
                    showRadiatorLayout();
                    updateOptimiseWarmUpSwitch();
                    break;
                case "house":
                case "monitor":
                    showNormalLayout();
                    showPager = true;
                    showStandardButtons = true;
                    break;
                case "fourgang":
                    showFourgangLayout();
                    break;
                case "clicker":
                    showClickerLayout();
                    break;
                case "thermostat":
                    showThermostatLayout();
                    showPager = true;
                    showStandardButtons = true;
                    break;
                case "control":
                    showGeolocationLayout();
                    showPager = true;
                    showStandardButtons = true;
                    break;
                default:
                    showStandardLayout();
                    break;
            }
        } else {
            showNestLayout();
        }

        if (showPager) {
            setupPager();
        }
        if (showStandardButtons) {
            setupPowerButtons();
        }

        if (!nestMode) {

            TextView deviceName = (TextView) findViewById(R.id.deviceName);
            // The stored name has the known prefix replaced by a single symbol before it is shown.
            deviceName.setText(subdevice.name.replace("\u00e2\u009a\u00a0", "\u26a0"));

            TextView numberTimer = (TextView) findViewById(R.id.numberTimer);
            numberTimer.setText(String.valueOf(subdevice.timers.size()));

            // Switchable devices other than fourgang fetch their trigger count from the server and
            // fall back to counting local rules when the request fails.
            if (subdevice.isSwitchable() && (!subdevice.deviceType.equals("fourgang"))) {
                DeviceRequests.loadTriggers(subdevice.deviceId, subdevice.deviceType,
                        arrList -> updateTriggerBadge(arrList),
                        errMsg -> updateTriggerCountFromDb(errMsg));
            }
            if (!subdevice.isFavourite) {
                ImageView favouriteButton = (ImageView) findViewById(R.id.favouriteButton);
                favouriteButton.setImageResource(R.drawable.ic_favourite_off);
            }
        } else {
            // In nest mode the loaded field serves as the favourite flag; onClickFavourite toggles
            // it.
            if (!nestThermostat.loaded) {
                ImageView favouriteButton = (ImageView) findViewById(R.id.favouriteButton);
                favouriteButton.setImageResource(R.drawable.ic_favourite_off);
            }
        }

    }

    private static boolean onGroupClick(ExpandableListView listView, View v, int groupPosition, long l) {
        // Returning true consumes the click, so the list's default collapse never runs.
        listView.expandGroup(groupPosition);
        return true;
    }

    private void showNormalLayout() {
        findViewById(R.id.normalLayout).setVisibility(View.VISIBLE);
        // House devices have no timers, so that row is hidden again.
        if (subdevice.deviceType.equals("house")) {
            findViewById(R.id.lyTimer).setVisibility(View.GONE);
        }
    }

    private boolean onChildClick(ExpandableListView list, View v, int groupPosition, int childPosition, long id) {
        // Group index 0 is socket 1. Child rows 0 to 3 open rename, timers, triggers and
        // geolocation for that socket; other rows do nothing.
        switch (childPosition) {
            case 0:
                openRename(groupPosition+1);
                break;
            case 1:
                openTimers(groupPosition+1);
                break;
            case 2:
                openSocketTriggers(groupPosition + 1);
                break;
            case 3:
                openGeolocation(groupPosition + 1);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Builds on the radiator layout and then adds the nest rows, tightens spacing and wires the
     * home/away and HVAC/eco controls; hvacOnButton and ecoSwitchButton are assigned only here.
     */
    private void showNestLayout() {
        showRadiatorLayout();
        findViewById(R.id.lyNest).setVisibility(View.VISIBLE);
        findViewById(R.id.lyECOMode).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.nestName)).setText(nestThermostat.name);
        TextView nestHint = findViewById(R.id.nestHint);
        String location = nestThermostat.structureName;

        // Structure names longer than 15 characters are cut to 12 plus three dots, so a
        // 16-character name shows as 15 characters.
        nestHint.setText(location.length() > 15 ? location.substring(0, 12) + "..." : location);
        findViewById(R.id.normalLayout).setVisibility(View.GONE);
        findViewById(R.id.lyRename).setVisibility(View.GONE);
        findViewById(R.id.lyTimer).setVisibility(View.GONE);
        findViewById(R.id.lyHomeAway).setVisibility(View.VISIBLE);
        findViewById(R.id.radiatorSeparator).setVisibility(View.VISIBLE);

        float density = getResources().getDisplayMetrics().density;

        RelativeLayout.LayoutParams targetTextParam = (RelativeLayout.LayoutParams) findViewById(R.id.targetText).getLayoutParams();
        targetTextParam.setMargins(targetTextParam.leftMargin, (int) (10 * density + 0.5f), targetTextParam.rightMargin, targetTextParam.bottomMargin);
        findViewById(R.id.targetText).setLayoutParams(targetTextParam);

        RelativeLayout.LayoutParams radiatorParam = (RelativeLayout.LayoutParams) findViewById(R.id.lyRadiator).getLayoutParams();
        // The radiator section is 90dp here, the same height updateNestFollowViews uses for a
        // locked thermostat.
        radiatorParam.height = (int) (90 * density + 0.5f);
        findViewById(R.id.lyRadiator).setLayoutParams(radiatorParam);

        RelativeLayout.LayoutParams layoutRadiatorParam = (RelativeLayout.LayoutParams) findViewById(R.id.layoutRadiator).getLayoutParams();
        layoutRadiatorParam.height = (int) (175 * density + 0.5f);
        findViewById(R.id.layoutRadiator).setLayoutParams(layoutRadiatorParam);

        RelativeLayout.LayoutParams fav = (RelativeLayout.LayoutParams) findViewById(R.id.lyFavourites).getLayoutParams();
        fav.height = (int) (50 * density + 0.5f);
        // Places the favourites row below the radiator block, whose height was just changed.
        fav.addRule(RelativeLayout.BELOW, R.id.layoutRadiator);
        findViewById(R.id.lyFavourites).setLayoutParams(fav);

        RelativeLayout.LayoutParams includedLyRadStat = (RelativeLayout.LayoutParams) findViewById(R.id.includedLyRadStat).getLayoutParams();
        includedLyRadStat.setMargins(0, (int) (10 * density + 0.5f), 0, 0);
        findViewById(R.id.includedLyRadStat).setLayoutParams(includedLyRadStat);


        findViewById(R.id.nestHomeBtn).setOnClickListener((View v) -> onHomeClick(v));

        findViewById(R.id.nestAwayBtn).setOnClickListener((View v) -> onAwayClick(v));

        hvacOnButton = (SwitchButton) findViewById(R.id.switchButton);
        hvacOnButton.setOnClickListener((View v) -> onHvacOnClick(v));

        ecoSwitchButton = (SwitchButton) findViewById(R.id.ecoSwitchButton);
        ecoSwitchButton.setOnClickListener((View v) -> onEcoClick(v));
    }

    private void onHomeError(VolleyError er) {
        showServerError();
    }
    private void onNestRequestError(VolleyError er) {
        showServerError();
    }
    private void onHvacError(VolleyError er) {
        showServerError();
    }

    /**
     * Thermostats get DevicePagerAdapter with their own views; every other type gets
     * UsagePagerAdapter with the usage views.
     */
    private void setupPager(){
        TextView pageTitle;
        TextView alertCopy;
        CirclePageIndicatorOnboarding pageIndicator;

        if ("thermostat".equals(subdevice.deviceType)) {
            pageTitle = (TextView) findViewById(R.id.textview_thermostat_page);
            alertCopy = (TextView) findViewById(R.id.textview_thermostat_alert);
            pageIndicator = (CirclePageIndicatorOnboarding) findViewById(R.id.indicator_thermostat);

            pager = (ViewPager) findViewById(R.id.pager_thermostat);
            pagerAdapter = new DevicePagerAdapter(this.getSupportFragmentManager(), subdevice);
        } else {
            pageTitle = (TextView) findViewById(R.id.usageLabel);
            alertCopy = (TextView) findViewById(R.id.usageAlert);
            pageIndicator = (CirclePageIndicatorOnboarding) findViewById(R.id.indicator);

            pager = (ViewPager) findViewById(R.id.pager);
            pagerAdapter = new UsagePagerAdapter(this);
        }

        pager.setAdapter(pagerAdapter);
        // With three pages and a limit of 2, every page is built when the pager is filled, so the
        // overall page's polling start runs straight away when that page is shown.
        pager.setOffscreenPageLimit(2);

        TextView _pageTitle = pageTitle;
        _pageTitle.setVisibility(View.VISIBLE);
        alertCopy.setVisibility(View.GONE);

        pageIndicator.setViewPager(pager);
        // Each page change updates the title and turns polling on or off in updatePageTitle.
        pageIndicator.setOnPageTask((position) -> updatePageTitle(_pageTitle, position));
    }

    /**
     * An error reply shows a dialog unless the activity is finishing, and leaves the stored mode
     * unchanged. Otherwise the new mode is saved and the path sent decides which switch update
     * runs.
     */
    private void onHvacResponse(String url, String s) {
        ApiResponse response = new ApiResponse(s);
        if (response.hasError()) {
            MessageDialog errorDialog = new MessageDialog(this, response.message);
            if (!this.isFinishing()) {
                errorDialog.show();
            }
            return;
        }
        nestThermostat.hvacMode = response.dataObject.optString("hvac_mode");
        nestThermostat.update();

        if (url.equals("/nest_thermostats/set_hvac_mode_eco")) {
            // Eco sets both switches on and the eco hint on through updateEcoButtonsAndHint; off
            // and heat use updateEcoButtons, which reads the saved mode for the eco switch.
            updateEcoButtonsAndHint(true);
        }
        if (url.equals("/nest_thermostats/set_hvac_mode_off")) {
            updateEcoButtons(false);
        }
        if (url.equals("/nest_thermostats/set_hvac_mode_heat")) {
            updateEcoButtons(true);
        }
    }

    private void setupPowerButtons(){
        SwitchButton onButton = (SwitchButton) findViewById(R.id.powerButton);
        SwitchButton offButton = (SwitchButton) findViewById(R.id.offButton);
        // Legacy, socket, relay, dimmer, light and double_light types set the last setup argument
        // to true; all other types set it to false.
        if (subdevice.deviceType.equals("legacy") || subdevice.deviceType.equals("socket") || subdevice.deviceType.equals("relay")
                || subdevice.deviceType.equals("dimmer") || subdevice.deviceType.equals("light") || subdevice.deviceType.equals("double_light")) {
            onButton.setup("ON", R.drawable.on_selected_button_notext, R.drawable.legacy_button_notext, subdevice.isOn(), true);
            offButton.setup("OFF", R.drawable.off_selected_button_notext, R.drawable.legacy_button_notext, !subdevice.isOn(), true);
        } else {
            onButton.setup("ON", R.drawable.on_selected_button_notext, R.drawable.legacy_button_notext, subdevice.isOn(), false);
            offButton.setup("OFF", R.drawable.off_selected_button_notext, R.drawable.legacy_button_notext, !subdevice.isOn(), false);
        }
        // The clicked view is passed along so onPowerOnClick and onPowerOffClick can hand it to
        // sendPowerCommand as the matching button.
        onButton.setOnClickListener((View v) -> onPowerOnClick(onButton, offButton, v));
        offButton.setOnClickListener((View v) -> onPowerOffClick(onButton, offButton, v));
    }

    /**
     * Each change disables the group and starts the matching mode service; radioEnabled stays
     * false while onReceiveResult flips the selection back, so that flip sends nothing.
     */
    private void onSegmentChanged(RadioGroup parentView, int checkedId) {
        if (checkedId == R.id.radiobutton_settingsradio_left) {
            if (radioEnabled) {
                findViewById(R.id.segmentedgroup_settingsradio).setEnabled(false);
                sendComfortMode();
            }
        } else if (checkedId == R.id.radiobutton_settingsradio_right) {
            if (radioEnabled) {
                findViewById(R.id.segmentedgroup_settingsradio).setEnabled(false);
                sendEcoMode();
            }
        }
    }

    private void showStandardLayout() {
        findViewById(R.id.normalLayout).setVisibility(View.VISIBLE);
        // The usage label is hidden and the usage alert copy shown in its place for plain
        // switchable devices.
        findViewById(R.id.usageLabel).setVisibility(View.GONE);
        findViewById(R.id.usageAlert).setVisibility(View.VISIBLE);
        findViewById(R.id.lyGeolocation).setVisibility(View.VISIBLE);
        findViewById(R.id.lyTimer).setVisibility(View.VISIBLE);
        findViewById(R.id.powerButton).setVisibility(View.VISIBLE);
        findViewById(R.id.offButton).setVisibility(View.VISIBLE);
        findViewById(R.id.lyTrigger).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the size of the list that loadTriggers returned as the trigger count.
     */
    private void updateTriggerBadge(ArrayList listSize){
        setTriggerCount(listSize.size(), R.id.lyTrigger);
    }

    private void showSensorLayout() {
        // Every alert of the sensor is marked armed and saved each time the sensor layout is
        // built.
        for (Alert alert : subdevice.alerts) {
            alert.armed = true;
            alert.update();
        }

        findViewById(R.id.lyTimer).setVisibility(View.GONE);
        findViewById(R.id.lyAlerts).setVisibility(View.VISIBLE);
        findViewById(R.id.sensorsLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.powerButton).setVisibility(View.GONE);
        findViewById(R.id.offButton).setVisibility(View.GONE);

        // Shows the newest alerts page (offset 0) first; loadSubdevice then fetches the alerts and
        // refreshes their text.
        showAlertsGraph(View.GONE, 0);
        loadSubdevice();
        updateAlertsText();
    }

    private void updateTriggerCountFromDb(String errMsg){
        // Fallback after a failed trigger load: counts the local rules whose target is the whole
        // device (-1).
        int size = TriggerRule.findByTarget(subdevice.deviceId, -1).size();
        setTriggerCount(size, R.id.lyTrigger);
    }

    /**
     * Sizes the radiator block to 192dp and matches the normal layout's height to it, then builds
     * a half-degree slider from min to 30. Every change redraws the thumb and the gauge; a touch
     * cancels any pending send and its release schedules one after 3000 ms.
     */
    private void setupRadiatorSlider(){
        float density = getResources().getDisplayMetrics().density;

        RelativeLayout.LayoutParams layoutRadiatorParam = (RelativeLayout.LayoutParams) findViewById(R.id.layoutRadiator).getLayoutParams();
        layoutRadiatorParam.height = (int) (192 * density + 0.5f);
        findViewById(R.id.layoutRadiator).setLayoutParams(layoutRadiatorParam);

        RelativeLayout.LayoutParams impactRadiatorParam = (RelativeLayout.LayoutParams) findViewById(R.id.normalLayout).getLayoutParams();
        impactRadiatorParam.height = layoutRadiatorParam.height;
        findViewById(R.id.normalLayout).setLayoutParams(impactRadiatorParam);


        int max = getMaxTemperature();
        final int min = getMinTemperature();

        temperatureSeekBar = (SeekBar) findViewById(R.id.seekTemperature);
        temperatureSeekBar.setMax((int) ((max - min) / 0.5f));
        temperatureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // buildThumb returns min + progress * 0.5, so the gauge shows the temperature and
                // not the raw step.
                float toValue = buildThumb(progress, min);
                animateTargetValue(toValue, min, max);
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                temperatureHandler.removeCallbacks(sendTemperatureTask);
                temperatureTracking = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                temperatureHandler.postDelayed(sendTemperatureTask, 3000); // 3 seconds
                temperatureTracking = true;
            }
        });

        // Progress 1 means min + 0.5 degrees, for example 12.5 for an etrv; if it differs from the
        // current progress the listener runs and draws the first thumb.
        temperatureSeekBar.setProgress(1);
    }

    /**
     * Asks before changing the structure status; the dialog message is the status string followed
     * by the mode label, and OK passes that label to applyNestStatus.
     */
    private void confirmNestAway(final String mode){
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        String confirmation = getResources().getString(R.string.confirmation_popup);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alertDialog.setTitle(Html.fromHtml("<b>" + confirmation + "</b>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            alertDialog.setTitle(Html.fromHtml("<b>" + confirmation + "</b>"));
        }

        alertDialog.setMessage(getResources().getString(R.string.nest_update_status) + " " + mode);
        alertDialog.setPositiveButton("CONFIRM", null);

        alertDialog.setNegativeButton("Cancel", null);

        alertDialog.setPositiveButton("OK", (dialog, which) -> onNestConfirmed(mode, dialog, which));
        alertDialog.setNegativeButton("Cancel", (dialog, which) -> dismissDialog(dialog, which));

        final AlertDialog alert = alertDialog.create();
        // The buttons are coloured in the show listener because they only exist once the dialog is
        // shown.
        alert.setOnShowListener((dialog) -> styleDialogButtons(alert, dialog));
        alert.show();
    }

    private void onHomeClick(View v) { confirmNestAway("Home"); }

    /**
     * Shows the thermostat rows, relabels the timers row as programmes, and sets up the boiler
     * icon, slider and comfort/eco group.
     */
    private void showThermostatLayout() {
        findViewById(R.id.thermostatLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutRadiator).setVisibility(View.VISIBLE);
        findViewById(R.id.lyComfortEcoMode).setVisibility(View.VISIBLE);
        findViewById(R.id.lyThermostatSettings).setVisibility(View.VISIBLE);
        findViewById(R.id.lyRadiator).setVisibility(View.VISIBLE);
        findViewById(R.id.radiatorSeparator).setVisibility(View.GONE);
        findViewById(R.id.lyGeolocation).setVisibility(View.VISIBLE);
        findViewById(R.id.lyTimer).setVisibility(View.VISIBLE);
        findViewById(R.id.powerButton).setVisibility(View.VISIBLE);
        findViewById(R.id.offButton).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.timersText)).setText(R.string.programmes);
        ((TextView) findViewById(R.id.timersHint)).setText(R.string.programmes_hint);

        findViewById(R.id.lyTrigger).setVisibility(View.VISIBLE);
        updateBoilerIndicator();
        setupRadiatorSlider();
        setupSegmentedGroup();
    }

    /*
     * Snaps a dimmer slider value to its step
     */
    public static int roundDimmerStep(int value) {
        // Steps: below 5 gives 0, 5 to 14 gives 10, 15 to 30 gives 20, 31 to 50 gives 40, 51 to 70
        // gives 60 and anything higher gives 80; each result maps to itself, so snapping a step
        // again leaves it unchanged.
        if (value < 5) {
            return 0;
        }
        if (value < 15) {
            return 10;
        } else if (value <= 30) {
            return 20;
        } else if (value <= 50) {
            return 40;
        } else if (value <= 70) {
            return 60;
        } else {
            return 80;
        }
    }

    private void onAwayClick(View v) { confirmNestAway("Away"); }

    /**
     * Only the labels Home and Away send a request; any other text does nothing.
     */
    private void applyNestStatus(String mode) {
        if (mode.equals("Home")) {
            sendHome();
        } else if (mode.equals("Away")) {
            sendAway();
        }
    }

    private void onHvacOnClick(View v) {
        // Taps are ignored while a request is showing progress or while the thermostat is locked.
        if (hvacOnButton.isLoading() || nestThermostat.isLocked) {
            return;
        }
        hvacOnButton.showProgress();

        // If 'off' mode => set on, and vice versa
        boolean isOffMode = nestThermostat.hvacMode.equals("off");
        // Off switches to heat; every other mode, eco included, switches to off.
        String url = isOffMode ? "/nest_thermostats/set_hvac_mode_heat" : "/nest_thermostats/set_hvac_mode_off";
        sendHvacMode(url);
    }

    private void onEcoClick(View v) {
        if (ecoSwitchButton.isLoading() || nestThermostat.isLocked) {
            return;
        }
        ecoSwitchButton.showProgress();
        boolean isNotEcoMode = !nestThermostat.hvacMode.equals("eco");
        // Any mode other than eco switches to eco, and eco switches back to heat.
        String url = isNotEcoMode ? "/nest_thermostats/set_hvac_mode_eco" : "/nest_thermostats/set_hvac_mode_heat";
        sendHvacMode(url);
    }

    private void ignoreError(String errMsg){}

    /**
     * Resets the shared sections to hidden before setupView shows the ones for the device type;
     * the radiator separator starts visible and the radiator layouts hide it.
     */
    private void hideAllLayouts() {
        findViewById(R.id.normalLayout).setVisibility(View.GONE);
        findViewById(R.id.dimmerLayout).setVisibility(View.GONE);
        findViewById(R.id.fourgangLayout).setVisibility(View.GONE);
        findViewById(R.id.thermostatLayout).setVisibility(View.GONE);
        findViewById(R.id.lyGeolocation).setVisibility(View.GONE);
        findViewById(R.id.lyTimer).setVisibility(View.GONE);
        findViewById(R.id.lyIFTT).setVisibility(View.GONE);
        findViewById(R.id.lyPercentage).setVisibility(View.GONE);
        findViewById(R.id.lyComfortEcoMode).setVisibility(View.GONE);
        findViewById(R.id.lyThermostatSettings).setVisibility(View.GONE);
        findViewById(R.id.powerButton).setVisibility(View.GONE);
        findViewById(R.id.offButton).setVisibility(View.GONE);
        findViewById(R.id.radiatorSeparator).setVisibility(View.VISIBLE);
    }

    /**
     * Sets the page title and starts the poll loop only on page 0 of the usage pager while the
     * overall usage variant is shown; every other page stops it. Exceptions are printed and
     * dropped.
     */
    private void updatePageTitle(TextView textView, int position){
        try {
            String title;
            boolean shouldPoll = false;
            if ("thermostat".equals(subdevice.deviceType)) {
                switch (position) {
                    case 0:
                        title = "Temperature";
                        textView.setText(title);
                        break;
                    case 1:
                        title = "Humidity";
                        textView.setText(title);
                        break;
                    case 2:
                        title = "Motion";
                        textView.setText(title);
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        title = "Overall";
                        textView.setText(title);
                        shouldPoll = showOverallUsage;
                        break;
                    case 1:
                        title = "Usage";
                        textView.setText(title);
                        break;
                    case 2:
                        title = "Costs";
                        textView.setText(title);
                        break;
                }
            }

            if (shouldPoll) {
                polling = true;
                // Removing pending runs before posting keeps two copies of pollTask from
                // rescheduling themselves at the same time.
                pollHandler.removeCallbacks(pollTask);
                pollHandler.post(pollTask);
            } else {
                polling = false;
                pollHandler.removeCallbacks(pollTask);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorBanner(String message){
        showConnectionBanner(message, false);
    }

    /**
     * A nest thermostat uses the two-line title with its structure; everything else, including
     * nest mode before a thermostat is loaded, uses the device title.
     */
    private void showDefaultTitle() {
        if (nestMode && nestThermostat != null) {
            styleNestTitle();
        } else {
            styleDeviceTitle();
        }
    }

    /**
     * Both buttons are disabled until a result arrives. Thermostats are switched with operating
     * mode 0 through the service, whose results re-enable them; other types send power off for the
     * whole device (-1).
     */
    private void onPowerOffClick(SwitchButton onButton, SwitchButton offButton, View v){
        onButton.setEnabled(false);
        offButton.setEnabled(false);
        offButton.showProgress();
        if (subdevice.deviceType.equals("thermostat")) {
            sendOperatingMode(subdevice.deviceId, 0);
        } else {
            sendPowerCommand(subdevice.rowId, onButton, v, -1, false);
        }
    }

    /**
     * The text is always updated; if a slide is already running, no new one starts. The banner
     * slides down over 100 ms and, with autoHide, slides back up after 4000 ms; without it, it
     * stays until hideGreyOut removes it.
     */
    private void showConnectionBanner(String text, boolean autoHide) {
        connectionFailView.setText(text);

        if (animatingBanner) {
            return;
        }

        // Starts one banner height above its resting place and slides down to it.
        TranslateAnimation transition = new TranslateAnimation(
                0, 0, -connectionFailView.getHeight(), 0);

        connectionFailView.setVisibility(View.VISIBLE);

        Animation.AnimationListener hideAnimListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animatingBanner = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatingBanner = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        };

        transition.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animatingBanner = true;
            }

            private void hide(Animation.AnimationListener listener) {
                TranslateAnimation outTransition = new TranslateAnimation(
                        0, 0, 0, -connectionFailView.getHeight());
                outTransition.setAnimationListener(listener);
                outTransition.setDuration(100);
                outTransition.setInterpolator(new AccelerateInterpolator(0.6f));
                connectionFailView.startAnimation(outTransition);
                // GONE is set right after the slide-out starts; hideAnimListener sets
                // animatingBanner while that slide runs.
                connectionFailView.setVisibility(View.GONE);
                animatingBanner = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (autoHide) {
                    connectionFailView.postDelayed(() -> hide(hideAnimListener), 4000);
                } else {
                    animatingBanner = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        transition.setDuration(100);
        transition.setInterpolator(new AccelerateInterpolator(0.6f));
        connectionFailView.startAnimation(transition);
    }

    /**
     * Uses an 11dp top margin and no bottom margin, and cuts structure names longer than 30
     * characters to 27 plus three dots.
     */
    private void styleNestTitle() {
        TextView title = findViewById(R.id.nest_title_tv);
        TextView structureName = findViewById(R.id.structure_title_tv);

        float density = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams titleLayoutParam = (RelativeLayout.LayoutParams) title.getLayoutParams();
        titleLayoutParam.setMargins(titleLayoutParam.leftMargin, (int) (11 * density + 0.5f), titleLayoutParam.rightMargin, 0);
        title.setLayoutParams(titleLayoutParam);

        structureName.setVisibility(View.VISIBLE);
        title.setText(nestThermostat.name);

        String structure = nestThermostat.structureName;
        structureName.setText(structure.length() > 30 ? structure.substring(0, 27) + "..." : structure);

        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this));
        structureName.setTypeface(FontLoader.load("fonts/Sansation_Light.ttf", this));
    }

    /**
     * Mirror of onPowerOffClick: thermostats get operating mode 1, other types send power on for
     * the whole device.
     */
    private void onPowerOnClick(SwitchButton onButton, SwitchButton offButton, View v){
        onButton.setEnabled(false);
        offButton.setEnabled(false);
        onButton.showProgress();
        if (subdevice.deviceType.equals("thermostat")) {
            sendOperatingMode(subdevice.deviceId, 1);
        } else {
            sendPowerCommand(subdevice.rowId, v, offButton, -1, true);
        }
    }
    /**
     * Uses 17dp margins and 19sp text, and hides the structure line with INVISIBLE so the title
     * block keeps its height.
     */
    private void styleDeviceTitle() {
        TextView title = findViewById(R.id.nest_title_tv);
        TextView structureName = findViewById(R.id.structure_title_tv);

        float density = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams titleLayoutParam = (RelativeLayout.LayoutParams) title.getLayoutParams();
        titleLayoutParam.setMargins(titleLayoutParam.leftMargin, (int) (17 * density + 0.5f), titleLayoutParam.rightMargin, (int) (17 * density + 0.5f));
        title.setLayoutParams(titleLayoutParam);
        title.setText(subdevice.name.replace("\u00e2\u009a\u00a0", "\u26a0"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        title.setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this));
        structureName.setVisibility(View.INVISIBLE);
    }

    /**
     * Counts come from the locally stored TriggerRule rows: one count for the whole device on
     * switchable types except fourgang, whose socket list is redrawn instead, and one count for
     * each click event on clickers.
     */
    private void updateTriggerCounts(ArrayList triggers){
        if (subdevice.isSwitchable()) {
            /*
             * No IFTT count for fourgang
             */
            if (!subdevice.deviceType.equals("fourgang")) {
                int triggerCount = TriggerRule.findByTarget(subdevice.deviceId, -1).size();
                setTriggerCount(triggerCount, R.id.lyTrigger);
            }

            /*
             * Refreshes the fourgang list.
             */
            if (subdevice.deviceType.equals("fourgang")) {
                refreshFourgangList();
            }
        }
        if (subdevice.deviceType.equals("clicker")) {
            int shortClick = TriggerRule.findByTriggeringAndEvent(subdevice.deviceId, EventType.SHORT_CLICK.getKey()).size();
            setTriggerCount(shortClick, R.id.lySingleClick);

            int doubleClick = TriggerRule.findByTriggeringAndEvent(subdevice.deviceId, EventType.DOUBLE_CLICK.getKey()).size();
            setTriggerCount(doubleClick, R.id.lyDoubleClick);

            int longClick = TriggerRule.findByTriggeringAndEvent(subdevice.deviceId, EventType.LONG_PRESS.getKey()).size();
            setTriggerCount(longClick, R.id.lyLongClick);
        }
    }

    /**
     * Draws the slider thumb for the value min + progress * 0.5 and returns that value; for
     * example progress 18 with min 12 gives 21.
     */
    private float buildThumb(int progress, int min){
        float current = progress * 0.5f + min;

        // base colour of the range and its change per degree
        float r0;
        float g0;
        float b0;
        float rStep;
        float gStep;
        float bStep;
        float frac;

        // Below 21 the colour starts at (49, 194, 248) and moves per degree above min: 16.5 with
        // min 12 gives frac 4.5 and the colour (135, 156, 209). From 21 upward it starts at (221,
        // 118, 171) with frac counted from 21, so 30 gives (245, 34, 55).
        if (current < 21) {
            // from the minimum up to 21 degrees
            r0 = 49;
            g0 = 194;
            b0 = 248;
            rStep = 19.11111f;
            gStep = -8.444445f;
            bStep = -8.555555f;
            frac = current - min;
        } else {
            // from 21 degrees upwards
            r0 = 221;
            g0 = 118;
            b0 = 171;
            rStep = 2.7f;
            gStep = -9.3f;
            bStep = -12.8f;
            frac = current - 21;
        }

        int color = Color.rgb((int) (r0 + rStep * frac), (int) (g0 + gStep * frac), (int) (b0 + bStep * frac));
        Bitmap buffer = BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress);
        Bitmap bmpTemp = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpTemp);
        Paint paint = new Paint();
        // The icon's channels are multiplied by the colour and 1 is added, tinting the thumb to
        // match the temperature.
        LightingColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        canvas.drawBitmap(buffer, 0, 0, paint);
        int font_thumb = getResources().getDimensionPixelSize(R.dimen.font_thumb);
        int thumb_top = getResources().getDimensionPixelSize(R.dimen.thumb_top);
        int thumb_radius = getResources().getDimensionPixelSize(R.dimen.thumb_radius);
        float x = current;
        // The label is truncated, so 21.5 shows as 21.
        String text = Integer.toString((int) x);
        int xPos;
        int yPos;
        Paint paintText = new Paint();
        Typeface typeface = Typeface.DEFAULT_BOLD;
        paintText.setTypeface(typeface);
        paintText.setTextSize(font_thumb);
        paintText.setColor(color);
        xPos = (int) (paintText.measureText(text));
        // Centres the text vertically on the bitmap and then raises it by thumb_top, the same
        // offset used for the circle.
        yPos = (int) ((canvas.getHeight() / 2) - ((paintText.descent() + paintText.ascent()) / 2)) - thumb_top;

        Paint paintCircle = new Paint();
        Rect circleBounds = new Rect();
        paintText.getTextBounds(text, 0, text.length(), circleBounds);

        paintCircle.setColor(Color.WHITE);
        paintCircle.setAntiAlias(true);

        // Only the exact value 21 uses half of thumb_radius in the circle size, which gives a
        // larger white circle at that value.
        if (x == 21) {
            canvas.drawCircle(bmpTemp.getWidth() / 2, ((bmpTemp.getHeight() / 2) - thumb_top), circleBounds.width() - thumb_radius / 2, paintCircle);
        } else {
            canvas.drawCircle(bmpTemp.getWidth() / 2, ((bmpTemp.getHeight() / 2) - thumb_top), circleBounds.width() - thumb_radius, paintCircle);
        }

        // Centres the text horizontally by using half the space left beside its measured width.
        canvas.drawText(text, (bmpTemp.getWidth() - xPos) / 2, yPos, paintText);
        StateListDrawable thumb = new StateListDrawable();
        thumb.addState(new int[]{}, new BitmapDrawable(getResources(), bmpTemp));
        temperatureSeekBar.setThumb(thumb);

        return x;
    }

    /**
     * The overlay takes the height of the home/away row and is made clickable so it catches taps
     * meant for the buttons beneath; the radiator grey-out follows the same flag.
     */
    private void setHomeAwayGreyOut(boolean visibility) {
        View greyOut = findViewById(R.id.lyHomeAwayGreyOut);

        greyOut.setVisibility(visibility ? View.VISIBLE : View.GONE);

        if (visibility) {
            RelativeLayout.LayoutParams greyOutParam = (RelativeLayout.LayoutParams) greyOut.getLayoutParams();
            // getHeight returns 0 before the row has been laid out, so the overlay only matches
            // the row after a layout pass.
            greyOutParam.height = findViewById(R.id.lyHomeAway).getHeight();
            greyOut.setLayoutParams(greyOutParam);
            greyOut.requestLayout();
        }

        greyOut.setClickable(visibility);
        greyOut.setFocusable(visibility);

        setRadiatorGreyOut(visibility);
    }

    private static void ignoreMessage(String msg){}

    /**
     * Float.valueOf throws if the stored average is not numeric; in handleUsageResponse that ends
     * in the error dialog.
     */
    private void setAverageUsage(TextView usageAverage) {
        if (usageAverage != null) {
            String fromValue = String.valueOf(subdevice.averageUsageToday);
            usageAverage.setText(fromValue);

            animateAverage(Float.valueOf(subdevice.averageUsageToday), 1, 100);
        }
    }

    /**
     * The flag passed in counts only when there is no thermostat, or when the thermostat is
     * unlocked and in heat mode.
     */
    private void setRadiatorGreyOut(boolean visibility) {
        if (nestThermostat != null) {
            /* The radiator is greyed out if the mode is locked, or if it is not in 'heat' mode */
            visibility = nestThermostat.isLocked || !nestThermostat.hvacMode.equals("heat") ? true : visibility;
        }

        View radiatorGreyOut = findViewById(R.id.lyRadiatorGreyOut);
        radiatorGreyOut.setVisibility(visibility ? View.VISIBLE : View.GONE);

        radiatorGreyOut.setClickable(visibility);
        radiatorGreyOut.setFocusable(visibility);
    }

    /**
     * Only nest mode reacts. A true state checks the gateway; a false state shows the not-found
     * banner and fetches again at once.
     */
    private void applyConnectionState(boolean state){
        if (nestMode) {
            if (state) {
                refreshGateway();
            } else {
                showErrorBanner(getResources().getString(R.string.device_not_found_1) + " " +
                        "<b>" + getResources().getString(R.string.device_not_found_2) + "</b> " +
                        getResources().getString(R.string.device_not_found_3));
                refreshData();
            }
        }
    }

    /**
     * The text null shows updating and hides the unit label; any other value is shown and must
     * parse as a float for the gauge.
     */
    private void setCurrentTemperature(TextView currentTemperature, int rangeStart, int rangeEnd, String currentUnits) {
        if (currentTemperature != null) {
            if (currentUnits.equals("null")) {
                findViewById(R.id.kmwAverage).setVisibility(View.GONE);
                currentTemperature.setText("updating...");
            } else {
                findViewById(R.id.kmwAverage).setVisibility(View.VISIBLE);
                currentTemperature.setText(currentUnits);

                animateAverage(Float.valueOf(currentUnits), rangeStart, rangeEnd);
            }
        }
    }

    private void onAwayResponse(String s) {
        ApiResponse response = new ApiResponse(s);
        if (response.hasError()) {
            new MessageDialog(this, response.message).show();
        } else {
            try {
                // This reply carries structure_status, while the fetch reply carries the same
                // value under structure_away.
                nestThermostat.structureStatus = response.dataObject.getString("structure_status");
                nestThermostat.update();
                updateHomeAwayButtons();
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
    }

    private void setCurrentUsage(ApiResponse response, TextView usageCurrent) throws JSONException {
        if (usageCurrent != null) {
            // A device that is off shows 0 regardless of the last reading; with power_state 1 and
            // last_data_instant 240 it shows 240, drawn on the target gauge.
            int value = response.dataObject.getInt("power_state") == 1 ? response.dataObject.getInt("last_data_instant") : 0;
            subdevice.currentKwh = String.valueOf(value);
            usageCurrent.setText(String.valueOf(value));
            animateTargetValue(value, 1, 100);
        }
    }

    private void showServerError(){
        MessageDialog errorDialog = new MessageDialog(this, getString(R.string.server_error));
        errorDialog.show();
    }

    /**
     * Eco mode shows the set-by-nest text in the main colour; otherwise the eco-off text in grey.
     */
    private void updateEcoHint(boolean isEcoMode) {
        TextView ecoHint = (TextView) findViewById(R.id.ecoHint);
        ecoHint.setTextColor(getResources().getColor(
                isEcoMode ? R.color.main_colour : R.color.gray));
        ecoHint.setText(isEcoMode ? getResources().getString(R.string.eco_mode_set_by_nest) : getResources().getString(R.string.eco_mode_off));
    }

    /**
     * Ends the first-load phase: later fetches show no dialog and skip the usage history, and
     * polling may run again.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        showLoading = false;
        requestPending = false;
    }

    private void saveUsageArray(JSONArray response){
        // The alerts are applied to a copy read from the database by device id; JSON and date
        // parse failures leave the alert text as it was.
        Device2 subdevice = DeviceDao.getDeviceByDeviceId(this.subdevice.deviceId);
        try {
            AlertTrigger.applyAlerts(subdevice, response);
            updateAlertsText();
        } catch (JSONException e) {
        } catch (ParseException e) {
        }
    }

    private void updateEcoButtonsAndHint(boolean isHeatingMode){
        // Both switches follow the same flag here, unlike updateEcoButtons, which reads the eco
        // state from the saved mode.
        ecoSwitchButton.setOn(true);
        ecoSwitchButton.setOn(false);
        hvacOnButton.setOn(true);
        setSwitchState(ecoSwitchButton, isHeatingMode);
        setSwitchState(hvacOnButton, isHeatingMode);
        updateEcoHint(isHeatingMode);
    }

    /**
     * The device is read from the database by row id, and both callbacks get that copy, which
     * onSwitchResponse later makes the screen's device.
     */
    public void sendPowerCommand(long rowId, View onButton, View offButton, int subdeviceNumber, boolean powerOn) {
        System.out.println("In power function");
        setProgressBarIndeterminateVisibility(true);
        Device2 device = DeviceDao.getDeviceById(rowId);
        ApiResponse.sendPowerCommand(device, subdeviceNumber, powerOn,
                s -> onSwitchResponse(offButton, device, subdeviceNumber, onButton, powerOn, s),
                t_ -> onSwitchError(offButton, device, subdeviceNumber, onButton, t_));
    }

    /**
     * Re-reads the shown device and redraws what may have changed elsewhere. In nest mode a
     * missing thermostat closes the screen. For devices it syncs power buttons, alert text, name,
     * timer and trigger counts, title and gateway banner.
     */
    public void refreshDeviceState() {
        if (nestMode) {
            Thermostat current = nestThermostat;
            if (current == null) {
                return;
            }
            nestThermostat = NestDao.findDeviceByNestId(current.thermostatId);
            if (nestThermostat == null) {
                onBackPressed();
                return;
            }
            ((TextView) findViewById(R.id.deviceName)).setText(nestThermostat.name);
            return;
        }

        if (subdevice == null) {
            return;
        }
        subdevice = DeviceDao.getDeviceByDeviceId(subdevice.deviceId);
        if (subdevice == null) {
            return;
        }

        // Monitor, legacy, fourgang, dimmer, light and double_light devices keep their buttons as
        // they are; the other types get them from the stored power state.
        if (!subdevice.deviceType.equals("monitor") && !subdevice.deviceType.equals("legacy") && !subdevice.deviceType.equals("fourgang")
                && !subdevice.deviceType.equals("dimmer") && !subdevice.deviceType.equals("light") && !subdevice.deviceType.equals("double_light")) {
            ((SwitchButton) findViewById(R.id.powerButton)).setOn(subdevice.isOn());
            ((SwitchButton) findViewById(R.id.offButton)).setOn(!subdevice.isOn());
        }

        if (subdevice.deviceType.equals("motion") || subdevice.deviceType.equals("open")) {
            updateAlertsText();
        }

        ((TextView) findViewById(R.id.deviceName)).setText(subdevice.name.replace("\u00e2\u009a\u00a0", "\u26a0"));
        getSupportActionBar().setTitle(subdevice.name);

        // A device that follows a thermostat shows its overrides count in the timer row instead of
        // timers and triggers.
        if (!subdevice.hasNestThermostatId() && !subdevice.hasBrandThermostat()) {
            DeviceRequests.loadTriggers(subdevice.deviceId, subdevice.deviceType,
                    triggers -> updateTriggerCounts(triggers),
                    msg -> ignoreMessage(msg));
            ((TextView) findViewById(R.id.numberTimer)).setText(String.valueOf(subdevice.timers.size()));
        } else {
            updateTimerCount();
        }

        showDefaultTitle();

        // Every type except wifiplug checks its gateway for the offline banner.
        if (!subdevice.deviceType.equals("wifiplug")) {
            refreshGateway();
        }
    }

    /**
     * The stored level, or 0 when it is null or empty, is set before the maximum: with the default
     * maximum of 100 it is kept, and then setMax(80) pulls any higher value down to 80. While
     * dragging, each change snaps to a step, shows step + 20, saves the level, and the send
     * follows 10 ms after release.
     */
    public void setupDimmerSlider() {
        String level = subdevice.targetLightLevel;
        int round = Math.round(Float.parseFloat(level == null || level.isEmpty() ? "0" : level));

        SeekBar percentageSlider = (SeekBar) findViewById(R.id.seekbar_percentageslider);
        percentageSlider.setProgress(round);
        percentageSlider.setMax(80);
        ((TextView) findViewById(R.id.textview_dimmer_percentage))
                .setText(String.format(Locale.getDefault(), "%d", round));

        percentageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                int step = roundDimmerStep(progress);
                // Progress 37 snaps to 40 and shows level 60; the top step 80 gives 100.
                int newLevel = step + 20;
                animateTargetValue(newLevel, 0, 100);
                // Setting the snapped step calls this listener again, and since a step snaps to
                // itself the second pass changes nothing.
                sb.setProgress(step);
                subdevice.targetLightLevel = "" + newLevel;
                DeviceDao.updateDevice(subdevice);
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                dimmerHandler.removeCallbacks(sendDimmerTask);
                dimmerTracking = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                dimmerHandler.postDelayed(sendDimmerTask, 10);
                dimmerTracking = true;
            }
        });

        // The level loaded from the device may move the slider after this setup.
        DeviceRequests.loadDimmerLevel(this, subdevice, percentageSlider);
        animateTargetValue(round, 0, 100);
    }

    /**
     * Hides the grey overlay and, if the connection banner is showing, slides it out over 100 ms.
     */
    public void hideGreyOut() {
        findViewById(R.id.greyOut).setVisibility(View.INVISIBLE);

        if (connectionFailView.getVisibility() == View.VISIBLE) {
            TranslateAnimation outTransition = new TranslateAnimation(
                    0, 0, 0, -connectionFailView.getHeight());
            outTransition.setDuration(100);
            outTransition.setInterpolator(new AccelerateInterpolator(0.6f));
            connectionFailView.startAnimation(outTransition);
            connectionFailView.setVisibility(View.GONE);
        }
    }

    public void updateAlertsText() {
        // Only the first alert trigger is shown. A disabled trigger or no trigger at all shows the
        // hint; otherwise the text lists Always, or the seven weekday letters coloured by activity
        // followed by the start and end time.
        if (!subdevice.triggers.isEmpty()) {
            AlertTrigger alertTrigger = subdevice.triggers.get(0);
            if (!alertTrigger.enabled) {
                findViewById(R.id.alertsHint).setVisibility(View.VISIBLE);
                findViewById(R.id.receivingText).setVisibility(View.GONE);
                return;
            }

            findViewById(R.id.alertsHint).setVisibility(View.GONE);
            findViewById(R.id.receivingText).setVisibility(View.VISIBLE);

            Typeface typeface = FontLoader.load("fonts/Sansation_Regular.ttf", this);
            ((TextView) findViewById(R.id.receivingText)).setTypeface(typeface);

            String text;
            if (alertTrigger.isAlwaysOn()) {
                text = "Receiving alerts:" + " Always";
            } else {
                text = "Receiving alerts:"
                        + dayLabelHtml("M", alertTrigger.monday)
                        + dayLabelHtml("T", alertTrigger.tuesday)
                        + dayLabelHtml("W", alertTrigger.wednesday)
                        + dayLabelHtml("T", alertTrigger.thursday)
                        + dayLabelHtml("F", alertTrigger.friday)
                        + dayLabelHtml("S", alertTrigger.saturday)
                        + dayLabelHtml("S", alertTrigger.sunday)
                        + "&#160;&#160;&#160;<font color=\"#c5c5c5\">|</font>"
                        + "&#160;&#160;&#160;<font color=\"#3FAD2A\">" + alertTrigger.startTime + " - " + alertTrigger.endTime + "</font>";
            }
            ((TextView) findViewById(R.id.receivingText)).setText(Html.fromHtml(text));
        } else {
            findViewById(R.id.alertsHint).setVisibility(View.VISIBLE);
            findViewById(R.id.receivingText).setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Rebuilding the adapter makes the pager create its pages again with the new flag; page 1 is
     * selected and polling stops because it is not the overall page.
     */
    public void dailyUsage(View source) {
        showDailyUsage = true;
        pagerAdapter = new UsagePagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(1);
        polling = false;
        pollHandler.removeCallbacks(pollTask);
    }

    /**
     * Shows the optimise warm-up switch and sets it from the device.
     */
    public void updateOptimiseWarmUpSwitch() {
        findViewById(R.id.lyOptimiseWarmUp).setVisibility(View.VISIBLE);
        Switch optimiseWarmupSwitch = (Switch) findViewById(R.id.optimiseWarmupSwitch);
        optimiseWarmupSwitch.setChecked(subdevice.optimiseWarmUpSchedule);
    }

    public void hourlyUsage(View source) {
        showDailyUsage = false;
        pagerAdapter = new UsagePagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(1);
        polling = false;
        pollHandler.removeCallbacks(pollTask);
    }

    /**
     * Used for the etrv and, through showNestLayout, for nest mode; the follow views are set
     * before the slider is built.
     */
    public void showRadiatorLayout() {
        findViewById(R.id.layoutRadiator).setVisibility(View.VISIBLE);
        findViewById(R.id.lyRadiator).setVisibility(View.VISIBLE);
        findViewById(R.id.radiatorSeparator).setVisibility(View.GONE);
        findViewById(R.id.lyGeolocation).setVisibility(View.GONE);
        findViewById(R.id.lyTimer).setVisibility(View.VISIBLE);
        if (!nestMode) {
            findViewById(R.id.lyTrigger).setVisibility(View.VISIBLE);
        }
        updateNestFollowViews();
        setupRadiatorSlider();
    }

    /**
     * Page 2 is rebuilt with the kWh variant; monthlyCosts below selects the cost variant of the
     * same page.
     */
    public void kwhPercentage(View source) {
        showKwhCosts = true;
        pagerAdapter = new UsagePagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(2);
        polling = false;
        pollHandler.removeCallbacks(pollTask);
    }

    /**
     * graphData holds the line at index 0, labels at 1, maximum and minimum at 2 and 3 and hourly
     * alert flags at 4. The Y range is built from those two numbers, and the X range is 0 to 16.
     */
    public void showAlertsGraph(int dataPoints, int offset) {
        ArrayList<Object> graphData = subdevice.buildDailyChart(dataPoints, offset);
        LineGraph graph = (LineGraph) findViewById(R.id.graphAlerts);
        graph.removeAllLines();
        double maxValue = (Double) graphData.get(2);
        double minValue = (Double) graphData.get(3);

        Line lineSet = (Line) graphData.get(0);

        graph.addLine(lineSet);
        float minGraph = (float) minValue;
        graph.setRangeY((float) maxValue - minGraph - 4, minGraph + 4);
        graph.setRangeX(0, 16.0f);
        graph.setLineToFill(0);

        ArrayList<String> labels = (ArrayList<String>) graphData.get(1);
        ArrayList<String> hourlyAlerts = (ArrayList<String>) graphData.get(4);

        if (labels.isEmpty() || hourlyAlerts.isEmpty()) {
            return;
        }

        // Once both lists are non-empty, eight slots are filled; a slot past the last label gets
        // an empty label.
        for (int i = 0; i < 8; ++i) {
            String label = i < labels.size() ? labels.get(i) : "";
            ((TextView) findViewById(getResources().getIdentifier("hour" + (i + 1) + "Text", "id", getPackageName()))).setText(label);

            // This reads eight entries, so hourlyAlerts must hold at least eight once it is
            // non-empty.
            String alerts = hourlyAlerts.get(i);
            if (alerts.equals("1")) {
                ((TextView) findViewById(getResources().getIdentifier("hour" + (i + 1) + "Alert", "id", getPackageName()))).setText("Alert");
            }
            ((TextView) findViewById(getResources().getIdentifier("hour" + (i + 1) + "Alerts", "id", getPackageName()))).setText(hourlyAlerts.get(i));
        }

        // Offset 0, the newest page, has only a left arrow to offset -1; offset -1 has both
        // arrows; offset -2, the oldest, has only a right arrow back to -1.
        if (offset == 0) {
            findViewById(R.id.rightArrow).setVisibility(View.GONE);
            findViewById(R.id.leftArrow).setVisibility(View.VISIBLE);
            findViewById(R.id.leftArrow).setOnClickListener((View v) -> hideAlertsFirstDefault(v));
        } else if (offset < 0 && offset > -2) {
            findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
            findViewById(R.id.rightArrow).setOnClickListener((View v) -> navigateAlertsForward(offset, v));
            findViewById(R.id.leftArrow).setVisibility(View.VISIBLE);
            findViewById(R.id.leftArrow).setOnClickListener((View v) -> navigateAlertsBack(offset, v));
        } else if (offset == -2) {
            findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
            findViewById(R.id.rightArrow).setOnClickListener((View v) -> navigateAlertsToEnd(v));
            findViewById(R.id.leftArrow).setVisibility(View.GONE);
        }
    }

    public void monthlyCosts(View source) {
        showKwhCosts = false;
        pagerAdapter = new UsagePagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(2);
        polling = false;
        pollHandler.removeCallbacks(pollTask);
    }

    /**
     * Shows the notifications row and sets the switch from the stored flag; taps go to
     * onClickToggleNotificationsSwitch.
     */
    public void updateNotificationsSwitch() {
        findViewById(R.id.lyToggleNotifications).setVisibility(View.VISIBLE);
        Switch toggleNotificationsSwitch = (Switch) findViewById(R.id.toggleNotificationsSwitch);
        toggleNotificationsSwitch.setChecked(subdevice.notificationsEnabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 comes from onClickFollow; the device is re-read through the selected id so
        // the follow views show the new link.
        if (requestCode == 101) {
            subdevice = DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId());
            updateNestFollowViews();
        }
    }

    /**
     * Switchable devices need at least one active device that can raise triggers; others need any
     * device at all to act on them. For a clicker the click event of the tapped row is passed on,
     * and for any other row the type stays empty.
     */
    public void onCLickTriggers(View v) {
        if (subdevice.isSwitchable()) {
            if (DeviceDao.getActiveDevices().isEmpty()) {
                MessageDialog errorDialog = new MessageDialog(this, "Your System currently does not have any devices that can generate triggers");
                errorDialog.show();
                return;
            }
        } else {
            if (DeviceDao.getAllDevices().isEmpty()) {
                MessageDialog errorDialog = new MessageDialog(this, "Your System currently does not have any devices that can take action on triggers");
                errorDialog.show();
                return;
            }
        }

        String clickerType = "";
        EventType event;
        if (v == findViewById(R.id.lySingleClick)) {
            event = EventType.SHORT_CLICK;
            clickerType = EventType.getKey(event);
        } else if (v == findViewById(R.id.lyDoubleClick)) {
            event = EventType.DOUBLE_CLICK;
            clickerType = EventType.getKey(event);
        } else if (v == findViewById(R.id.lyLongClick)) {
            event = EventType.LONG_PRESS;
            clickerType = EventType.getKey(event);
        }

        Intent intent = new Intent(this, GeneralPurposeTriggersList.class);
        intent.putExtra("deviceType", subdevice.deviceType);
        intent.putExtra("deviceId", subdevice.deviceId);
        intent.putExtra("deviceDBId", subdevice.rowId);
        intent.putExtra("clickerType", clickerType);
        startActivity(intent);
    }

    /**
     * The first alert trigger, if there is one, is passed along for editing; otherwise the screen
     * opens empty.
     */
    public void onClickAlertTrigger(View v) {
        Intent intent = new Intent(this, AlertTriggerNew.class);
        intent.putExtra("isFromDevice", true);
        if (!subdevice.triggers.isEmpty()) {
            intent.putExtra("alertTrigger", subdevice.triggers.get(0));
        }
        startActivity(intent);
    }

    /**
     * Toggles the favourite flag, the loaded field in nest mode and isFavourite otherwise, swaps
     * the icon and saves the change at once.
     */
    public void onClickFavourite(View v) {
        if (nestMode) {
            if (nestThermostat == null) {
                return;
            }

            if (nestThermostat.loaded) {
                nestThermostat.loaded = false;
                ((ImageView) findViewById(R.id.favouriteButton)).setImageResource(R.drawable.ic_favourite_off);
            } else {
                nestThermostat.loaded = true;
                ((ImageView) findViewById(R.id.favouriteButton)).setImageResource(R.drawable.ic_favourite_on);
            }
            nestThermostat.update();
        } else {
            if (subdevice == null) {
                return;
            }

            if (subdevice.isFavourite) {
                subdevice.isFavourite = false;
                ((ImageView) findViewById(R.id.favouriteButton)).setImageResource(R.drawable.ic_favourite_off);
            } else {
                subdevice.isFavourite = true;
                ((ImageView) findViewById(R.id.favouriteButton)).setImageResource(R.drawable.ic_favourite_on);
            }
            subdevice.saveToDatabase();
        }
    }

    /**
     * The current link goes along so the picker can show it; the result returns through
     * onActivityResult under request 101.
     */
    public void onClickFollow(View v) {
        Intent intent = new Intent(this, NestDevices.class);
        intent.putExtra("deviceId", subdevice.deviceId);

        if (subdevice.hasNestThermostatId() && nestThermostat != null) {
            intent.putExtra("originalNestDeviceId", nestThermostat.id);
        } else if (subdevice.hasBrandThermostat()) {
            intent.putExtra("originalGallatroThermostatDeviceId", subdevice.brandThermostatId);
        }

        startActivityForResult(intent, 101);
    }

    public void onClickGeolocation(View v) {
        openGeolocationDefault();
    }

    public void onClickOptimiseWarmUpSwitch(View v) {
        boolean OptimiseState = ((Switch) v).isChecked();

        // Sends the new switch state with a 10 second timeout and no retries; the local value is
        // saved only in handleOptimiseResponse.
        Request setOWU = ApiRequests.submit(this,
                "https://hub.example/api/v1/subdevices/update",
                new RequestParams()
                        .put("id", subdevice.deviceId)
                        .put("optimise_warm_up_schedule", OptimiseState),
                response -> handleOptimiseResponse(OptimiseState, response));
        setOWU.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        VolleyApplication.getInstance().getRequestQueue().add(setOWU);
    }

    public void onClickRename(View v){
        openRenameDefault();
    }

    public void onClickSettings(View v){
        openThermostatSettings();
    }

    public void onClickTimers(View v){
        openTimersDefault();
    }

    public void onClickToggleNotificationsSwitch(View v) {
        // Same request pattern as the warm-up switch, for the notifications flag.
        boolean enableNotifications = ((Switch) v).isChecked();

        Request setNotifications = ApiRequests.submit(this,
                "https://hub.example/api/v1/subdevices/update",
                new RequestParams()
                        .put("id", subdevice.deviceId)
                        .put("notifications_enabled", enableNotifications),
                response -> handleNotificationsResponse(enableNotifications, response));
        setNotifications.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        VolleyApplication.getInstance().getRequestQueue().add(setNotifications);
    }

    @Override
    public void scheduleRefresh() {}

    /**
     * The order matters: the mode and the device model have to be loaded, and mReceiver created,
     * before setupView builds sections that read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_device);

        Intent intent = getIntent();
        boolean nestDeviceFlag = intent.getBooleanExtra("nestDevice", false);
        if (nestDeviceFlag) {
            nestMode = true;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show BACK button

        AppPrefs preferences = VolleyApplication.getHelper();
        if (nestMode) {
            // Both modes look up the same selected id from the prefs, in a different table
            // depending on the mode.
            nestThermostat = NestDao.findDeviceById(preferences.getSelectedDeviceId());
            getSupportActionBar().setTitle(nestThermostat.name);
        } else {
            subdevice = DeviceDao.getDeviceById(preferences.getSelectedDeviceId());
            getSupportActionBar().setTitle(subdevice.name);
        }

        mReceiver = new ChangeNotifier(new Handler());
        setupView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        temperatureHandler.removeCallbacks(sendTemperatureTask);
        pollHandler.removeCallbacks(pollTask);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops bus events, sends a pending temperature at once instead of waiting out its delay,
     * stops polling and detaches from the service receiver; onResume undoes each step.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VolleyApplication.sharedHelper.unregister(this);
        temperatureHandler.removeCallbacks(sendTemperatureTask);
        sendPendingTemperature();
        pollHandler.removeCallbacks(pollTask);
        mReceiver.setListener(null);
    }

    /** A pushed change (power, timers, alerts, Nest): the screen shows the stored device again. */
    @Subscribe
    public void onSubdeviceEvent(SubdeviceEvent event) {
        refreshDeviceState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // In device mode the model is re-read before the refresh, since another screen may have
        // changed it.
        if (!nestMode) subdevice = DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId());
        refreshDeviceState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VolleyApplication.sharedHelper.register(this);
        // This first run fetches once; it keeps repeating only while polling is set.
        pollHandler.post(pollTask);
        // The device is re-read from the selected id before refreshDeviceState, which returns
        // early on a null device. In nest mode the id names a nest row, so there is no device.
        if (!nestMode) subdevice = DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId());
        mReceiver.setListener(this);
        refreshDeviceState();
    }

    /**
     * Builds the three usage pages: 0 is overall usage or overall costs, 1 is daily or hourly
     * usage and 2 is kWh or monthly costs, chosen by the activity's flags. Each view is added to
     * the container before its children are looked up through the activity.
     */
    public static class UsagePagerAdapter extends PagerAdapter {
        private Device device;
        private LayoutInflater inflater;

        public UsagePagerAdapter(Device context) {
            device = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Tracker tracker = ((VolleyApplication) device.getApplication()).getTracker();

            switch (position) {
                case 0:
                    return createOverallPage(container, tracker);
                case 1:
                    return createUsagePage(container, tracker);
                default:
                    return createCostsKwhPage(container, tracker);
            }
        }

        private View createCostsKwhPage(ViewGroup container, Tracker tracker) {
            View layout;
            // The two progress bars show the idle ratios in a 0 to 100 range, with the same ratios
            // as percent text.
            if (device.showKwhCosts) {
                tracker.send(new EventBuilder().setCategory("Views").setAction("KHW costs viewed").build());

                layout = inflater.inflate(R.layout.fragment_device_kwh_costs, container, false);
                container.addView(layout);


                ProgressBar todayProgressBar = (ProgressBar) device.findViewById(R.id.progressToday);
                todayProgressBar.setMax(100);
                todayProgressBar.setProgress(device.subdevice.getIdleRatioToday());

                ProgressBar monthProgressBar = (ProgressBar) device.findViewById(R.id.progressMonth);
                monthProgressBar.setMax(100);
                monthProgressBar.setProgress(device.subdevice.getIdleRatioMonth());

                TextView todayUsageText = (TextView) device.findViewById(R.id.todayUsageText);
                TextView monthUsageText = (TextView) device.findViewById(R.id.monthUsageText);

                TextView usageToday = (TextView) device.findViewById(R.id.usageToday);
                TextView usageMonth = (TextView) device.findViewById(R.id.usageMonth);

                todayUsageText.setText(device.subdevice.idleRatioToday + "%");
                monthUsageText.setText(device.subdevice.idleRatioMonth + "%");

                usageToday.setText(device.subdevice.totalUsageToday);
                usageMonth.setText(device.subdevice.totalUsageMonth);
            } else {
                tracker.send(new EventBuilder().setCategory("Views").setAction("Costs viewed").build());

                layout = inflater.inflate(R.layout.fragment_device_costs_costs, container, false);
                container.addView(layout);

                AppPrefs sessionManager = VolleyApplication.getHelper();
                if (sessionManager.getEstimatedTotal() == 0.0f) {
                    ((TextView) device.findViewById(R.id.firstOverall)).setText(device.getString(R.string.overall_est_costs));
                    ((TextView) device.findViewById(R.id.secondOverall)).setText(device.getString(R.string.overall_est_costs));
                    ((TextView) device.findViewById(R.id.thirdOverall)).setText(device.getString(R.string.overall_est_costs));
                }

                ((TextView) device.findViewById(R.id.poundFirst)).setText(sessionManager.getCurrencySymbol());
                ((TextView) device.findViewById(R.id.poundSecond)).setText(sessionManager.getCurrencySymbol());
                ((TextView) device.findViewById(R.id.poundThird)).setText(sessionManager.getCurrencySymbol());

                // The buffer holds (line, maximum) pairs for three months, bound to slots 3, 4 and
                // 5.
                ArrayList<Object> buffer = device.subdevice.getLastThreeMonthsUsage();
                bindGraph((Line) buffer.get(0), (Double) buffer.get(1), 3);
                bindGraph((Line) buffer.get(2), (Double) buffer.get(3), 4);
                bindGraph((Line) buffer.get(4), (Double) buffer.get(5), 5);

                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy");

                // Each step moves one month further back, so in March the labels read February,
                // January and the previous December.
                calendar.add(Calendar.MONTH, -1);
                ((TextView) device.findViewById(R.id.firstMonth)).setText(String.valueOf(dateFormat.format(calendar.getTime())));

                calendar.add(Calendar.MONTH, -1);
                ((TextView) device.findViewById(R.id.secondMonth)).setText(String.valueOf(dateFormat.format(calendar.getTime())));

                calendar.add(Calendar.MONTH, -1);
                ((TextView) device.findViewById(R.id.thirdMonth)).setText(String.valueOf(dateFormat.format(calendar.getTime())));
            }
            return layout;
        }

        private View createUsagePage(ViewGroup container, Tracker tracker) {
            View layout;
            if (device.showDailyUsage) {
                tracker.send(new EventBuilder().setCategory("Views").setAction("Daily usage viewed").build());

                layout = inflater.inflate(R.layout.fragment_device_daily_usage, container, false);
                container.addView(layout);

                // Mode 0 is daily usage and mode 1 hourly; both start at the newest page with 5
                // points.
                device.loadUsageGraph(0, 5, 0, 1);
            } else {
                tracker.send(new EventBuilder().setCategory("Views").setAction("Hourly usage viewed").build());

                layout = inflater.inflate(R.layout.fragment_device_hourly_usage, container, false);
                container.addView(layout);

                device.loadUsageGraph(1, 5, 0, 1);
            }
            return layout;
        }

        private View createOverallPage(ViewGroup container, Tracker tracker) {
            View layout;
            if (device.showOverallUsage) {
                tracker.send(new EventBuilder().setCategory("Views").setAction("Usage overall viewed").build());
                layout = inflater.inflate(R.layout.fragment_device_usage_overall, container, false);
                container.addView(layout);

                // Showing the overall usage page starts the poll loop straight away, which is why
                // page 0 is rebuilt when the flags change.
                device.polling = true;
                device.pollHandler.post(device.pollTask);
            } else {
                tracker.send(new EventBuilder().setCategory("Views").setAction("Overall costs viewed").build());

                layout = inflater.inflate(R.layout.fragment_device_costs_overall, container, false);
                container.addView(layout);
                AppPrefs sessionManager = VolleyApplication.getHelper();

                if (sessionManager.getEstimatedTotal() == 0.0f) {
                    ((TextView) device.findViewById(R.id.todayTitle)).setText(device.getString(R.string.today_est));
                    ((TextView) device.findViewById(R.id.monthTitle)).setText(device.getString(R.string.month_est));
                    ((TextView) device.findViewById(R.id.yearTitle)).setText(device.getString(R.string.year_est));
                }

                ((TextView) device.findViewById(R.id.poundMonth)).setText(sessionManager.getCurrencySymbol());
                ((TextView) device.findViewById(R.id.poundToday)).setText(sessionManager.getCurrencySymbol());
                ((TextView) device.findViewById(R.id.poundYear)).setText(sessionManager.getCurrencySymbol());

                // Pairs (4, 5), (2, 3) and (0, 1) go to the year, month and today slots.
                ArrayList<Object> buffer = device.subdevice.getMonthlyUsage();
                bindGraph((Line) buffer.get(4), (Double) buffer.get(5), 2);
                bindGraph((Line) buffer.get(2), (Double) buffer.get(3), 1);
                bindGraph((Line) buffer.get(0), (Double) buffer.get(1), 0);
            }
            return layout;
        }

        @Override
        public int getCount() {
            // Fixed at three pages; instantiateItem sends every position from 2 upward to the
            // cost/kWh page.
            return 3;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Positions 0 to 5 pick the graph and price views, and any other value uses the
         * third-month slot. The Y range is built from the maximum: 12.5 gives -16.5 to 16.5. The
         * price text shows that maximum.
         */
        private void bindGraph(Line lineset, double maxValue, int position) {
            int resPrice;
            int resGraph;

            switch (position) {
                case 0:
                    resPrice = R.id.priceToday;
                    resGraph = R.id.todayGraph;
                    break;
                case 1:
                    resPrice = R.id.priceMonth;
                    resGraph = R.id.monthGraph;
                    break;
                case 2:
                    resPrice = R.id.priceYear;
                    resGraph = R.id.yearGraph;
                    break;
                case 3:
                    resPrice = R.id.priceFirst;
                    resGraph = R.id.firstGraph;
                    break;
                case 4:
                    resPrice = R.id.priceSecond;
                    resGraph = R.id.secondGraph;
                    break;
                default:
                    resPrice = R.id.priceThird;
                    resGraph = R.id.thirdGraph;
                    break;
            }

            LineGraph graph = (LineGraph) device.findViewById(resGraph);
            graph.removeAllLines();

            graph.addLine(lineset);
            float graphMin = 0;
            float graphMax = (float) maxValue;
            graph.setRangeY(graphMin - graphMax - 4, graphMax + 4);
            graph.setRangeX(0, 10.0f);
            graph.setLineToFill(0);

            TextView priceIndicator = (TextView) device.findViewById(resPrice);
            priceIndicator.setText(String.valueOf(maxValue));
        }
    }

    /**
     * Switching to costs rebuilds page 0 without animation and stops polling, which only overall
     * usage uses.
     */
    public void overallCosts(View v) {
        showOverallUsage = false;
        pagerAdapter = new UsagePagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0, false);
        polling = false;
        pollHandler.removeCallbacks(pollTask);
    }

    /**
     * Turns polling on before the poll task is posted, so the task keeps rescheduling itself.
     */
    public void overallUsage(View source) {
        showOverallUsage = true;
        pagerAdapter = new UsagePagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0, false);
        polling = true;
        pollHandler.removeCallbacks(pollTask);
        pollHandler.post(pollTask);
    }

    public void setTriggerCount(int triggerRules, int _view) {
        // Each row reuses the same count id, so it is looked up inside the given row.
        TextView count = (TextView) findViewById(_view).findViewById(R.id.numberTrigger);
        count.setText(String.valueOf(triggerRules));
        count.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing without a subdevice, as in nest mode. An offline gateway shows its last-seen
     * banner; otherwise the grey overlay and the banner are removed.
     */
    public void refreshGateway() {
        if (subdevice != null) {
            Gateway gateway = Gateway.findByDevice(subdevice.gatewayId);
            if (gateway != null && gateway.isOffline()) {
                String lwst = gateway.describeLastSeen();
                showErrorBanner("Gateway \"" + gateway.name + "\" was last seen: " + lwst);
            } else {
                hideGreyOut();
            }
        }
    }

    /**
     * Set just before programmatic setProgress calls and cleared by the next animateTargetValue;
     * in nest mode it makes the gauge show the thermostat's own target.
     */
    boolean ignoreSeekChange = false;

    public void setDayVisibility(int visibility) {
        // Five day rows, numbered 1 to 5, each with text, usage and unit views whose ids are
        // looked up by name.
        for (int i = 1; i <6; ++i) {
            findViewById(getResources().getIdentifier("day" + i + "Text", "id", getPackageName())).setVisibility(visibility);
            findViewById(getResources().getIdentifier("day" + i + "Usage", "id", getPackageName())).setVisibility(visibility);
            findViewById(getResources().getIdentifier("day" + i + "W", "id", getPackageName())).setVisibility(visibility);
        }
    }

    @Override
    public void onToolbarVisibilityChanged(final boolean state) {
        // Moved onto the UI thread because applyConnectionState changes views.
        runOnUiThread(() -> applyConnectionState(state));
    }

    /**
     * Mode 0 reads a range of hourly data and mode 1 the hours of one day; any other mode, or no
     * data, shows the no-data view. Pages run from counter 1, the newest, to 5: the right arrow is
     * hidden on page 1 and the left on page 5, so page 3 has both.
     */
    public void loadUsageGraph(int mode, int dataPoints, int offset, int graphCounter) {
        LineGraph graph = (LineGraph) findViewById(R.id.graphUsage);
        graph.removeAllLines();

        ArrayList<Reading> readings = new ArrayList<>();
        if (mode == 0) {
            readings = subdevice.getHourlyUsageRange(dataPoints, offset);
        } else if (mode == 1) {
            readings = subdevice.getHourlyUsageForDay(dataPoints, offset);
        }

        if (readings.isEmpty()) {
            graph.setVisibility(View.GONE);

            findViewById(R.id.noData).setVisibility(View.VISIBLE);
            setDayVisibility(View.GONE);
        } else {
            graph.setVisibility(View.VISIBLE);
            setDayVisibility(View.VISIBLE);
            findViewById(R.id.noData).setVisibility(View.GONE);

            ArrayList<Object> graphData = subdevice.buildUsageChart(readings, mode);
            Line lineset = (Line) graphData.get(0);
            ArrayList<String> labels = (ArrayList<String>) graphData.get(1);

            double peak = (Double) graphData.get(2);
            double min = (Double) graphData.get(3);

            // Each label needs a reading at the same index, and at most five day rows have ids.
            for (int i = 0; i < labels.size(); ++i) {
                String date = labels.get(i);
                ((TextView) findViewById(getResources().getIdentifier("day" + (i + 1) + "Text", "id", getPackageName()))).setText(date);
                ((TextView) findViewById(getResources().getIdentifier("day" + (i + 1) + "Usage", "id", getPackageName()))).setText(String.valueOf(readings.get(i).value));
            }

            lineset.setColor(Color.WHITE);
            graph.addLine(lineset);

            float graphMin = (float) min;

            graph.setRangeY((float) peak - graphMin - 4, graphMin + 4);
            graph.setRangeX(0, 10.0f);
            graph.setLineToFill(0);

            if (graphCounter > 4) {
                findViewById(R.id.leftArrow).setVisibility(View.GONE);
            } else {
                findViewById(R.id.leftArrow).setVisibility(View.VISIBLE);
                findViewById(R.id.leftArrow).setOnClickListener((View v) -> navigateUsagePrevious(mode, dataPoints, graphCounter, v));
            }

            if (graphCounter < 2) {
                findViewById(R.id.rightArrow).setVisibility(View.GONE);
            } else {
                findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
                findViewById(R.id.rightArrow).setOnClickListener((View v) -> navigateUsageNext(mode, dataPoints, graphCounter, v));
            }
        }
    }

    /**
     * Handles service results by code: some only re-enable controls or open screens, the comfort
     * and eco failures flip the selection back, 218 sets the power buttons from the mode it
     * reports, and unknown codes restore the stored power state. Only codes that break out of the
     * switch show a toast.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        String message;

        switch(resultCode) {
            case 112:
                hideProgress();
                return;
            case 113:
                hideProgress();
                message = "Unable to fetch linked relay information";
                break;
            case 200:
                openThermostatSettings();
                return;
            case 201:
                MessageDialog info = new MessageDialog(this, "Unable to get thermostat configuration. Please try again later.");
                info.show();
                return;
            case 204:
            case 206:
                findViewById(R.id.segmentedgroup_settingsradio).setEnabled(true);
                return;
            case 205: {
                radioEnabled = false;
                SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmentedgroup_settingsradio);
                // radioEnabled stays false while the selection is flipped back, so
                // onSegmentChanged sends no new command.
                radioEnabled = false;
                int selected = group.getCheckedRadioButtonId();
                if (selected == R.id.radiobutton_settingsradio_left) {
                    group.check(R.id.radiobutton_settingsradio_right);
                } else if (selected == R.id.radiobutton_settingsradio_right) {
                    group.check(R.id.radiobutton_settingsradio_left);
                }
                radioEnabled = true;
                group.setEnabled(true);
                message = "Unable to set comfort mode. Please try again later.";
                break;
            }
            case 207: {
                SegmentedGroup group = (SegmentedGroup) findViewById(R.id.segmentedgroup_settingsradio);
                radioEnabled = false;
                int selected = group.getCheckedRadioButtonId();
                if (selected == R.id.radiobutton_settingsradio_left) {
                    group.check(R.id.radiobutton_settingsradio_right);
                } else if (selected == R.id.radiobutton_settingsradio_right) {
                    group.check(R.id.radiobutton_settingsradio_left);
                }
                radioEnabled = true;
                group.setEnabled(true);
                message = "Unable to set eco mode. Please try again later.";
                break;
            }
            case 216:
                return;
            case 217:
                message = "Unable to set target temperature. Please try again later.";
                break;
            case 218: {
                SwitchButton powerButton = (SwitchButton) findViewById(R.id.powerButton);
                SwitchButton offButton = (SwitchButton) findViewById(R.id.offButton);
                int setMode = resultData.getInt("mode");
                // Mode 1 shows on and 0 shows off; any other mode falls back to the stored power
                // state.
                if (1 == setMode) {
                    offButton.setOn(false);
                    powerButton.setOn(true);
                } else if (setMode == 0) {
                    powerButton.setOn(false);
                    offButton.setOn(true);
                } else {
                    offButton.setOn(!subdevice.getPowerState(-1));
                    powerButton.setOn(subdevice.getPowerState(-1));
                }
                offButton.setEnabled(true);
                powerButton.setEnabled(true);
                return;
            }
            default: {
                SwitchButton b0 = (SwitchButton) findViewById(R.id.powerButton);
                SwitchButton b1 = (SwitchButton) findViewById(R.id.offButton);
                b1.setOn(!subdevice.getPowerState(-1));
                b0.setOn(subdevice.getPowerState(-1));
                b1.setEnabled(true);
                b0.setEnabled(true);
                message = "Unable to set operating mode. Please try again later.";
                break;
            }
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs at least one active device to raise triggers, then opens the trigger list for this
     * device with the socket number.
     */
    public void openSocketTriggers(int socketNumber) {
        if (DeviceDao.getActiveDevices().isEmpty()) {
            MessageDialog errorDialog = new MessageDialog(this, "Your System currently does not have any devices that can generate triggers");
            errorDialog.show();
            return;
        }

        Intent intent = new Intent(this, GeneralPurposeTriggersList.class);
        intent.putExtra("deviceType", subdevice.deviceType);
        intent.putExtra("deviceId", subdevice.deviceId);
        intent.putExtra("deviceDBId", subdevice.rowId);
        intent.putExtra("socketNumber", socketNumber);
        startActivity(intent);
    }
}
