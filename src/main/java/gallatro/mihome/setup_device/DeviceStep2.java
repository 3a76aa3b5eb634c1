/*
 * Shows a setup step with a sliding panel for one of three device kinds, then opens the next
 * screen for the kind DeviceStep1 stored in the shared helper. goToStep2 maps "adapter", "socket"
 * and "rad" to AdapterStep1, SocketStep1 and RadiatorStep1. The panel listener and menu show Done
 * only while the panel is expanded, and Done collapses the panel.
 */
package gallatro.mihome.setup_device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import gallatro.mihome.R;
import gallatro.mihome.setup_device.adapter.AdapterStep1;
import gallatro.mihome.setup_device.radiator.RadiatorStep1;
import gallatro.mihome.setup_device.socket.SocketStep1;

import helpers.SetupHelper;
import network.VolleyApplication;

public class DeviceStep2 extends AppCompatActivity {

	private final int DONE_MENU_ID = 93;
	SlidingUpPanelLayout slidingLayout;

	private boolean panelExpanded = false;
	/**
	 * Read once in onCreate. The helper's value must be set before this screen opens, since
	 * goToStep2 calls equals on it.
	 */
	private String deviceType;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	public void goToHelp(View view) {
		new SetupHelper().openHelp(this);
	}

	public void goToStep2(View view) {
		Intent intent;

		if (deviceType.equals("adapter")) {
			intent = new Intent(this, AdapterStep1.class);
		} else if (deviceType.equals("socket")) {
			intent = new Intent(this, SocketStep1.class);
		} else if (deviceType.equals("rad")) {
			intent = new Intent(this, RadiatorStep1.class);
		} else {
			// Any other stored type leaves the user on this screen.
			return;
		}

		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same socket-step layout serves all three device kinds.
		setContentView(R.layout.activity_socket_step1);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		deviceType = VolleyApplication.getHelper().getDeviceType();

		slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

		slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View view, float v) {
				// Dragging hides Done at once; it comes back only when the panel settles in the
				// expanded state.
				panelExpanded = false;
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState,
											SlidingUpPanelLayout.PanelState newState) {
				panelExpanded = newState == SlidingUpPanelLayout.PanelState.EXPANDED;
				supportInvalidateOptionsMenu();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_device_step2, menu);

		if (panelExpanded) {
			MenuItem item = menu.add(0, DONE_MENU_ID, 0, getString(R.string.done)).setIcon(R.drawable.ic_done);
			MenuItemCompat.setShowAsAction(item, 5);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case DONE_MENU_ID:
				// Collapsing the panel also removes Done from the rebuilt menu.
				slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				panelExpanded = false;
				supportInvalidateOptionsMenu();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
