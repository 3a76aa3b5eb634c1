/*
 * Edits one existing geofence trigger received as a parcelable extra: the user can toggle its
 * enabled and on flags and pick a new unit and distance for the direction the trigger already
 * uses. Each picker or toggle change is written straight into the in-memory trigger.
 * updateDoneButton then compares it with triggerCopy, looked up by rowId at the end of onCreate,
 * and rebuilds the options menu so the Done item shows only while the two differ. Done calls
 * saveTrigger and closes, while Up closes without it. The direction is set from leavingDistance in
 * onCreate and is not changed afterwards.
 */
package gallatro.mihome.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import gallatro.mihome.R;

import app.device.Trigger;

import net.simonvt.numberpicker.NumberPicker;

import network.VolleyApplication;

public class TriggerEdit extends AppCompatActivity {

    /**
     * Analytics tracker taken from the application object in onCreate; saveTrigger sends one event
     * through it.
     */
    private Tracker appService;

    private ImageView imgTrigger;

    /**
     * The working object that every handler mutates; nothing is written back until saveTrigger.
     */
    private Trigger trigger;
    /**
     * Looked up through Trigger.findById with the same rowId and never modified here, so it serves
     * as the baseline for deciding whether Done is shown.
     */
    private Trigger triggerCopy;
    private TextView directionText;
    private TextView distanceText;


    private ImageView triggerButton;
    private ImageView leavingButton;

    // leaving or returning
    private boolean leaving;

    /**
     * Its value N (starting at 1) indexes the label arrays at N-1 for feet and metres, or is the
     * distance itself for the other units.
     */
    NumberPicker distancePicker;
    NumberPicker unitsPicker;

    /**
     * Index plus one is the unit code (1 feet, 2 metres, 3 kilometres, 4 miles) that the listener
     * switch and pickerValueToDistance depend on, so the order must stay as it is.
     */
    String[] unitNames = {"Feet", "Meters", "Kilometres", "Miles"};
    /**
     * 23 feet steps; picker value 1 is 700 and value 23 is 6000.
     */
    String[] feetValues = {"700", "850", "1000", "1250", "1500", "1750", "2000", "2250", "2500", "2750", "3000", "3250","3500","3750","4000","4250","4500","4750","5000","5250","5500","5750","6000",  };
    /**
     * 27 metre steps, 50 apart up to 1000, then 100 apart up to 2000.
     */
    String[] metreValues = {"200", "250", "300", "350", "400", "450", "500", "550", "600", "650", "700", "750","800","850","900","950","1000","1100","1200","1300","1400","1500","1600","1700","1800","1900","2000", };

    // show/hide flags
    private boolean triggerExpanded = false;

    // menu item id of the Done button
    private final int doneMenuId = 71;

    // options menu Done
    private boolean doneVisible = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Invalidating the menu makes the framework call onCreateOptionsMenu again, which adds or
     * omits Done according to the flag set here. Flipping a toggle twice makes the trigger equal
     * to the baseline again and hides Done.
     */
    public void updateDoneButton(){
        doneVisible = !trigger.isSameAs(triggerCopy);
        supportInvalidateOptionsMenu();
    }

    /**
     * Picker values start at 1, so feet and metres index their label arrays at value-1. For
     * example, units 2 with value 18 reads metreValues[17], "1100", and returns 1100. Any other
     * unit code (kilometres, miles) uses plain numbers 1–50, so value 5 returns 5.
     */
    public int pickerValueToDistance(int units, NumberPicker picker){
        String val = "0";

        switch (units) {
            case 1: // feet
                val = feetValues[picker.getValue()-1];
                break;
            case 2: // metres
                val = metreValues[picker.getValue()-1];
                break;
            default:
                return picker.getValue();
        }
        return Integer.parseInt(val);
    }

    /**
     * The analytics event is sent only after update returns, so an exception from update skips it.
     */
    public void saveTrigger() {

        // update trigger
        trigger.update();
        appService.send(new HitBuilders.EventBuilder().setCategory("Geofencing").setAction("Geofencing updated").build());
    }

    /**
     * Labels are cleared before the range changes so the previous label array is not kept against
     * the new range. They stay cleared when displVals is null, which is how kilometres and miles
     * show raw numbers. The value always goes back to 1, the first entry of the new range.
     */
    public void configurePicker(NumberPicker picker, int minVal, int maxVal, String[] displVals){
        picker.setDisplayedValues(null);
        picker.setMaxValue(maxVal);
        picker.setMinValue(minVal);
        if (displVals != null) {
            picker.setDisplayedValues(displVals);
        }
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
        picker.setValue(1);

    }

    /**
     * Shows only the current direction's distance, with the label from Trigger.getUnit. It reads
     * the trigger, so callers run it after writing the fields.
     */
    public void updateDistanceText() {
        if (leaving){
            directionText.setText("Leaving");
            distanceText.setText(trigger.leavingDistance + " " + trigger.getUnit().getLabel());
        }
        else {
            directionText.setText("Returning");
            distanceText.setText(trigger.returningDistance + " " + trigger.getUnit().getLabel());
        }
    }

    /**
     * The leaving button mirrors trigger.on; updateTriggerIcon below does the same for
     * trigger.enabled.
     */
    public void updateLeavingIcon(){
        if (trigger.on) {
            leavingButton.setImageResource(R.drawable.ic_on);
        }
        else {
            leavingButton.setImageResource(R.drawable.ic_off);
        }
    }

