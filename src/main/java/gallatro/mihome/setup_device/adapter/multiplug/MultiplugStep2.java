/*
 * Shows the second multiplug step; its button opens the naming screen through SetupHelper with
 * multiplug labels.
 */
package gallatro.mihome.setup_device.adapter.multiplug;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

import helpers.SetupHelper;

/**
 * Second four-socket multiplug step: the four-socket multiplug is paired, and the button names it.
 */
public class MultiplugStep2 extends AppCompatActivity {

    public void goToStep3(View view) {
        // The type sent is "fourgang", not the "Multiplug" label shown to the user; it is the type
        // used to find the new device on the server.
        new SetupHelper().openNameDialog(this, "Multiplug Name", "Multiplug Name", "Enter Multiplug Name", "e.g. Kitchen, Dinning", "fourgang");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplug_step2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
