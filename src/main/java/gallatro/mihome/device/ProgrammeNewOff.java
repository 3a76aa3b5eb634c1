/*
 * Creates or edits a weekly timer that sets a device's operating mode at a chosen time, then saves
 * it through the timers API and the local Timer2 store. onCreate reads an optional "timer"
 * Parcelable extra. When it is present, the screen edits that timer and compares it with the
 * stored copy loaded by row id; otherwise the done action builds a new Timer2. Day buttons, the
 * all-days toggle and the time picker write into selectedDays and currentTimer, and each change
 * calls updateMenuState, which rebuilds the options menu. The done item leads to updateProgramme
 * or createProgramme, which check the days and send the request; a successful response is written
 * locally and the screen finishes.
 */
package gallatro.mihome.device;

import app.ui.MessageDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import helpers.RequestHelper;

import gallatro.mihome.R;

import http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import network.ApiRequests.ApiRequest;
import network.ApiResponse;
import network.VolleyApplication;

import com.android.volley.VolleyError;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Timer2;

public class ProgrammeNewOff extends AppCompatActivity {

	/**
	 * Item id for the done action; it is added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected, so it must not clash with ids inflated from menu_timer_new.
	 */
	private final int doneMenuId = 90;
	/**
	 * Timer being edited, taken from the launching intent; it is null when the screen creates a
	 * new timer, and onOptionsItemSelected uses that to choose between create and update.
	 */
	private Timer2 currentTimer;
	/**
	 * Stored copy found by currentTimer's row id, used as the baseline that canSave is measured
	 * against.
	 */
	private Timer2 originalTimer;
	/**
	 * Per-day flags with Monday at index 0 through Sunday at index 6; the array has 21 slots but
	 * only those seven are set, and they are copied into the timer's day fields after each change.
	 */
	private boolean[] selectedDays;
	private boolean allDaysOn;
	/**
	 * Starts true; onCreate clears it for a socket timer whose type equals PowerMode.OFF, and
	 * onClickTurnDevice flips it.
	 */
	private boolean deviceOn;
	/**
	 * Starts true so a new timer shows the done item; for an edited timer, updateMenuState sets it
	 * to whether the timer differs from originalTimer.
	 */
	private boolean canSave;
	private int userSetting;
	
