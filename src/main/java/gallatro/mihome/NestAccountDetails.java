/*
 * Lists the Nest thermostats stored locally and lets the user unlink the Nest account. onCreate
 * sets up the action bar, styles and wires the unlink button, and binds a cursor from
 * Thermostat.queryAll to the list adapter; onDestroy closes that cursor. Unlinking posts to the
 * server behind a progress dialog. On success the session is expired and NestRegistrationActivity
 * opens; on an error a dialog is shown and the user stays on this screen.
 */
package gallatro.mihome;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.NestDeviceCursorAdapter;

import helpers.FontLoader;
import helpers.RequestHelper;

import gallatro.mihome.nest.NestRegistrationActivity;

import http.RequestParams;

import network.ApiRequests.ApiRequest;
import network.ApiResponse;
import network.VolleyApplication;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import app.device.Thermostat;

import session.SessionHelper;

public class NestAccountDetails extends AppCompatActivity {

    private ActionBar actionBar;
    private ListView nestList;
    /**
     * Owned by this activity: opened in initList and closed in onDestroy.
     */
    private Cursor nestCursor;
    private NestDeviceCursorAdapter nestAdapter;
    
    ProgressDialog progressDialog;

    private void initList() {
        nestList = (ListView) findViewById(R.id.listNests);
        nestCursor = Thermostat.queryAll();
        nestAdapter = new NestDeviceCursorAdapter(this, nestCursor, true, this);
        nestList.setAdapter(nestAdapter);
    }

    private void initButtons() {
        ((TextView) findViewById(R.id.nestsLinkedTv)).
                setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf",this));

        ((TextView) findViewById(R.id.unlinkBtn)).
                setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this));

        ((TextView) findViewById(R.id.unlinkBtn)).setTransformationMethod(null);

        ((TextView) findViewById(R.id.unlinkBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlinkNest();
            }
        });

    }

    /**
     * The request goes through RequestHelper.prepare before being queued. The progress dialog is
     * dismissed only if it is showing, and the same dialog is handed to showErrorDialog on
     * failure.
     */
    private void unlinkNest (){

        progressDialog = ProgressDialog.show(this, "Please wait...", "Contacting server",
                true);
        ApiRequest request = new ApiRequest("https://api.example/api/v1/users/clear_nest_token",
                new RequestParams(),

                new Listener<String>() {

                    @Override
                    public void onResponse(String json) {
                        ApiResponse response = new ApiResponse(json);

                        if (progressDialog != null) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }

                        if (response.hasError()) {
                            RequestHelper.showErrorDialog(NestAccountDetails.this, response.message, progressDialog);
                        }
                        else {
                            SessionHelper.expireSession();
                            Intent intent = new Intent(NestAccountDetails.this, NestRegistrationActivity.class);
                            startActivity(intent);
                            // Finishing removes this screen from the back stack, so leaving
                            // registration does not return to the old thermostat list.
                            NestAccountDetails.this.finish();
                        }
                    }
                }, new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RequestHelper.showErrorDialog(NestAccountDetails.this, getString(R.string.server_error),
                                progressDialog);
                    }

                });

        VolleyApplication.getInstance().getRequestQueue().add(
                RequestHelper.prepare(request));

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nest_account_details);

        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.nest_details_title_screen);

        initButtons();
        initList();
    }

    @Override
    protected void onDestroy() {
        // Checks for null and for an already-closed cursor before closing it.
        if (nestCursor != null && !nestCursor.isClosed()) {
            nestCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
