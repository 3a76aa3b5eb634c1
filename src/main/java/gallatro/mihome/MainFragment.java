/*
 * Builds a two-page ViewPager, with favourites at page 0 and devices at page 1, plus two buttons
 * that jump to those pages. On every page change it disables the button for the page now shown and
 * gives both buttons their matching icons. It also checks the other page's has_changed flag and,
 * if it is set, clears it and refreshes the list on the page being shown. The page fragments are
 * fetched by their position in the fragment manager's list: index 2 is cast to FavouritesFragment
 * and index 3 to DevicesFragment.
 */
package gallatro.mihome;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class MainFragment extends Fragment {
	/**
	 * Returned by getCount; getItem maps position 0 to favourites and every other position to
	 * devices.
	 */
	private static final int NUM_PAGES = 2;
	private ViewPager mPager;
	private TextView connectionFailedTv;
	/**
	 * Loaded once in onCreate and swapped onto the tab buttons in onPageSelected; the _selected
	 * variants mark the page being shown.
	 */
	private Drawable fav_selected, dev, dev_selected, fav;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Runs in onCreate, before onCreateView, so the page-change listener built there can
		// already use all four drawables.
		fav_selected = ContextCompat.getDrawable(getContext(), R.drawable.ic_tab_favourite_selected);
		dev = ContextCompat.getDrawable(getContext(), R.drawable.ic_tab_devices);
		dev_selected =  ContextCompat.getDrawable(getContext(), R.drawable.ic_tab_devices_selected);
		fav =  ContextCompat.getDrawable(getContext(), R.drawable.ic_tab_favourite);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with the activity's inflater and not attached (false), because the fragment
		// framework attaches the returned view itself.
		final ViewGroup rootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_main, container, false);

		mPager = (ViewPager) rootView.findViewById(R.id.pager);
		// The adapter uses the activity's support fragment manager, so the pages are added there
		// and not to a child manager of this fragment.
		ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getActivity().getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		// Exposed through getConnectionFailedTv; it stays null until onCreateView has run.
		connectionFailedTv = (TextView) rootView.findViewById(R.id.dashboard_conn_fail_view);

		rootView.findViewById(R.id.favouritesButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPager.setCurrentItem(0);
			}
		});

		rootView.findViewById(R.id.devicesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
			}
		});

		// Only onPageSelected acts; the two scroll callbacks are left empty.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Position 0 is favourites; its button is disabled so the current page can't be
				// chosen again, and the devices button is enabled.
				if (arg0 == 0) {
					rootView.findViewById(R.id.favouritesButton).setEnabled(false);
					rootView.findViewById(R.id.devicesButton).setEnabled(true);

					((Button) rootView.findViewById(R.id.devicesButton)).setCompoundDrawablesWithIntrinsicBounds(dev, null, null, null);
					((Button) rootView.findViewById(R.id.favouritesButton)).setCompoundDrawablesWithIntrinsicBounds(fav_selected, null, null, null);

					// Switching to favourites: if the devices page flagged a change, the flag is
					// reset and the favourites list is rebuilt so it reflects those edits.
					if (((DevicesFragment) getFragmentManager().getFragments().get(3)).has_changed) {
						((DevicesFragment) getFragmentManager().getFragments().get(3)).has_changed = false;
						((FavouritesFragment) getFragmentManager().getFragments().get(2)).updateListView();
					}

				} else {
					rootView.findViewById(R.id.favouritesButton).setEnabled(true);
					rootView.findViewById(R.id.devicesButton).setEnabled(false);

					((Button) rootView.findViewById(R.id.devicesButton)).setCompoundDrawablesWithIntrinsicBounds(dev_selected, null, null, null);
					((Button) rootView.findViewById(R.id.favouritesButton)).setCompoundDrawablesWithIntrinsicBounds(fav, null, null, null);

					// The mirror case: a change flagged on favourites refreshes the devices list
					// once, and the flag is reset so the next switch won't reload it.
					if (((FavouritesFragment) getFragmentManager().getFragments().get(2)).has_changed) {
						((FavouritesFragment) getFragmentManager().getFragments().get(2)).has_changed = false;
						((DevicesFragment) getFragmentManager().getFragments().get(3)).updateListView();
					}
				}
			}

		});
		return rootView;
	}

	public TextView getConnectionFailedTv() {
		return connectionFailedTv;
	}

	/**
	 * mPager is set in onCreateView, so calling this before the view exists throws a
	 * NullPointerException.
	 */
	public int getCurrentPage() {
		return mPager.getCurrentItem();
	}

	/**
	 * Both page fragments are created once in the constructor, and getItem hands back those same
	 * instances every time.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		Fragment favourites;
		Fragment devices;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			favourites = new FavouritesFragment();
			devices = new DevicesFragment();
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0)
				return favourites;
			else
				return devices;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}
}
