/*
 * Asks the user to press and hold the device's button and registers the new subdevice with the
 * server. The device type, side, container number and multi-device flag arrive as intent extras
 * from the previous step. buildRequestParams turns them into the create request, which
 * sendCreateRequest posts through the app's shared Volley queue. Thermostats are registered as
 * soon as the screen opens, while lights, double lights and dimmers are registered when OK is
 * tapped. After that, dimmers continue to the dimmer flashing screen and everything else goes to
 * the flashing-stopped screen.
 */
package gallatro.mihome.setup_device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.device.GatewayDao;

import gallatro.mihome.R;
import gallatro.mihome.setup_device.dimmer.DimmerFlashQuickened;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import http.RequestParams;

import helpers.RequestHelper;

import app.ui.MessageDialog;

public class DeviceAddHoldButton extends AppCompatActivity {
    /**
     * -1 means no container number was supplied, and buildRequestParams then leaves it out of the
     * request.
     */
    private int containerId = -1;
    private Tracker controller;
    private String deviceType;
    private boolean isLeft;
    private boolean isMultiDevice;
    /**
     * Replaced in onCreate by the side extra, which is null when the caller sent none.
     */
    private String side = "";

    public void openDimmer() {
        Intent intent = new Intent(this, DimmerFlashQuickened.class);
        intent.putExtra("deviceType", this.deviceType);
        startActivity(intent);
    }

    private void openFlashingStopped() {
        Intent intent = new Intent(this, DeviceAddFlashingStopped.class);
        intent.putExtra("isLeft", this.isLeft);
        intent.putExtra("deviceType", this.deviceType);
        intent.putExtra("isMultiDevice", this.isMultiDevice);
        startActivity(intent);
    }

    private void sendCreateRequest() {
        setProgressBarIndeterminateVisibility(true);
        // The request is only queued here. Both listeners run after the response arrives, by which
        // time okButtonClicked has already started the next screen.
        ApiRequests.ApiRequest apiRequest = new ApiRequests.ApiRequest("https://devices.example/api/v1/subdevices/create", buildRequestParams(), new Response.Listener<String>() {
            @Override
            public void onResponse(String str) {
                ApiResponse apiResponse = new ApiResponse(str);
                DeviceAddHoldButton.this.setProgressBarIndeterminateVisibility(false);
                MessageDialog errorDialog = null;
                // A server-side error message is shown as is. On success an analytics event named
                // after the device kind is sent, and an exception while sending it becomes a
                // generic error dialog.
                if (apiResponse.hasError()) {
                    errorDialog = new MessageDialog(DeviceAddHoldButton.this, apiResponse.message);
                } else {
                    String action = !DeviceAddHoldButton.this.deviceType.equals("dimmer") ? "Start pairing light" : "Start pairing dimmer";
                    try {
                        DeviceAddHoldButton.this.controller.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());
                    } catch (Exception e) {
                        errorDialog = new MessageDialog(DeviceAddHoldButton.this, "Error when fetching the data");
                    }
                }
                if (errorDialog != null) {
                    errorDialog.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DeviceAddHoldButton.this.setProgressBarIndeterminateVisibility(false);
                new MessageDialog(DeviceAddHoldButton.this, DeviceAddHoldButton.this.getString(R.string.server_error)).show();
            }
        });
        // RequestHelper.prepare is applied to the request before it joins the application-wide
        // queue.
        VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(apiRequest));
    }

    private void showDeviceImage() {
        int i;
        ImageView imageView = (ImageView) findViewById(R.id.imageview_deviceaddholdbutton_device);
        switch (this.deviceType) {
            case "dimmer":
                i = R.drawable.dimmer_blue;
                break;
            case "double_light":
                i = R.drawable.double_switch_blue;
                break;
            case "thermostat":
                // Thermostats also get their own instructions, and the early return skips the
                // shared setImageResource below.
                imageView.setImageResource(R.drawable.ic_thermostat_purple);
                ((TextView) findViewById(R.id.textview_deviceholdbutton_description)).setText("Press and hold the M button until you see the LED icon start flashing");
                return;
            default:
                i = R.drawable.ic_light_big;
                break;
        }
        imageView.setImageResource(i);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public void okButtonClicked(View view) {
        // The thermostat's request was already sent from onCreate, so OK only navigates for it.
        if (this.deviceType.equals("double_light") || this.deviceType.equals("light") || this.deviceType.equals("dimmer")) {
            sendCreateRequest();
        }
        // Navigation does not wait for the create response.
        if (!this.deviceType.equals("dimmer")) {
            openFlashingStopped();
        } else {
            openDimmer();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_deviceadd_holdbutton);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.isMultiDevice = getIntent().getBooleanExtra("isMultiDevice", false);
        this.isLeft = getIntent().getBooleanExtra("isLeft", true);
        String stringExtra = getIntent().getStringExtra("deviceType");
        this.deviceType = stringExtra;
        if (stringExtra == null) {
            this.deviceType = "light";
        }
        this.controller = ((VolleyApplication) getApplication()).getTracker();
        this.containerId = getIntent().getIntExtra("containerId", -1);
        this.side = getIntent().getStringExtra("side");
        showDeviceImage();
        // Lights and dimmers are registered when OK is pressed; other devices right away
        if (bundle != null || this.deviceType.equals("double_light") || this.deviceType.equals("light") || this.deviceType.equals("dimmer")) {
            return;
        }
        sendCreateRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    private RequestParams buildRequestParams() {
        // device_id comes from the gateway record looked up by the helper's stored gateway id.
        RequestParams put = new RequestParams().put("device_id", GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).deviceId);
        put.put("device_type", this.deviceType);
        String str = this.side;
        // For example, coming from the pair-side screen with side left and containerId -1 gives
        // device_id, device_type double_light and side left. Coming from the plug-in screen,
        // neither extra is sent, so only device_id and device_type remain.
        if (str != null && !str.isEmpty()) {
            put.put("side", this.side);
        }
        int i = this.containerId;
        if (i != -1) {
            put.put("container_number", i);
        }
        System.out.println("// Build created Light Request: " + put.toString());
        return put;
    }
}
