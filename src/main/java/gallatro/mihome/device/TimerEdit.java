/*
 * An activity for editing one device timer: its on and off times, its weekdays and whether it is
 * enabled. onCreate takes the timer from the launching intent and refreshViews fills the screen
 * from it; click handlers and time-picker listeners then change that same object in place. After
 * each change updateDoneState compares it with the stored copy, and the Done menu item appears
 * only while they differ. Done checks that at least one day is selected and sends the timer to the
 * server. On success the timer is saved locally, the baseline is reloaded and the views are
 * redrawn.
 */
package gallatro.mihome.device;

import app.device.DeviceDao;
import app.device.Device2;
import app.device.Timer2;
import app.ui.MessageDialog;

import gallatro.mihome.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

public class TimerEdit extends AppCompatActivity {
	
	/**
	 * Working copy that the handlers edit in place and that is sent to the server on save.
	 */
	private Timer2 timer;
	/**
	 * Copy reloaded from storage by rowId, used as the baseline that decides whether there are
	 * unsaved edits.
	 */
	private Timer2 updatedTimer;
	private RelativeLayout onTimerLayout;
	private RelativeLayout offTimerLayout;
	private LinearLayout onHourLayout;
	private LinearLayout offHourLayout;
	private ImageView onArrow;
	private ImageView offArrow;
	private Tracker mEventLogger;
	/**
	 * Item id given to the Done entry added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private final int menuDoneId = 89;
	/**
	 * Mirror of the timer's weekday flags, Monday at index 0 through Sunday at index 6; the click
	 * handlers flip this array first and then copy it back into the timer.
	 */
	private boolean[] days = new boolean[7];
	/**
	 * True while the timer differs from updatedTimer, and read by onCreateOptionsMenu to decide
	 * whether to show Done.
	 */
	private boolean changed = false;
	private boolean allDaysSelected = false;
	/**
	 * Accordion state for the two panels: the click handlers keep at most one of these flags true.
	 */
	private boolean onTimerExpanded = false;
	private boolean offTimerExpanded = false;
	
