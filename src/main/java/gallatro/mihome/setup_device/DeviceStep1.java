/*
 * Lets the user pick a device type from a paged grid and launches the matching setup screen. The
 * twelve types go to ChooseDeviceAdapter, which pads them to whole pages of four. A tap comes back
 * through onDeviceClicked to openDeviceType, which starts the screen for that type, usually
 * Gateways with a destination extra. Paging is driven by a snap helper and by arrow buttons that
 * scroll four positions, while an idle-scroll listener recomputes currentPage and the arrows'
 * visibility. A sliding panel toggles a Done action that collapses it.
 */
package gallatro.mihome.setup_device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import gallatro.mihome.R;
import gallatro.mihome.setup_device.wifi_adapter.WiFiAdapterStep1;
import gallatro.mihome.setup_gateway.Gateways;

import java.util.ArrayList;
import java.util.Arrays;

import network.VolleyApplication;

import util.PageSnapHelper;

public class DeviceStep1 extends AppCompatActivity {

	private final int DONE_MENU_ID = 94;
	SlidingUpPanelLayout slidingLayout;

	private boolean panelExpanded = false;

	/**
	 * The adapter receives this same list and pads it in place; twelve entries need no padding and
	 * make three pages of four.
	 */
	private final ArrayList<String> deviceTypes = new ArrayList<>(Arrays.asList(
		"wifiplug", "light", "socket", "legacy", "etrv", "house",
		"relay", "motion", "open", "dimmer", "thermostat", "clicker"));

	private int currentPage = 0;
	private ChooseDeviceAdapter chooseAdapter;

	private void updatePageArrows() {
		View arrowNext = findViewById(R.id.imageview_devicestep1s1_arrownext);
		View arrowPrev = findViewById(R.id.imageview_devicestep1s1_arrowprev);
		arrowPrev.setVisibility(currentPage == 0 ? View.GONE : View.VISIBLE);
		// Relies on the adapter's padding: when the size is a multiple of four the added 4 and the
		// trailing -1 cancel, so 12 gives 16 / 4 - 1 = 3 pages, and Next is hidden on page 2, the
		// last one.
		int numOfPages = (deviceTypes.size() + (4 - deviceTypes.size()%4)) / 4 - 1;

		System.out.println("num of pages " + numOfPages);

		arrowNext.setVisibility(currentPage == numOfPages-1 ? View.GONE : View.VISIBLE);
	}

	private void openDeviceType(int position) {
		String deviceType = deviceTypes.get(position);

		// Eleven types open Gateways with a destination extra, while "wifiplug" goes straight to
		// WiFiAdapterStep1. Blank padding strings fall to default and do nothing.
		switch (deviceType) {
			case "wifiplug":
				openWifiAdapterSetup();
				break;
			case "legacy":
				openAdapterSetup();
				break;
			case "socket":
				openSocketSetup();
				break;
			case "etrv":
				openRadiatorSetup();
				break;
			case "light":
				openLightSetup();
				break;
			case "house":
				openHomeMonitorSetup();
				break;
			case "motion":
				openMotionSetup();
				break;
			case "relay":
				openRelaySetup();
				break;
			case "open":
				openOpenSetup();
				break;
			case "dimmer":
				openDimmerSetup();
				break;
			case "thermostat":
				openThermostatSetup();
				break;
			case "clicker":
				openClickerSetup();
				break;
			default:
				break;
		}
	}

	private void onDeviceClicked(View v, int position) {
		openDeviceType(position);
	}

	private static void scrollForward(LinearLayoutManager layout, RecyclerView recyclerView, View view) {
		if (layout != null) {
			// Targets the position one page of four past the first visible one.
			int first = layout.findFirstVisibleItemPosition() + 4;
			recyclerView.smoothScrollToPosition(first);
		}
	}

	private static void scrollBackward(LinearLayoutManager layout, RecyclerView recyclerView, View view) {
		if (layout != null) {
			// The previous arrow is hidden on page 0, so it is normally tapped with a first
			// visible position of at least 4.
			int first = layout.findFirstVisibleItemPosition() - 4;
			recyclerView.smoothScrollToPosition(first);
		}
	}

