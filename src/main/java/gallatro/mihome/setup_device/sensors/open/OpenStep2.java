package gallatro.mihome.setup_device.sensors.open;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import c3.Tracker;

import gallatro.mihome.R;

import network.ApiResponse;
import network.VolleyApplication;

/**
 * Second open sensor setup screen. Its only action hands over to device naming.
 */
public class OpenStep2 extends AppCompatActivity {

    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * The trailing "open" matches the device_type that OpenStep1 registered.
     */
    public void goToStep3(View view) {
        ApiResponse ro =  new ApiResponse();

        ro.startDeviceNaming(this, "Open Sensor Name", "Open Sensor Name", "Enter Open Sensor Name", "e.g. Door, Window", "open");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_step2);
        R().s(true);

        tracker = ((VolleyApplication) getApplication()).getTracker();
    }
}
