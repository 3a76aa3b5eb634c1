package gallatro.mihome.setup_device.sensors.clicker;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import c3.Tracker;

import gallatro.mihome.R;

import network.ApiResponse;
import network.VolleyApplication;

/**
 * Second clicker step. It only asks the user to name the new clicker.
 */
public class ClickerStep2 extends AppCompatActivity {

    private Tracker connection;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }


    public void goToStep3(View view) {
        // Naming and whatever follows it happen inside openNameDialog, with "clicker" as the last
        // argument.
        new ApiResponse().openNameDialog(this,"Click Name", "Click Name", "Enter Click Name", "e.g. Kitchen, Dinning","clicker");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clicker_step2);
        R().s(true);
        connection = ((VolleyApplication) getApplication()).getTracker();
    }
}
