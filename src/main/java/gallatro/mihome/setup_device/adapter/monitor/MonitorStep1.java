/*
 * Starts pairing a monitor adapter. On first creation it asks the server to create a subdevice of
 * type monitor for the current gateway's device, showing indeterminate progress meanwhile. On
 * success it only sends an analytics event and stays on screen. A reply error, an exception while
 * sending, or a network error is shown in a message dialog. goToStep2 opens the shared naming
 * dialog, passing monitor so the name is tied to the same device type as the request.
 */
package gallatro.mihome.setup_device.adapter.monitor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.device.GatewayDao;

import app.ui.MessageDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import helpers.RequestHelper;

import gallatro.mihome.R;

import helpers.SetupHelper;

import http.RequestParams;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

public class MonitorStep1 extends AppCompatActivity {

    private Tracker pairingClient;

    /**
     * Called from onCreate only on a first start, not when the activity is recreated.
     */
    private void createSubdevice() {
        setProgressBarIndeterminateVisibility(true);
        // The device id sent to the server is that of the gateway record found from the gateway id
        // the app helper currently holds.
        int deviceId = GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).deviceId;

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://smarthome.example/api/v1/subdevices/create",
                new RequestParams()
                        .put("device_id", deviceId)
                        .put("device_type", "monitor"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        ApiResponse apiResponse = new ApiResponse(response);
                        setProgressBarIndeterminateVisibility(false);
                        Dialog dialog;

                        if (apiResponse.hasError()) {
                            // When the reply body reports an error, its message is shown as is.
                            dialog = new MessageDialog(MonitorStep1.this, apiResponse.message);
                        } else {
                            try {
                                pairingClient.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start pairing monitor").build());
                                // Returning here skips the dialog, so success is silent apart from
                                // the tracked event and the hidden spinner.
                                return;

                            } catch (Exception e) {
                                // An exception while sending the event turns the success into a
                                // generic fetch-error dialog.
                                dialog = new MessageDialog(MonitorStep1.this, "Error when fetching the data");
                            }
                        }
                        // Only the two failure branches reach here, and each one assigns dialog.
                        dialog.show();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setProgressBarIndeterminateVisibility(false);
                        // Volley errors such as a lost connection or an HTTP error status show the
                        // server_error string.
                        new MessageDialog(MonitorStep1.this, getString(R.string.server_error)).show();
                    }
                });

        // The request passes through RequestHelper.prepare and is added to the app-wide Volley
        // queue; results come back through the two listeners above.
        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(request));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void goToStep2(View view) {
        // Same texts as the control screen, but with device type monitor to match the type sent in
        // createSubdevice.
        new SetupHelper().openNameDialog(this, "Adapter Name",
                "Adapter Name",
                "Enter Adapter Name",
                "e.g. Kettle, Microwave",
                "monitor");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monitor_step1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The tracker must be assigned before createSubdevice, because the success listener uses
        // it.
        pairingClient = ((VolleyApplication) getApplication()).getTracker();

        // A null bundle marks a first start; on recreation the request is skipped so no second
        // subdevice is created.
        if (savedInstanceState == null) {
            createSubdevice();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_monitor_step1, menu);
        return true;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
