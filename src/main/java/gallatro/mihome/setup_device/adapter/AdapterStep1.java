/*
 * First step of adapter setup, offering four choices and starting the matching step-one screen for
 * control, legacy, monitor or multiplug adapters. Each goTo method takes a View, the signature a
 * layout onClick handler needs, and ignores it. On create it records a screen view named adapter
 * through the app-wide helper.
 */
package gallatro.mihome.setup_device.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;
import gallatro.mihome.setup_device.adapter.control.ControlStep1;
import gallatro.mihome.setup_device.adapter.legacy.LegacyStep1;
import gallatro.mihome.setup_device.adapter.monitor.MonitorStep1;
import gallatro.mihome.setup_device.adapter.multiplug.MultiplugStep1;

import network.VolleyApplication;

public class AdapterStep1 extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void goToControlMonitor(View view) {
        startActivity(new Intent(this, ControlStep1.class));
    }

    public void goToLegacy(View view) {
        startActivity(new Intent(this, LegacyStep1.class));
    }

    public void goToMonitor(View view) {
        startActivity(new Intent(this, MonitorStep1.class));
    }

    public void goToMultiplug(View view) {
        startActivity(new Intent(this, MultiplugStep1.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adapter_step1);
        // Shows the up arrow. This screen handles no menu items itself and passes every selection
        // to the superclass.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This runs on every onCreate, so a screen recreated after rotation is counted again.
        VolleyApplication.getHelper().trackScreen("adapter");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_adapter_step1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
