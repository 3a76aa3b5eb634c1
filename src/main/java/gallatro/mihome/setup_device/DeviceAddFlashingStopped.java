/*
 * Final confirmation screen of pairing, asking whether the device's LED has stopped flashing. It
 * reads the device type from the starting intent and shows the matching picture. On yes it opens
 * the shared naming dialog with labels for that type, and on no it opens setup help instead.
 */
package gallatro.mihome.setup_device;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;
import helpers.SetupHelper;

public class DeviceAddFlashingStopped extends AppCompatActivity {
    private boolean isLeft;
    private boolean isMultiDevice;
    private String deviceType;

    private void showDeviceImage() {
        ImageView imageView = (ImageView) findViewById(R.id.imageview_deviceaddflashingstopped_device);
        // Thermostat gets the purple thermostat icon and double_light the double switch. Anything
        // else, including dimmer and the default light, gets the single light icon.
        imageView.setImageResource(!this.deviceType.equals("thermostat") ? !this.deviceType.equals("double_light") ? R.drawable.ic_light_big : R.drawable.double_switch_blue : R.drawable.ic_thermostat_purple);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public void noButtonClicked(View view) {
        new SetupHelper().openHelp(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_deviceadd_flashingstopped);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.isMultiDevice = getIntent().getBooleanExtra("isMultiDevice", false);
        this.isLeft = getIntent().getBooleanExtra("isLeft", true);
        String stringExtra = getIntent().getStringExtra("deviceType");
        // A missing extra falls back to light, so the equals checks in this class never see null.
        this.deviceType = stringExtra;
        if (stringExtra == null) {
            this.deviceType = "light";
        }
        showDeviceImage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_light_step2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here, closing this screen and returning to the previous
        // step.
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

    public void yesButtonClicked(View view) {
        SetupHelper setupHelper = new SetupHelper();
        // Only thermostat gets thermostat wording. Light, double_light and dimmer all use the
        // light labels, while the real device type is still passed through to the dialog.
        if (!this.deviceType.equals("thermostat")) {
            setupHelper.openNameDialog(this, "Light Name", "Light Name", "Enter Light Name", "e.g. Kettle, Microwave", this.deviceType);
        } else {
            setupHelper.openNameDialog(this, "Thermostat Name", "Thermostat Name", "Enter Thermostat Name", "e.g. Kettle, Microwave", this.deviceType);
        }
    }
}
