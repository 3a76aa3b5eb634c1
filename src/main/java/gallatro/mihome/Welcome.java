package gallatro.mihome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The logged-out entry: log in or register. Registration comes back here with "accountCreated".
 */
public class Welcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        if (getIntent().getBooleanExtra("accountCreated", false)) {
            ((TextView) findViewById(R.id.welcomeText)).setText(R.string.account_created);
        }
    }

    public void goToLogin(View view) {
    }

    public void goToRegistration(View view) {
        startActivity(new Intent(this, Registration.class));
    }
}
