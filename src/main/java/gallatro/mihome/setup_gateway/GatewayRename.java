/*
 * Names a gateway, sends the new label to the server and updates the local record. It is opened
 * with a "gatewayId" extra, from the gateway list or from registration; registration mode starts
 * with an empty field and blocks going back. NameChangeWatcher sets hasChanges when the text is
 * non-empty and differs from the stored name, and the rebuilt menu shows Done only then. Choosing
 * Done calls sendRename, which finishes with RESULT_OK on success and otherwise shows a dialog and
 * stays open.
 */
package gallatro.mihome.setup_gateway;

import app.device.Gateway;
import app.ui.MessageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import helpers.RequestHelper;

import gallatro.mihome.Dashboard;
import gallatro.mihome.R;

import http.RequestParams;

import network.ApiRequests.ApiRequest;
import network.ApiResponse;
import network.VolleyApplication;

public class GatewayRename extends AppCompatActivity
{
	/**
	 * Field whose text is compared with gateway.name on every edit.
	 */
	EditText nameEditText;
	/**
	 * Local record loaded in onCreate; its deviceId goes to the server and its name is updated
	 * after success.
	 */
	Gateway gateway;
	/**
	 * Local id from the intent, with -1 meaning the extra was missing.
	 */
	long gatewayId;
	/**
	 * True only while the text is non-empty and differs from the stored name; it decides whether
	 * Done is shown.
	 */
	boolean hasChanges = false;
	private final int doneMenuId = 92;
	/**
	 * Set from the "registration" extra; it blocks back navigation and skips prefilling the name.
	 */
	boolean isRegistration = false;
	private ActionBar actionBar;

	/**
	 * On success this sets RESULT_OK, which callers using request code 101 use to refresh their
	 * list or continue to the success screen. The name sent is kept for the success path, so the
	 * stored name is the label the server confirmed.
	 */
	private void sendRename()
	{
		setProgressBarIndeterminateVisibility(true);
		final String label = nameEditText.getText().toString();
		// Sends the server-side deviceId rather than the local id, together with the typed label.
		ApiRequest deviceRename =
				new ApiRequest(ApiResponse.getBaseUrl() + "/devices/rename",
						                    new RequestParams()
								                            .put("id", gateway.deviceId)
								                            .put("label", label),
						                    new Response.Listener<String>()
						                    {

							                    @Override
							                    public void onResponse(String response)
							                    {
								                    ApiResponse apiResponse = new ApiResponse(response);
								                    setProgressBarIndeterminateVisibility(false);
								                    Dialog dialog;
								                    // The server-reported error message becomes the
								                    // dialog text; the dialog is shown after both
								                    // branches meet.
								                    if (apiResponse.hasError())
								                    {
									                    dialog = new MessageDialog(
											                    GatewayRename.this, apiResponse.message);
								                    }
								                    else
								                    {
									                    try
									                    {
										                    // success

										                    gateway.name = label;
										                    // If updating the local record throws, the catch
										                    // shows a generic dialog and the screen stays open.
										                    gateway.update();


										                    GatewayRename.this.setResult(Activity.RESULT_OK);
										                    finish();
										                    // Returning here skips dialog.show below, because no
										                    // dialog is assigned on the success path.
										                    return;
									                    }
									                    catch (Exception e)
									                    {
										                    dialog = new MessageDialog(
												                    GatewayRename.this,
												                    "Error when fetching the data");
									                    }

								                    }
								                    dialog.show();
							                    }
						                    }, new Response.ErrorListener()
				{

					@Override
					public void onErrorResponse(VolleyError error)
					{
						// A network failure shows the generic server error and leaves the screen
						// as it is, so Done can be tried again.
						new MessageDialog(GatewayRename.this,
						                GatewayRename.this.getString(R.string.server_error)).show();
					}
				});

		VolleyApplication.getInstance().getRequestQueue().add(RequestHelper.prepare(deviceRename));
	}

	/**
	 * Gives the action bar its title and an up arrow, which onOptionsItemSelected sends through
	 * onBackPressed.
	 */
	private void setupActionBar()
	{
		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.title_activity_rename_gateway);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(newBase);
	}

	/**
	 * Opens the dashboard and finishes this screen, so going back from the dashboard does not land
	 * here.
	 */
	public void goToDashboard()
	{
		startActivity(new Intent(this, Dashboard.class));
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// During registration the user cannot leave without renaming; the toast is the only
		// response.
		if (isRegistration)
		{
			Toast.makeText(this, "You CAN'T GO BACK", Toast.LENGTH_SHORT).show();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_rename);
		setupActionBar();
		// A missing extra gives -1 and closes the screen before Gateway.findById is called.
		gatewayId = this.getIntent().getLongExtra("gatewayId", -1L);
		if (gatewayId == -1L)
		{
			finish();
			return;
		}
		// Used by the watcher and by sendRename.
		gateway = Gateway.findById(gatewayId);
		nameEditText = (EditText) findViewById(R.id.editGateway);
		isRegistration = this.getIntent().getBooleanExtra("registration", false);
		// The registration flow stores an empty name, so the field starts blank there; otherwise
		// it shows the current name.
		if (!isRegistration)
		{
			nameEditText.setText(gateway.name);
		}
		// Attached after the prefill, so setting the current name does not fire the watcher and
		// hasChanges starts false.
		nameEditText.addTextChangedListener(new NameChangeWatcher());
	}

	/**
	 * Rebuilt after each text change; Done is added only while hasChanges is true.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_gateway, menu);
		if (hasChanges)
		{
			MenuItem menuItem = menu.add(Menu.NONE, doneMenuId, Menu.NONE, getString(R.string.done));
			menuItem.setIcon(R.drawable.ic_done);
			MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// doneMenuId is a constant final int, which lets it be a case label; each selection
			// sends a new request.
			case doneMenuId:
				sendRename();
				break;
			// The up arrow goes through onBackPressed, so registration mode blocks it as well.
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	private class NameChangeWatcher implements TextWatcher
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// With a stored name of "Home", typing "Home" or clearing the field gives false and
			// typing "Hall" gives true.
			if (!GatewayRename.this.nameEditText.getText()
					.toString()
					.isEmpty() && !GatewayRename.this.nameEditText.getText()
					.toString()
					.equals(GatewayRename.this.gateway.name))
			{
				GatewayRename.this.hasChanges = true;
			}
			else
				GatewayRename.this.hasChanges = false;

			GatewayRename.this.supportInvalidateOptionsMenu();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}
}
