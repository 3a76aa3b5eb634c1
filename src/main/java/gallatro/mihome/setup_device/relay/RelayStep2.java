/*
 * Shows the second relay step; its button opens the naming screen through SetupHelper with relay
 * labels and the type "relay".
 */
package gallatro.mihome.setup_device.relay;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

import helpers.SetupHelper;

/**
 * Second relay step: the relay is paired, and the button names it.
 */
public class RelayStep2 extends AppCompatActivity {

    public void goToStep3(View view) {
        // The title and label strings are the same; only the type "relay" picks the device to find
        // on the server.
        new SetupHelper().openNameDialog(this, "Relay Name", "Relay Name", "Enter Relay Name", "e.g. Boiler, Heating", "relay");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relay_step2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
