package gallatro.mihome.device;

import app.device.Trigger;
import app.ui.GeolocationCursorAdapter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;

import gallatro.mihome.R;

import java.util.HashSet;
import java.util.Set;

import network.AppPrefs;
import network.VolleyApplication;

/**
 * Lists the location triggers of the selected device, socket or group ("triggerType" extra). A tap
 * edits one, a long press selects it for deletion through a contextual action mode, and Add
 * creates one.
 */
public class GeolocationSettings extends AppCompatActivity
{
	private final int addTriggerItemId = 94;
	private GeolocationCursorAdapter adapter;
	private ListView listView;
	private Set<Long> selectedIds = new HashSet<>();
	private ActionMode actionMode;
	private int triggerType;

	/**
	 * Triggers store the local row id of their device or group, and socket triggers also their
	 * socket number.
	 */
	private Cursor queryTriggers()
	{
		AppPrefs prefs = VolleyApplication.getHelper();
		if (triggerType == Trigger.TriggerType.GROUP.getValue())
			return Trigger.queryByDeviceSocket(prefs.getSelectedGroupId(), triggerType);
		if (triggerType == Trigger.TriggerType.SOCKET.getValue())
			return Trigger.queryByDeviceUnit(prefs.getSelectedDeviceId(), triggerType, prefs.getSocketNumber());
		return Trigger.queryByDeviceSocket(prefs.getSelectedDeviceId(), triggerType);
	}

	private final class ActionModeCallback implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuItemCompat.setShowAsAction(menu.add(getString(R.string.action_delete)).setIcon(R.drawable.ic_delete), MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			mode.setTitle(selectedIds.size() + getString(R.string.action_selected));
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			// Location triggers live on this phone only
			for (Long id : selectedIds)
				Trigger.findById(id).delete();

			adapter.changeCursor(queryTriggers());
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			selectedIds.clear();
			listView.invalidateViews();
			actionMode = null;
		}
	}

	private void onTriggerClick(AdapterView parent, View view, int position, long id)
	{
		Intent intent = new Intent(this, TriggerEdit.class);
		intent.putExtra("trigger", Trigger.findById(id));
		startActivity(intent);
	}

	private boolean onTriggerLongClick(AdapterView parent, View view, int position, long id)
	{
		selectedIds.clear();
		selectedIds.add(id);
		listView.invalidateViews();

		if (actionMode != null)
			actionMode.invalidate();
		else
			actionMode = startSupportActionMode(new ActionModeCallback());
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geolocation_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		triggerType = getIntent().getIntExtra("triggerType", 0);

		listView = (ListView) findViewById(R.id.listTriggers);
		listView.setEmptyView(findViewById(R.id.emptyTriggers));
		adapter = new GeolocationCursorAdapter(this, queryTriggers(), true, selectedIds);
		listView.setOnItemClickListener(this::onTriggerClick);
		listView.setOnItemLongClickListener(this::onTriggerLongClick);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, addTriggerItemId, Menu.NONE, getString(R.string.add_trigger))
				.setIcon(R.drawable.ic_action_content_add),
			MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == addTriggerItemId)
		{
			Intent intent = new Intent(this, TriggerNew.class);
			intent.putExtra("triggerType", triggerType);
			startActivity(intent);
			return true;
		}
		else if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Triggers made or changed in TriggerNew and TriggerEdit show on return
		adapter.changeCursor(queryTriggers());
	}

	@Override
	protected void onDestroy()
	{
		adapter.changeCursor(null);
		super.onDestroy();
	}
}
