/*
 * Screen for the group whose id the app helper currently holds as selected. refresh() reloads that
 * group on create and on every resume, fills in its name and favourite icon, and shows or hides
 * the gateway status banner. The on and off buttons post a power request and, on success, swap the
 * button images and send an analytics event. The favourite toggle saves the flag on the local
 * group, and the other buttons open the geolocation, device management or rename screens. The
 * banner's show and hide paths share the animating flag so that a slide-in is not restarted while
 * one is running.
 */
package gallatro.mihome.groups;

import app.device.Device2;
import app.device.Gateway;
import app.device.Group2;
import app.device.Trigger;

import app.ui.MessageDialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import gallatro.mihome.R;
import gallatro.mihome.device.GeolocationSettings;
import gallatro.mihome.device.GeolocationSetup;
import gallatro.mihome.onboarding.StaticOnboardingActivity;

import http.RequestParams;

import network.VolleyApplication;

public class Group extends AppCompatActivity {
	/**
	 * Bound in onCreate before the first refresh(), since showGatewayStatus() shows or hides it.
	 */
	TextView errorBanner;
	private Group2 group;
	/**
	 * Analytics tracker taken from the application in onCreate; used only after a successful power
	 * change.
	 */
	private Tracker messenger;
	/**
	 * True while a banner slide-in runs; animateBannerIn still updates the text then, but starts
	 * no new animation.
	 */
	private boolean animating = false;

