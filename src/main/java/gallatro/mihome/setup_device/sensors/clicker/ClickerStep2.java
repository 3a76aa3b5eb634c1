/*
 * Second clicker step: its button opens the shared naming dialog with clicker labels and the
 * "clicker" type that ClickerStep1 registered.
 */
package gallatro.mihome.setup_device.sensors.clicker;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;

import gallatro.mihome.R;

import helpers.SetupHelper;

import network.VolleyApplication;

public class ClickerStep2 extends AppCompatActivity {

    private Tracker connection;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }


    /**
     * The View parameter suits a layout onClick attribute; naming and any follow-up are handled by
     * SetupHelper.
     */
    public void goToStep3(View view) {
        new SetupHelper().openNameDialog(this,"Click Name", "Click Name", "Enter Click Name", "e.g. Kitchen, Dinning","clicker");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clicker_step2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        connection = ((VolleyApplication) getApplication()).getTracker();
    }
}
