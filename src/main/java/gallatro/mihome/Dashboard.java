/*
 * Runs the main dashboard screen: it hosts the device pager fragment, a navigation drawer and a
 * background poller, and answers the callbacks that the poller and the fragments make. The poller
 * is started in onResume and stopped in onPause. Refreshes reach the device or favourites list
 * through getCurrentFragment, which finds the visible page by position in the fragment lists. A
 * connection-failure banner inside the pager slides in and out, either on request or as a timed
 * four-second peek. Logging out sends an unsubscribe request, and only its success handler wipes
 * the stored account data and returns to Home.
 */
package gallatro.mihome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gallatro.mihome.groups.Groups;
import gallatro.mihome.nest.NestRegistrationActivity;
import gallatro.mihome.onboarding.StaticOnboardingActivity;
import gallatro.mihome.setup_device.DeviceStep1;
import gallatro.mihome.setup_gateway.Gateways;

import app.device.Gateway;
import app.ui.MessageDialog;
import app.devices.DevicesFragment;
import app.devices.DevicesPagerFragment;
import app.devices.FavouritesFragment;
import app.task.DashboardPoller;

import callbacks.DashboardCallbacks;

import http.RequestParams;

import network.ApiRequests;
import network.AppPrefs;
import network.VolleyApplication;

import com.android.volley.VolleyError;

public class Dashboard extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerListener, DashboardCallbacks {

    /**
     * Looked up by id in onCreate; updateDrawer checks it for null before use.
     */
    private NavigationDrawerFragment drawerFragment;
    private ActionBar actionBar;
    /**
     * Set in onCreate and read by getCurrentFragment, so that lookup only works after onCreate has
     * run.
     */
    private FragmentManager fragmentManager;

    /**
     * Starts false, so the first Gateways tap in the drawer only sets it and opens nothing; later
     * taps start the Gateways screen.
     */
    private boolean gatewayPromptShown = false;
    /**
     * Set while the peek animation runs so that peekContainerViewAnimated does not start a second
     * peek over the first.
     */
    private boolean animating = false;
    /**
     * Set by requestRefresh and cleared by the delayed task in scheduleRefresh after it reloads
     * the visible list.
     */
    private boolean refreshPending = false;

    /**
     * Created in onCreate, and again lazily in startPoller if it is still null.
     */
    DashboardPoller poller;

    /**
     * Posts the device type and stored device key to the unsubscribe endpoint through the shared
     * Volley queue; success goes to onUnsubscribed and any error to onUnsubscribeError.
     */
    private void unsubscribeNotifications(String deviceKey) {
        String url = "https://service.example/api/v1/notifications/unsubscribe";

        RequestParams params = new RequestParams()
                .put("device_type", "android")
                .put("device_key", deviceKey);

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url,
                params,
                response -> onUnsubscribed(response),
                error -> onUnsubscribeError(error));

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * The response body is not read; reaching this handler at all counts as success.
     */
    private void onUnsubscribed(String json) {
        AppPrefs prefs = VolleyApplication.getHelper();
        // Deletes each local gateway record owned by the current user id before that id is cleared
        // below.
        for(Gateway g: Gateway.listByUser(prefs.getUserId()))
            g.delete();

        prefs.setApiKey("");
        prefs.setEmail("");
        // -1 is the user id written when no user is logged in.
        prefs.setUserId(-1L);
        prefs.setDeviceKey("");

        // finish() removes the dashboard from the back stack, so Back from Home does not return to
        // a logged-out dashboard.
        Intent i = new Intent(this, Home.class);
        startActivity(i);
        finish();
    }

