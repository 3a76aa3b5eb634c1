package gallatro.mihome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import network.AppPrefs;
import network.VolleyApplication;

/**
 * Entry after the splash and the tour: a stored login (e-mail and API key) goes on to the
 * Dashboard, a logged-out user to Welcome.
 */
public class Home extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs prefs = VolleyApplication.getHelper();
        if (!prefs.getEmail().isEmpty() && !prefs.getApiKey().isEmpty()) {
            startActivity(new Intent(this, Dashboard.class));
        } else {
            startActivity(new Intent(this, Welcome.class));
        }
        finish();
    }
}
