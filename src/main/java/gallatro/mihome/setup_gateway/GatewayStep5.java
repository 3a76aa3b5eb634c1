/*
 * Shows the last setup step with a sliding panel, a Done action that collapses it, a link to setup
 * help and a move on to GatewayFinal. The slide listener updates panelExpanded on each movement
 * and state change and rebuilds the menu, so the Done item is present only while the flag is true.
 * goToFinal and goToHelp take a View, the signature Android requires for click handlers named in a
 * layout.
 */
package gallatro.mihome.setup_gateway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import gallatro.mihome.R;

import helpers.SetupHelper;

public class GatewayStep5 extends AppCompatActivity
{
	SlidingUpPanelLayout slidingLayout;
	/**
	 * Id of the runtime Done item, checked in onOptionsItemSelected.
	 */
	private final int doneMenuId = 94;
	/**
	 * Decides in onCreateOptionsMenu whether Done is added.
	 */
	private boolean panelExpanded = false;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(newBase);
	}

	public void goToFinal(View view)
	{
		startActivity(new Intent(this, GatewayFinal.class));
		// Applies the slide-in-from-right transition to the screen that was just started.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	public void goToHelp(View view)
	{
		// Opens setup help through SetupHelper with this activity as context.
		new SetupHelper().openHelp(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_step5);
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		slidingLayout=(SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener()
		{

			@Override
			public void onPanelSlide(View panel, float slideOffset)
			{
				// Any drag movement clears the flag, so Done is hidden while the panel moves.
				GatewayStep5.this.panelExpanded = false;
				GatewayStep5.this.supportInvalidateOptionsMenu();
			}

			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState)
			{
				// This is set on every state change except one into the collapsed state. A slide or
				// the Done item also clears it.
				GatewayStep5.this.panelExpanded = newState != SlidingUpPanelLayout.PanelState.COLLAPSED;
				GatewayStep5.this.supportInvalidateOptionsMenu();
			}
		});

	}

	/**
	 * Reinflated after every invalidation, with Done appended only while panelExpanded is true.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.gateway_step5, menu);
		if (panelExpanded)
		{
			MenuItem menuItem = menu.add(Menu.NONE, doneMenuId, Menu.NONE, getString(R.string.done));
			menuItem.setIcon(R.drawable.ic_done);
			MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == doneMenuId)
		{
			// Collapses the panel and clears the flag directly, so Done goes away without waiting
			// for a state callback.
			slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			panelExpanded = false;
			supportInvalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
