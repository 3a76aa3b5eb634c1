/*
 * Opens the first step of pairing a four-gang multiplug. On first creation it asks the server to
 * create a "fourgang" subdevice under the gateway chosen for setup, and a button then opens
 * MultiplugStep2. The request is queued on the application's shared Volley queue and answered
 * later by one of two listeners. Each listener hides the progress indicator, then either records
 * an analytics event or shows a MessageDialog.
 */
package gallatro.mihome.setup_device.adapter.multiplug;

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
import network.ApiResponse;
import network.VolleyApplication;

import http.RequestParams;

public class MultiplugStep1 extends AppCompatActivity {

    private Tracker connection;
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    /**
     * Opens step 2 without waiting for the create request to finish or succeed.
     */
    public void goToStep2(View view) {

        Intent i = new Intent(this, MultiplugStep2.class);
        startActivity(i);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplug_step1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        connection = ((VolleyApplication) getApplication()).getTracker();
        // A non-null bundle means the screen is being recreated, for example after rotation, so
        // the create request is not sent a second time.
        if (savedInstanceState == null) {
            createSubdevice();
        }
    }

    /**
     * Registers a "fourgang" subdevice against the gateway chosen for setup. The
     * outcome arrives later through the two listeners below.
     */
    private void createSubdevice() {

        setProgressBarIndeterminateVisibility(true);

        // The gateway lookup runs while the request is built and its result is dereferenced at
        // once, so the stored gateway id must match a saved gateway.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://smarthome.example/api/v1/subdevices/create",
                new RequestParams()
                        .put("device_id", GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).deviceId)
                        .put("device_type", "fourgang"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {

                        ApiResponse apiResponse = new ApiResponse(s);
                        setProgressBarIndeterminateVisibility(false);
                        Dialog dialog;
                        // An error response shows the server's message; a success sends the
                        // analytics event and returns without any dialog.
                        if (apiResponse.hasError()) {
                            dialog = new MessageDialog(MultiplugStep1.this, apiResponse.message);
                        } else {
                            try {
                                connection.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start pairing fourgang").build());
                                return;
                            } catch (Exception e) {
                                dialog = new MessageDialog(MultiplugStep1.this, "Error when fetching the data");
                            }
                        }
                        dialog.show();
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errorResponse) {
                // Network or HTTP failures come here rather than to onResponse and show the
                // generic server error string.
                setProgressBarIndeterminateVisibility(false);
                new MessageDialog(MultiplugStep1.this, getString(R.string.server_error)).show();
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
        getMenuInflater().inflate(R.menu.menu_legacy_step1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

}
