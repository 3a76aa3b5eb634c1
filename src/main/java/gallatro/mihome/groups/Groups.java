/*
 * Shows the groups in a list whose cursor adapter reads Group2.queryAll() and shares the
 * selectedIds set, so rows can draw the selection. A tap stores the row id as the selected group
 * and opens Group. A long press selects that single id and opens or refreshes a contextual bar
 * whose Delete removes the selected groups and reloads the cursor. The options menu adds a group
 * or goes up, and onRestart reloads the list.
 */
package gallatro.mihome.groups;

import app.device.Group2;
import app.ui.DeviceGroupCursorAdapter;

import android.content.Intent;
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

import network.VolleyApplication;

/**
 * The user's groups, each row with off and on buttons. A tap opens the group, a long press selects
 * it for deletion through a contextual action mode, and Add starts a new group.
 */
public class Groups extends AppCompatActivity
{
	/**
	 * Menu id of the Add item, matched in onOptionsItemSelected.
	 */
	private final int addGroupItemId = 91;
	private DeviceGroupCursorAdapter adapter;
	private ListView listView;
	/**
	 * The adapter holds this same set, so after changing it the list is redrawn with
	 * invalidateViews.
	 */
	private Set<Long> selectedIds = new HashSet<>();
	/**
	 * Null while no contextual bar is open; onDestroyActionMode sets it back to null.
	 */
	private ActionMode actionMode;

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
			// Returns false because only the title changes, not the menu.
			mode.setTitle(selectedIds.size() + getString(R.string.action_selected));
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			// Deletes run before mode.finish(), since finishing calls onDestroyActionMode, which
			// clears selectedIds.
			for (Long id : selectedIds)
				Group2.deleteGroup(Group2.findById(id), Groups.this, () -> adapter.changeCursor(Group2.queryAll()));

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

	private void onGroupClick(AdapterView parent, View view, int position, long id)
	{
		// The intent carries no extra; the row id goes through the stored selected group id.
		VolleyApplication.getHelper().setSelectedGroupId(id);
		startActivity(new Intent(this, Group.class));
	}

	private boolean onGroupLongClick(AdapterView parent, View view, int position, long id)
	{
		// One group at a time, as in the other lists
		selectedIds.clear();
		selectedIds.add(id);
		listView.invalidateViews();

		// With a bar already open, invalidate() reruns onPrepareActionMode so the title shows the
		// new count.
		if (actionMode != null)
			actionMode.invalidate();
		else
			actionMode = startSupportActionMode(new ActionModeCallback());
		// True consumes the long press, so no tap is also handled.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.listGroups);
		adapter = new DeviceGroupCursorAdapter(this, Group2.queryAll(), true, selectedIds, this);
		listView.setOnItemClickListener(this::onGroupClick);
		listView.setOnItemLongClickListener(this::onGroupLongClick);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, addGroupItemId, Menu.NONE, getString(R.string.add_group))
				.setIcon(R.drawable.ic_action_content_add),
			MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == addGroupItemId)
		{
			startActivity(new Intent(this, GroupNew.class));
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
		// Groups made, renamed or deleted elsewhere show on return
		adapter.changeCursor(Group2.queryAll());
	}
}
