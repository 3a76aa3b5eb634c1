/*
 * Shows the names of the devices in the group whose id the app's preferences hold as selected, and
 * offers an Edit action that passes that group to GroupDevices. The title and list are rebuilt in
 * onResume rather than onCreate, so coming back from an edit shows the saved change. The group
 * field filled there is the one the Edit action sends.
 */
package gallatro.mihome.groups;

import app.device.Device2;
import app.device.Group2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import gallatro.mihome.R;

import java.util.ArrayList;

import network.VolleyApplication;

/**
 * The devices of the selected group. Edit opens GroupDevices for the group, which comes back here
 * after saving.
 */
public class ManageDevices extends AppCompatActivity {
	/**
	 * Id of the menu item added in code; onOptionsItemSelected matches on it, so it must differ
	 * from android.R.id.home.
	 */
	private final int editItemId = 93;
	private Group2 group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_devices);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		group = Group2.findById(VolleyApplication.getHelper().getSelectedGroupId());
		setTitle(group.name);

		ArrayList<String> names = new ArrayList<>();
		for (Device2 device : group.devices) {
			names.add(device.name);
		}
		((ListView) findViewById(R.id.listDevices)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, editItemId, Menu.NONE, getString(R.string.edit)),
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == editItemId) {
			Intent intent = new Intent(this, GroupDevices.class);
			intent.putExtra("group", group);
			intent.putExtra("isFromDevice", true);
			startActivity(intent);
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			// The Up arrow enabled in onCreate only closes this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