	/**
	 * Returns true when no entry is set, so an empty array also counts as "no days".
	 */
	public static boolean noDaysSelected(boolean days[]) {
		for (boolean d : days) {
			if (d == true) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	}
	
	/**
	 * invalidateOptionsMenu makes the system rebuild the menu, so onCreateOptionsMenu runs again
	 * and adds or drops Done to match the new flag.
	 */
	public void updateDoneState() {
		changed = !timer.isSameAs(updatedTimer);
		invalidateOptionsMenu();
	}
	
	public void refreshViews() {
		
		// The baseline is reloaded first, before the pickers are set further down, so any picker
		// listener that fires during this method already has a stored copy to compare with.
		updatedTimer = Timer2.findById(timer.rowId);
		
		// The pattern reads strings such as date, then "T", then HH:mm:ss and a numeric zone
		// offset; only hour and minute are shown, and they are in the device's local zone.
		DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Calendar onTime = Calendar.getInstance();
		Calendar offTime = Calendar.getInstance();
		
		try {
			
			// If either time fails to parse, the rest of this block is skipped and the views below
			// keep their previous text and picker values.
			onTime.setTime(inputFormat.parse(timer.onTime));
			((TextView)findViewById(R.id.timeText)).setText(String.format("%02d:%02d", 
					onTime.get(Calendar.HOUR_OF_DAY), onTime.get(Calendar.MINUTE)));
			
			offTime.setTime(inputFormat.parse(timer.offTime));
			((TextView)findViewById(R.id.timeTextOff)).setText(String.format("%02d:%02d", 
					offTime.get(Calendar.HOUR_OF_DAY), offTime.get(Calendar.MINUTE)));
			
			((TextView)findViewById(R.id.daysText)).setText(timer.describeDays());
			((TextView)findViewById(R.id.daysTextOff)).setText(timer.describeDays());
			
			((TimePicker)findViewById(R.id.onHour)).setCurrentHour(onTime.get(Calendar.HOUR_OF_DAY));
			((TimePicker)findViewById(R.id.onHour)).setCurrentMinute(onTime.get(Calendar.MINUTE));
			((TimePicker)findViewById(R.id.offHour)).setCurrentHour(offTime.get(Calendar.HOUR_OF_DAY));
			((TimePicker)findViewById(R.id.offHour)).setCurrentMinute(offTime.get(Calendar.MINUTE));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		days[0] = timer.monday;
		days[1] = timer.tuesday;
		days[2] = timer.wednesday;
		days[3] = timer.thursday;
		days[4] = timer.friday;
		days[5] = timer.saturday;
		days[6] = timer.sunday;
		
		// Only the selected days are drawn green; unselected days keep whatever image their views
		// already had.
		if (timer.monday) ((ImageView)findViewById(R.id.monday)).setImageResource(R.drawable.ic_m_green);
		if (timer.tuesday) ((ImageView)findViewById(R.id.tuesday)).setImageResource(R.drawable.ic_t_green);
		if (timer.wednesday) ((ImageView)findViewById(R.id.wednesday)).setImageResource(R.drawable.ic_w_green);
		if (timer.thursday) ((ImageView)findViewById(R.id.thursday)).setImageResource(R.drawable.ic_t_green);
		if (timer.friday) ((ImageView)findViewById(R.id.friday)).setImageResource(R.drawable.ic_f_green);
		if (timer.saturday) ((ImageView)findViewById(R.id.saturday)).setImageResource(R.drawable.ic_s_green);
		if (timer.sunday) ((ImageView)findViewById(R.id.sunday)).setImageResource(R.drawable.ic_s_green);
		if (!timer.enabled) ((ImageView)findViewById(R.id.onTimerIcon)).setImageResource(R.drawable.ic_off);
		
		// allDaysSelected is only ever set to true here, when all seven flags are set.
		if (timer.monday && timer.sunday && timer.tuesday && timer.wednesday && timer.thursday && timer.friday && timer.saturday) {
			allDaysSelected = true;
		}
		
		// The panel handlers toggle, so calling one while its panel is expanded collapses it. The
		// null view is acceptable because neither handler reads its argument.
		if (onTimerExpanded) {
			onClickOnTimer(null);
		}
		
		if (offTimerExpanded) {
			onClickOffTimer(null);
		}
	}
	
	public void saveTimer() {
		
		// Saving is refused while every entry in days is false; the timer's own flags mirror this
		// array.
		if (TimerEdit.noDaysSelected(days)) {
			new MessageDialog(this, "Please select at least one day").show();
			return;
		}
		
		// The timer is tied to whichever device the app has currently selected, and that device's
		// id is written into the timer before sending.
		Device2 dev = DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId());
		timer.deviceId = dev.deviceId;
		updateTimer(dev, timer);
		
	}
	
	private void updateTimer(final Device2 dev, final Timer2 ti) {
		
		// The indeterminate progress indicator stays visible until one of the two listeners below
		// hides it.
		setProgressBarIndeterminateVisibility(true);
		
		ApiRequests.ApiRequest req = new ApiRequests.ApiRequest("https://smarthome.example/api/v1/subdevices/update", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				
				ApiResponse apiResponse = new ApiResponse(response);
				setProgressBarIndeterminateVisibility(false);
				Dialog dialog;
				
				// An error reported in the response body only shows its message; nothing is saved
				// locally in that case.
				if (apiResponse.hasError()) {
					
					dialog = new MessageDialog(TimerEdit.this, apiResponse.message);
					
				} else {
				
					try {
						
						// The local copy is saved first and then reread, so updatedTimer now
						// matches the working copy. The following updateDoneState therefore clears
						// changed and removes Done.
						ti.update();
						updatedTimer = Timer2.findById(ti.rowId);
						
						updateDoneState();
						
						if (ti.enabled) {
							((ImageView)findViewById(R.id.onTimerIcon)).setImageResource(R.drawable.ic_on);
						} else {
							((ImageView)findViewById(R.id.onTimerIcon)).setImageResource(R.drawable.ic_off);
						}
						
						Toast.makeText(getApplicationContext(), "Timer updated", Toast.LENGTH_LONG).show();
					  mEventLogger.send(new HitBuilders.EventBuilder()
					          .setCategory("Timers")
					          .setAction("Timer updated")
					          .build());
						refreshViews();
						// Returning here skips the dialog.show() below; only the error paths reach
						// it with a dialog assigned.
						return;
						
					} catch (Exception e) {
						e.printStackTrace();
						dialog = new MessageDialog(TimerEdit.this, "Error when fetching the data");
					}
				}
				
				dialog.show();

			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				setProgressBarIndeterminateVisibility(false);
				new MessageDialog(TimerEdit.this, getString(R.string.server_error)).show();
			}
			
		}) {
			
			@Override
			public Map<String, String> getParams() {
				// Overrides getParams so that it returns dev.buildTimerParams(ti) for this request.
				return dev.buildTimerParams(ti);
			}
		};
		
