package gallatro.mihome.setup_device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.Dashboard;
import gallatro.mihome.R;

/**
 * The end of adding a device. When the setup had the user turn off "Switch to mobile data", it
 * reminds them to turn it back on. Done goes to the device list.
 */
public class DeviceSuccess extends AppCompatActivity {

    public void goToDashboard(View view) {
        Intent intent = new Intent(this, Dashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_success);
        if (getIntent().getBooleanExtra("com.gallatro.mihome.hadToChangeMobileDataSetting", false)) {
            findViewById(R.id.textview_devicesuccess_mobiledata).setVisibility(View.VISIBLE);
        }
    }
}
