/*
 * Creates a new geofence trigger for either the leaving or the returning direction, for the
 * selected device or group. The screen has two cards, each with its own unit and distance pickers
 * and an on/off toggle. onClickLeaving and onClickReturning, through selectDirection, keep at most
 * one card open and show the Done menu item only while one is. The unit listeners only reshape the
 * distance pickers; nothing is read from the pickers until Done. Then createTrigger builds a
 * Trigger from the open card's pickers, the intent's triggerType and the stored preferences,
 * inserts it and closes. Back and Up both finish with result code 1.
 */
package gallatro.mihome.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import gallatro.mihome.R;

import app.device.DeviceDao;
import app.device.Group2;
import app.device.Trigger;

import net.simonvt.numberpicker.NumberPicker;

import network.AppPrefs;
import network.VolleyApplication;

public class TriggerNew extends AppCompatActivity {

    private Tracker appService;

    /**
     * The leaving and returning picker pairs are independent; createTrigger reads only the pair of
     * the open card.
     */
    NumberPicker distanceLeavingPicker;
    NumberPicker unitsLeavingPicker;
    NumberPicker distanceReturningPicker;
    NumberPicker unitsReturningPicker;

    /**
     * Set in onCreate: lyTrigger2 is the leaving card and lyTrigger the returning card.
     * selectDirection recolours them.
     */
    RelativeLayout leavingLayout;
    RelativeLayout returningLayout;

    ImageView leavingButton;
    ImageView returningButton;

    /**
     * The open card shows a down arrow and the other card a grey arrow; both show the plain arrow
     * when no card is open.
     */
    ImageView goLeavingButton;
    ImageView goReturningButton;


    /**
     * Index plus one is the unit code (1 feet, 2 metres, 3 kilometres, 4 miles) used by the
     * listener switches and pickerValueToDistance.
     */
    String[] unitNames = {"Feet", "Meters", "Kilometres", "Miles"};
    String[] feetValues = {"700", "850", "1000", "1250", "1500", "1750", "2000", "2250", "2500", "2750", "3000", "3250","3500","3750","4000","4250","4500","4750","5000","5250","5500","5750","6000"};
    String[] metreValues = {"200", "250", "300", "350", "400", "450", "500", "550", "600", "650", "700", "750","800","850","900","950","1000","1100","1200","1300","1400","1500","1600","1700","1800","1900","2000"};

    // trigger - device or group
    private int triggerType;
    /**
     * Read from AppPrefs in onCreate and copied unchanged into trigger.socketNumber.
     */
    private int networkId; // socketNumber

    // menu item id of the Done button
    private final int doneMenuId = 70;

    // selected direction
    boolean leavingSelected = false;
    boolean returningSelected = false;

    // options menu Done
    boolean doneVisible = false;
    /**
     * On/off choices per card, flipped by the toggle handlers; only the open card's value reaches
     * trigger.on.
     */
    boolean leavingOn = false;
    boolean returningOn = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Picker values start at 1. For example, units 1 with value 3 reads feetValues[2] and returns
     * 1000, while units 4 (miles) with value 12 returns 12.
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
     * Neither direction branch runs if no card is open. In this class, though, Done exists only
     * while a card is open.
     */
    public void createTrigger() {

        Trigger trigger = new Trigger();

        AppPrefs helper = VolleyApplication.getHelper();

        // device or group is determined by trigger type
        if (triggerType == Trigger.TriggerType.DEVICE.getValue() || triggerType == Trigger.TriggerType.SOCKET.getValue()) {

            trigger.deviceId = DeviceDao.getDeviceById(helper.getSelectedDeviceId()).rowId;
        }
        else {
            trigger.deviceId = Group2.findById(helper.getSelectedGroupId()).id;
        }

        trigger.triggerType = triggerType;

        trigger.socketNumber = networkId;

        // determine leaving or returning
        if (leavingSelected) { // onClickLeaving
            trigger.leavingUnit = unitsLeavingPicker.getValue();
            trigger.leavingDistance = pickerValueToDistance(trigger.leavingUnit, distanceLeavingPicker);
            trigger.on = leavingOn;
        }
        else if (returningSelected) { // onClickReturning
            trigger.returningUnit = unitsReturningPicker.getValue();
            trigger.returningDistance = pickerValueToDistance(trigger.returningUnit, distanceReturningPicker);
            trigger.on = returningOn;

        }

        // New triggers always start enabled, whatever the on/off choice.
        trigger.enabled = true;

        // create trigger
        trigger.insert();
        // The event is sent only after insert returns.
        appService.send(new HitBuilders.EventBuilder().setCategory("Geofencing").setAction("Geofencing created").build());

        // Finishes without setResult, so the caller gets the framework default RESULT_CANCELED
        // rather than the 1 set by onBackPressed.
        finish();
    }

