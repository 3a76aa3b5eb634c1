/*
 * Runs a five-page onboarding ViewPager whose page fragments carry only titles, while the
 * illustrations (controls, clock, geo image, QR, groups) live in the shared rootView beneath the
 * pager and change as the user swipes. On API 10 and below, a page-change listener swaps which
 * illustration group is visible when a page is selected, and the clock hands get fixed angles. On
 * newer APIs, the illustrations start transparent and a page transformer drives their alpha,
 * translation, rotation and images continuously from each page's offset. Each page is identified
 * by which titleText id its view contains. The skip button clears the onboarding setting, opens
 * Home and finishes the activity.
 */
package gallatro.mihome.onboarding;

import adapters.CirclePageIndicatorOnboarding;
import adapters.PathView;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import gallatro.mihome.Home;
import gallatro.mihome.R;

import network.VolleyApplication;

public class OnboardingFragment extends Fragment {

	/**
	 * Must match the adapter's getItem branches: positions 0 to 3 map to their own fragments, and
	 * every other position returns the fifth fragment.
	 */
	private static final int NUM_PAGES = 5;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * Kept as a field because the listener, the transformer and the skip handler reach the shared
	 * illustration views through it, not through the page view they receive.
	 */
	private View rootView;

	CirclePageIndicatorOnboarding mIndicator;

