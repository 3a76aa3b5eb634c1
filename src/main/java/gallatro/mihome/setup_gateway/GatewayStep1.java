package gallatro.mihome.setup_gateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

/**
 * First gateway setup step: connect the gateway to the router. Next goes on to GatewayStep3.
 */
public class GatewayStep1 extends AppCompatActivity
{

	public void goToSetup3(View view)
	{
		startActivity(new Intent(this, GatewayStep3.class));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_step1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
