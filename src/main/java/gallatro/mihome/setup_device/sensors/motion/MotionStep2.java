package gallatro.mihome.setup_device.sensors.motion;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import c3.Tracker;

import gallatro.mihome.R;

import network.ApiResponse;
import network.VolleyApplication;

/**
 * Second motion sensor setup screen. Its only action hands over to device naming.
 */
public class MotionStep2 extends AppCompatActivity {

    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * The trailing "motion" matches the device_type that MotionStep1 registered.
     */
    public void goToStep3(View view) {
        ApiResponse ro =  new ApiResponse();

        ro.startDeviceNaming(this, "Motion Sensor Name", "Motion Sensor Name", "Enter Motion Sensor Name", "e.g. Kitchen, Dinning", "motion");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_step2);
        R().s(true);

        tracker = ((VolleyApplication) getApplication()).getTracker();
    }
}