    /**
     * Only a generic server error message is shown, and the stored credentials stay in place.
     */
    private void onUnsubscribeError(VolleyError vollyError) {
        new MessageDialog(this, getString(R.string.server_error)).show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    private void checkTestMode(){
    }

    public void goToAddDevice(View view) {
        Intent i = new Intent(this, DeviceStep1.class);
        startActivity(i);
    }

    /**
     * Safe to call before any poller exists; it does nothing in that case.
     */
    public void stopPoller() {
        if(poller != null)
            poller.cancelTask();
    }

    /**
     * Reuses the existing poller if there is one, so repeated onResume calls restart the same
     * instance.
     */
    public void startPoller() {
        if(poller == null)
            poller = new DashboardPoller(this);

        poller.startPolling();
    }

    /**
     * Posted to the UI thread because it touches fragment views and may be called from any thread.
     */
    public void refreshCurrentFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Null or any other fragment type leads to no refresh.
                Fragment currentFragment = getCurrentFragment();

                if(currentFragment instanceof DevicesFragment) {
                    DevicesFragment deviceFragment = (DevicesFragment)currentFragment;
                    deviceFragment.refreshGatewayList();
                } else if(currentFragment instanceof FavouritesFragment) {
                    FavouritesFragment favouritesFragment = (FavouritesFragment)currentFragment;
                    favouritesFragment.refreshData();
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // The drawer fragment comes from the layout, so it exists right after setContentView.
        drawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // SET UP THE NAVIGATION DRAWER.
        drawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        // Creating the poller here means startPoller in the first onResume does not need to build
        // one.
        poller = new DashboardPoller(this);

        // add first fragment programmatically
        fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the tagged pager, and this check keeps a
        // second copy from being added on top of it.
        if (getSupportFragmentManager().findFragmentByTag("MY_MAIN_FRAGMENT") == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            DevicesPagerFragment devicesPagerFragment = new DevicesPagerFragment();
            // Keeps the same pager instance across configuration changes instead of building a new
            // one.
            devicesPagerFragment.setRetainInstance(true);
            fragmentTransaction.add(R.id.container, devicesPagerFragment, "MY_MAIN_FRAGMENT");
            fragmentTransaction.commit();
        }



        // Only logs whether the launching intent asked for a refresh; nothing else reads the extra
        // here.
        if(getIntent().getBooleanExtra("should_refresh", false)) {
            System.out.println("Should refresh");
        } else {
            System.out.println("Don't need to refresh");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The dashboard menu and title are set only while the drawer is closed; when it is open,
        // the superclass default is used.
        if (!drawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.dashboard, menu);
            setupActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest extras rather than
        // the ones the activity was first started with.
        setIntent(intent);
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops polling while the screen is not in the foreground; onResume starts it again.
        stopPoller();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Boolean.valueOf gives true only for the text "true" in any case, so the check runs when
        // the app mode is not "release" and the test flag reads as anything else.
        if(!getResources().getString(R.string.app_mode).equals("release") &&
                !Boolean.valueOf(VolleyApplication.getInstance().getString(R.string.is_test)))
            checkTestMode();

        // The drawer items are rebuilt on each resume, for example after returning from login or
        // settings screens.
        updateDrawer();
        startPoller();
    }

    /**
     * Returns the swipe-refresh layout of whichever list is visible, or null when neither list
     * type is current.
     */
    public SwipeRefreshLayout peekContainerView() {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof DevicesFragment) {
            DevicesFragment devicesFragment = (DevicesFragment) currentFragment;
            return devicesFragment.getRefreshLayout();
        } else if(currentFragment instanceof FavouritesFragment) {
            FavouritesFragment favouritesFragment = (FavouritesFragment) currentFragment;
            return favouritesFragment.getSwipeRefreshLayout();
        }
        return null;
    }

    /**
     * Returns null whenever the lookup fails or throws, so callers must treat null as "no list
     * visible".
     */
    public Fragment getCurrentFragment() {
        // This is a janky chain of calls to try and work out the currently active fragment directly from the dashboard
        // Should be OK assuming the fragment view hierarchy does not change
        try {
            // Index 1 of the activity's fragment list is taken as the pager; a different type
            // there throws ClassCastException and ends in the catch block.
            DevicesPagerFragment devicesPagerFragment = (DevicesPagerFragment) fragmentManager.getFragments().get(1);
            if (devicesPagerFragment == null) {
                return null;
            }

            // Page 0 maps to index 2 (the devices list) and page 1 to index 3 (favourites); any
            // other page falls through to null.
            if (devicesPagerFragment.getCurrentPage() == 0) {
                Fragment defaultFragment = devicesPagerFragment.getFragmentManager().getFragments().get(2);
                return defaultFragment;
            } else if (devicesPagerFragment.getCurrentPage() == 1) {
                Fragment favouritesFragment = devicesPagerFragment.getFragmentManager().getFragments().get(3);
                return favouritesFragment;
            }
        } catch (Exception e) {
            // Covers IndexOutOfBoundsException when the lists are shorter than expected, and
            // ClassCastException.
            return null;
        }

        return null;
    }

    @Override
    public void onNavigationItemSelected(int position) {
        Intent intent = null;

        // Positions without a case, such as 6, reach the default branch and open nothing.
        switch (position) {
            case 0: // Gateways
                // Example: the first tap only sets the flag and returns; a second tap skips this
                // block and opens Gateways.
                if(!gatewayPromptShown) {
                    gatewayPromptShown = true;
                    return;
                }
                intent = new Intent(this, Gateways.class);
                break;
            case 1: // Add Devices
                intent = new Intent(this, DeviceStep1.class);
                break;
            case 2: // Groups
                intent = new Intent(this, Groups.class);
                // Until the user has seen the groups onboarding, the onboarding screen replaces
                // Groups; both intents carry the destination extra so onboarding knows where to
                // continue.
                if (!VolleyApplication.getHelper().hasSeenGroupsOnboarding()) {
                    intent = new Intent(this, StaticOnboardingActivity.class);
                }

                intent.putExtra("intentDestination", "Groups");
                break;
            case 3: // IFTTT
                intent = new Intent(this, WebView.class);
                intent.putExtra("url", "https://ifttt.com/example_channel");
                break;
            case 4: // Log out
                // Local gateway records and stored credentials are cleared only in onUnsubscribed,
                // after a successful response; on an error they stay and the server error shows.
                AppPrefs prefs = VolleyApplication.getHelper();
                String registrationID = prefs.getDeviceKey();
                unsubscribeNotifications(registrationID);

                return;
            case 5: // About
                intent = new Intent(this, WebView.class);
                intent.putExtra("url", "https://vendor.example");
                break;
            case 7: // Nest Integration
                // An empty stored auth token sends the user to registration; any other token opens
                // the account details screen.
                if (VolleyApplication.getHelper().getAuthToken().isEmpty()) {
                    intent = new Intent(this, NestRegistrationActivity.class);
                } else {
                    intent = new Intent(this, NestAccountDetails.class);
                }
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * Only sets a flag; the actual reload happens when scheduleRefresh's delayed task runs and
     * finds it set.
     */
    public void requestRefresh() {
        refreshPending = true;
    }

    /**
     * Slides the connection-failure banner up by its own height over 100 ms; when it is already
     * hidden, nothing happens.
     */
    public void hideContainerView() {
        DevicesPagerFragment fragment = (DevicesPagerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if(fragment == null){
            return;
        }
        View containerView = fragment.getConnFailView();
        if (containerView.getVisibility() == View.VISIBLE) {
            // Example: a 120 px banner moves from y offset 0 to -120, which is fully above its
            // slot.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -containerView.getHeight());
            animation.setDuration(100);
            animation.setInterpolator(new AccelerateInterpolator((float) 0.6));

            containerView.startAnimation(animation);
            // The view becomes GONE right after the animation starts; the animation still runs on
            // the view.
            containerView.setVisibility(View.GONE);
        }
    }

    /**
     * After 5000 ms, reloads the visible list only if requestRefresh was called; several calls in
     * that window lead to a single reload.
     */
    @Override
    public void scheduleRefresh() {
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(refreshPending) {
                    Fragment currentFragment = getCurrentFragment();
                    if(currentFragment instanceof DevicesFragment) {
                        DevicesFragment devicesFragment = (DevicesFragment) currentFragment;
                        devicesFragment.reloadDeviceList();
                    } else if(currentFragment instanceof FavouritesFragment) {
                        ((FavouritesFragment) currentFragment).updateList();
                    }
                    // Cleared only after a reload attempt, so a request made before the delay
                    // expires is covered by this run.
                    refreshPending = false;
                }
            }
        }, 5000);
    }

    public void setupActionBar() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(R.string.title_activity_dashboard);
    }

