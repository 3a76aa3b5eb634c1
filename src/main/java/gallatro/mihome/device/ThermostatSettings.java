/*
 * Shows the selected thermostat's settings in a list, opens the relay link screen from one row,
 * and hands the configuration to a background service when Done is pressed. The service is given a
 * ChangeNotifier, whose listener is set to this activity in onResume and cleared in onPause, and
 * results reach onReceiveResult. Code 202 saves the device locally and closes the screen, while
 * 203 shows an error dialog.
 */
package gallatro.mihome.device;

import app.device.Device2;
import app.device.DeviceDao;
import app.ui.MessageDialog;
import app.ui.SettingsAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import gallatro.mihome.R;

import util.ChangeNotifier;

import network.ThermostatAPIService;
import network.VolleyApplication;

public class ThermostatSettings extends AppCompatActivity 	implements ChangeNotifier.ChangeListener
{
	private ListView listView;
	private BaseAdapter adapter;
	private Device2 device;
	private ChangeNotifier receiver;

	private void openLinkRelay()
	{
		// The device id and the id of its currently linked relay are passed as extras, and request
		// code 102 is used.
		Intent i =	new Intent( this, LinkRelay.class );

		i.putExtra( "deviceId", device.deviceId);

		i.putExtra(
			"originalRelayId",
			DeviceDao.getRelayDeviceId( device.deviceId ));

		startActivityForResult( i, 102 );
	}

	private void setupListView()
	{
		listView =					( ListView ) findViewById( R.id.listview_thermostatsettings );
		adapter =					new SettingsAdapter( this, device );
		listView.setAdapter( adapter );

		listView.setOnTouchListener(this::onListTouch);
		listView.setOnItemClickListener(this::onSettingClick);
	}

	/**
	 * Any touch on the list hides the keyboard; returning false leaves the touch to the list for
	 * scrolling and clicks.
	 */
	private boolean onListTouch( View view, MotionEvent event)
	{
		hideSoftKeyboard( listView);
		return false;
	}

	public static void hideSoftKeyboard( View view )
	{
		( (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow( view.getWindowToken(), 0 );
	}

	/**
	 * Only position 8 reacts; taps on other rows do nothing here.
	 */
	private void onSettingClick( AdapterView parent, View view, int position, long id)
	{
		// Row 8 opens the relay link screen
		switch ( position)
		{
			case 8:
			{
				openLinkRelay();
			}
		}
	}

	private void sendConfigUpdate()
	{
		// The command name, the device and the receiver travel in the intent, so the outcome comes
		// back through receiver to onReceiveResult.
		startService( new Intent(
			Intent.ACTION_SYNC,
			null,
			this,
			ThermostatAPIService.class )
			.putExtra( "receiver", receiver )
			.putExtra( "command", "COMMAND_UPDATE_THERMOSTAT_CONFIGURATION" )
			.putExtra("device", device ));
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext( base );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_thermostat_settings );

		receiver =	new ChangeNotifier( new Handler() );

		device =	DeviceDao.getDeviceById( VolleyApplication.getHelper().getSelectedDeviceId() );

		setupListView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		getMenuInflater().inflate( R.menu.menu_thermostat_settings, menu );
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 100, Menu.NONE, getString(R.string.done))
			.setIcon(R.drawable.ic_done),
			MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch ( item.getItemId() )
		{
			// Id 100 is the Done item added in onCreateOptionsMenu.
			case 100:
			{
				sendConfigUpdate();
				return true;
			}

			case android.R.id.home:
			{
				onBackPressed();
				return true;
			}

			default : return super.onOptionsItemSelected( item );
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		receiver.setListener( null );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		receiver.setListener( this );
		// Rows are redrawn on each resume, for example after returning from the relay link screen,
		// so changed device values show.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		switch ( resultCode )
		{
			// Only 202 and 203 are handled. On 202 the device is saved and the screen closes; on
			// 203 it stays open so the user can try again, and other codes are ignored.
			case	202 :
			{
				device.saveToDatabase();
				finish();
				break;
			}
			case 	203 :
			{
				new MessageDialog(this, "Unable to save thermostat configuration. Please try again later." ).show();
				break;
			}
		}
	}
}
