/*
 * First step of pairing a relay. On first creation it asks the server to create a "relay"
 * subdevice under the gateway chosen for setup. It then offers two buttons, one opening RelayStep2
 * and one handing the flow to SetupHelper's skip. The create request is queued on the shared
 * Volley queue, and its listeners hide the progress indicator before either logging an analytics
 * event or showing a MessageDialog.
 */
package gallatro.mihome.setup_device.relay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class RelayStep1 extends AppCompatActivity {

    private Tracker connection;
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }


    /**
     * Continues to RelayStep2 whether or not the create request has completed.
     */
    public void goToStep2(View view) {

        Intent i = new Intent(this, RelayStep2.class);
        startActivity(i);
    }

    /**
     * What skipping does is decided entirely by SetupHelper.skip, which receives this activity.
     */
    public void goToNo(View view) {

        new SetupHelper().skip(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relay_step1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        connection = ((VolleyApplication) getApplication()).getTracker();
        // Restored instances skip this, so the subdevice is requested once per fresh launch of the
        // screen.
        if (savedInstanceState == null) {
            createSubdevice();
        }
    }

    /**
     * Registers a "relay" subdevice against the gateway chosen for setup. Results
     * come back through the listeners.
     */
    private void createSubdevice() {

        setProgressBarIndeterminateVisibility(true);

        // deviceId comes from the gateway whose id the helper holds; the lookup result is used
        // directly, so that id must resolve to a saved gateway.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://smarthome.example/api/v1/subdevices/create",
                new RequestParams()
                        .put("device_id", GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).deviceId)
                        .put("device_type", "relay"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {

                        ApiResponse apiResponse = new ApiResponse(s);
                        setProgressBarIndeterminateVisibility(false);
                        Dialog dialog;
                        // An error in the parsed body shows the server's message; a success logs
                        // the event and returns with no dialog.
                        if (apiResponse.hasError()) {
                            dialog = new MessageDialog(RelayStep1.this, apiResponse.message);
                        } else {
                            try {
                                connection.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start pairing relay").build());
                                return;
                            } catch (Exception e) {
                                dialog = new MessageDialog(RelayStep1.this, "Error when fetching the data");
                            }
                        }
                        dialog.show();
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errorResponse) {
                // Network or HTTP failures land here and show the shared server error text.
                setProgressBarIndeterminateVisibility(false);
                new MessageDialog(RelayStep1.this, getString(R.string.server_error)).show();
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
        getMenuInflater().inflate(R.menu.menu_relay_step1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

}
