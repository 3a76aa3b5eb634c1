/*
 * Starts the onboarding tour under Robolectric through AppRunner, steps its ViewPager to each page
 * and checks that page's title and that the skip button is visible on the last page alone.
 * Clicking skip must then finish the tour, clear the stored flag that asks for onboarding, and
 * open Home followed by Welcome.
 */
package gallatro.mihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import gallatro.mihome.onboarding.OnboardingActivity;

import network.VolleyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tour's five pages, Skip on the last one, and Skip leading to Home and Welcome. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void tourShowsFivePagesThenSkipGoesHome() {
        AppRunner runner = new AppRunner();
        Activity tour = runner.start(new Intent(AppRunner.app(), OnboardingActivity.class));
        ViewPager pager = tour.findViewById(R.id.vpPager);
        View skip = tour.findViewById(R.id.skipButton);
        String[] titles = {"Watch your energy", "Set timers", "Use your location", "Add devices quickly",
                "Control rooms together"};
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 0; page < 5; page++) {
            // Passing false skips the scroll animation; idle then runs the queued main-thread work
            // before the page's texts are read.
            pager.setCurrentItem(page, false);
            runner.idle();
            assertTrue(AppRunner.texts(tour).contains(titles[page]));
            // Pages 0 to 3 need both sides false, so skip is hidden; on page 4 both sides must be
            // true.
            assertEquals(page == 4, skip.getVisibility() == View.VISIBLE);
        }

        skip.performClick();
        assertTrue(tour.isFinishing());
        assertFalse(VolleyApplication.getHelper().shouldShowOnboarding());
        // The two next calls expect Home to be opened before Welcome.
        assertEquals(Home.class, runner.next().getClass());
        assertEquals(Welcome.class, runner.next().getClass());
    }
}
