package gallatro.mihome.device;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Timer2;
import app.ui.TimerCursorAdapter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import gallatro.mihome.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import network.VolleyApplication;

/**
 * Lists the timer slots (timer1 to timer3) of the device taken from app prefs. A tap opens the
 * slot in TimerEdit; Add fills the first free slot and opens it there.
 */
public class Timers extends AppCompatActivity
{
	private final int addTimerItemId = 90;
	private Device2 device;
	/**
	 * The slot Add created. Until TimerEdit saves it, it exists only here and is dropped on return.
	 */
	private Timer2 newTimer;
	private Cursor timerCursor;

	private void setupList()
	{
		device =	DeviceDao.getDeviceById( VolleyApplication.getHelper().getSelectedDeviceId() );

		ListView listView = (ListView) findViewById( R.id.listProgrammes );
		Cursor cursor =	Timer2.queryByDevice( device.deviceId );
		listView.setAdapter( new TimerCursorAdapter( this, cursor, true, new HashSet<Long>() ) );
		if ( timerCursor != null )
			timerCursor.close();
		timerCursor =	cursor;
		listView.setOnItemClickListener( this::onTimerClick );

		supportInvalidateOptionsMenu();
	}

	private void onTimerClick(AdapterView parent, View view, int position, long id)
	{
		startActivity( new Intent( this, TimerEdit.class ).putExtra( "timer", Timer2.findById( id ) ) );
	}

	private void addTimer()
	{
		String now =	new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" ).format( new Date() );

		newTimer =	new Timer2();
		newTimer.deviceId =	device.deviceId;
		newTimer.timerId =	Integer.parseInt( device.firstFreeTimerSlot() );
		newTimer.enabled =	true;
		newTimer.onTime =	now;
		newTimer.offTime =	now;
		newTimer.value =	"";
		newTimer.insert();

		startActivity( new Intent( this, TimerEdit.class ).putExtra( "timer", newTimer ) );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_programme );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		setTitle( R.string.timers );
		setupList();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// TimerEdit writes the row only once the server has taken the slot.
		if ( newTimer != null && newTimer.isSameAs( Timer2.findById( newTimer.rowId ) ) )
			newTimer.delete();
		newTimer =	null;
		setupList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate( R.menu.menu_programme, menu );
		// A device has three slots; Add shows while one is free.
		if ( ! device.isFullTimerSet() )
			MenuItemCompat.setShowAsAction( menu.add( Menu.NONE, addTimerItemId, Menu.NONE, getString( R.string.add_timer ) )
						.setIcon( R.drawable.ic_action_content_add ),
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ( item.getItemId() == addTimerItemId )
		{
			addTimer();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}
}
