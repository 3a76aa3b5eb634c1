/*
 * Lets the user pick which side of a double light switch to pair. An incoming side extra marks the
 * side that is already paired, and its button is greyed out and disabled. Tapping a side button
 * forwards the chosen side and the container number to the hold-button step.
 */
package gallatro.mihome.setup_device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

public class DeviceAddPairSide extends AppCompatActivity {
    private String deviceType;
    private String side = "";
    private int containerId = -1;

    /**
     * Always sends double_light with isMultiDevice true, whatever device type this screen
     * received.
     */
    private void startHoldButton(boolean isLeft) {
        Intent intent = new Intent(this, DeviceAddHoldButton.class);
        intent.putExtra("isLeft", isLeft);
        intent.putExtra("side", this.side);
        intent.putExtra("containerId", this.containerId);
        intent.putExtra("isMultiDevice", true);
        intent.putExtra("deviceType", "double_light");
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public void leftButtonClicked(View view) {
        // The chosen side replaces the incoming one, so the next screen gets the side being paired
        // now.
        this.side = "left";
        startHoldButton(true);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_deviceadd_pairside);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        String stringExtra = getIntent().getStringExtra("deviceType");
        this.deviceType = stringExtra;
        if (stringExtra == null) {
            this.deviceType = "light";
        }
        String stringExtra2 = getIntent().getStringExtra("side");
        // May be null, in which case no button is disabled.
        this.side = stringExtra2;
        this.containerId = getIntent().getIntExtra("containerId", -1);
        // Disable the button of the side that is already paired
        if (stringExtra2 != null) {
            // c starts outside 0 and 1, so any side other than left or right returns without
            // touching a button. Left sets it to 0 with the left button id, and right sets it to 1
            // with the right one.
            char c = 65535;
            int i = -1;
            if (stringExtra2.equals("left")) {
                i = R.id.button_devicepairside_left;
                c = 0;
            } else if (this.side.equals("right")) {
                i = R.id.button_devicepairside_right;
                c = 1;
            }
            if (c != 0 && c != 1) {
                return;
            }
            Button button = (Button) findViewById(i);
            button.setEnabled(false);
            // The grey background marks the paired side alongside disabling its clicks.
            button.setBackgroundColor(getResources().getColor(R.color.light_gray));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_control_step1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    public void rightButtonClicked(View view) {
        this.side = "right";
        startHoldButton(false);
    }
}
