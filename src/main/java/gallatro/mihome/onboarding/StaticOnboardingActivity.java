/*
 * Shows one static introduction screen before opening a feature: the "intentDestination" extra
 * picks the image, title, text and target activity for timers, geolocation setup or groups. The
 * Next button records that this introduction was seen, forwards every received extra to the chosen
 * activity and finishes this screen. onCreate must run its destination check before the button is
 * used, since that check is what sets destinationIntent.
 */
package gallatro.mihome.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import gallatro.mihome.R;
import gallatro.mihome.device.GeolocationSetup;
import gallatro.mihome.device.Timers;
import gallatro.mihome.groups.Groups;

import network.VolleyApplication;

public class StaticOnboardingActivity extends Activity {
	private TextView titleView;
	private TextView descriptionView;
	private ImageView imageView;
	private ImageView secondImageView;
	private Button nextButton;
	private Intent launchIntent;
	/**
	 * Set by one of the start methods in onCreate; stays null if "intentDestination" matches none
	 * of the three values.
	 */
	private Intent destinationIntent;
	/**
	 * Forwarded unchanged to the destination activity.
	 */
	private Bundle extras;

	private void showGeolocationInfo() {
		imageView.setBackgroundResource(R.drawable.geo_feet);
		titleView.setText(R.string.onboarding_geo_title);
		descriptionView.setText(R.string.onboarding_geo_description);
	}

	private void showGroupsInfo() {
		imageView.setBackgroundResource(R.drawable.room_off);
		// Only the groups screen shows the second image.
		secondImageView.setVisibility(View.VISIBLE);
		secondImageView.setBackgroundResource(R.drawable.groups_on_android);
		titleView.setText(R.string.onboarding_groups_title);
		descriptionView.setText(R.string.onboarding_groups_description);
	}

	private void startGeolocationSetup() {
		destinationIntent = new Intent(this, GeolocationSetup.class);
		showGeolocationInfo();
	}

	private void startGroupsSetup() {
		destinationIntent = new Intent(this, Groups.class);
		showGroupsInfo();
	}

	private void startTimersSetup() {
		destinationIntent = new Intent(this, Timers.class);
		showTimersInfo();
	}

	private void showTimersInfo() {
		imageView.setBackgroundResource(R.drawable.clockfull);
		titleView.setText(R.string.onboarding_timer_title);
		descriptionView.setText(R.string.onboarding_timer_description);
	}

	private void setupNextButton() {
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same string that chose the screen decides which seen flag is recorded.
				if (extras.getString("intentDestination").equals("Timers")) {
					VolleyApplication.getHelper().markTimersOnboardingSeen();
				} else if (extras.getString("intentDestination").equals("GeolocationSetup")) {
					VolleyApplication.getHelper().markGeolocationOnboardingSeen();
				} else if (extras.getString("intentDestination").equals("Groups")) {
					VolleyApplication.getHelper().markGroupsOnboardingSeen();
				}
				// Copies all extras, including "intentDestination", onto the destination intent.
				destinationIntent.putExtras(extras);
				startActivity(destinationIntent);
				// Finishing removes this screen, so going back from the destination does not
				// return here.
				finish();
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_static_onboarding);
		imageView = (ImageView) findViewById(R.id.static_onb_iv);
		secondImageView = (ImageView) findViewById(R.id.static_onb_second_iv);
		titleView = (TextView) findViewById(R.id.static_onb_title_tv);
		descriptionView = (TextView) findViewById(R.id.static_onb_desc_tv);
		nextButton = (Button) findViewById(R.id.static_onb_btn);
		nextButton.setTransformationMethod(null);

		launchIntent = getIntent();
		// extras must be non-null and hold "intentDestination", because equals is called on that
		// string directly.
		extras = getIntent().getExtras();

		// "Timers", "GeolocationSetup" and "Groups" map to the Timers, GeolocationSetup and Groups
		// activities.
		if (extras.getString("intentDestination").equals("Timers")) {
			startTimersSetup();
		}
		else if (extras.getString("intentDestination").equals("GeolocationSetup")) {
			startGeolocationSetup();
		}
		else if (extras.getString("intentDestination").equals("Groups")) {
			startGroupsSetup();
		}
		setupNextButton();
	}
}
