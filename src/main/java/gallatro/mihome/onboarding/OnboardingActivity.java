package gallatro.mihome.onboarding;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

import onboarding.OnboardingFragment;

/**
 * Hosts the first-run tour. The fragment's Skip button starts Home and finishes this activity.
 */
public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new OnboardingFragment())
                    .commit();
        }
    }
}
