/*
 * First screen of WiFi adapter setup: it records the device type on the shared application helper,
 * shows instructions formatted as bullets, and forwards either to WiFiAdapterStep2 or to the help
 * page.
 */
package gallatro.mihome.setup_device.wifi_adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

import helpers.SetupHelper;
import network.ApiResponse;
import network.VolleyApplication;

public class WiFiAdapterStep1 extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void goToStep2(View view) {
        // The two extras name the destination screen and flag that the start came from device
        // setup.
        Intent intent = new Intent(this, WiFiAdapterStep2.class);
        intent.putExtra("destination", "WiFiAdapterStep2");
        intent.putExtra("fromDevice", true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_adapter_step1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set in onCreate, so the type is stored each time this screen is created, before the user
        // taps anything.
        VolleyApplication.getHelper().setSetupDeviceType("wi_fi_adapter");

        TextView pressText = (TextView)findViewById(R.id.pressText);
        String htmlText = getResources().getString(R.string.wifi_adapter_step1);
        // The gray colour is resolved to an int and handed to BulletFormatter, which turns the
        // HTML string resource into the text shown.
        int res = getResources().getColor(R.color.gray);
        BulletFormatter formatter = new BulletFormatter(res);
        pressText.setText(formatter.formatBullets(htmlText));
    }

    public void openHelpPage(View v)
    {
        SetupHelper ro = new SetupHelper();
        ro.openHelp(this);
    }
}