	/**
	 * Slides the banner up by its own height over 100 ms, but only when it is visible. Visibility
	 * becomes GONE right after the animation starts, and the animating flag is left unchanged.
	 */
	private void hideBanner() {
		if (errorBanner.getVisibility() == View.VISIBLE) {
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -errorBanner.getHeight());
			anim.setDuration(100);
			anim.setInterpolator(new AccelerateInterpolator(0.6f));
			errorBanner.startAnimation(anim);
			errorBanner.setVisibility(View.GONE);
		}
	}

	/**
	 * The flag picks the power_on or power_off endpoint, and the group id is the only parameter.
	 * An error flagged in the response body shows the server's message, and a network failure
	 * shows the server_error string; in both cases the button images stay as they were.
	 */
	private void sendPower(final boolean power) {

		// Set up the API endpoint URL
		String method = power ? "/device_groups/power_on" : "/device_groups/power_off";
		String uri = "https://api.devicecloud.example/api/v1" + method;

		// Set up the request to the API
		network.ApiRequests.ApiRequest sendPowerRequest = new network.ApiRequests.ApiRequest(uri, new RequestParams().put("id", group.groupId), new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {

				// Deconstruct the response
				network.ApiResponse r = new network.ApiResponse(response);

				// Decide how to proceed based on the return code
				if (r.hasError()) {

					new MessageDialog(Group.this, r.message).show();

				} else {

					try {

						String status;

						// For power = true, the on button gets the selected image, the off button
						// the plain one, and the event action is "Power on"; false gives the
						// mirror image.
						if (power) {
							status = "Power on";
							((ImageView) findViewById(R.id.onButton)).setBackgroundResource(R.drawable.on_selected_button);
							((ImageView) findViewById(R.id.offButton)).setBackgroundResource(R.drawable.off_button);
						} else {
							status = "Power off";
							((ImageView) findViewById(R.id.onButton)).setBackgroundResource(R.drawable.on_button);
							((ImageView) findViewById(R.id.offButton)).setBackgroundResource(R.drawable.off_selected_button);
						}

						// Track the event
						messenger.send(new HitBuilders.EventBuilder()
								.setCategory("Groups")
								.setAction(status)
								.build());

					} catch (Exception e) {
						// A failure while swapping images or sending the event shows a generic
						// dialog; the power request itself has already succeeded.
						new MessageDialog(Group.this, "Error when fetching the data").show();
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				new MessageDialog(Group.this, getString(R.string.server_error)).show();
			}
		});

		// Add the request for consideration
		network.VolleyApplication.getInstance().getRequestQueue().add(sendPowerRequest);

	}

	/**
	 * Passes reverse = false, so the banner stays down until hideBanner() runs.
	 */
	private void showBanner(String message) {
		animateBannerIn(message, false);
	}

	/**
	 * Slides the banner from minus its height down to 0 over 100 ms. With reverse = true, the end
	 * of the slide-in schedules a slide back up 4000 ms later.
	 */
	private void animateBannerIn(String text, final boolean reverse) {
		errorBanner.setText(text);
		if (!animating) {
			TranslateAnimation anim = new TranslateAnimation(0, 0, -errorBanner.getHeight(), 0);
			errorBanner.setVisibility(View.VISIBLE);
			// Attached only to the delayed slide-out, so that its start and end also drive the
			// animating flag.
			final Animation.AnimationListener listener = new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}
			};
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (reverse) {
						errorBanner.postDelayed(new Runnable() {
							@Override
							public void run() {
								TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -errorBanner.getHeight());
								anim.setAnimationListener(listener);
								anim.setDuration(100);
								anim.setInterpolator(new AccelerateInterpolator(0.6f));
								errorBanner.startAnimation(anim);
								errorBanner.setVisibility(View.GONE);
								// Cleared as soon as the slide-out is started, without waiting for
								// its end callback.
								animating = false;
							}
						}, 4000);
					} else {
						animating = false;
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}
			});
			anim.setDuration(100);
			anim.setInterpolator(new AccelerateInterpolator(0.6f));
			errorBanner.startAnimation(anim);
		}

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	/**
	 * Looks up the gateway for each device by its gatewayId and skips unknown or offline gateways.
	 * For example, if gateway A was last seen at t=5 and gateway B at t=9, both online, A is
	 * picked first and B replaces it. With no online gateway, or a null device list, the banner is
	 * hidden.
	 */
	public void showGatewayStatus() {
		Gateway mostRecentlySeenGateway = null;
		if (group.devices != null) {
			for (Device2 dev : group.devices) {
				Gateway gw = Gateway.findByDevice(dev.gatewayId);
				if (gw != null) {
					if (!gw.isOffline()) {
						// The first online gateway is kept unless a later one has a non-null
						// last-seen, the current pick also has one, and it was seen after the
						// pick.
						if (mostRecentlySeenGateway == null ||
								(gw.getLastSeen() != null && mostRecentlySeenGateway.getLastSeen() != null &&
								gw.getLastSeen().isAfter(mostRecentlySeenGateway.getLastSeen()))) {
							mostRecentlySeenGateway = gw;
						}
					}
				}
			}
		}

		if (mostRecentlySeenGateway != null) {
			showBanner("Gateway \"" + mostRecentlySeenGateway.name + "\" was last seen: " + mostRecentlySeenGateway.describeLastSeen());
		} else {
			hideBanner();
		}
	}

	/**
	 * Runs from onCreate and onResume, so changes made on the rename or manage screens appear on
	 * return. It needs errorBanner to be bound already.
	 */
	public void refresh() {
		group = Group2.findById(VolleyApplication.getHelper().getSelectedGroupId());

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(group.name);
		}
		((TextView) findViewById(R.id.groupName)).setText(group.name);
		if (!group.favourite) {
			((ImageView)findViewById(R.id.favouriteButton)).setImageResource(R.drawable.ic_favourite_off);
		}

		showGatewayStatus();
	}

	/**
	 * Flips the flag and the icon, then writes the group back with update(); no request is sent to
	 * the server.
	 */
	public void onClickFavourite(View v) {

		if (group.favourite) {
			group.favourite = false;
			((ImageView)findViewById(R.id.favouriteButton)).setImageResource(R.drawable.ic_favourite_off);
		} else {
			group.favourite = true;
			((ImageView)findViewById(R.id.favouriteButton)).setImageResource(R.drawable.ic_favourite_on);
		}

		group.update();

	}

	public void onClickGeolocation(View v) {

		Intent intent;

		// A latitude and longitude of exactly 0 both count as no location set, which leads to
		// setup, or to onboarding first if it is not done yet. The destination extra names the
		// screen to reach after onboarding.
		if (group.latitude == 0 && group.longitude == 0 ) {
			intent = new Intent(this, GeolocationSetup.class);

			if(!VolleyApplication.getHelper().isGeolocationOnboardingDone()){
				intent = new Intent(this, StaticOnboardingActivity.class);
			}

			intent.putExtra("triggerType", Trigger.TriggerType.GROUP.getValue());
			intent.putExtra("isFromDevice", true);
			intent.putExtra("intentDestination", "GeolocationSetup");
		} else {
			// The group already has coordinates, so the settings screen opens instead.
			intent = new Intent(this, GeolocationSettings.class);
			intent.putExtra("triggerType", 1);
			intent.putExtra("isFromDevice", true);
		}

		startActivity(intent);
	}

	public void onClickManage(View v) {
		Intent intent = new Intent(this, ManageDevices.class);
		startActivity(intent);
	}

	public void onClickOff(View v) {
		sendPower(false);
	}

	public void onClickOn(View v) {
		sendPower(true);
	}

	public void onClickRename(View v) {
		// rename = true makes GroupNew send an update for this group instead of creating one.
		Intent intent = new Intent(this, GroupNew.class);
		intent.putExtra("group", group);
		intent.putExtra("rename", true);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get a tracker for analytics events
		messenger = ((network.VolleyApplication) getApplication()).getTracker();

		// Must come before refresh(), which uses the banner.
		errorBanner = (TextView) findViewById(R.id.group_error_banner_view);

		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_group, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		// No menu items are handled here, so every selection falls through to the default
		// behaviour.
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

}
