/*
 * Starts adding an open sensor by creating an open subdevice on the server for the gateway
 * selected in the application helper. OpenStep2 opens only from the success callback, once the
 * parsed reply reports no error. The request is wrapped by RequestHelper.prepare and added to the
 * shared Volley queue. Server errors, network failures and any exception while moving on each end
 * in a MessageDialog, and the user stays on this screen.
 */
package gallatro.mihome.setup_device.sensors.open;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.device.GatewayDao;

import gallatro.mihome.R;

import http.RequestParams;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import helpers.RequestHelper;

import app.ui.MessageDialog;

public class OpenStep1 extends AppCompatActivity {

    /**
     * Set in onCreate from the application; the success callback sends an event through it, so it
     * must exist before a request is sent.
     */
    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Only starts the create request; the next screen opens from the response callback, not from
     * here.
     */
    public void goToStep2(View v) {
        createSubdevice();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_step1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tracker = ((VolleyApplication) getApplication()).getTracker();
    }

    // Registers an open sensor for the selected gateway, then moves on to pairing.
    private void createSubdevice() {
        setProgressBarIndeterminateVisibility(true);

        // The request body needs the gateway's device id, so the gateway id stored in the helper
        // is first resolved through GatewayDao.
        int device = GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).deviceId;

        String url = "https://api.smartplug.example/api/v1/subdevices/create";
        RequestParams params = new RequestParams()
                .put("device_id", device)
                .put("device_type", "open");

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ApiResponse ro = new ApiResponse(response);

                setProgressBarIndeterminateVisibility(false);
                // A reply that parses with an error flag shows the message the server sent, and no
                // navigation takes place.
                if (ro.hasError()) {
                    MessageDialog dialog = new MessageDialog(OpenStep1.this, ro.message);
                    dialog.show();
                } else {
                    // Both the analytics event and the screen change sit in the try, so a failure
                    // in either is reported as a dialog.
                    try {
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start pairing open sensor").build());
                        goToStep2();
                    } catch (Exception e) {
                        new MessageDialog(OpenStep1.this, "Error when fetching the data").show();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The indicator is cleared here too, so it stops on every outcome; without a
                // server message, the generic error string is used.
                setProgressBarIndeterminateVisibility(false);
                MessageDialog dialog = new MessageDialog(OpenStep1.this, getString(R.string.server_error));
                dialog.show();
            }
        });

        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(request));
    }

    private void goToStep2() {
        Intent intent = new Intent(this, OpenStep2.class);
        this.startActivity(intent);
    }
}
