/*
 * Runs a five-page onboarding pager with a circle indicator, and on creation fades in a few fixed
 * views one after another. A page transformer finds which page it was given by the title view that
 * page contains. It then moves that page's title and drives views on the fragment's own root, not
 * the page: controls, clock hands, distance image, QR codes and group images. The skip button is
 * shown only when the fifth page sits at position 0. Tapping it clears the onboarding flag, starts
 * Home and finishes the activity.
 */
package onboarding;

import adapters.CirclePageIndicatorOnboarding;
import adapters.PathView;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import gallatro.mihome.Home;
import gallatro.mihome.R;

import network.VolleyApplication;

public class OnboardingFragment extends Fragment {

    /**
     * Kept as fields so the transformer and indicator below can reach the pager and its adapter
     * after onCreateView.
     */
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    CirclePageIndicatorOnboarding indicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.vpPager);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        pagerAdapter = new OnboardingPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        indicator = (CirclePageIndicatorOnboarding) view.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        final PathView p = (PathView) view.findViewById(R.id.pathView);
        // These four views start fully transparent; the page transformer later raises their alpha
        // as pages 3, 5, 4 and 2 enter.
        view.findViewById(R.id.geoImage).setAlpha(0f);
        view.findViewById(R.id.groupsLayout).setAlpha(0f);
        view.findViewById(R.id.qrLayout).setAlpha(0f);
        view.findViewById(R.id.clockLayout).setAlpha(0f);
        // Staggered fade-ins run on one timeline: separators from 400 ms, Nov at 1000–1300 ms, Dec
        // at 1500–1800 ms and Jan at 2200–2500 ms; fillAfter keeps each view at alpha 1 after its
        // animation ends instead of snapping back.
        AlphaAnimation fadeInAnimNov = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimNov.setFillAfter(true);
        fadeInAnimNov.setStartOffset(1000);
        fadeInAnimNov.setDuration(300);
        p.buildPath(false);
        AlphaAnimation fadeInAnimDec = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimDec.setFillAfter(true);
        fadeInAnimDec.setStartOffset(1500);
        fadeInAnimDec.setDuration(300);
        AlphaAnimation fadeInAnimJan = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimJan.setFillAfter(true);
        fadeInAnimJan.setStartOffset(2200);
        fadeInAnimJan.setDuration(300);
        
        AlphaAnimation fadeInAnimSep = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimSep.setStartOffset(400);
        fadeInAnimSep.setFillAfter(true);
        fadeInAnimSep.setDuration(300);
        // One animation instance is shared, so both separators fade in together.
        view.findViewById(R.id.separatorOne).startAnimation(fadeInAnimSep);
        view.findViewById(R.id.separatorTwo).startAnimation(fadeInAnimSep);
        view.findViewById(R.id.layoutNov).startAnimation(fadeInAnimNov);
        view.findViewById(R.id.layoutDec).startAnimation(fadeInAnimDec);
        view.findViewById(R.id.layoutJan).startAnimation(fadeInAnimJan);

        // Passing true makes the pager draw pages from last to first; position is 0 for the
        // centred page, -1 one page to the left and 1 one page to the right.
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {

                int pageWidth = page.getWidth();
                if (position < -1) { //This is when a page is on the left moving towards left
                    page.setAlpha(0);
                } else if (position <=1 ) { // a page is moving from one position to another.
                    //Animation for the first page hiding
                    if (page.findViewById(R.id.titleText1)!=null){
                        view.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
                        // Adds 0.4 × position × width to the page's own scroll, so the title runs
                        // ahead of its page; with width 1000 at position 0.5 it gains 200 px.
                        page.findViewById(R.id.titleText1).setTranslationX((float)(pageWidth*(position*0.4)));
                        // The factor 0 keeps the subtitle at zero offset, so it moves exactly with
                        // its page.
                        page.findViewById(R.id.subtitleText1).setTranslationX(position*0.0f*pageWidth);
                        // As the first page slides left, position falls below 0 and these fade: at
                        // -0.3 alpha is 0.1, and at rest the formula gives only 0.4.
                        view.findViewById(R.id.controlsLayout).setAlpha((float)(position+0.4));
                        view.findViewById(R.id.pathView).setAlpha((float)(position+0.4));
                        // The exact 0 case forces full opacity when the first page settles, since
                        // the formula alone would leave 0.4.
                        if (position == 0) {
                            view.findViewById(R.id.controlsLayout).setAlpha(1);
                            view.findViewById(R.id.pathView).setAlpha(1);
                        }
                    }
                    if (page.findViewById(R.id.titleText2)!=null) {
                        //Animation for when second text is moving
                        view.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
                        page.findViewById(R.id.titleText2).setTranslationX((float) (position * 0.4 * pageWidth));
                        page.findViewById(R.id.subtitleText2).setTranslationX(position * 0.0f * pageWidth);
                        if (position >= 0) {
                            // While page 2 enters from the right, the clock fades in: position 0.7
                            // gives 0 and 0.3 gives 0.4; at 0 the next check forces 1.
                            view.findViewById(R.id.clockLayout).setAlpha((float) (0.7 - position));
                            if (position == 0) {
                                view.findViewById(R.id.clockLayout).setAlpha(1);
                            }
                            // The seconds hand turns a full 360 degrees across the swipe: 105 at
                            // position 0, -75 at 0.5, -255 at 1.
                            view.findViewById(R.id.secondsHandImage).setRotation(105-360*position);
                            // The minutes hand steps from 330 to 335 once the seconds angle turns
                            // positive, below position 105/360, about 0.29.
                            if (105-360*position > 0) {
                                view.findViewById(R.id.minutesHandImage).setRotation(335);
                            }else {
                                view.findViewById(R.id.minutesHandImage).setRotation(330);

                            }
                        }else{
                            // When page 2 leaves to the left, the clock fades and slides down: at
                            // -0.5 with width 1000, alpha is -0.3 and the offset is 100 px.
                            view.findViewById(R.id.clockLayout).setAlpha((float) (position+0.2));
                            view.findViewById(R.id.clockLayout).setTranslationY((float)(-position*0.2*pageWidth));
                        }
                    }
                    if (page.findViewById(R.id.titleText3)!=null) {
                        //Animation for when third text is moving
                        view.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
                        // The distance image fades in as page 3 arrives: 0.8 at rest, 0.3 at
                        // position 0.5.
                        view.findViewById(R.id.geoImage).setAlpha((float) (0.8 - position));
                        page.findViewById(R.id.titleText3).setTranslationX((float) (position * 0.4 * pageWidth));
                        page.findViewById(R.id.subtitleText3).setTranslationX(position * 0.0f * pageWidth);
                        // Bands of position pick the image as page 3 comes in: [0.55, 1] feet,
                        // also lowered by 0.1 × position × width; (0.4, 0.55) meters; (0.25, 0.4]
                        // kilometers; [0, 0.25] miles. For example, 0.3 shows kilometers.
                        if (position>=0.55 && position<=1){
                            view.findViewById(R.id.geoImage).setTranslationY((float) (pageWidth*(position*0.1)));
                            ((ImageView) view.findViewById(R.id.geoImage)).setImageResource(R.drawable.geo_feet);
                        }
                        if (position > 0.4 && position < 0.55){
                            ((ImageView) view.findViewById(R.id.geoImage)).setImageResource(R.drawable.geo_meters);
                        }
                        if (position > 0.25 && position <= 0.4){
                            ((ImageView) view.findViewById(R.id.geoImage)).setImageResource(R.drawable.geo_kilometers);
                        }
                        if (position >= 0 && position <=0.25){
                            ((ImageView) view.findViewById(R.id.geoImage)).setImageResource(R.drawable.geo_miles);
                        }
                        // Leaving to the left overrides the alpha set above, so the image is gone
                        // by -0.5.
                        if (position<0){
                            view.findViewById(R.id.geoImage).setAlpha((float) (position+0.5));
                        }
                    }
                    if (page.findViewById(R.id.titleText4)!=null) {
                        //Animation for when fourth text is moving
                        view.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
                        page.findViewById(R.id.titleText4).setTranslationX((float) (position * 0.4 * pageWidth));
                        page.findViewById(R.id.subtitleText4).setTranslationX(position * 0.0f * pageWidth);
                        // As page 4 enters, the two QR views start 1.2 × position × width apart in
                        // opposite directions and meet at 0.
                        if (position>=0){
                            view.findViewById(R.id.qrLayout).setAlpha(1);
                            view.findViewById(R.id.androidQRLayout).setTranslationX((float) (position*1.2*pageWidth));
                            view.findViewById(R.id.deviceQRImage).setTranslationX((float) (-position*1.2*pageWidth));
                            // Beyond the last fifth of the swipe, the bar code is hidden and the
                            // blank QR image is shown.
                            if (position>0.2 && position <=1){
                                view.findViewById(R.id.barCode).setAlpha(0);
                                ((ImageView) view.findViewById(R.id.androidQRImage)).setImageResource(R.drawable.android_qr_blank);
                            }
                            if (position >=0 && position <=0.2){
                                //Animation of the bar code
                                view.findViewById(R.id.barCode).setAlpha(1);
                                if (position > 0.1){
                                    // For (0.1, 0.2] the bar code moves down from 0 to 0.125 ×
                                    // width, e.g. 100 px at width 800.
                                    view.findViewById(R.id.barCode).setTranslationY((float) (1.25*(0.2-position)*pageWidth));
                                }else if (position<=0.1 && position > 0){
                                    // This simplifies to 1.25 × position × width: it matches 0.125
                                    // × width at 0.1 and returns to 0 as position nears 0, so the
                                    // bar code sweeps down then back up.
                                    view.findViewById(R.id.barCode).setTranslationY((float) (0.125*pageWidth-(0.125*pageWidth-1.25*position*pageWidth)));
                                }else{
                                    // Only position exactly 0 reaches here, so the bar code is
                                    // hidden once page 4 settles.
                                    view.findViewById(R.id.barCode).setAlpha(0);
                                }
                                ((ImageView) view.findViewById(R.id.androidQRImage)).setImageResource(R.drawable.android_qr);

                            }
                        }else{
                            // On leaving left, -position is positive, so the two QR views separate
                            // to the sides again.
                            view.findViewById(R.id.barCode).setAlpha(0);
                            view.findViewById(R.id.androidQRLayout).setTranslationX((float) (-position*1.2*pageWidth));
                            view.findViewById(R.id.deviceQRImage).setTranslationX((float) (position*1.2*pageWidth));
                            //Move QR to the sides
                        }
                    }
                    if (page.findViewById(R.id.titleText5)!=null) {
                        //Animation for when fifth text is moving
                        page.findViewById(R.id.titleText5).setTranslationX((float) (position * 0.4 * pageWidth));
                        page.findViewById(R.id.subtitleText5).setTranslationX(position * 0.0f * pageWidth);
                        if (position>=0){
                            view.findViewById(R.id.groupsLayout).setAlpha(1);
                            // The room image fades in as 0.7 - position, and the groups images
                            // slide in from the right.
                            view.findViewById(R.id.roomImage).setAlpha((float) (0.7-position));
                            view.findViewById(R.id.groupsImageLayout).setTranslationX((float) (position*1.2*pageWidth));
                            // At rest on page 5: the skip button appears, both images switch to
                            // their on state and the group button is hidden.
                            if (position==0){
                                view.findViewById(R.id.skipButton).setVisibility(View.VISIBLE);
                                ((ImageView) view.findViewById(R.id.roomImage)).setImageResource(R.drawable.room_on);
                                ((ImageView) view.findViewById(R.id.groupsImage)).setImageResource(R.drawable.groups_on_android);
                                view.findViewById(R.id.groupButton).setAlpha(0);
                            }else {
                                view.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
                                // Between 0.07 and 0.12, a solid circle flashes on the group
                                // button.
                                if (position > 0.07 && position < 0.12) {
                                    //move background of group button
                                    view.findViewById(R.id.groupButton).setAlpha(1);
                                    view.findViewById(R.id.groupButton).setBackgroundResource(R.drawable.onboarding_solid_circle);
                                }else if (position <= 0.07){
                                    view.findViewById(R.id.groupButton).setAlpha(1);
                                    view.findViewById(R.id.groupButton).setBackgroundResource(R.drawable.onboarding_circle);

                                    view.findViewById(R.id.groupButton).setScaleX(1-9*position+1);
                                    view.findViewById(R.id.groupButton).setScaleY(1-9*position+1);
                                }else{
                                    view.findViewById(R.id.groupButton).setAlpha(0);
                                }
                                ((ImageView) view.findViewById(R.id.groupsImage)).setImageResource(R.drawable.groups_off_android);
                                ((ImageView) view.findViewById(R.id.roomImage)).setImageResource(R.drawable.room_off);
                            }
                        }
                    }
                } else { // This is when page is on the right move towards right. It must be reset
                    //reset all
                    if (page.findViewById(R.id.titleText1)!=null) {
                        page.findViewById(R.id.titleText1).setTranslationX(0);
                        page.findViewById(R.id.subtitleText1).setTranslationX(0);
                    }
                    if (page.findViewById(R.id.titleText2)!=null) {
                        page.findViewById(R.id.titleText2).setTranslationX(0);
                        page.findViewById(R.id.subtitleText2).setTranslationX(0);
                    }

                }
            }
        });
        view.findViewById(R.id.skipButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared before navigating; finish() after startActivity drops this
                // activity so Back does not return here.
                VolleyApplication.getHelper().setShowOnboarding(false);
                Intent onboardingIntent = new Intent(getActivity(), Home.class);
                startActivity(onboardingIntent);
                getActivity().finish();
            }
        });
        return view;
    }

    /**
     * FragmentStatePagerAdapter keeps only nearby page fragments and calls getItem to build a
     * fresh one whenever a page is needed again.
     */
    private class OnboardingPagerAdapter extends FragmentStatePagerAdapter {
        public OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of pages getItem builds and titleText ids the
            // transformer checks.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return new FirstOnboardingFragment();
            else if (position == 1) {
                return new SecondOnboardingFragment();
            }else if(position==2){
                return new ThirdOnboardingFragment();
            }else if (position == 3){
                return new FourthOnboardingFragment();
            }else{
                return new FifthOnboardingFragment();
            }
        }
    }
}