    /**
     * Labels are cleared before the range changes and stay cleared for a null array, giving
     * kilometres and miles plain numbers 1–50. The value always resets to 1.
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
     * optionalToggle is the card's flag before the click. True closes that card and hides Done.
     * False opens it, hides the other card, greys the other card's arrow and hint, and shows Done.
     * Callers flip their flags only after this returns, so it always sees the pre-click state.
     */
    public void selectDirection(boolean optionalToggle, int layoutToShow, int layoutToHide, RelativeLayout myCardLayout,RelativeLayout onCardLayout,
                                int toolTipText1, int tooltipText2, ImageView myGoButton, ImageView onGoButton) {
        if (optionalToggle) {
            findViewById(layoutToShow).setVisibility(View.GONE);

            // card background
            myCardLayout.setBackgroundColor(getResources().getColor(R.color.device_item));

            // arrow buttons
            myGoButton.setImageResource(R.drawable.ic_arrow_button);
            onGoButton.setImageResource(R.drawable.ic_arrow_button);
            // button label color
            ((TextView) findViewById(toolTipText1)).setTextColor(getResources().getColor(R.color.main_colour));
            ((TextView) findViewById(tooltipText2)).setTextColor(getResources().getColor(R.color.main_colour));
            // menu Done button
            doneVisible = false;
        }
        else {
            doneVisible = true;
            findViewById(layoutToShow).setVisibility(View.VISIBLE);
            findViewById(layoutToHide).setVisibility(View.GONE);

            // card background
            myCardLayout.setBackgroundColor(getResources().getColor(R.color.black_alpha));
            // arrow buttons
            myGoButton.setImageResource(R.drawable.ic_timers_arrow_down);
            onGoButton.setImageResource(R.drawable.ic_timers_grey_arrow);
            // button label color
            ((TextView) findViewById(toolTipText1)).setTextColor(getResources().getColor(R.color.main_colour));
            ((TextView) findViewById(tooltipText2)).setTextColor(getResources().getColor(R.color.gray));
        }

        // Done on both paths, so when switching from the leaving card to the returning card, the
        // leaving card loses its highlight.
        onCardLayout.setBackgroundColor(getResources().getColor(R.color.device_item));
        // Rebuilds the menu so Done appears or disappears to match doneVisible.
        supportInvalidateOptionsMenu();
    }

    @Override
    // Called when the back button is pressed
    public void onBackPressed() {

        // Back and Up both end here with result code 1 and no data.
        setResult(1, null);

        finish();
    }

    public void onClickLeaving(View view) {
        selectDirection(leavingSelected,
                R.id.layout_trigger_leaving, R.id.layout_trigger_returning,
                leavingLayout, returningLayout,
                R.id.triggersHint, R.id.triggersHint2,
                goLeavingButton, goReturningButton);

        // The other direction is always cleared, because this call either hid its card or it was
        // already closed.
        returningSelected = false;
        leavingSelected = !leavingSelected;
    }

    public void onClickLeavingOn(View view) {
        // The icon is set from the old value before the flip. If leavingOn was false, the icon
        // becomes on and leavingOn becomes true.
        if (leavingOn) {
            leavingButton.setImageResource(R.drawable.ic_off);
        }
        else {
            leavingButton.setImageResource(R.drawable.ic_on);
        }

        leavingOn = !leavingOn;
    }

