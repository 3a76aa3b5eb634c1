/*
 * Lists the timers of the selected device and socket, lets the user long-press one to delete it on
 * the server, and opens the create or edit screens. setupList builds a cursor-backed list from
 * Timer2 and, when the list is empty, either opens a create screen or closes the activity; it runs
 * in onCreate and again in onRestart. The selection set is shared by the adapter, the long-press
 * handler and the action mode callback. The callback sends one delete request per selected id, and
 * each server reply deletes the local timer and requeries the cursor.
 */
package gallatro.mihome.device;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Timer2;
import app.ui.MessageDialog;
import app.ui.TimerCursorAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;

import com.android.volley.VolleyError;

import gallatro.mihome.R;

import http.RequestParams;

import java.util.HashSet;
import java.util.Set;

import network.ApiRequests.ApiRequest;
import network.ApiResponse;
import network.AppPrefs;
import network.VolleyApplication;

public class Programmes extends AppCompatActivity
{
	/**
	 * Id of the add button built in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final int addTimerItemId = 90;
	private TimerCursorAdapter adapter;
	private Cursor cursor;
	private ListView listView;
	/**
	 * The same set instance is handed to TimerCursorAdapter, so changes made here show in the rows
	 * once views are invalidated.
	 */
	private Set<Long> selectedIds = new HashSet<>();
	/**
	 * Set once per delete action from the selection size, then read by every reply's toast.
	 */
	private int deletedCount;
	private ActionMode actionMode;
	private Device2 device;
	public static int requestCode = 1;
	/**
	 * Set from the "isFromDevice" extra in onCreate and cleared after the first empty-list pass,
	 * so a later empty list closes the screen instead of opening the create screen again.
	 */
	private boolean fromDevice = true;
	/**
	 * Socket number read from AppPrefs in onCreate; -1 until then.
	 */
	private int relayId  = - 1;

	private void setupList ()
	{
		listView = (ListView) findViewById( R.id.listProgrammes );

		// The old cursor is closed because each call runs a fresh query and replaces it.
		if (cursor != null)
			cursor.close();
		cursor =	Timer2.queryByDeviceSocket( device.deviceId, relayId );
		adapter =	new TimerCursorAdapter(this, cursor, true, selectedIds);

		listView.setOnItemClickListener( this::onTimerClick );
		listView.setOnItemLongClickListener( this::onTimerLongClick );
		listView.setAdapter(adapter);

		// On an empty list opened from the device screen, the create screen is launched, with the
		// on/off chooser for thermostats; otherwise the activity finishes.
		if (cursor.getCount() == 0)
		{
			if (! fromDevice)
				finish();
			else
				startActivityForResult(
				(device.isThermostat())
					? new Intent(this, ProgrammeOnOrOff.class)
					: new Intent(this, ProgrammeNew.class)
				, requestCode );
			fromDevice = false;
		}
	}

	private void deleteTimer(final Timer2 timer )
	{
		// Timers with a socket use the multisocket endpoint and the others use the plain timer
		// endpoint; both get the device id and the timer id.
		String api =	( timer.hasSocket() ) ? "/multisocket_timers/delete" : "/timers/delete";

		ApiRequest request = new ApiRequest("https://hub.example/api/v1" + api, new RequestParams()
			.put("subdevice_id", device.deviceId)
			.put("id", timer.timerId),
			response -> handleDeleteResult(timer, response),
			error -> onDeleteError(error));

		// The request runs asynchronously, and handleDeleteResult or onDeleteError runs later with
		// the reply.
		VolleyApplication.getInstance().getRequestQueue().add(request);
	}

	private void handleDeleteResult(final Timer2 timer, String response)
	{
		Dialog d;

		// An error reported by the server shows its message; otherwise the local timer is removed.
		ApiResponse r = new ApiResponse(response);
		if (r.hasError())
		{
			d = new MessageDialog(this, r.message);
		}
		else
		{
			try
			{
				timer.delete();
				timer.clear();

				// The suffix comes from the number of timers the user deleted. For example, 2 gives
				// "s" and 1 gives "".
				String desc =	deletedCount > 1 ? "s" : "";

				// Filled with deletedCount and the suffix, so when several ids were selected each
				// reply shows its own toast with the same total.
				String msg =	String.format( getString( R.string.programme_deleted ), deletedCount, desc );

				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

				// Views are redrawn and the cursor requeried so the deleted row leaves the list;
				// returning here skips the dialog below.
				listView.invalidateViews();
				cursor.requery();
				return;
			}
			catch (Exception ex)
			{
				// Any exception from the local delete or the toast ends in this dialog.
				d = new MessageDialog(this, "Error when fetching the data");
			}
		}
		d.show();
	}

