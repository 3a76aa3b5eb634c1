/*
 * Starts pairing a home energy monitor. onCreate fires the create request once, and the two
 * listeners turn the server's answer into either an analytics event or a MessageDialog. goToStep2
 * opens HomeMonitorStep2, whose name dialog uses the same "house" type. The analytics tracker is
 * held in a field so the success listener can reach it.
 */
package gallatro.mihome.setup_device.home_monitor;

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

/**
 * First setup screen for a home energy monitor. It creates the "house" subdevice on the server
 * as soon as it opens.
 */
public class HomeMonitorStep1 extends AppCompatActivity {

        /**
         * Set in onCreate before createSubdevice runs, so it is ready by the time the success
         * listener reads it.
         */
        private Tracker connection;

        @Override
        protected void attachBaseContext(Context context) {
            super.attachBaseContext(context);
        }


         /**
          * Moves on regardless of whether the create request has returned.
          */
         public void goToStep2(View view) {

            Intent i = new Intent(this, HomeMonitorStep2.class);
            startActivity(i);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_home_monitor_step1);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The cast only works when the application class is VolleyApplication.
            connection = ((VolleyApplication) getApplication()).getTracker();
            // Skipped when restoring saved state so a rotation does not register a second
            // subdevice.
            if (savedInstanceState == null) {
                createSubdevice();
            }
        }

        /**
         * Registers a "house" subdevice against the gateway chosen for setup.
         * Results come back asynchronously through the listeners.
         */
        private void createSubdevice() {

            // Stays on until one of the two listeners turns it off.
            setProgressBarIndeterminateVisibility(true);

            ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                    "https://smarthome.example/api/v1/subdevices/create",
                    new RequestParams()
                            .put("device_id", GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).deviceId)
                            .put("device_type", "house"),
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String s) {

                            ApiResponse apiResponse = new ApiResponse(s);
                            setProgressBarIndeterminateVisibility(false);
                            Dialog dialog;
                            // A server-reported error shows its message; otherwise the event is
                            // logged and the method returns before any dialog.
                            if (apiResponse.hasError()) {
                                dialog = new MessageDialog(HomeMonitorStep1.this, apiResponse.message);
                            } else {
                                try {
                                    connection.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start pairing home energy monitor").build());
                                    return;
                                } catch (Exception e) {
                                    dialog = new MessageDialog(HomeMonitorStep1.this, "Error when fetching the data");
                                }
                            }
                            dialog.show();
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError errorResponse) {
                    // Reached on transport or HTTP failure; the dialog shows the shared server
                    // error string.
                    setProgressBarIndeterminateVisibility(false);
                    new MessageDialog(HomeMonitorStep1.this, getString(R.string.server_error)).show();
                }

            });
            // Nothing is sent until the request joins the shared queue; RequestHelper.prepare is
            // applied to it first.
            VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(request));
        }

}