	public ProgrammeNewOff() {
		selectedDays = new boolean[21];
		allDaysOn = false;
		
		deviceOn = true;
		
		canSave = true;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
	
	// Check if none of the day were selected
	public static boolean isNoneSelected(boolean[] selectedDays) {
		// Returns false at the first true flag, so an empty array or one holding only false gives
		// true, which blocks both save paths.
		for (boolean value: selectedDays) {
			if (value)
				return false;
		}
		return true;
	}
	
	// Allow saving only when the timer differs from the stored one
	public void updateMenuState() {
		
		// Both timers exist only in edit mode, so for a new timer the menu is left as first built
		// and done stays visible.
		if (currentTimer != null && originalTimer != null) {
			canSave = !currentTimer.isSameAs(originalTimer);
			// Makes onCreateOptionsMenu run again, which adds or leaves out the done item
			// according to the new canSave.
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Reports result code 1 with no data intent before closing; the save paths finish without
		// setting a result.
		setResult(1, null);
		finish();
	}
	
	public void onClickDay(View view) {
		
		int dayImage = R.drawable.ic_s_grey;
		int dayImageSelected = R.drawable.ic_s_green;
		// The view's tag names the day, and the switch maps it to Monday at index 0 through Sunday
		// at index 6; Saturday and Sunday keep the ic_s images set above the switch.
		String dayString = view.getTag().toString();
		int selectedDayValue = -1;
		
		switch (dayString) {
			
			case "monday":	dayImage = R.drawable.ic_m_grey;
							dayImageSelected = R.drawable.ic_m_green;
							selectedDayValue = 0;
							break;
			case "tuesday":	dayImage = R.drawable.ic_t_grey;
							dayImageSelected = R.drawable.ic_t_green;
							selectedDayValue = 1;
							break;
			case "wednesday":dayImage = R.drawable.ic_w_grey;
							dayImageSelected = R.drawable.ic_w_green;
							selectedDayValue = 2;
							break;
			case "thursday":dayImage = R.drawable.ic_t_grey;
							dayImageSelected = R.drawable.ic_t_green;
							selectedDayValue = 3;
							break;
			case "friday":	dayImage = R.drawable.ic_f_grey;
							dayImageSelected = R.drawable.ic_f_green;
							selectedDayValue = 4;
							break;
			case "saturday":selectedDayValue = 5;
							break;
			case "sunday":	selectedDayValue = 6;
							break;
			default:		dayImage = 0;
							dayImageSelected = 0;
							selectedDayValue = 0;
							break;
		}
		
		// Update GUI based on whether day is turned off or not
		// If the days is turned on then turn green else turn grey
		selectedDays[selectedDayValue] = !selectedDays[selectedDayValue];
		// The flag is flipped before the check, so tapping a grey Tuesday sets selectedDays[1] to
		// true and shows ic_t_green, and a second tap brings back ic_t_grey.
		if (selectedDays[selectedDayValue]) {
			((ImageView) view).setImageResource(dayImageSelected);
		} else {
			((ImageView) view).setImageResource(dayImage);
		}
		
		// Update the current timer selected days
		if (currentTimer != null) {
			// All seven flags are copied, not just the tapped one, so the timer's day fields equal
			// selectedDays before updateMenuState compares them with originalTimer.
			currentTimer.monday = selectedDays[0];
			currentTimer.tuesday = selectedDays[1];
			currentTimer.wednesday = selectedDays[2];
			currentTimer.thursday = selectedDays[3];
			currentTimer.friday = selectedDays[4];
			currentTimer.saturday = selectedDays[5];
			currentTimer.sunday = selectedDays[6];
		}
		
		// Update the menu
		updateMenuState();
	}	
	
	public void onClickOn(View view) {	
		
		// Single-day taps do not change allDaysOn, so each tap here applies the opposite of this
		// toggle's last state to all seven days, whatever days were changed in between.
		allDaysOn = !allDaysOn;
		
		// Update GUI
		if (allDaysOn) {
			((ImageView) view).setImageResource(R.drawable.ic_on);
			
			((ImageView) findViewById(getResources().getIdentifier("monday", "id", getPackageName()))).setImageResource(R.drawable.ic_m_green);
			((ImageView) findViewById(getResources().getIdentifier("tuesday", "id", getPackageName()))).setImageResource(R.drawable.ic_t_green);
			((ImageView) findViewById(getResources().getIdentifier("wednesday", "id", getPackageName()))).setImageResource(R.drawable.ic_w_green);
			((ImageView) findViewById(getResources().getIdentifier("thursday", "id", getPackageName()))).setImageResource(R.drawable.ic_t_green);
			((ImageView) findViewById(getResources().getIdentifier("friday", "id", getPackageName()))).setImageResource(R.drawable.ic_f_green);
			((ImageView) findViewById(getResources().getIdentifier("saturday", "id", getPackageName()))).setImageResource(R.drawable.ic_s_green);
			((ImageView) findViewById(getResources().getIdentifier("sunday", "id", getPackageName()))).setImageResource(R.drawable.ic_s_green);	
					
			// The views above are found by resource name through getIdentifier, so the layout
			// needs ids named monday to sunday; the flags set here match the icons just shown.
			selectedDays[0] = true;
			selectedDays[1] = true;
			selectedDays[2] = true;
			selectedDays[3] = true;
			selectedDays[4] = true;
			selectedDays[5] = true;
			selectedDays[6] = true;
		} else {
			((ImageView) view).setImageResource(R.drawable.ic_off);
			
			((ImageView) findViewById(getResources().getIdentifier("monday", "id", getPackageName()))).setImageResource(R.drawable.ic_m_grey);
			((ImageView) findViewById(getResources().getIdentifier("tuesday", "id", getPackageName()))).setImageResource(R.drawable.ic_t_grey);
			((ImageView) findViewById(getResources().getIdentifier("wednesday", "id", getPackageName()))).setImageResource(R.drawable.ic_w_grey);
			((ImageView) findViewById(getResources().getIdentifier("thursday", "id", getPackageName()))).setImageResource(R.drawable.ic_t_grey);
			((ImageView) findViewById(getResources().getIdentifier("friday", "id", getPackageName()))).setImageResource(R.drawable.ic_f_grey);
			((ImageView) findViewById(getResources().getIdentifier("saturday", "id", getPackageName()))).setImageResource(R.drawable.ic_s_grey);
			((ImageView) findViewById(getResources().getIdentifier("sunday", "id", getPackageName()))).setImageResource(R.drawable.ic_s_grey);
			
			selectedDays[0] = false;
			selectedDays[1] = false;
			selectedDays[2] = false;
			selectedDays[3] = false;
			selectedDays[4] = false;
			selectedDays[5] = false;
			selectedDays[6] = false;
		}
		
		// Update the current timer selected days
		if (currentTimer != null) {
			currentTimer.monday = selectedDays[0];
			currentTimer.tuesday = selectedDays[1];
			currentTimer.wednesday = selectedDays[2];
			currentTimer.thursday = selectedDays[3];
			currentTimer.friday = selectedDays[4];
			currentTimer.saturday = selectedDays[5];
			currentTimer.sunday = selectedDays[6];
		}
		
		// Update the menu
		updateMenuState();
	}
	
	// Turns the device On or Off during the timer with a button
	public void onClickTurnDevice(View view) {
		// Shows ic_on or ic_off on both the toggle icon and the time pointer icon to match the new
		// state.
		deviceOn = !deviceOn;
		
		if (deviceOn) {
			((ImageView) findViewById(R.id.imageview_programme_turndevice)).setImageResource(R.drawable.ic_on);
			((ImageView) findViewById(R.id.imageview_programme_timepointer)).setImageResource(R.drawable.ic_on);
		} else {
			((ImageView) findViewById(R.id.imageview_programme_turndevice)).setImageResource(R.drawable.ic_off);
			((ImageView) findViewById(R.id.imageview_programme_timepointer)).setImageResource(R.drawable.ic_off);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the activity_programme_new layout; the end of onCreate replaces its hint text and
		// hides lyRadiator.
		setContentView(R.layout.activity_programme_new);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Use 24 hour display in time picker
		((TimePicker) findViewById(R.id.onHour)).setIs24HourView(Boolean.TRUE);
		
		// Setting text title for thermostat setting
		TextView timerText = (TextView)findViewById(R.id.timersText);
		TextView timerHintText = (TextView)findViewById(R.id.timersHint);
		
		// These texts are set again after the edit branch, where the hint is replaced by the
		// turn-off message.
		timerText.setText(getText(R.string.programme_target_temperatures));
		timerHintText.setText(getText(R.string.programme_target_temperatures_hint));
		
		// See if this activity was started to edit or display an existing timer
		currentTimer = getIntent().getParcelableExtra("timer");
		
		// Edit mode only: without a timer extra, none of the listener, baseline or restored state
		// below is set up, and the picker keeps its default time.
		if (currentTimer != null) {
			
			// register change listener
			((TimePicker) findViewById(R.id.onHour)).setOnTimeChangedListener(
					(view, hourOfDay, minute) -> onTimeChanged(view, hourOfDay, minute)
			);
			
			// The listener is attached before this point, so setting the picker's hour and minute
			// further down can fire onTimeChanged, which rewrites currentTimer.onTime and runs
			// updateMenuState against this baseline.
			originalTimer = Timer2.findById(currentTimer.rowId);
			
			
			// Days are copied into selectedDays before the icons are painted, so later taps in
			// onClickDay toggle from the restored state.
			selectedDays[0] = (currentTimer.monday);
			selectedDays[1] = (currentTimer.tuesday);
			selectedDays[2] = (currentTimer.wednesday);
			selectedDays[3] = (currentTimer.thursday);
			selectedDays[4] = (currentTimer.friday);
			selectedDays[5] = (currentTimer.saturday);
			selectedDays[6] = (currentTimer.sunday);
			
			// Update the days selection
			if (selectedDays[0]) {((ImageView) this.findViewById(R.id.monday)).setImageResource(R.drawable.ic_m_green);}
			if (currentTimer.tuesday) {((ImageView) this.findViewById(R.id.tuesday)).setImageResource(R.drawable.ic_t_green);}
			if (currentTimer.wednesday) {((ImageView) this.findViewById(R.id.wednesday)).setImageResource(R.drawable.ic_w_green);}
			if (currentTimer.thursday) {((ImageView) this.findViewById(R.id.thursday)).setImageResource(R.drawable.ic_t_green);}
			if (currentTimer.friday) {((ImageView) this.findViewById(R.id.friday)).setImageResource(R.drawable.ic_f_green);}
			if (currentTimer.saturday) {((ImageView) this.findViewById(R.id.saturday)).setImageResource(R.drawable.ic_s_green);}
			if (currentTimer.sunday) {((ImageView) this.findViewById(R.id.sunday)).setImageResource(R.drawable.ic_s_green);}
			
			// A disabled timer shows ic_off on onTimerIcon; for an enabled one, the icon is left
			// as the layout sets it.
			if (!currentTimer.enabled) {((ImageView) this.findViewById(R.id.onTimerIcon)).setImageResource(R.drawable.ic_off);}
			
			// Update the all days flag
			if ((currentTimer.monday == true) &&
				(currentTimer.sunday == true) &&
				(currentTimer.tuesday == true) &&
				(currentTimer.wednesday == true) &&
				(currentTimer.thursday == true) &&
				(currentTimer.friday == true) &&
				(currentTimer.saturday == true)) {
				
				// Set only when all seven days are true, so the first tap on the all-days toggle
				// then turns every day off.
				allDaysOn = true;
			}
			
			// check mode
			if (currentTimer.hasSocket()) {
				// Only socket timers have their type checked here; for all other timers deviceOn
				// stays true.
				if (currentTimer.type == Timer2.PowerMode.OFF.getValue()) {					
					deviceOn = false;
				}
			}
			
			// Select the correct time on the time picker
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			// onTime is parsed with the same pattern the save paths use, and the picker shows the
			// result in the device's zone: a time of T07:30:00+0100 read on a device at +0000
			// shows 06:30.
			Calendar calendar = Calendar.getInstance();
			try {
				
				calendar.setTime(dateFormat.parse(currentTimer.onTime));
				((TimePicker) this.findViewById(R.id.onHour)).setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				((TimePicker) this.findViewById(R.id.onHour)).setCurrentMinute(calendar.get(Calendar.MINUTE));
				
			} catch (Exception e) {
				// A parse failure is only logged; the picker keeps its current time and the rest
				// of the screen still loads.
				e.printStackTrace();
			}
		}
		
		setTitle(R.string.title_activity_programme_new);
		
		// Runs in both modes, overwriting the hint set earlier with the turn-off text.
		timerText.setText(getText(R.string.programme_target_temperatures));
		timerHintText.setText(getText(R.string.thermostat_will_turn_off_at_your_set_time));
		
		// Hide the radiator settings
		findViewById(R.id.lyRadiator).setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_timer_new, menu);
		
		// done is added after menu_timer_new is inflated, and only while canSave holds; the menu
		// is rebuilt through supportInvalidateOptionsMenu whenever that flag may change.
		if (canSave)
			MenuItemCompat.setShowAsAction(menu.add(0, doneMenuId, 0, getString(R.string.done)).setIcon(R.drawable.ic_done), 
					MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | 
					MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == doneMenuId) {
			
			// A non-null currentTimer means the screen was opened with a timer extra, so that
			// timer is updated rather than a new one created.
			if (currentTimer != null)
				updateProgramme();
			else
				createProgramme();
			
			return true;
		}
		// Other items, including the up button, go to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	private void onTimeChanged(TimePicker view, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		// Ignores the callback's hour and minute and reads the picker instead; the Calendar starts
		// at the current moment, so the date, seconds and zone offset come from the time of the
		// change.
		calendar.set(Calendar.HOUR_OF_DAY, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentHour());
		calendar.set(Calendar.MINUTE, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentMinute());
		// currentTimer is non-null here because the listener is registered only in edit mode.
		currentTimer.onTime = dateFormat.format(calendar.getTime());
		updateMenuState();
	}

	public void createProgramme() {
		
		// The empty-week check runs before any device lookup, so no timer is built or sent.
		if (isNoneSelected(selectedDays)) {
			MessageDialog errorDialog = new MessageDialog(this, "Please select at least one day");
			errorDialog.show();
			return;
		}
		
		Timer2 timer = new Timer2();
		// The target is the application's currently selected device, not anything carried by the
		// intent.
		Device2 selectedDevice = DeviceDao.getDeviceById(
				VolleyApplication.getHelper().getSelectedDeviceId());
		
		timer.deviceId = selectedDevice.deviceId;
		timer.enabled = true;
		timer.monday = selectedDays[0];
		timer.tuesday = selectedDays[1];
		timer.wednesday = selectedDays[2];
		timer.thursday = selectedDays[3];
		timer.friday = selectedDays[4];
		timer.saturday = selectedDays[5];
		timer.sunday = selectedDays[6];
		
		// Set the timer type
		timer.type = Timer2.PowerMode.TEMPERATURE.getValue();
		// Target value of 0
		timer.value = String.valueOf(0);
		
		// Formatted as in onTimeChanged: a picker showing 22:15 gives today's date with T22:15,
		// the current second and the local zone offset.
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		calendar.set(Calendar.HOUR_OF_DAY, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentHour());
		calendar.set(Calendar.MINUTE, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentMinute());
		timer.onTime = dateFormat.format(calendar.getTime());
		
		sendCreateRequest(selectedDevice, timer);
	}
	
	public void updateProgramme() {
		
		// Same empty-week check as createProgramme; when it fails, nothing below runs and no
		// request is sent.
		if (isNoneSelected(selectedDays)) {
			MessageDialog errorDialog = new MessageDialog(this, "Please select at least one day");
			errorDialog.show();
			return;
		}
		
		Device2 selectedDevice = DeviceDao.getDeviceById(
				VolleyApplication.getHelper().getSelectedDeviceId());
		
		// Edits are written into currentTimer itself, so the same object is sent and later stored
		// by onUpdateResponse.
		currentTimer.monday = selectedDays[0];
		currentTimer.tuesday = selectedDays[1];
		currentTimer.wednesday = selectedDays[2];
		currentTimer.thursday = selectedDays[3];
		currentTimer.friday = selectedDays[4];
		currentTimer.saturday = selectedDays[5];
		currentTimer.sunday = selectedDays[6];
		
		// Set the timer type
		currentTimer.type = Timer2.PowerMode.TEMPERATURE.getValue();
		// Target value of 0
		currentTimer.value =  String.valueOf(0);
		
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		calendar.set(Calendar.HOUR_OF_DAY, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentHour());
		calendar.set(Calendar.MINUTE, ((TimePicker) this.findViewById(R.id.onHour)).getCurrentMinute());
		currentTimer.onTime = dateFormat.format(calendar.getTime());
		
		sendUpdateRequest(selectedDevice, currentTimer);
	}
	
	// API request to create a timer
	private void sendCreateRequest(final Device2 selectedDevice, final Timer2 timer) {
		// The progress indicator is turned off again in both onCreateResponse and onCreateError.
		setProgressBarIndeterminateVisibility(true);
		
		String url = "/timers/create";
		// Socket timers use the multisocket endpoint; the parameters are the same for both.
		if (timer.hasSocket()) {
			url = "/multisocket_timers/create";
		}
		
		// Parameters come from the timer's own helpers, getDaysMask for the days and
		// formatTime(true) for run_at, so the day flags and onTime must be set before this call;
		// value is sent as the string 0.
		ApiRequest request = new ApiRequest(
				"https://timers.example/api/v1" + url,
				new RequestParams()
					.put("days_active", timer.getDaysMask())
					.put("value", "0")
					.put("subdevice_id", selectedDevice.deviceId)
					.put("run_at", timer.formatTime(true))
					.put("action", "set_operating_mode"),
				(response) -> onCreateResponse(timer, response),
				(VolleyError error) -> onCreateError(error)
			);
		
		// RequestHelper.prepare wraps the request before it joins the shared Volley queue; the
		// answer arrives through one of the two lambdas above.
		VolleyApplication.getInstance().getRequestQueue().add(
				RequestHelper.prepare(request));
	}
	
	private void onCreateResponse(final Timer2 timer, String response) {
		// An error flag in the body is handled like a failure, but the dialog shows the server's
		// message instead of the generic server error.
		ApiResponse apiResponse = new ApiResponse(response);
		setProgressBarIndeterminateVisibility(false);
		Dialog alert;
		
		if (apiResponse.hasError()) {
			alert = new MessageDialog(this, apiResponse.message);
		} else {
			try {
				
				// The server-assigned id is stored before insert so the local row carries it; the
				// update request later sends timerId as id.
				timer.timerId = apiResponse.dataObject.getInt("id");
				timer.insert();
				
				// The screen closes only after both steps succeed; return skips the alert at the
				// end.
				finish();
				return;
				
			} catch (Exception e) {
				// Any exception from reading the id or inserting the row leaves the screen open
				// with this message.
				alert = new MessageDialog(this, "Error while saving programme");
			}
		}
		
		alert.show();
	}
	
	/**
	 * Network or HTTP failures arrive here instead of onCreateResponse, and the screen stays open
	 * so done can be pressed again.
	 */
	private void onCreateError(VolleyError error) {
		setProgressBarIndeterminateVisibility(false);
		MessageDialog errorDialog = new MessageDialog(this, getString(R.string.server_error));
		errorDialog.show();
	}
	
	// API request to update a timer
	private void sendUpdateRequest(final Device2 selectedDevice, final Timer2 timer) {
		setProgressBarIndeterminateVisibility(true);
		
		String url = "/timers/update";
		if (timer.hasSocket()) {
			url = "/multisocket_timers/update";
		}
		
		// Same fields as the create request plus id, the server id held in timerId.
		ApiRequest request = new ApiRequest(
				
				"https://timers.example/api/v1" + url,
				new RequestParams()
					.put("id", timer.timerId)
					.put("days_active", timer.getDaysMask())
					.put("value", "0")
					.put("subdevice_id", selectedDevice.deviceId)
					.put("run_at", timer.formatTime(true))
					.put("action", "set_operating_mode"),
				(response) -> onUpdateResponse(timer, response),
				(VolleyError error) -> onUpdateError(error)
			);
		
		VolleyApplication.getInstance().getRequestQueue().add(
				RequestHelper.prepare(request));
	}
	
	private void onUpdateResponse(final Timer2 timer, String response) {
		ApiResponse apiResponse = new ApiResponse(response);
		setProgressBarIndeterminateVisibility(false);
		Dialog alert;
		
		if (apiResponse.hasError()) {
			alert = new MessageDialog(this, apiResponse.message);
		} else {
			try {
				
				// Only the local copy is written here; it already holds the edits made in
				// updateProgramme.
				timer.update();
				
				finish();
				return;
				
			} catch (Exception e) {
				// Any exception from the local update keeps the screen open with this message.
				alert = new MessageDialog(this, "Error when fetching the data");
			}
		}
		
		alert.show();
	}
	
	private void onUpdateError(VolleyError error) {
		// Mirrors onCreateError: the indicator is hidden and the screen stays open.
		setProgressBarIndeterminateVisibility(false);
		MessageDialog errorDialog = new MessageDialog(this, getString(R.string.server_error));
		errorDialog.show();
	}
	
}
