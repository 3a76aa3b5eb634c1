/*
 * First clicker pairing step. Unlike the other first steps, it creates the "clicker" subdevice
 * only when the user presses the button, and it moves to ClickerStep2 only after the server
 * reports success. The request goes onto the shared Volley queue. Its listeners hide the progress
 * indicator, then either log an event and navigate or show a MessageDialog.
 */
package gallatro.mihome.setup_device.sensors.clicker;

import android.app.Dialog;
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

import app.ui.MessageDialog;

import gallatro.mihome.R;

import helpers.RequestHelper;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import http.RequestParams;

public class ClickerStep1 extends AppCompatActivity {

    private Tracker connection;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }


    /**
     * Each press queues a new create request; nothing here blocks a second press while one is
     * pending.
     */
    public void goToStep2(View view) {

        createSubdevice();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clicker_step1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        connection = ((VolleyApplication) getApplication()).getTracker();
    }

    private void createSubdevice() {

        setProgressBarIndeterminateVisibility(true);

        // The gateway record is fetched and dereferenced as the request is built, so the selected
        // gateway id must resolve.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://smarthome.example/api/v1/subdevices/create",
                new RequestParams()
                        .put("device_id", GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).deviceId)
                        .put("device_type", "clicker"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {

                        ApiResponse apiResponse = new ApiResponse(s);
                        setProgressBarIndeterminateVisibility(false);
                        Dialog dialog;
                        // A server-reported error shows its message and does not navigate.
                        if (apiResponse.hasError()) {
                            dialog = new MessageDialog(ClickerStep1.this, apiResponse.message);
                        } else {
                            try {
                                // Logging the event and starting ClickerStep2 share one try block,
                                // so a throw from either shows the generic message and leaves the
                                // user on this screen.
                                connection.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start pairing clicker").build());
                                Intent i = new Intent(ClickerStep1.this, ClickerStep2.class);
                                startActivity(i);
                                return;
                            } catch (Exception e) {
                                dialog = new MessageDialog(ClickerStep1.this, "Error when fetching the data");
                            }
                        }
                        dialog.show();
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errorResponse) {
                // A network or HTTP failure also leaves the user here, with the server error
                // string shown.
                setProgressBarIndeterminateVisibility(false);
                new MessageDialog(ClickerStep1.this, getString(R.string.server_error)).show();
            }

        });
        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(request));

    }
}