    public void updateTriggerIcon(){
        if (trigger.enabled) {
            triggerButton.setImageResource(R.drawable.ic_on);
        }
        else {
            triggerButton.setImageResource(R.drawable.ic_off);
        }
    }

    /**
     * Only shows or hides the settings section and swaps its arrow; no trigger field changes, so
     * Done is not re-evaluated.
     */
    public void onClickEditTrigger(View view) {
        triggerExpanded = !triggerExpanded;
        if (triggerExpanded){
            findViewById(R.id.layout_trigger).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.imgArrow)).setImageResource(R.drawable.ic_timers_arrow_down);
        }
        else {
            findViewById(R.id.layout_trigger).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imgArrow)).setImageResource(R.drawable.ic_arrow_button);
        }

    }

    /**
     * Each toggle flips one trigger field, then refreshes its icon and re-checks Done.
     */
    public void onClickLeavingOn(View view) {
        trigger.on = !trigger.on;

        updateLeavingIcon();
        updateDoneButton();
    }

    public void onClickTrigger(View view) {
        trigger.enabled = !trigger.enabled;

        updateTriggerIcon();
        updateDoneButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appService =  ((VolleyApplication) getApplication()).getTracker();

        // load trigger
        Intent intent = getIntent();
        // The extra must be present, because leaving is decided from it. A leavingDistance of 0
        // marks a returning trigger.
        trigger = intent.getParcelableExtra("trigger");
        if (trigger.leavingDistance == 0) {
            leaving = false;
        }
        else {
            leaving = true;
        }

        // The views must be found before the icon and text helpers below, which dereference them.
        imgTrigger = findViewById(R.id.imgTrigger);
        triggerButton = findViewById(R.id.triggerButton);
        leavingButton = findViewById(R.id.leavingButton);
        directionText = findViewById(R.id.directionText);
        distanceText = findViewById(R.id.distanceText);


        updateTriggerIcon();
        updateLeavingIcon();

        // configure icon and text colours for the trigger direction
        if (trigger.leavingDistance == 0) {
            imgTrigger.setImageResource(R.drawable.ic_geo_returning);
            directionText.setTextColor(getResources().getColor(R.color.main_colour));
            distanceText.setTextColor(getResources().getColor(R.color.main_colour));
        }
        else {
            imgTrigger.setImageResource(R.drawable.ic_geo_leaving);
            directionText.setTextColor(getResources().getColor(R.color.gray));
            distanceText.setTextColor(getResources().getColor(R.color.gray));
        }

        // display original values
        updateDistanceText();

        // number pickers for leaving distance
        distancePicker = (NumberPicker) findViewById(R.id.distanceLeaving);
        // Both pickers start on feet with the first entry (700), whatever distance and unit the
        // trigger holds.
        configurePicker(distancePicker, 1, feetValues.length, feetValues);

        unitsPicker = (NumberPicker) findViewById(R.id.unitsLeaving);
        configurePicker(unitsPicker, 1, unitNames.length, unitNames);

        // recognise when the unit is picked
        unitsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                switch(newVal) {
                    case 2:
                        // Metres has a small range
                        configurePicker(distancePicker, 1, metreValues.length, metreValues);
                        break;
                    case 3:
                    case 4:
                        // Kms and miles a small range of whole numbers
                        configurePicker(distancePicker, 1, 50, null);
                        break;
                    default:
                        // feet
                        configurePicker(distancePicker, 1, feetValues.length, feetValues);
                        break;
                }

                if(leaving){
                    trigger.leavingUnit = unitsPicker.getValue();
                    trigger.leavingDistance = pickerValueToDistance(trigger.leavingUnit, distancePicker);
                }
                else {
                    trigger.returningUnit = unitsPicker.getValue();
                    trigger.returningDistance = pickerValueToDistance(trigger.returningUnit, distancePicker);
                }

                // update distance text
                updateDistanceText();
                updateDoneButton();
            }
        });

        // recognise when the distance value is picked
        distancePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if(leaving){
                    trigger.leavingUnit = unitsPicker.getValue();
                    trigger.leavingDistance = pickerValueToDistance(trigger.leavingUnit, distancePicker);
                }
                else {
                    trigger.returningUnit = unitsPicker.getValue();
                    trigger.returningDistance = pickerValueToDistance(trigger.returningUnit, distancePicker);
                }
                // update distance text
                updateDistanceText();
                updateDoneButton();
            }
        });

        // get copy of trigger to compare in updateDoneButton
        triggerCopy = Trigger.findById(trigger.rowId);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trigger_edit, menu);

        // Adding Done in code rather than in the menu resource lets its presence follow
        // doneVisible each time the menu is rebuilt.
        if (doneVisible) {
            androidx.core.view.MenuItemCompat.setShowAsAction(
                    menu.add(Menu.NONE, doneMenuId, Menu.NONE, getString(R.string.done))
                            .setIcon(R.drawable.ic_done),
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == doneMenuId) {
            saveTrigger();
            finish();
            return true;
        }

        int id = item.getItemId();

        // Up finishes without calling saveTrigger, so the edits are not handed to update.
        if (id == android.R.id.home) {
            finish();
            return true;
        }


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