	private void setupArrowListeners(RecyclerView recyclerView) {
		// GridLayoutManager extends LinearLayoutManager, so this cast holds for the grid set in
		// onCreate; both listeners capture this one manager.
		LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
		findViewById(R.id.imageview_devicestep1s1_arrownext).setOnClickListener(v -> scrollForward(layout, recyclerView, v));
		findViewById(R.id.imageview_devicestep1s1_arrowprev).setOnClickListener(v -> scrollBackward(layout, recyclerView, v));
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	public void goNext(View view) {
		// Expanding the panel and setting the flag makes the rebuilt menu carry Done.
		slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		panelExpanded = true;
		supportInvalidateOptionsMenu();
	}

	public void openAdapterSetup() {
		Intent intent = new Intent(this, Gateways.class);
		intent.putExtra("destination", "AdapterStep1");
		intent.putExtra("fromDevice", true);
		// DeviceStep2 reads this shared device type to choose its next screen. Legacy, etrv and
		// socket set it to "adapter", "rad" and "socket".
		VolleyApplication.getHelper().setDeviceType("adapter");
		startActivity(intent);
	}

	public void openClickerSetup() {
		Intent intent = new Intent(this, Gateways.class);
		intent.putExtra("destination", "ClickerStep1");
		intent.putExtra("fromDevice", true);
		startActivity(intent);
	}

	public void openDimmerSetup() {
		Intent intent = new Intent(this, Gateways.class);
		intent.putExtra("destination", "dimmer");
		intent.putExtra("fromDevice", true);
		startActivity(intent);
	}

	public void openHomeMonitorSetup() {
		Intent intent = new Intent(this, Gateways.class);
		intent.putExtra("destination", "HomeMonitorStep1");
		intent.putExtra("fromDevice", true);
		startActivity(intent);
	}

	public void openLightSetup() {
		Intent intent = new Intent(this, Gateways.class);
		intent.putExtra("destination", "light");
		intent.putExtra("fromDevice", true);
		startActivity(intent);
	}

	public void openMotionSetup() {
		Intent intent = new Intent(this, Gateways.class);
		intent.putExtra("destination", "MotionStep1");
		intent.putExtra("fromDevice", true);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_step1);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.deviceRecyclerView);

		// use a grid layout manager
		RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2,
			GridLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);

		// Must come before updatePageArrows below, since the adapter pads the deviceTypes list
		// that the page count reads.
		chooseAdapter = new ChooseDeviceAdapter(this, deviceTypes);
		chooseAdapter.setOnDeviceClickListener((v, position) -> onDeviceClicked(v, position));
		recyclerView.setAdapter(chooseAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// 0 is the idle state, so the page is recomputed only once scrolling stops: a
				// first visible position of 5 gives page 1.
				if (newState == 0) {
					LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
					if (layout != null) {
						currentPage = layout.findFirstVisibleItemPosition() / 4;
						updatePageArrows();
					}
				}
			}
		});

		// Uses the same page size of four as the arrows and the page arithmetic.
		PageSnapHelper helper = new PageSnapHelper(4);
		helper.attachToRecyclerView(recyclerView);
		setupArrowListeners(recyclerView);
		// Sets the arrows for page 0 before any scroll, which hides Previous.
		updatePageArrows();

		slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		// Any slide clears the flag and every state change sets it to whether the panel is now
		// expanded, so the Done item follows the panel.
		slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View view, float v) {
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
		getMenuInflater().inflate(R.menu.menu_device_step1, menu);

		if (panelExpanded) {
			MenuItem item = menu.add(0, DONE_MENU_ID, 0, getString(R.string.done)).setIcon(R.drawable.ic_done);
			MenuItemCompat.setShowAsAction(item, 5);
		}

		return true;
	}

	public void openOpenSetup() {
		Intent intent = new Intent(this, Gateways.class);
		intent.putExtra("destination", "OpenStep1");
		intent.putExtra("fromDevice", true);
		startActivity(intent);
	}

	public void openRadiatorSetup() {
		Intent intent = new Intent(this, Gateways.class);
		// Radiators and sockets both reach DeviceStep2 after the gateway choice, and the device
		// type set here tells it which.
		intent.putExtra("destination", "DeviceStep2");
		intent.putExtra("fromDevice", true);
		VolleyApplication.getHelper().setDeviceType("rad");
		startActivity(intent);
	}

	public void openRelaySetup() {
		Intent intent = new Intent(this, Gateways.class);
		intent.putExtra("destination", "RelayStep1");
		intent.putExtra("fromDevice", true);
		startActivity(intent);
	}

	public void openSocketSetup() {
		Intent intent = new Intent(this, Gateways.class);
		intent.putExtra("destination", "DeviceStep2");
		intent.putExtra("fromDevice", true);
		VolleyApplication.getHelper().setDeviceType("socket");
		startActivity(intent);
	}

	public void openWifiAdapterSetup() {
		Intent intent = new Intent(this, WiFiAdapterStep1.class);
		intent.putExtra("destination", "WiFiAdapterStep1");
		intent.putExtra("fromDevice", true);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case DONE_MENU_ID:
				// Done collapses the panel and drops its own menu item.
				slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				panelExpanded = false;
				supportInvalidateOptionsMenu();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void openThermostatSetup() {
		Intent intent = new Intent(this, Gateways.class);
		intent.putExtra("destination", "thermostat");
		intent.putExtra("fromDevice", true);
		startActivity(intent);
	}
}
