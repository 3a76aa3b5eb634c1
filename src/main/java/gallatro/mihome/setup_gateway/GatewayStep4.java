package gallatro.mihome.setup_gateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

/**
 * Fourth gateway setup step: the gateway's light shows it is online. Next goes on to GatewayStep5.
 */
public class GatewayStep4 extends AppCompatActivity
{

	public void goToSetup5(View view)
	{
		startActivity(new Intent(this, GatewayStep5.class));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_step4);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
