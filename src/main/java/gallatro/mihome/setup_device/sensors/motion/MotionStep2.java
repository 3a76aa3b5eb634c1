/*
 * Second motion sensor screen: it shows its layout with an up button and waits for a tap that
 * opens SetupHelper's naming dialog.
 */
package gallatro.mihome.setup_device.sensors.motion;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;

import gallatro.mihome.R;

import helpers.SetupHelper;

import network.VolleyApplication;

public class MotionStep2 extends AppCompatActivity {

    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void goToStep3(View view) {
        SetupHelper ro =  new SetupHelper();

        // The last argument, motion, is the same device type string that step 1 sent to the
        // server; the other strings label the dialog.
        ro.openNameDialog(this, "Motion Sensor Name", "Motion Sensor Name", "Enter Motion Sensor Name", "e.g. Kitchen, Dinning", "motion");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_step2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tracker = ((VolleyApplication) getApplication()).getTracker();
    }
}
