/*
 * Second home energy monitor step: its button opens the shared naming dialog, with labels for a
 * monitor and the "house" type that HomeMonitorStep1 registered.
 */
package gallatro.mihome.setup_device.home_monitor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;

import gallatro.mihome.R;

import helpers.SetupHelper;

import network.VolleyApplication;

public class HomeMonitorStep2 extends AppCompatActivity {

    private Tracker connection;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }


    /**
     * The View parameter lets a layout's onClick attribute call this method; all naming work is
     * left to SetupHelper.
     */
    public void goToStep3(View view) {
        new SetupHelper().openNameDialog(this, "Monitor Name", "Monitor Name", "Enter Monitor Name", "e.g. Kettle, Microwave", "house");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_monitor_step2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        connection = ((VolleyApplication) getApplication()).getTracker();
    }
}
