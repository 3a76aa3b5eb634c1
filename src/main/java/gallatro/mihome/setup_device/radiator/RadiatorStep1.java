/*
 * First step of pairing a radiator valve. On first creation it asks the server to create an "etrv"
 * subdevice under the gateway chosen for setup, and its button goes straight to the naming dialog
 * rather than to another screen. The request runs on the application's shared Volley queue. Its
 * listeners hide the progress indicator and either record an analytics event or show a
 * MessageDialog.
 */
package gallatro.mihome.setup_device.radiator;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.device.GatewayDao;

import app.ui.MessageDialog;

import gallatro.mihome.R;

import helpers.RequestHelper;

import network.ApiRequests;
import helpers.SetupHelper;

import network.ApiResponse;
import network.VolleyApplication;

import http.RequestParams;

public class RadiatorStep1 extends AppCompatActivity {

    private Tracker connection;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }


    /**
     * Opens the SetupHelper naming dialog with the same "etrv" type used in the create request; it
     * does not wait for that request.
     */
    public void goToStep2(View view) {

        new SetupHelper().openNameDialog(this, "Radiator Valve Name", "Radiator Valve Name", "Enter Radiator Valve Name", "e.g. Kettle, Microwave", "etrv");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radiator_step1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        connection = ((VolleyApplication) getApplication()).getTracker();
        // Only a fresh start sends the request; recreation from saved state, such as after
        // rotation, does not repeat it.
        if (savedInstanceState == null) {
            createSubdevice();
        }
    }

    /**
     * Registers an "etrv" subdevice against the gateway chosen for setup. The outcome
     * arrives later through the listeners below.
     */
    private void createSubdevice() {

        setProgressBarIndeterminateVisibility(true);

        // The gateway record is looked up and dereferenced while the parameters are built, before
        // anything is queued.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://smarthome.example/api/v1/subdevices/create",
                new RequestParams()
                        .put("device_id", GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).deviceId)
                        .put("device_type", "etrv"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {

                        ApiResponse apiResponse = new ApiResponse(s);
                        setProgressBarIndeterminateVisibility(false);
                        Dialog dialog;
                        // Server-reported errors show the returned message; success only logs the
                        // event and returns, leaving the screen as it is.
                        if (apiResponse.hasError()) {
                            dialog = new MessageDialog(RadiatorStep1.this, apiResponse.message);
                        } else {
                            try {
                                connection.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start pairing etrv").build());
                                return;
                            } catch (Exception e) {
                                dialog = new MessageDialog(RadiatorStep1.this, "Error when fetching the data");
                            }
                        }
                        dialog.show();
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errorResponse) {
                // Called instead of onResponse when the request fails at the network or HTTP
                // level.
                setProgressBarIndeterminateVisibility(false);
                new MessageDialog(RadiatorStep1.this, getString(R.string.server_error)).show();
            }

        });
        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(request));

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_radiator_step1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No case is listed, so every menu selection is passed to the superclass.
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

}
