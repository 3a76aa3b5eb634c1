/*
 * Shows the second legacy adapter step; its button opens the naming screen through SetupHelper
 * with the adapter's labels and the device type "legacy".
 */
package gallatro.mihome.setup_device.adapter.legacy;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

import helpers.SetupHelper;

/**
 * Second legacy adapter step: the legacy adapter is paired, and the button names it.
 */
public class LegacyStep2 extends AppCompatActivity {

    public void goToStep3(View view) {
        // "legacy" is the type used to find the new device on the server.
        new SetupHelper().openNameDialog(this, "Adapter Name", "Adapter Name", "Enter Adapter Name", "e.g. Kettle, Microwave", "legacy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legacy_step2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
