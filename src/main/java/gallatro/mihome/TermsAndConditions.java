/*
 * Shows the terms-and-conditions and privacy texts and, when the user taps Done, sends the sign-up
 * details from its launching intent to the users/create endpoint. onCreate copies those details
 * into fields, onCreateOptionsMenu adds the Done item, and onOptionsItemSelected routes it to
 * createUser. createUser queues a request whose listeners store the returned user, record its id
 * in app preferences and finish the activity. The progress spinner is shown while loading and
 * cleared in either listener before finishing.
 */
package gallatro.mihome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import app.device.User;

import network.ApiRequests;
import network.ApiResponse;
import network.AppPrefs;
import network.VolleyApplication;

public class TermsAndConditions extends AppCompatActivity {
    /**
     * Sign-up values copied from the launching intent in onCreate; createUser sends them
     * unchanged, so any extra the caller omitted is sent as null.
     */
    private String firstName;
    private String email;
    private String lastName;
    private String password;
    private String unitPrice;

    /**
     * Item id given to the Done action in onCreateOptionsMenu and matched in
     * onOptionsItemSelected; both places read this one field, so they stay in step.
     */
    private final int menuDoneId = 98;


    /**
     * Posts the stored fields and finishes the activity in whichever listener runs, so the caller
     * receives an activity result either way.
     */
    private void createUser() {
        setProgressBarIndeterminateVisibility(true);
        ApiRequests.ApiRequest fetchDataRequest = new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + "/users/create",
                new RequestParams()
                        .put("first_name", firstName)
                        .put("email_address", email)
                        .put("last_name", lastName)
                        .put("password", password)
                        .put("unit_price", unitPrice
                        ),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Intent resultData = new Intent();
                        String message;
                        // Stays false unless every field was read and the user stored, so any
                        // earlier exit falls to the failure branch below.
                        boolean saved = false;
                        ApiResponse apiResponse = new ApiResponse(response);
                        if (apiResponse.hasError()) {
                            message = apiResponse.message;
                        } else {
                            // Need to parse response
                            message = "Error when fetching the data";
                            try {
                                AppPrefs axp = VolleyApplication.getHelper();
                                User user = new User();
                                user.emailAddress = apiResponse.dataObject.getString("email_address");
                                user.apiKey = apiResponse.dataObject.getString("api_key");
                                user.firstName = apiResponse.dataObject.getString("first_name");
                                user.lastName = apiResponse.dataObject.getString("last_name");
                                user.unitPrice = apiResponse.dataObject.getString("unit_price");
                                user.passwordHash = apiResponse.dataObject.getString("password_hash");
                                user.id = apiResponse.dataObject.getInt("id");
                                user.save();
                                // The id comes from the user object just filled from the response,
                                // so preferences hold the server's id.
                                axp.setUserId(user.id);
                                setResult(RESULT_CANCELED, resultData);
                                saved = true;
                            } catch (Exception ere) {
                                // Falls through and reports the generic error message
                            }
                        }
                        // Both the server-error branch and a parse failure reach here and put the
                        // message under the "result" extra; a successful save sets no extra.
                        if (!saved) {
                            resultData.putExtra("result", message);
                            setResult(RESULT_OK, resultData);
                        }
                        setProgressBarIndeterminateVisibility(false);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Intent resultData = new Intent();
                        // The Volley error's string form is what the caller receives under
                        // "result", as on the other failure paths.
                        String errorCode = error.toString();
                        resultData.putExtra("result", errorCode);
                        setResult(RESULT_OK, resultData);
                        setProgressBarIndeterminateVisibility(false);
                        finish();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };

        VolleyApplication.getInstance().getRequestQueue().add(fetchDataRequest);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setProgressBarIndeterminateVisibility(true);
        setContentView(R.layout.activity_terms_and_conditions);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        this.firstName = intent.getStringExtra("first_name");
        this.email = intent.getStringExtra("email_address");
        this.lastName = intent.getStringExtra("last_name");
        this.password = intent.getStringExtra("password");
        this.unitPrice = intent.getStringExtra("unit_price");

        TextView policy = (TextView) findViewById(R.id.textPrivacyPolicy);
        // Renders the string resources as HTML so their markup shows as formatting.
        policy.setText(Html.fromHtml(String.format(getString(R.string.termsandconditions))));


        TextView policy2 = (TextView) findViewById(R.id.textDataProtection);
        policy2.setText(Html.fromHtml(String.format(getString(R.string.privacyPolicy))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.terms_and_conditions, menu);
        MenuItem doneItem = menu.add(Menu.NONE, menuDoneId, 0, getString(R.string.done));
        doneItem.setIcon(R.drawable.ic_done);
        MenuItemCompat.setShowAsAction(doneItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the added Done item starts the request; every other item, including the home-as-up
        // button, goes to the default handling.
        if (id == menuDoneId) {
            createUser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
