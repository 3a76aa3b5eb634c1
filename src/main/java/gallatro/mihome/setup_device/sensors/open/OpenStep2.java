/*
 * Second open sensor screen: it shows its layout with an up button and opens SetupHelper's naming
 * dialog when the user continues.
 */
package gallatro.mihome.setup_device.sensors.open;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;

import gallatro.mihome.R;

import helpers.SetupHelper;

import network.VolleyApplication;

public class OpenStep2 extends AppCompatActivity {

    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void goToStep3(View view) {
        SetupHelper ro =  new SetupHelper();

        // The last argument, open, matches the device type sent by step 1; the other four strings
        // are the dialog's labels and example.
        ro.openNameDialog(this, "Open Sensor Name", "Open Sensor Name", "Enter Open Sensor Name", "e.g. Door, Window", "open");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_step2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tracker = ((VolleyApplication) getApplication()).getTracker();
    }
}
