package gallatro.mihome.device;

import app.device.Device2;
import app.device.DeviceDao;
import app.ui.LinkRelayListAdapter;
import app.ui.MessageDialog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

import http.RequestParams;

import java.util.ArrayList;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

/**
 * Chooses the relay a thermostat switches, from the relays /subdevices/relays returned. A tap links
 * that relay on the server (a tap on the linked one unlinks it), then the screen closes.
 */
public class LinkRelay extends AppCompatActivity
{
	private ArrayList<Object> relays;
	private int thermostatId;
	private int selectedPosition = -1;

	/** The row of the relay linked now; -1 when none is. */
	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	private void onRelayClick(AdapterView parent, View view, int position, long id)
	{
		// Header rows are Strings.
		if ( ! ( relays.get( position ) instanceof Device2 ) )
			return;

		final Device2 relay =	(Device2) relays.get( position );
		final int controllingId =	position == selectedPosition ? 0 : thermostatId;

		ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://hub.example/api/v1/subdevices/update",
			new RequestParams()
				.put("id", relay.deviceId)
				.put("controlling_thermostat_id", controllingId),
			response -> onLinkResponse(relay, controllingId, response),
			error -> new MessageDialog(this, getString(R.string.server_error)).show());

		VolleyApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * A thermostat switches one relay, so the relay it switched before is released as well.
	 */
	private void onLinkResponse(Device2 relay, int controllingId, String response)
	{
		ApiResponse apiResponse =	new ApiResponse(response);
		if (apiResponse.hasError())
		{
			new MessageDialog(this, apiResponse.message).show();
			return;
		}

		for (Object item : relays)
		{
			if (item instanceof Device2 && ((Device2) item).controllingThermostatId == thermostatId)
			{
				((Device2) item).controllingThermostatId =	0;
				((Device2) item).persistWithSource("relays");
			}
		}
		relay.controllingThermostatId =	controllingId;
		relay.persistWithSource("relays");

		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_link_relay );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		thermostatId =	getIntent().getIntExtra( "deviceId", -1 );
		long originalRelayId =	getIntent().getLongExtra( "originalRelayId", -1 );

		relays =	DeviceDao.getRelayLinkedDevices( thermostatId );
		for (int i = 0; i < relays.size(); i++)
		{
			if (relays.get(i) instanceof Device2 && ((Device2) relays.get(i)).deviceId == originalRelayId)
				selectedPosition =	i;
		}

		ListView listView = (ListView) findViewById( R.id.listview_linkrelay );
		listView.setAdapter( new LinkRelayListAdapter( this, this, relays, thermostatId ) );
		listView.setOnItemClickListener( this::onRelayClick );
	}
}
