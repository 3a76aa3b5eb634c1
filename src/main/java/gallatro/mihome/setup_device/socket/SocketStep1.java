package gallatro.mihome.setup_device.socket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;
import gallatro.mihome.setup_device.socket.control.ControlStep2;

/**
 * First socket step: the user picks the side of the socket its button and light are on, and the
 * next steps show that side.
 */
public class SocketStep1 extends AppCompatActivity {

    private void goToStep2(boolean isLeft) {
        Intent intent = new Intent(this, ControlStep2.class);
        intent.putExtra("isLeft", isLeft);
        startActivity(intent);
    }

    public void leftButtonClicked(View view) {
        goToStep2(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socket_choose_side);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void rightButtonClicked(View view) {
        goToStep2(false);
    }
}
