/*
 * Links a Nest account in two stages. linkNest gets a token from NestSignIn and posts it to the
 * server. Only on a reply without error does it store the token in the app's preferences and start
 * DeviceAPIService with the command to fetch the Nest thermostat list. The service reports back
 * through the ChangeNotifier made in onCreate, which calls onReceiveResult: 110 opens
 * NestAccountDetails and closes this screen, and any other code shows a server error.
 */
package gallatro.mihome.nest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.MessageDialog;

import gallatro.mihome.NestAccountDetails;
import gallatro.mihome.R;

import http.RequestParams;

import nest.NestSignIn;

import network.ApiRequests.ApiRequest;
import network.ApiResponse;
import network.DeviceAPIService;
import network.VolleyApplication;

import util.ChangeNotifier;

/**
 * Links the user's Nest account: signs in to Nest, stores the token on the server, then fetches
 * the account's thermostats and shows them in NestAccountDetails.
 */
public class NestRegistrationActivity extends AppCompatActivity implements ChangeNotifier.ChangeListener {

    /**
     * Passed to the service in the intent; it delivers results through the Handler made on the
     * main thread in onCreate, so it must exist before linkNest runs.
     */
    private ChangeNotifier receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nest_registration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        receiver = new ChangeNotifier(new Handler());
        receiver.setListener(this);
    }

    public void linkNest(View view) {
        // Called before the request is built; the same token goes to the server and, after
        // success, into local storage.
        final String token = NestSignIn.signIn();
        ApiRequest request = new ApiRequest(ApiResponse.getBaseUrl() + "/users/store_nest_token",
                new RequestParams().put("nest_auth_token", token),
                response -> {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if (apiResponse.hasError()) {
                        new MessageDialog(this, apiResponse.message).show();
                        return;
                    }
                    VolleyApplication.getHelper().setNestAuthToken(token);
                    Intent refresh = new Intent(Intent.ACTION_SYNC, null, this, DeviceAPIService.class);
                    refresh.putExtra("receiver", receiver);
                    refresh.putExtra("command", "COMMAND_GET_NEST_THERMOSTAT_LIST");
                    startService(refresh);
                },
                error -> new MessageDialog(this, getString(R.string.server_error)).show());
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // 110: the thermostats are stored; 111: the list failed and the dialog says why.
        if (resultCode == 110) {
            startActivity(new Intent(this, NestAccountDetails.class));
            finish();
        } else {
            new MessageDialog(this, getString(R.string.server_error)).show();
        }
    }
}
