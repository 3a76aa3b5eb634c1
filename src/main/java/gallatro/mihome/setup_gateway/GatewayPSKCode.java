/*
 * Collects a gateway's auth code, registers it with the server, stores the new gateway locally and
 * then opens the rename screen. The field is prefilled from the "pskCode" extra, and the text
 * watcher sets showDone and rebuilds the menu, so the Done item exists only while the field is
 * non-empty. Choosing Done sets isRegistering before the request goes out, so repeat taps are
 * ignored until a failure path clears the flag. When the rename screen returns RESULT_OK under
 * request code 101, the success screen opens.
 */
package gallatro.mihome.setup_gateway;

import app.device.Gateway;
import app.device.GatewayDao;
import app.ui.MessageDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import helpers.RequestHelper;

import gallatro.mihome.R;

import http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import network.ApiRequests.ApiRequest;
import network.ApiResponse;
import network.VolleyApplication;

public class GatewayPSKCode extends AppCompatActivity
{
	private TextView pskStatusView;
	private EditText pskEditText;
	/**
	 * Id for the Done item added at runtime in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private final int doneMenuId = 96;
	/**
	 * Mirrors whether the code field is non-empty and is read each time the menu is rebuilt.
	 */
	private boolean showDone = false;
	/**
	 * Guard against sending twice; the error response, a server-reported error and a parse
	 * exception reset it, while the success path leaves it set.
	 */
	private boolean isRegistering = false;

	/**
	 * Hides the status label when the code field loses focus while empty and shows it when the
	 * field gains focus; leaving a non-empty field keeps the label as it is.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
	{
		public void onFocusChange(View view, boolean hasFocus)
		{
			int id = view.getId();
			if (!hasFocus)
			{
				if(id == R.id.editPSK && pskEditText.getText().toString().isEmpty())
				{
					pskStatusView.setVisibility(View.INVISIBLE);
					return;
				}
			}
			else
			{
				TextView statusView = null;
				if(id == R.id.editPSK) statusView = pskStatusView;
				statusView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(newBase);
	}

	/**
	 * Sends the code with the fixed label "Home" and type "gateway". On success the code that was
	 * sent is what gets stored, even if the field is edited while the request is pending.
	 */
	private void registerGateway()
	{
		setProgressBarIndeterminateVisibility(true);
		final String pskCode = pskEditText.getText().toString();

		// Posts the code to the base URL plus "/devices/create"; server replies go to the listener
		// and network or HTTP failures go to the error listener.
		ApiRequest gatewayAssign= new ApiRequest(
			ApiResponse.getBaseUrl() + "/devices/create",
				        new RequestParams()
						                .put("label", "Home")
						                .put("auth_code", pskCode)
						                .put("device_type", "gateway"),
				        new Response.Listener<String>()
				        {

					        @Override
					        public void onResponse(String response)
					        {
								ApiResponse apiResponse = new ApiResponse(response);
						        setProgressBarIndeterminateVisibility(false);
						        // A server-reported error re-enables Done and shows the server's
						        // own message.
						        if (apiResponse.hasError())
						        {
							        isRegistering = false;
							        new MessageDialog(GatewayPSKCode.this, apiResponse.message).show();
						        }
						        else
						        {
							        try
							        {
								        // success
								        Gateway gateway = new Gateway();
								        // If "id" or "user_id" is missing or not a number, getInt
								        // throws, and the catch below shows a generic message and
								        // clears the guard.
								        gateway.deviceId = apiResponse.dataObject.getInt("id");
								        gateway.pskNumber = pskCode;
								        // The name starts empty; the rename screen opened below
								        // with "registration" true leaves its field blank instead
								        // of showing it.
								        gateway.name = "";
								        gateway.userId = apiResponse.dataObject.getInt("user_id");
										// The 'Z' is a literal character, so the time is
										// formatted in UTC.
										SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
										simpleDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
										gateway.setLastSeen(simpleDateFormat.format(new Date()));
								        // GatewayRename looks the gateway up by the id passed
								        // below and finishes at once if the extra is missing, so
								        // the row is stored before that screen starts.
								        GatewayDao.insert(gateway);

										Intent intent = new Intent(GatewayPSKCode.this, GatewayRename.class);
										// Boxed as a Long so GatewayRename's getLongExtra can read
										// it; if it could not, the default -1 would close that
										// screen immediately.
										intent.putExtra("gatewayId", new Long(gateway.id));
										// Puts the rename screen in registration mode, where the
										// back key and the up arrow are refused.
										intent.putExtra("registration", true);

										// Request code 101 is the one onActivityResult checks
										// before moving on.
										GatewayPSKCode.this.startActivityForResult(intent, 101);
							        }
							        catch (Exception e)
							        {
								        new MessageDialog(GatewayPSKCode.this, "Error when fetching the data").show();
								        isRegistering = false;
							        }

						        }
					        }

				        }, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				// A network or HTTP failure hides the spinner, shows the generic server error and
				// lets Done be pressed again.
				setProgressBarIndeterminateVisibility(false);
				Dialog dialog = new MessageDialog(GatewayPSKCode.this,
				                                GatewayPSKCode.this.getString(R.string.server_error));
				isRegistering = false;
				dialog.show();
			}
		});


		// Volley delivers both callbacks on the main thread, so they can touch views and the flags
		// directly.
		VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(gatewayAssign));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed rename moves on; any other result leaves the user on this screen.
		if (requestCode == 101 && resultCode == RESULT_OK)
		{
			startActivity(new Intent(this, GatewaySuccess.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_pskcode);
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		pskEditText=(EditText) findViewById(R.id.editPSK);
		pskStatusView=(TextView) findViewById(R.id.textPSK);
		pskEditText.addTextChangedListener(new PskTextWatcher());
		pskEditText.setOnFocusChangeListener(focusListener);
		// The watcher is attached first, so setting a prefilled code fires it and Done shows at
		// once.
		String pskCode = this.getIntent().getStringExtra("pskCode");
		pskEditText.setText(pskCode);
	}

	/**
	 * Runs again on every supportInvalidateOptionsMenu, so the Done item follows the current
	 * showDone.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.gateway_pskcode, menu);
        if (showDone)
        {
	        MenuItem menuItem = menu.add(Menu.NONE, doneMenuId, Menu.NONE, getString(R.string.done));
	        menuItem.setIcon(R.drawable.ic_done);
	        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// While a request is pending, Done falls through to the default handling and does nothing
		// here.
		if (itemId == doneMenuId && !isRegistering)
		{
			isRegistering = true;
			registerGateway();
			return true;
		}
		else if (itemId == android.R.id.home)
		{
			// Closing the screen is the up arrow's only effect; the call still falls through to
			// super.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	private class PskTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
		{
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
		{
		}

		@Override
		public void afterTextChanged(Editable editable)
		{
			// Recomputed from the field on every edit, so clearing the text removes Done again.
			if (!pskEditText.getText().toString().isEmpty()) showDone = true;
			else showDone = false;
			supportInvalidateOptionsMenu();
		}
	}
}
