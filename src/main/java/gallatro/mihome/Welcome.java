package gallatro.mihome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.setup_gateway.GatewayStep1;

import network.VolleyApplication;

/**
 * The logged-out entry: log in or register. Registration comes back here with "accountCreated";
 * Login comes back here when the account has no gateway yet, and this offers to add one.
 */
public class Welcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        if (getIntent().getBooleanExtra("accountCreated", false)) {
            ((TextView) findViewById(R.id.welcomeText)).setText(R.string.account_created);
        }
        if (!VolleyApplication.getHelper().getApiKey().isEmpty()) {
            ((TextView) findViewById(R.id.welcomeText)).setText(R.string.no_gateway_yet);
            findViewById(R.id.addGatewayButton).setVisibility(View.VISIBLE);
        }
    }

    public void goToLogin(View view) {
        startActivity(new Intent(this, Login.class));
    }

    public void goToAddGateway(View view) {
        startActivity(new Intent(this, GatewayStep1.class));
    }

    public void goToRegistration(View view) {
        startActivity(new Intent(this, Registration.class));
    }
}
