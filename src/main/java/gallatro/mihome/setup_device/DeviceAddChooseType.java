/*
 * Lets the user pick which kind of device to add and opens the matching setup screen. The light
 * switch button starts the plug-in step as a single device, and the double light button opens a
 * separate chooser. The help button hands off to the shared setup help, and the up arrow simply
 * closes this screen.
 */
package gallatro.mihome.setup_device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;
import gallatro.mihome.setup_device.DoubleLight.ChooseDoubleLightActivity;
import helpers.SetupHelper;

public class DeviceAddChooseType extends AppCompatActivity {
    /**
     * Passes isMultiDevice so the plug-in step knows whether to show a single or double switch
     * picture and whether OK should lead to the side chooser next.
     */
    private void startPlugIn(boolean isMultiDevice) {
        Intent intent = new Intent(this, DeviceAddPlugIn.class);
        intent.putExtra("isMultiDevice", isMultiDevice);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public void doubleLightSwitchClicked(View view) {
        startActivity(new Intent(this, ChooseDoubleLightActivity.class));
    }

    public void goToHelp(View view) {
        new SetupHelper().openHelp(this);
    }

    public void lightSwitchClicked(View view) {
        startPlugIn(false);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_deviceadd_choosetype);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_socket_step2, menu);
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
}
