/*
 * Hosts a two-page ViewPager, with favourites at position 0 and devices at 1, switched by two
 * buttons or by swiping. When a page is selected, its button is disabled and shows the selected
 * icon. Page changes also pass refresh flags between the pages: showing favourites while the
 * device page has needsReload set updates the favourites list, and showing devices while
 * favourites has refreshPending set reloads the device list. The two pages are found for this by
 * index 2 and index 3 in the fragment manager's list.
 */
package app.devices;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import gallatro.mihome.R;

public class DevicesPagerFragment extends Fragment {

	/**
	 * Loaded once in onCreate and swapped onto the two buttons in onPageSelected.
	 */
	private Drawable favouriteIcon,favouriteSelectedIcon,devicesSelectedIcon, devicesIcon;
	/**
	 * Found in onCreateView, so the getter returns null before the view exists.
	 */
	private TextView connFailView;
	private ViewPager pager;

	public TextView getConnFailView() {
		return connFailView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		favouriteSelectedIcon = ContextCompat.getDrawable(getContext(),
				R.drawable.ic_tab_favourite_selected);
		devicesIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_tab_devices);
		devicesSelectedIcon = ContextCompat.getDrawable(getContext(),
				R.drawable.ic_tab_devices_selected);
		favouriteIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_tab_favourite);

	}

	/**
	 * pager is set in onCreateView, so this needs the view to have been created.
	 */
	public int getCurrentPage() {
		return pager.getCurrentItem();
	}

	private class TabsAdapter extends FragmentStatePagerAdapter {

		/**
		 * Both pages are created once per adapter and returned on every getItem call, so each position
		 * always yields the same instance.
		 */
		Fragment favouritesFragment = new FavouritesFragment();
		Fragment devicesFragment = new DevicesFragment();

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0)
				return favouritesFragment;
			else
				return devicesFragment;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		final ViewGroup rootView = (ViewGroup) getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_main, container, false);

		pager = (ViewPager) rootView.findViewById(R.id.pager);
		// Uses the activity's fragment manager, so the pages are added there rather than to this
		// fragment's child manager.
		final TabsAdapter tabsAdapter = new TabsAdapter(getActivity().getSupportFragmentManager());
		pager.setAdapter(tabsAdapter);

		connFailView = (TextView) rootView
				.findViewById(R.id.dashboard_conn_fail_view);

		rootView.findViewById(R.id.favouritesButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// These page indices must match TabsAdapter.getItem: 0 is favourites and 1 is
						// devices.
						pager.setCurrentItem(0);
					}
				});

		rootView.findViewById(R.id.devicesButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pager.setCurrentItem(1);
					}

				});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageSelected( int position) {
				// Position 0 is the favourites page, as in TabsAdapter.getItem. The shown page's button
				// is disabled and gets the selected icon, and the other button is re-enabled.
				if (position == 0) {
					rootView.findViewById(R.id.favouritesButton).setEnabled(
							false);
					rootView.findViewById(R.id.devicesButton)
							.setEnabled(true);
					((Button) rootView.findViewById(R.id.devicesButton))
							.setCompoundDrawablesWithIntrinsicBounds(
									devicesIcon, null, null, null);
					((Button) rootView.findViewById(R.id.favouritesButton))
							.setCompoundDrawablesWithIntrinsicBounds(
									favouriteSelectedIcon, null, null, null);
					// The casts rely on the manager's list holding favourites at index 2 and
					// devices at index 3. Each flag is cleared before the other page is updated,
					// so one flag change leads to one update.
					if (((DevicesFragment) getFragmentManager().getFragments().get(3)).needsReload) {
						((DevicesFragment) getFragmentManager().getFragments().get(3)).needsReload = false;
						((FavouritesFragment) getFragmentManager().getFragments().get(2)).updateList();
					}
				} else {
					rootView.findViewById(R.id.devicesButton).setEnabled(false);
					rootView.findViewById(R.id.favouritesButton).setEnabled(
							true);
					((Button) rootView.findViewById(R.id.devicesButton))
							.setCompoundDrawablesWithIntrinsicBounds(
									devicesSelectedIcon, null, null, null);
					((Button) rootView.findViewById(R.id.favouritesButton))
							.setCompoundDrawablesWithIntrinsicBounds(
									favouriteIcon, null, null, null);
					// Same index convention as above, with the flag on the favourites page now
					// triggering a reload of the device list.
					if (((FavouritesFragment) getFragmentManager().getFragments().get(2)).refreshPending) {
						((FavouritesFragment) getFragmentManager().getFragments().get(2)).refreshPending = false;
						((DevicesFragment) getFragmentManager().getFragments().get(3))
								.reloadDeviceList();
					}
				}
			}
		});

		return rootView;
	}

}