	private final class ActionModeCallback implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuItemCompat.setShowAsAction(menu.add(getString(R.string.action_delete)).setIcon(R.drawable.ic_delete), MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// The title is the selection count followed by the localized text, for example "1" and
			// then that text.
			mode.setTitle(selectedIds.size() + getString(R.string.action_selected));
			return false;
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			// The item is matched by its title, the same string added in onCreateActionMode.
			if (item.getTitle().equals(getString(R.string.action_delete)))
			{
				deletedCount = selectedIds.size();
				for (Long id : selectedIds)
				{
					// Each id is looked up again in local storage before its delete request is
					// sent.
					final Timer2 timer =	Timer2.findById(id);
					deleteTimer(timer);
				}
			}

			mode.finish();
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Clearing the shared set and redrawing removes the highlight, and nulling actionMode
			// makes the next long press start a new mode.
			selectedIds.clear();
			listView.invalidateViews();
			actionMode = null;
		}
	}

	private void onTimerClick(AdapterView parent, View view, int position, long id)
	{
		final Timer2 timer =	Timer2.findById(id);

		// A temperature timer whose value is "0" opens the off-timer editor; every other timer
		// opens the general editor, and both receive the timer as an extra.
		Intent i =
			( timer.type == Timer2.PowerMode.TEMPERATURE.getValue() &&
				timer.value.equals( "0" ))
				? new Intent(this, ProgrammeNewOff.class)
				: new Intent(this, ProgrammeNew.class);

		i.putExtra( "timer", timer );
		startActivity( i );
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext( base );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_programme);

		fromDevice =	getIntent().getBooleanExtra("isFromDevice", false );

		ActionBar actionBar =	getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled( true );

		AppPrefs state =	VolleyApplication.getHelper();

		// device and relayId have to be set before setupList, which queries by both.
		device =	DeviceDao.getDeviceById( state.getSelectedDeviceId() );

		relayId =	state.getSocketNumber();

		setTitle(device.deviceType.equals("fourgang" ) ? R.string.timers : R.string.programmes );
		setupList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_programme, menu);
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, addTimerItemId, Menu.NONE, getString(R.string.add_timer))
					  .setIcon(R.drawable.ic_action_content_add),
			MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == addTimerItemId)
		{
			startActivity(
				(device.isThermostat())
					? new Intent(this, ProgrammeOnOrOff.class)
					: new Intent(this, ProgrammeNew.class)
			);
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The list is rebuilt on return so timers added or edited elsewhere appear. An empty list
		// closes the screen once the create screen has been offered.
		setupList();
	}

	@Override
	protected void onDestroy()
	{
		if (cursor != null)
			cursor.close();
		super.onDestroy();
	}

	private boolean onTimerLongClick(AdapterView parent, View view, int position, long id)
	{
		// Only one timer can be selected at a time
		listView.invalidateViews();
		selectedIds.clear();

		if (selectedIds.isEmpty())
		{
			// The long-pressed row's id is stored and the row is highlighted directly, without
			// waiting for the adapter.
			selectedIds.add(id);
			view.setBackgroundResource(R.drawable.item_device_selected);

			if (selectedIds.size() == 0)
			{
				actionMode.finish();
			}
			else
			{
				// A running action mode is invalidated so onPrepareActionMode retitles it;
				// otherwise a new mode is started and kept so later presses reuse it.
				if (actionMode != null)
				{
					actionMode.invalidate();
				}
				else
				{
					actionMode = startSupportActionMode(new ActionModeCallback());
				}
			}
		}
		else
		{
			Toast.makeText(this, "You can only select one timer", Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	private void onDeleteError(VolleyError error)
	{
		// The error detail is not shown; each failure gives the same generic server error dialog.
		new MessageDialog(this, getString(R.string.server_error)).show();
	}
}