		VolleyApplication.getInstance().getRequestQueue().add(req);
		
	}
	
	/**
	 * Master toggle: the view passed in is the all-days icon itself. Each branch sets all seven
	 * entries in both days and the timer, so the two stay in step.
	 */
	public void onClickAllDays(View v) {
		
		allDaysSelected = !allDaysSelected;
		
		if (allDaysSelected) {
			
			((ImageView)v).setImageResource(R.drawable.ic_on);
			((ImageView)findViewById(R.id.monday)).setImageResource(R.drawable.ic_m_green);
			((ImageView)findViewById(R.id.tuesday)).setImageResource(R.drawable.ic_t_green);
			((ImageView)findViewById(R.id.wednesday)).setImageResource(R.drawable.ic_w_green);
			((ImageView)findViewById(R.id.thursday)).setImageResource(R.drawable.ic_t_green);
			((ImageView)findViewById(R.id.friday)).setImageResource(R.drawable.ic_f_green);
			((ImageView)findViewById(R.id.saturday)).setImageResource(R.drawable.ic_s_green);
			((ImageView)findViewById(R.id.sunday)).setImageResource(R.drawable.ic_s_green);
			
			days[0] = timer.monday = true;
			days[1] = timer.tuesday = true;
			days[2] = timer.wednesday = true;
			days[3] = timer.thursday = true;
			days[4] = timer.friday = true;
			days[5] = timer.saturday = true;
			days[6] = timer.sunday = true;
			
		} else {
			
			((ImageView)v).setImageResource(R.drawable.ic_off);
			((ImageView)findViewById(R.id.monday)).setImageResource(R.drawable.ic_m_grey);
			((ImageView)findViewById(R.id.tuesday)).setImageResource(R.drawable.ic_t_grey);
			((ImageView)findViewById(R.id.wednesday)).setImageResource(R.drawable.ic_w_grey);
			((ImageView)findViewById(R.id.thursday)).setImageResource(R.drawable.ic_t_grey);
			((ImageView)findViewById(R.id.friday)).setImageResource(R.drawable.ic_f_grey);
			((ImageView)findViewById(R.id.saturday)).setImageResource(R.drawable.ic_s_grey);
			((ImageView)findViewById(R.id.sunday)).setImageResource(R.drawable.ic_s_grey);
			
			days[0] = timer.monday = false;
			days[1] = timer.tuesday = false;
			days[2] = timer.wednesday = false;
			days[3] = timer.thursday = false;
			days[4] = timer.friday = false;
			days[5] = timer.saturday = false;
			days[6] = timer.sunday = false;
			
		}
		
		updateDoneState();
		
	}
	
	/**
	 * The clicked view's tag names the day. An unrecognised tag leaves which at 0 and icon at 0,
	 * so Monday's entry is toggled and the view gets resource 0.
	 */
	public void onClickDay(View v) {
		
		int which = 0;
		String tag = v.getTag().toString();
		int icon = 0;
		int mirrorIcon = 0;
		
		if (tag.equals("monday")) {
			which = 0;
			icon = R.drawable.ic_m_green;
			mirrorIcon = R.drawable.ic_m_grey;
		} else if (tag.equals("tuesday")) {
			which = 1;
			icon = R.drawable.ic_t_green;
			mirrorIcon = R.drawable.ic_t_grey;
		} else if (tag.equals("wednesday")) {
			which = 2;
			icon = R.drawable.ic_w_green;
			mirrorIcon = R.drawable.ic_w_grey;
		} else if (tag.equals("thursday")) {
			which = 3;
			icon = R.drawable.ic_t_green;
			mirrorIcon = R.drawable.ic_t_grey;
		} else if (tag.equals("friday")) {
			which = 4;
			icon = R.drawable.ic_f_green;
			mirrorIcon = R.drawable.ic_f_grey;
		}  else if (tag.equals("saturday")) {
			which = 5;
			icon = R.drawable.ic_s_green;
			mirrorIcon = R.drawable.ic_s_grey;
		}  else if (tag.equals("sunday")) {
			which = 6;
			icon = R.drawable.ic_s_green;
			mirrorIcon = R.drawable.ic_s_grey;
		}
		
		// Clearing any single day drops allDaysSelected. Setting the last missing day does not
		// raise it again, and the all-days icon is not changed here.
		days[which] = !days[which];
		if (!days[which]) {
			allDaysSelected = false;
		}

		if (days[which]) {
			((ImageView)v).setImageResource(icon);
		} else {
			((ImageView)v).setImageResource(mirrorIcon);	
		}
		
		// All seven flags are copied back so that isSameAs in updateDoneState sees the edit.
		timer.monday = days[0];
		timer.tuesday = days[1];
		timer.wednesday = days[2];
		timer.thursday = days[3];
		timer.friday = days[4];
		timer.saturday = days[5];
		timer.sunday = days[6];
		
		updateDoneState();
		
	}
	
	/**
	 * Toggles the off panel. Expanding it dims the on panel with black_alpha and grey text;
	 * collapsing it restores both panels to the normal colours. In both cases both expanded flags
	 * are rewritten, so the on panel is never left marked open.
	 */
	public void onClickOffTimer(View v){
		
		if (offTimerExpanded){
			offHourLayout.setVisibility(View.GONE);
			onTimerExpanded = false;
			offTimerExpanded = false;
			offArrow.setImageResource(R.drawable.ic_arrow_button);
			onArrow.setImageResource(R.drawable.ic_arrow_button);
			onTimerLayout.setBackgroundColor(getResources().getColor(R.color.device_item));
			offTimerLayout.setBackgroundColor(getResources().getColor(R.color.device_item));
			((TextView)findViewById(R.id.daysText)).setTextColor(getResources().getColor(R.color.main_colour));
			((TextView)findViewById(R.id.timeText)).setTextColor(getResources().getColor(R.color.main_colour));
			
			((ImageView)findViewById(R.id.imgOn)).setImageResource(R.drawable.ic_timers_on);
		}else{
			offHourLayout.setVisibility(View.VISIBLE);
			onTimerExpanded = false;
			offTimerExpanded = true;
			offArrow.setImageResource(R.drawable.ic_timers_arrow_down);
			onArrow.setImageResource(R.drawable.ic_timers_grey_arrow);
			onTimerLayout.setBackgroundColor(getResources().getColor(R.color.black_alpha));
			offTimerLayout.setBackgroundColor(getResources().getColor(R.color.device_item));
			((TextView)findViewById(R.id.daysText)).setTextColor(getResources().getColor(R.color.gray));
			((TextView)findViewById(R.id.timeText)).setTextColor(getResources().getColor(R.color.gray));
			
			((ImageView)findViewById(R.id.imgOff)).setImageResource(R.drawable.ic_timers_off);
			((ImageView)findViewById(R.id.imgOn)).setImageResource(R.drawable.ic_selected_on);
		}
		// The on panel's hour picker is hidden in both branches, so at most one picker area is
		// visible.
		onHourLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Flips enabled and swaps the icon to match; the change is only sent to the server when Done
	 * is pressed.
	 */
	public void onClickOn(View v) {
		timer.enabled = !timer.enabled;
		((ImageView)findViewById(R.id.onTimerIcon)).setImageResource(timer.enabled ? R.drawable.ic_on : R.drawable.ic_off);
		updateDoneState();
	}
	
	/**
	 * Mirror image of onClickOffTimer for the on panel: expanding it dims the off panel, and the
	 * off hour area is hidden on either path.
	 */
	public void onClickOnTimer(View v){
		
		if (onTimerExpanded){
			onHourLayout.setVisibility(View.GONE);
			onTimerExpanded = false;
			offTimerExpanded = false;
			onArrow.setImageResource(R.drawable.ic_arrow_button);
			offArrow.setImageResource(R.drawable.ic_arrow_button);
			onTimerLayout.setBackgroundColor(getResources().getColor(R.color.device_item));
			offTimerLayout.setBackgroundColor(getResources().getColor(R.color.device_item));
			((TextView)findViewById(R.id.daysText)).setTextColor(getResources().getColor(R.color.main_colour));
			((TextView)findViewById(R.id.timeText)).setTextColor(getResources().getColor(R.color.main_colour));
			
			((ImageView)findViewById(R.id.imgOff)).setImageResource(R.drawable.ic_timers_off);
		}else{
			onHourLayout.setVisibility(View.VISIBLE);
			offTimerExpanded = false;
			onTimerExpanded = true;
			onArrow.setImageResource(R.drawable.ic_timers_arrow_down);
			offArrow.setImageResource(R.drawable.ic_timers_grey_arrow);
			offTimerLayout.setBackgroundColor(getResources().getColor(R.color.black_alpha));
			onTimerLayout.setBackgroundColor(getResources().getColor(R.color.device_item));
			((ImageView)findViewById(R.id.imgOff)).setImageResource(R.drawable.ic_selected_off);
			((ImageView)findViewById(R.id.imgOn)).setImageResource(R.drawable.ic_timers_on);
		}
		offHourLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_edit);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		  // Obtain the shared Tracker instance.
		mEventLogger = ((VolleyApplication) getApplication()).getTracker();
		
		onHourLayout = (LinearLayout) findViewById(R.id.lyHourOn);
		offHourLayout = (LinearLayout) findViewById(R.id.lyHourOff);
		
		onTimerLayout = (RelativeLayout) findViewById(R.id.lyTimerOn);
		offTimerLayout = (RelativeLayout) findViewById(R.id.lyTimerOff);
		
		onArrow = (ImageView) findViewById(R.id.imgArrow);
		offArrow = (ImageView) findViewById(R.id.imgArrowOff);
		
		((TimePicker)findViewById(R.id.onHour)).setIs24HourView(true);
		((TimePicker)findViewById(R.id.offHour)).setIs24HourView(true);
		
		((TimePicker)findViewById(R.id.onHour)).setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
				
				// The new time string starts from the current moment, so only hour and minute come
				// from the picker. For example, picking 07:30 yields today's date, 07:30, the
				// current seconds and the local zone offset.
				Calendar onTime = Calendar.getInstance();
				DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		
				onTime.set(Calendar.HOUR_OF_DAY, ((TimePicker)findViewById(R.id.onHour)).getCurrentHour());
				onTime.set(Calendar.MINUTE, ((TimePicker)findViewById(R.id.onHour)).getCurrentMinute());
				timer.onTime = inputFormat.format(onTime.getTime());
				updateDoneState();
			}
		});
		
		((TimePicker)findViewById(R.id.offHour)).setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
				
				// Same rebuild as the on picker, written into offTime instead.
				Calendar offTime = Calendar.getInstance();
				DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		
				offTime.set(Calendar.HOUR_OF_DAY, ((TimePicker)findViewById(R.id.offHour)).getCurrentHour());
				offTime.set(Calendar.MINUTE, ((TimePicker)findViewById(R.id.offHour)).getCurrentMinute());
				timer.offTime = inputFormat.format(offTime.getTime());
				updateDoneState();
			}
		});
		
		// refreshViews reads timer.rowId straight away, so the launching intent must carry a
		// Timer2 under the "timer" key.
		timer = (Timer2) getIntent().getParcelableExtra("timer");
		
		refreshViews();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_timer_edit, menu);
		
		// Done is added only while there are unsaved edits, and is placed after the items inflated
		// from the menu resource.
		if (changed) {
			MenuItemCompat.setShowAsAction(
					menu.add(0, menuDoneId, 0, getString(R.string.done))
					.setIcon(R.drawable.ic_done)
				, 5);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == menuDoneId) {
			saveTimer();
			return true;
		}
		// Items other than Done, such as the up button enabled in onCreate, are left to the
		// default handling.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