    public void onClickReturning(View view) {
        selectDirection(returningSelected,
                R.id.layout_trigger_returning, R.id.layout_trigger_leaving,
                returningLayout, leavingLayout,
                 R.id.triggersHint2, R.id.triggersHint,
                goReturningButton, goLeavingButton);

        leavingSelected = false;
        returningSelected = !returningSelected;
    }

    public void onClickReturningOn(View view) {
        // Same old-value-then-flip order as the leaving toggle.
        if (returningOn) {
            returningButton.setImageResource(R.drawable.ic_off);
        }
        else {
            returningButton.setImageResource(R.drawable.ic_on);
        }

        returningOn = !returningOn;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger_new);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appService =  ((VolleyApplication) getApplication()).getTracker();

        // get values from intent
        Intent intent = getIntent();
        // getExtras must not be null; a missing key gives 0 from getInt.
        triggerType = intent.getExtras().getInt("triggerType");
        networkId  = VolleyApplication.getHelper().getSocketNumber();

        returningLayout = (RelativeLayout) findViewById(R.id.lyTrigger);
        leavingLayout = (RelativeLayout) findViewById(R.id.lyTrigger2);
        leavingButton = (ImageView) findViewById(R.id.leavingButton);
        returningButton = (ImageView) findViewById(R.id.returningButton);
        goLeavingButton = (ImageView) findViewById(R.id.goLeavingButton);
        goReturningButton = (ImageView) findViewById(R.id.goReturningButton);


        // Leaving number pickers for distance and units
        distanceLeavingPicker = (NumberPicker) findViewById(R.id.distanceLeaving);
        // Both directions start on feet with the first entry, 700.
        configurePicker(distanceLeavingPicker, 1, feetValues.length, feetValues);

        unitsLeavingPicker = (NumberPicker) findViewById(R.id.unitsLeaving);
        configurePicker(unitsLeavingPicker, 1, unitNames.length, unitNames);

        // recognise when the unit is picked
        unitsLeavingPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch(newVal) {
                    case 2:
                        // Metres has a small range
                        configurePicker(distanceLeavingPicker, 1, metreValues.length, metreValues);
                        break;
                    case 3:
                    case 4:
                        // Kms and miles a small range of whole numbers
                        configurePicker(distanceLeavingPicker, 1, 50, null);
                        break;
                    default:
                        // feet
                        configurePicker(distanceLeavingPicker, 1, feetValues.length, feetValues);
                        break;
                }

            }
        });


        // Returning number pickers for distance and units
        distanceReturningPicker = (NumberPicker) findViewById(R.id.distanceReturning);
        configurePicker(distanceReturningPicker, 1, feetValues.length, feetValues);

        unitsReturningPicker = (NumberPicker) findViewById(R.id.unitsReturning);
        configurePicker(unitsReturningPicker, 1, unitNames.length, unitNames);

        // recognise when the unit is picked
        unitsReturningPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                switch(newVal) {
                    case 2:
                        // Metres has a small range
                        configurePicker(distanceReturningPicker, 1, metreValues.length, metreValues);
                        break;
                    case 3:
                    case 4:
                        // Kms and miles a small range of whole numbers
                        configurePicker(distanceReturningPicker, 1, 50, null);
                        break;
                    default:
                        // feet
                        configurePicker(distanceReturningPicker, 1,feetValues.length, feetValues);
                        break;
                }

            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trigger_new, menu);

        // Done is added in code so its presence follows doneVisible whenever selectDirection
        // rebuilds the menu.
        if (doneVisible) {
            androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, doneMenuId, Menu.NONE, getString(R.string.done))
                            .setIcon(R.drawable.ic_done),
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // createTrigger finishes the activity itself. Up goes through onBackPressed so it gets the
        // same result code as Back.
        if(item.getItemId() == doneMenuId) {
            createTrigger();
            return true;
        }

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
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