	/**
	 * setAlpha, setTranslationX/Y and setRotation are API 11 methods; the API 10 branch below
	 * avoids them and uses visibility and zero-length animations instead.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {		
		rootView = getActivity()
				.getLayoutInflater()
				.inflate(R.layout.fragment_onboarding, container, false);

		mPager = (ViewPager) rootView.findViewById(R.id.pager);
		// Child fragment manager because the page fragments are nested inside this fragment.
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		//Indicator
		mIndicator = (CirclePageIndicatorOnboarding) rootView.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		final PathView pathView = (PathView) rootView.findViewById(R.id.pathView);

		// API 10 and below: only discrete visibility switching, no gradual page effects.
		if ( Build.VERSION.SDK_INT <= 10 ) {

			pathView.init(true);

			// Initial visibility matches page 0, since onPageSelected is not called for the first
			// page.
			rootView.findViewById(R.id.controlsLayout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.clockLayout).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.qrLayout).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.groupsLayout).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.geoImage).setVisibility(View.INVISIBLE);

			// Duration 0 with fillAfter applies the rotation at once and keeps it, giving the
			// hands fixed angles of 90, 330 and 75 degrees.
			RotateAnimation animationOne = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animationOne.setDuration(0);
			animationOne.setFillAfter(true);

			RotateAnimation animationTwo = new RotateAnimation(0, 330, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animationTwo.setDuration(0);
			animationTwo.setFillAfter(true);

			RotateAnimation animationThree = new RotateAnimation(0, 75, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animationThree.setDuration(0);
			animationThree.setFillAfter(true);

			rootView.findViewById(R.id.hourHandImage).startAnimation(animationOne);
			rootView.findViewById(R.id.minutesHandImage).startAnimation(animationTwo);
			rootView.findViewById(R.id.secondsHandImage).startAnimation(animationThree);

			// Each branch shows exactly one illustration group for the selected page and shows the
			// skip button only on the last page (position 4).
			mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {

					if(position == 0){
						rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);

						rootView.findViewById(R.id.controlsLayout).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.pathView).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.clockLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.qrLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.groupsLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.geoImage).setVisibility(View.INVISIBLE);

					} else if(position == 1){
						rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);

						rootView.findViewById(R.id.pathView).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.controlsLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.clockLayout).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.qrLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.groupsLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.geoImage).setVisibility(View.INVISIBLE);

					} else if(position == 2){
						rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);

						rootView.findViewById(R.id.pathView).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.controlsLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.clockLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.qrLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.groupsLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.geoImage).setVisibility(View.VISIBLE);

					} else if(position == 3){
						rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);

						rootView.findViewById(R.id.pathView).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.controlsLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.clockLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.qrLayout).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.groupsLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.geoImage).setVisibility(View.INVISIBLE);

						// reset image
						((ImageView)rootView.findViewById(R.id.androidQRImage)).setImageResource(R.drawable.android_qr);
						rootView.findViewById(R.id.barCode).setVisibility(View.INVISIBLE);

					} else if(position == 4){
						rootView.findViewById(R.id.skipButton).setVisibility(View.VISIBLE);

						rootView.findViewById(R.id.pathView).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.controlsLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.clockLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.qrLayout).setVisibility(View.INVISIBLE);
						rootView.findViewById(R.id.groupsLayout).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.geoImage).setVisibility(View.INVISIBLE);

						// reset image
						((ImageView)rootView.findViewById(R.id.groupsImage)).setImageResource(R.drawable.groups_on_android);
						((ImageView)rootView.findViewById(R.id.roomImage)).setImageResource(R.drawable.room_on);
						rootView.findViewById(R.id.groupButton).setVisibility(View.INVISIBLE);

					}
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}
				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});

		} else {

			// Transparent until the transformer raises their alpha as the matching page scrolls
			// in.
			rootView.findViewById(R.id.geoImage).setAlpha(0);

			rootView.findViewById(R.id.groupsLayout).setAlpha(0);
			rootView.findViewById(R.id.qrLayout).setAlpha(0);
			rootView.findViewById(R.id.clockLayout).setAlpha(0);

			pathView.init(false);

			//Animations
			AlphaAnimation alphaAnimationOne = new AlphaAnimation(0, 1);
			alphaAnimationOne.setFillAfter(true);
			alphaAnimationOne.setStartOffset(1000);
			alphaAnimationOne.setDuration(300);

			AlphaAnimation alphaAnimationTwo = new AlphaAnimation(0, 1);
			alphaAnimationTwo.setFillAfter(true);
			alphaAnimationTwo.setStartOffset(1500);
			alphaAnimationTwo.setDuration(300);

			AlphaAnimation alphaAnimationThree = new AlphaAnimation(0, 1);
			alphaAnimationThree.setFillAfter(true);
			alphaAnimationThree.setStartOffset(2200);
			alphaAnimationThree.setDuration(300);

			AlphaAnimation alphaAnimationFour = new AlphaAnimation(0, 1);
			alphaAnimationFour.setStartOffset(400);
			alphaAnimationFour.setFillAfter(true);
			alphaAnimationFour.setDuration(300);

			// One animation object drives both separators, so they fade in together.
			rootView.findViewById(R.id.separatorOne).startAnimation(alphaAnimationFour);
			rootView.findViewById(R.id.separatorTwo).startAnimation(alphaAnimationFour);
			rootView.findViewById(R.id.layoutNov).startAnimation(alphaAnimationOne);
			rootView.findViewById(R.id.layoutDec).startAnimation(alphaAnimationTwo);
			rootView.findViewById(R.id.layoutJan).startAnimation(alphaAnimationThree);
		}


		// position is the page's offset from center in page widths: 0 is at rest, -1 one page to
		// the left, 1 one page to the right. Because adjacent pages are transformed in the same
		// frame, two pages may write the same shared view, and the later call wins.
		mPager.setPageTransformer(true, new ViewPager.PageTransformer() {

			@Override
			public void transformPage(View page, float position) {

				int pageWidth = page.getWidth();

				// Entirely off to the left.
				if (position < -1) {
					page.setAlpha(0);
				} else if (position <= 1) {

					//First Animation
					if(page.findViewById(R.id.titleText1) != null){
						rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
						// The title moves at 0.4 of the page's speed in its own direction, giving
						// parallax; the subtitle factor of 0 leaves it moving with the page.
						page.findViewById(R.id.titleText1).setTranslationX((float) (0.4*position*pageWidth));
						page.findViewById(R.id.subtitleText1).setTranslationX(0*position*pageWidth);
						// Alpha 0.4 + position reaches 0 at position -0.4, so the controls fade as
						// page 1 leaves to the left; at rest this gives 0.4, hence the override to
						// 1 below.
						rootView.findViewById(R.id.controlsLayout).setAlpha((float) (0.4 + position));
						rootView.findViewById(R.id.pathView).setAlpha((float) (0.4 + position));
						if(position == 0){
							rootView.findViewById(R.id.controlsLayout).setAlpha(1);
							rootView.findViewById(R.id.pathView).setAlpha(1);
						}
					}

					//Second Animation
					if(page.findViewById(R.id.titleText2) != null){
						rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
						page.findViewById(R.id.titleText2).setTranslationX((float) (0.4*position*pageWidth));
						page.findViewById(R.id.subtitleText2).setTranslationX(0*position*pageWidth);
						// Leaving left: alpha 0.2 + position is 0 by -0.2, and the clock moves
						// down; e.g. at -0.1 with a 1000 px page, alpha 0.1 and translationY 20.
						if(position < 0){
							rootView.findViewById(R.id.clockLayout).setAlpha((float) (0.2 + position));
							rootView.findViewById(R.id.clockLayout).setTranslationY((float) (-0.2*position*pageWidth));
						} else {
							// Entering from the right, alpha 0.7 - position becomes visible only
							// below 0.7, and at rest it is forced to 1.
							rootView.findViewById(R.id.clockLayout).setAlpha((float)(0.7 - position));
							if(position == 0){
								rootView.findViewById(R.id.clockLayout).setAlpha(1);
							}

							// Second hand angle 105 - 360 * position: 105 at rest, 15 at 0.25, -75
							// at 0.5. The minute hand is at 335 while that angle is positive
							// (position below about 0.29) and at 330 otherwise.
							rootView.findViewById(R.id.secondsHandImage).setRotation((float) (105-360*position));
							
							if((float) (105-360*position) > 0){
								rootView.findViewById(R.id.minutesHandImage).setRotation(335);
							} else {
								rootView.findViewById(R.id.minutesHandImage).setRotation(330);
							}
						}
					}

					//Third Animation
					if(page.findViewById(R.id.titleText3) != null){
						rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
						// Fades in as the page nears center; for negative positions the value
						// below overrides this one.
						rootView.findViewById(R.id.geoImage).setAlpha((float)(0.8 - position));
						page.findViewById(R.id.titleText3).setTranslationX((float) (0.4*position*pageWidth));
						page.findViewById(R.id.subtitleText3).setTranslationX(0*position*pageWidth);

						// Image bands by offset while entering: feet in [0.55, 1] (also sliding
						// down 0.1 * position * width), meters in (0.4, 0.55), kilometers in (0.4,
						// 0.25], miles in [0, 0.25]. So a swipe in shows feet, meters, kilometers,
						// then miles.
						if(position >= 0.55 && position <= 1){
							rootView.findViewById(R.id.geoImage).setTranslationY((float) (0.1 * position * pageWidth)); // slides geo feet out
							((ImageView)rootView.findViewById(R.id.geoImage)).setImageResource(R.drawable.geo_feet);
						}

						if(position > 0.4 && position < 0.55){
							((ImageView)rootView.findViewById(R.id.geoImage)).setImageResource(R.drawable.geo_meters);
						}

						if(position > 0.25 && position <= 0.4){
							((ImageView)rootView.findViewById(R.id.geoImage)).setImageResource(R.drawable.geo_kilometers);
						}

						if(position >= 0 && position <= 0.25){
							((ImageView)rootView.findViewById(R.id.geoImage)).setImageResource(R.drawable.geo_miles);
						}

						// Leaving left, alpha 0.5 + position reaches 0 at -0.5.
						if(position < 0){
							rootView.findViewById(R.id.geoImage).setAlpha((float)(0.5 + position));
						}

					}

					//Fourth Animation
					if(page.findViewById(R.id.titleText4) != null){
						rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
						page.findViewById(R.id.titleText4).setTranslationX((float) (0.4*position*pageWidth));
						page.findViewById(R.id.subtitleText4).setTranslationX(0*position*pageWidth);

						// Leaving left, the Android QR layout and the device QR image move apart
						// in opposite directions at 1.2 times the page offset, and the bar code is
						// hidden.
						if(position < 0){
							rootView.findViewById(R.id.barCode).setAlpha(0);
							rootView.findViewById(R.id.androidQRLayout).setTranslationX((float) (-position*1.2*pageWidth));
							rootView.findViewById(R.id.deviceQRImage).setTranslationX((float) (position*1.2*pageWidth));
						} else {
							// Entering, the two QR parts come from opposite sides and meet when
							// position reaches 0.
							rootView.findViewById(R.id.qrLayout).setAlpha(1);
							rootView.findViewById(R.id.androidQRLayout).setTranslationX((float) (position*1.2*pageWidth));
							rootView.findViewById(R.id.deviceQRImage).setTranslationX((float) (-position*1.2*pageWidth));

							// Until the page is within 0.2 of center, a blank QR image is shown
							// and no bar code.
							if(position > 0.2 && position <= 1){
								rootView.findViewById(R.id.barCode).setAlpha(0);
								((ImageView)rootView.findViewById(R.id.androidQRImage)).setImageResource(R.drawable.android_qr_blank);
							}

							// For (0.1, 0.2], translationY = 1.25 * (0.2 - p) * width drops from 0
							// to 0.125 * width. For (0, 0.1] the expression reduces to 1.25 * p *
							// width, which rises back toward 0 (at 0.05, 0.0625 * width). At
							// exactly 0 the bar code is hidden.
							if(position >= 0 && position <= 0.2){
								rootView.findViewById(R.id.barCode).setAlpha(1);
								if(position > 0.1){
									rootView.findViewById(R.id.barCode).setTranslationY((float) (1.25*(0.2-position)*pageWidth));
								} else if(position <= 0.1 && position > 0){
									rootView.findViewById(R.id.barCode).setTranslationY((float) (0.125*pageWidth - (0.125*pageWidth- 1.25*position*pageWidth)));
								} else {
									rootView.findViewById(R.id.barCode).setAlpha(0);
								}
								((ImageView)rootView.findViewById(R.id.androidQRImage)).setImageResource(R.drawable.android_qr);
							}
						}
					}

					//Fifth Animation
					if(page.findViewById(R.id.titleText5) != null){
						page.findViewById(R.id.titleText5).setTranslationX((float) (0.4*position*pageWidth));
						page.findViewById(R.id.subtitleText5).setTranslationX(0*position*pageWidth);

						// Only offsets from the right are handled; room alpha 0.7 - position fades
						// it in, and the groups image slides in at 1.2 times the offset.
						if(position >= 0){
							rootView.findViewById(R.id.groupsLayout).setAlpha(1);
							rootView.findViewById(R.id.roomImage).setAlpha((float) (0.7 - position));
							rootView.findViewById(R.id.groupsImageLayout).setTranslationX((float) (1.2 * position * pageWidth));
							// At rest: the skip button appears, both images show their on state,
							// and the group button is hidden.
							if(position == 0){
								rootView.findViewById(R.id.skipButton).setVisibility(View.VISIBLE);
								((ImageView)rootView.findViewById(R.id.roomImage)).setImageResource(R.drawable.room_on);
								((ImageView)rootView.findViewById(R.id.groupsImage)).setImageResource(R.drawable.groups_on_android);
								rootView.findViewById(R.id.groupButton).setAlpha(0);
							} else {
								rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
								// For (0.07, 0.12) the button shows a solid circle. At 0.07 or
								// below it shows an outline circle scaled 2 - 9 * position, e.g.
								// 1.37 at 0.07 and 1.91 at 0.01. Beyond 0.12 it is hidden.
								if(position > 0.07 && position < 0.12){
									rootView.findViewById(R.id.groupButton).setAlpha(1);
									rootView.findViewById(R.id.groupButton).setBackgroundResource(R.drawable.onboarding_solid_circle);
								} else if(position <= 0.07 ){
									rootView.findViewById(R.id.groupButton).setAlpha(1);
									rootView.findViewById(R.id.groupButton).setBackgroundResource(R.drawable.onboarding_circle);
									rootView.findViewById(R.id.groupButton).setScaleX(1 - position*(10f-1f)+1);
									rootView.findViewById(R.id.groupButton).setScaleY(1 - position*(10f-1f)+1);
								} else {
									rootView.findViewById(R.id.groupButton).setAlpha(0);
								}
								((ImageView)rootView.findViewById(R.id.groupsImage)).setImageResource(R.drawable.groups_off_android);
								((ImageView)rootView.findViewById(R.id.roomImage)).setImageResource(R.drawable.room_off);
							}
						}

					}

				}else {
					// reset animation elements
					if(page.findViewById(R.id.titleText1) != null){
						page.findViewById(R.id.titleText1).setTranslationX((float) 0);
						page.findViewById(R.id.subtitleText1).setTranslationX((float) 0);
					}

					if(page.findViewById(R.id.titleText2) != null){
						page.findViewById(R.id.titleText2).setTranslationX((float) 0);
						page.findViewById(R.id.subtitleText2).setTranslationX((float) 0);
					}
				}
			}
		});


		rootView.findViewById(R.id.skipButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the onboarding setting before leaving, then finishes the activity so Back
				// does not return to it.
				VolleyApplication.getSettings().setOnboarding(false);
				Intent i = new Intent(getActivity(), Home.class);
				startActivity(i);
				getActivity().finish();
			}
		});

		return rootView;
	}

	/**
	 * Uses mPager, which is assigned only in onCreateView, so callers must wait until the view
	 * exists.
	 */
	public void setCurrentItem(int i)
	{
		mPager.setCurrentItem(i);
	}

	/**
	 * FragmentStatePagerAdapter may destroy off-screen page fragments and keep only their saved
	 * state, so getItem builds a new instance each time.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {


			// Any position of 4 or more falls through to the fifth fragment; getCount keeps the
			// pager to 0 to 4.
			if(position == 0){
				return new OnboardingFirstFragment();
			}
			else if(position == 1){
				return new OnboardingSecondFragment();
			}
			else if(position == 2){
				return new OnboardingThirdFragment();
			}
			else if(position == 3){
				return new OnboardingFourthFragment();
			}
			else{
				return new OnboardingFifthFragment();
			}
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}


}
