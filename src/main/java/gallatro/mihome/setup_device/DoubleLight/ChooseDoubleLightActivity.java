/*
 * Lets the user pick a double light to pair, or start a new one. onCreate builds the adapter,
 * starts an asynchronous load through DanglingLightsLoader and binds the list. A successful load
 * refills the adapter, and a failed one only prints the error. Tapping a row sends that light's
 * side and containerId to DeviceAddPairSide, while goToAttachToWallScreen sends fixed values with
 * isMultiDevice to DeviceAddPlugIn. Both paths tag the intent with deviceType double_light.
 */
package gallatro.mihome.setup_device.DoubleLight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;
import gallatro.mihome.setup_device.DeviceAddPairSide;
import gallatro.mihome.setup_device.DeviceAddPlugIn;

import network.DanglingLightsLoader;

import java.util.ArrayList;

public class ChooseDoubleLightActivity extends AppCompatActivity {
    private ListView danglingLightsList;
    private DanglingLightsAdapter
            danglingLightsAdapter = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Click handler whose View argument is unused. Unlike launchPairSide, it opens DeviceAddPlugIn
     * and adds isMultiDevice. It takes side and containerId from a DanglingLight built from the
     * constants "N/A", "N/A" and -1 rather than from the list.
     */
    public void goToAttachToWallScreen(View view) {
        DanglingLight danglingLight = new DanglingLight("N/A", "N/A",
                -1);
        Intent intent = new Intent(this, DeviceAddPlugIn.class);
        intent.putExtra("side",
                danglingLight.side
                );

        intent.putExtra("containerId",
                danglingLight.containerId
                );

        intent.putExtra("isMultiDevice", true);
        intent.putExtra("deviceType", "double_light");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_double_light);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.setTitle(R.string.chooseDoubleLight);
        this.danglingLightsList = (ListView) findViewById(R.id.DanglingLights);
        // The adapter must exist before the load starts, because the success callback writes into
        // it through showDanglingLights. If results arrive before setAdapter below, they still sit
        // in the adapter and appear once it is attached.
        this.danglingLightsAdapter = new DanglingLightsAdapter(this);

        DanglingLightsLoader.loadDanglingLights((lights) ->
        {
            ChooseDoubleLightActivity.this.showDanglingLights(lights);
        }, (error) ->
        {
            ChooseDoubleLightActivity.this.logLoadError(error);
        });

        danglingLightsList.setAdapter(this.danglingLightsAdapter);
        danglingLightsList.setOnItemClickListener((parent, view, position, id) -> ChooseDoubleLightActivity.this.onDanglingLightClick(parent, view, position, id));
    }

    /**
     * Failures go only to standard output, so the list stays empty and the user sees no message.
     */
    private void logLoadError(String message) {
        System.out.println("Could not get Dangling lights: " + message);
    }

    private void launchPairSide(DanglingLight danglingLight) {
        Intent intent = new Intent(this, DeviceAddPairSide.class);

        intent.putExtra("side",
                danglingLight.side
                );
        intent.putExtra("containerId",
                danglingLight.containerId
                );
        intent.putExtra("deviceType", "double_light");
        startActivity(intent);
    }

    /**
     * Replaces the adapter's items, then calls notifyDataSetChanged so the ListView redraws with
     * the new rows.
     */
    private void showDanglingLights(ArrayList<DanglingLight> lights) {
        danglingLightsAdapter.setItems(lights);
        danglingLightsAdapter.notifyDataSetChanged();
    }

    private void onDanglingLightClick(AdapterView parent, View view, int position, long id) {
        // The click position is used directly as the adapter index; getItem returns Object, hence
        // the cast.
        DanglingLight danglingLight = (DanglingLight) danglingLightsAdapter.getItem(position);
        launchPairSide(danglingLight);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow enabled in onCreate closes this screen; any other item falls through to
            // the superclass.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
