/*
 * Plug-in step of the add-device flow: it tells the user to connect the device and, for
 * thermostats, asks whether installation is done. onCreate reads the device type, multi-device
 * flag, side and container number from the intent, and updateView picks the picture, text and
 * visible buttons from them. OK goes on to the pair-side screen for double switches, carrying side
 * and container number, or straight to the hold-button screen otherwise. No is shown only for
 * thermostats and opens setup help.
 */
package gallatro.mihome.setup_device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;
import helpers.SetupHelper;

public class DeviceAddPlugIn extends AppCompatActivity {
    /**
     * -1 when the caller passed no container number; it is forwarded unchanged to the pair-side
     * screen.
     */
    private int containerId = -1;
    private String deviceType;
    private boolean isMultiDevice;
    private String side = "";

    /**
     * Only the device type is forwarded, so the hold-button screen falls back to its defaults: not
     * multi-device, left side, no side and no container number.
     */
    private void startHoldButton() {
        Intent intent = new Intent(this, DeviceAddHoldButton.class);
        intent.putExtra("deviceType", this.deviceType);
        startActivity(intent);
    }

    private void startPairSide() {
        Intent intent = new Intent(this, DeviceAddPairSide.class);
        intent.putExtra("deviceType", this.deviceType);
        intent.putExtra("side", this.side);
        intent.putExtra("containerId", this.containerId);
        startActivity(intent);
    }

    private void updateView() {
        int description;
        ImageView deviceImage = (ImageView) findViewById(R.id.imageview_deviceaddplugin_device);
        TextView descriptionText = (TextView) findViewById(R.id.textview_deviceaddplugin_description);
        TextView noteText = (TextView) findViewById(R.id.textview_deviceaddplugin_note);
        Button okButton = (Button) findViewById(R.id.button_deviceaddplugin_ok);
        Button noButton = (Button) findViewById(R.id.button_deviceaddplugin_no);
        // Dimmer and light share the layout with the note visible and No hidden, each with its own
        // picture and text. Thermostat turns OK into Yes, hides the note and shows No, and returns
        // before the shared tail below.
        if (!this.deviceType.equals("dimmer")) {
            if (!this.deviceType.equals("thermostat")) {
                // Within the light branch, isMultiDevice alone decides between the double switch
                // and the single light picture.
                deviceImage.setImageResource(this.isMultiDevice ? R.drawable.double_switch_blue : R.drawable.ic_light_big);
                description = R.string.deviceaddplugin_description_light;
            } else {
                deviceImage.setImageResource(R.drawable.ic_thermostat_purple);
                description = R.string.install_check;
                descriptionText.setText(description);
                noteText.setVisibility(View.GONE);
                okButton.setText(R.string.yes);
                noButton.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            deviceImage.setImageResource(R.drawable.dimmer_blue);
            description = R.string.deviceaddplugin_description_dimmer;
        }
        descriptionText.setText(description);
        noteText.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.GONE);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public void noButtonClicked(View view) {
        new SetupHelper().openHelp(this);
    }

    public void okButtonClicked(View view) {
        // isMultiDevice, not deviceType, decides the route, so a double_light type with the flag
        // false still goes straight to the hold-button screen.
        if (this.isMultiDevice) {
            startPairSide();
        } else {
            boolean equals = this.deviceType.equals("dimmer");
            startHoldButton();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_deviceadd_plugin);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.isMultiDevice = getIntent().getBooleanExtra("isMultiDevice", false);
        String stringExtra = getIntent().getStringExtra("deviceType");
        this.deviceType = stringExtra;
        if (stringExtra == null) {
            this.deviceType = "light";
        }
        this.side = getIntent().getStringExtra("side");
        this.containerId = getIntent().getIntExtra("containerId", -1);
        updateView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_light_step1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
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
