package gallatro.mihome.setup_gateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.Dashboard;
import gallatro.mihome.R;

/**
 * Shown once a new gateway is registered and named. Continue, and Back, go on to the Dashboard and
 * close the setup screens beneath, so the registered code cannot be sent again.
 */
public class GatewaySuccess extends AppCompatActivity
{

	public void goToDashboard(View view)
	{
		Intent intent = new Intent(this, Dashboard.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		goToDashboard(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_success);
	}
}
