package gallatro.mihome.setup_gateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

/**
 * Last gateway setup step: Next opens GatewayPSKCode, where the code from the gateway's label registers it.
 */
public class GatewayFinal extends AppCompatActivity
{

	public void goToCode(View view)
	{
		startActivity(new Intent(this, GatewayPSKCode.class));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_final);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
