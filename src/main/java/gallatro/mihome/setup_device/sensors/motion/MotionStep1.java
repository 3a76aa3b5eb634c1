/*
 * Starts adding a motion sensor by asking the server to create a motion subdevice under the
 * gateway currently selected in the application helper. The move on to MotionStep2 happens only
 * inside the success callback, and only when the reply carries no error. The request passes
 * through RequestHelper.prepare before it joins the shared Volley queue. Every failure, whether
 * from the server's reply, the network or the next-screen start, ends in a MessageDialog and keeps
 * the user here.
 */
package gallatro.mihome.setup_device.sensors.motion;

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

public class MotionStep1 extends AppCompatActivity {


    /**
     * Analytics tracker taken from the application in onCreate; the success callback uses it, so
     * it has to be set before any request can go out.
     */
    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * The View parameter gives this the shape of a click handler; it does not navigate by itself,
     * because reaching step 2 waits on the server's reply.
     */
    public void goToStep2(View v) {
        createSubdevice();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_step1);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tracker = ((VolleyApplication) getApplication()).getTracker();
    }

    // Registers a motion sensor for the selected gateway, then moves on to pairing.
    private void createSubdevice() {
        setProgressBarIndeterminateVisibility(true);

        // The server is addressed by the gateway's device id, looked up from the gateway id that
        // the helper holds.
        int device = GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).deviceId;

        String url = "https://api.smartplug.example/api/v1/subdevices/create";
        RequestParams params = new RequestParams()
                .put("device_id", device)
                .put("device_type", "motion");

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ApiResponse ro = new ApiResponse(response);

                setProgressBarIndeterminateVisibility(false);
                // An error reported inside an HTTP success shows the server's own message and
                // leaves the user on this screen.
                if (ro.hasError()) {
                    MessageDialog dialog = new MessageDialog(MotionStep1.this, ro.message);
                    dialog.show();
                } else {
                    // Any exception from sending the event or starting MotionStep2 is caught, so
                    // the callback ends with a dialog rather than a crash.
                    try {
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start pairing motion sensor").build());
                        goToStep2();
                    } catch (Exception e) {
                        new MessageDialog(MotionStep1.this, "Error when fetching the data").show();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures carry no server message, so the generic server error
                // string is shown instead.
                setProgressBarIndeterminateVisibility(false);
                MessageDialog dialog = new MessageDialog(MotionStep1.this, getString(R.string.server_error));
                dialog.show();
            }
        });

        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(request));
    }

    private void goToStep2() {
        Intent intent = new Intent(this, MotionStep2.class);
        this.startActivity(intent);
    }
}
