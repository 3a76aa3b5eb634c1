/*
 * Builds the drawer's list, passes the position of each tap to the hosting activity, and ties a
 * DrawerLayout to the action bar's home button. The host must implement NavigationDrawerListener,
 * because onAttach casts the context to it. The host must also call setUp once the layout exists.
 * Before that call, selectItem only notifies the listener and no toggle is set. refreshItems can
 * be called again from outside to rebuild the items from the current Nest token.
 */
package gallatro.mihome;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import network.VolleyApplication;

/**
 * The Dashboard's navigation drawer: a list of items whose positions the activity handles in
 * onNavigationItemSelected, opened by the toggle on the action bar. The item at position 0 is
 * selected when the drawer is created, as a drawer with a checked first item does.
 */
public class NavigationDrawerFragment extends Fragment {

    /** Position 6 is the separator before the integrations. */
    private static final int SEPARATOR = 6;

    /**
     * Set in onAttach and cleared in onDetach, which is why selectItem checks it for null.
     */
    private NavigationDrawerListener listener;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Null until onCreateView runs. refreshItems returns early while it is null.
     */
    private ListView drawerListView;
    private View fragmentContainerView;

    public interface NavigationDrawerListener {
        void onNavigationItemSelected(int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement NavigationDrawerListener.
        listener = (NavigationDrawerListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // onCreate runs after onAttach and before setUp. The listener is already set but
        // drawerLayout is still null, so position 0 only reaches the activity.
        selectItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener((parent, view, position, id) -> selectItem(position));
        refreshItems();
        return drawerListView;
    }

    /** Fills the list again; the Nest item tells whether a Nest account is linked. */
    public void refreshItems() {
        if (drawerListView == null) {
            return;
        }
        // An empty stored token picks drawer_nest, and any other token picks drawer_nest_linked.
        String nest = getString(VolleyApplication.getHelper().getAuthToken().isEmpty()
                ? R.string.drawer_nest : R.string.drawer_nest_linked);
        // This order fixes the positions the activity receives: 0 for gateways through 5 for
        // about, 6 for the blank separator and 7 for Nest.
        String[] items = {getString(R.string.drawer_gateways), getString(R.string.drawer_add_devices),
                getString(R.string.drawer_groups), getString(R.string.drawer_ifttt), getString(R.string.drawer_log_out),
                getString(R.string.drawer_about), "", nest};
        // A fresh adapter replaces the old one on each refresh instead of updating it.
        drawerListView.setAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, items) {
            @Override
            public boolean isEnabled(int position) {
                // A disabled row ignores taps, so position 6 never reaches selectItem.
                return position != SEPARATOR;
            }
        });
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, while drawerLayout is still null.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /** Hooks the drawer to the activity's action bar: the home button opens and closes it. */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = requireActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(requireActivity(), drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Makes the activity rebuild its options menu, so the menu can follow the drawer's
                // open or closed state.
                requireActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                requireActivity().invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Posted so that syncState runs after the layout has settled its open or closed state.
        // This keeps the toggle icon in step with the drawer.
        drawerLayout.post(() -> drawerToggle.syncState());
    }

    private void selectItem(int position) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        if (listener != null) {
            listener.onNavigationItemSelected(position);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // drawerToggle is null before setUp, so a configuration change before then is ignored
            // here.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes a home-button press; any other item falls through to the default
        // handling. drawerToggle exists only after setUp.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
