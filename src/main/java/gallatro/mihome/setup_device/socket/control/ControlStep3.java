/*
 * Shows the last socket step with a picture of the side passed in the isLeft extra; its button
 * opens the naming screen for a device of type "socket".
 */
package gallatro.mihome.setup_device.socket.control;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

import helpers.SetupHelper;

/**
 * Last socket step: the light on the chosen side has stopped flashing, and the button names the
 * socket.
 */
public class ControlStep3 extends AppCompatActivity {

    public void goToStep4(View view) {
        new SetupHelper().openNameDialog(this, "Socket Name", "Socket Name", "Enter Socket Name", "e.g. Kettle, Microwave", "socket");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socket_control_step3);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ImageView) findViewById(R.id.controlImage)).setImageResource(getIntent().getBooleanExtra("isLeft", true)
                ? R.drawable.ic_socket_big_left : R.drawable.ic_socket_big_right);
    }
}