    /**
     * Mirror of hideContainerView: the banner slides down from minus its height to 0, and only
     * when it is not already visible.
     */
    public void showContainerView() {
        DevicesPagerFragment fragment = (DevicesPagerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if(fragment == null){
            return;
        }
        View containerView = fragment.getConnFailView();
        if (containerView.getVisibility() != View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, -containerView.getHeight(), 0);
            // Made visible before the animation starts so the slide-in is drawn.
            containerView.setVisibility(View.VISIBLE);
            animation.setDuration(100);
            animation.setInterpolator(new AccelerateInterpolator((float) 0.6));
            containerView.startAnimation(animation);
        }
    }

    /**
     * Toolbar hidden means the banner is hidden too, and shown otherwise; posted to the UI thread
     * because it changes views.
     */
    @Override
    public void onToolbarVisibilityChanged(final boolean hidden) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hidden) {
                    hideContainerView();
                } else {
                    showContainerView();
                }
            }
        });
    }

    /**
     * Slides the banner in over 100 ms, holds it for 4 seconds, then slides it back out; the
     * animating flag blocks overlapping peeks.
     */
    public void peekContainerViewAnimated() {
        if (!animating) {
            DevicesPagerFragment fragment = (DevicesPagerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            final View containerView = fragment.getConnFailView();
			TranslateAnimation animation = new TranslateAnimation(0, 0, -containerView.getHeight(), 0);
            containerView.setVisibility(View.VISIBLE);

            // Attached to the slide-out animation so that animating goes back to false when it
            // ends.
            final Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };

            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Keeps the peek from being started again while it runs
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Builds the slide-out when the slide-in ends: from 0 to minus the banner
                    // height, with the same 100 ms duration and easing.
                    final TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, -containerView.getHeight());
                    animation2.setAnimationListener(listener);
                    animation2.setDuration(100);
                    animation2.setInterpolator(new AccelerateInterpolator((float) 0.6));

                    // Hide the view again after 4 seconds


                    containerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is cleared here when the slide-out starts, and the listener
                            // clears it again when the slide-out ends.
                            containerView.startAnimation(animation2);
                            containerView.setVisibility(View.GONE);
                            animating = false;
                        }
                    }, 4000);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            animation.setAnimationListener(animationListener);
            animation.setDuration(100);
            animation.setInterpolator(new AccelerateInterpolator((float) 0.6));

            containerView.startAnimation(animation);
        }
    }

    /**
     * Update the drawer's contents
     */
    public void updateDrawer() {
        // Tolerates a call before onCreate has found the drawer fragment.
        if (drawerFragment != null) {
            drawerFragment.refreshItems();
        }
    }

}
