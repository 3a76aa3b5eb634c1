/*
 * Second step of socket setup: it shows the image for the chosen side, sends a create request for
 * a socket subdevice when the screen first starts, and lets the user move on to ControlStep3
 * whatever that request returns. The isLeft flag comes from the starting intent and is passed on
 * unchanged, so this screen only relays it. A successful reply records an analytics event and
 * nothing more, while server or network errors raise a MessageDialog.
 */
package gallatro.mihome.setup_device.socket.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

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

import app.ui.MessageDialog;

public class ControlStep2 extends AppCompatActivity {

    /**
     * The side the user chose; read once in onCreate and forwarded to step 3.
     */
    boolean isLeft;

    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void goToStep3(View view) {
        Intent intent = new Intent(this, ControlStep3.class);
        // Using the same extra key lets step 3 read the side exactly as this screen did.
        intent.putExtra("isLeft", isLeft);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socket_control_step2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra defaults to true, so the left image shows when no side was passed.
        isLeft = getIntent().getBooleanExtra("isLeft", true);
        if(isLeft) {
            ((ImageView)findViewById(R.id.controlImage)).setImageResource(R.drawable.ic_socket_big_flash_left);
        } else {
            ((ImageView)findViewById(R.id.controlImage)).setImageResource(R.drawable.ic_socket_big_flash_right);
        }

        tracker = ((VolleyApplication) getApplication()).getTracker();

        // Runs on a first start only, so a recreated activity sends no second create request.
        if (savedInstanceState == null) {
            createSubdevice();
        }
    }

    // Registers a socket for the selected gateway; only errors are reported to the user.
    private void createSubdevice() {
        // The indicator is switched off again in each callback path: server error, success and
        // network failure.
        setProgressBarIndeterminateVisibility(true);

        int device = GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).deviceId;

        String url = "https://api.smartplug.example/api/v1/subdevices/create";
        RequestParams params = new RequestParams()
                .put("device_id", device)
                .put("device_type", "socket");

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url,
                params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ApiResponse ro = new ApiResponse(response);

                setProgressBarIndeterminateVisibility(false);
                // Success does not navigate; it only records the analytics event, and the user
                // continues with the step 3 button.
                if (ro.hasError()) {
                    MessageDialog dialog = new MessageDialog(ControlStep2.this, ro.message);
                    dialog.show();
                } else {
                    try {
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start pairing socket").build());
                    } catch (Exception e) {
                        // Only the analytics call is guarded here, so this message appears only if
                        // sending the event throws.
                        new MessageDialog(ControlStep2.this, "Error when fetching the data").show();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures also leave the user here, with the generic server error string.
                setProgressBarIndeterminateVisibility(false);
                MessageDialog dialog = new MessageDialog(ControlStep2.this, getString(R.string.server_error));
                dialog.show();
            }
        });

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource named for step 1 is inflated on this screen as well.
        getMenuInflater().inflate(R.menu.menu_control_step1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
