package gallatro.mihome.setup_device.dimmer;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

import helpers.SetupHelper;

/**
 * The dimmer's step after the hold-button step: its light flashes faster once it has paired. Yes
 * asks the user to name the dimmer, and No opens help.
 */
public class DimmerFlashQuickened extends AppCompatActivity {
    private String deviceType;

    public void noButtonClicked(View view) {
        new SetupHelper().openHelp(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_dimmer_flash_quickened);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        deviceType = getIntent().getStringExtra("deviceType");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    public void yesButtonClicked(View view) {
        new SetupHelper().openNameDialog(this, "Dimmer Name", "Dimmer Name", "Enter Dimmer Name", "e.g. Kitchen, Dinning", deviceType);
    }
}
