/*
 * Lets the user choose between two timer editors: tapping lyTimerOn starts ProgrammeNew and
 * tapping lyTimerOff starts ProgrammeNewOff, both for a result with Programmes.requestCode.
 * Whatever result comes back, onActivityResult finishes this screen, so leaving either editor, by
 * saving or by going back, also closes the chooser. The class also carries the day, all-days and
 * device toggles and the done-menu logic in the same form as ProgrammeNewOff, working on its own
 * selectedDays, currentTimer and canSave.
 */
package gallatro.mihome.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import gallatro.mihome.R;

import network.VolleyApplication;

import app.device.Timer2;

public class ProgrammeOnOrOff extends AppCompatActivity {

	/**
	 * Id for the done item added in onCreateOptionsMenu.
	 */
	private final int doneMenuId = 90;
	private Timer2 currentTimer;
	private Timer2 originalTimer;
	/**
	 * Flags with Monday at index 0 through Sunday at index 6, held in a 21-slot array.
	 */
	private boolean[] selectedDays;
	private boolean allDaysOn;
	private boolean deviceOn;
	/**
	 * Starts true; only updateMenuState can change it, and only when both timers are set.
	 */
	private boolean canSave;
	
	public ProgrammeOnOrOff() {
		selectedDays = new boolean[21];
		allDaysOn = false;
		
		deviceOn = true;
		
		canSave = true;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
	
	// Allow saving only when the timer differs from the stored one
	public void updateMenuState() {
		
		// Both timers must be non-null for canSave to be worked out again; otherwise the menu
		// keeps its current state.
		if (currentTimer != null && originalTimer != null) {
			canSave = !currentTimer.isSameAs(originalTimer);
			supportInvalidateOptionsMenu();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs for any request code and result, including the 1 that ProgrammeNewOff sets on back,
		// so returning from an editor closes this screen as well.
		this.finish();
	}
	
	@Override
	public void onBackPressed()
	{
		
		// Result code 1 and no data, the same code ProgrammeNewOff reports on back.
		setResult(1, null);
		finish();
		
	}
	
	public void onClickDay(View view) {
		
		int dayImage = R.drawable.ic_s_grey;
		int dayImageSelected = R.drawable.ic_s_green;
		// The tag picks the day; Saturday and Sunday use the ic_s defaults set above.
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
		// Flips the flag, then shows the green or grey image; a second tap on Friday sets
		// selectedDays[4] back to false and shows ic_f_grey.
		if (selectedDays[selectedDayValue]) {
			((ImageView) view).setImageResource(dayImageSelected);
		} else {
			((ImageView) view).setImageResource(dayImage);
		}
		
		// Update the current timer selected days
		if (currentTimer != null) {
			// All seven flags are copied so the timer's day fields match selectedDays before
			// updateMenuState runs.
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
		
		// Applies one state to all seven days, regardless of single-day taps made since the last
		// toggle.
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
					
			// Day views are found by id name through getIdentifier, so the layout must define ids
			// monday to sunday for these casts to find views.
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
		// Flipping deviceOn changes only the two icons below.
		deviceOn = !deviceOn;
		
		if (deviceOn) {
			((ImageView) findViewById(R.id.imageview_programme_turndevice)).setImageResource(R.drawable.ic_on);
			((ImageView) findViewById(R.id.imageview_programme_timepointer)).setImageResource(R.drawable.ic_on);
		} else {
			((ImageView) findViewById(R.id.imageview_programme_turndevice)).setImageResource(R.drawable.ic_off);
			((ImageView) findViewById(R.id.imageview_programme_timepointer)).setImageResource(R.drawable.ic_off);
		}
	}
	
	private void openOnProgramme(View view) {
		
		// Passes no extras; whatever the editor returns comes back through onActivityResult.
		Intent intent = new Intent(this, ProgrammeNew.class);
		startActivityForResult(intent, Programmes.requestCode);
		
	}
	
	private void openOffProgramme(View view) {
		
		// No timer extra is passed, so ProgrammeNewOff opens in create mode and its done action
		// calls createProgramme.
		Intent intent = new Intent(this, ProgrammeNewOff.class);
		startActivityForResult(intent, Programmes.requestCode);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_programme_on_or_off);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		VolleyApplication.getHelper();
		// These two layouts are the ways into the editors; each click passes its view to a method
		// that does not read it.
		findViewById(R.id.lyTimerOn).setOnClickListener((view) -> openOnProgramme(view));
		findViewById(R.id.lyTimerOff).setOnClickListener((view) -> openOffProgramme(view));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_timer_new, menu);
		
		// done is shown while canSave is true, which it is from construction until updateMenuState
		// finds both timers set.
		if (canSave)
			MenuItemCompat.setShowAsAction(menu.add(0, doneMenuId, 0, getString(R.string.done)).setIcon(R.drawable.ic_done), 
					MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | 
					MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

}
