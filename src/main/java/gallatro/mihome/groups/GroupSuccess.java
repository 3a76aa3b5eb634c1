package gallatro.mihome.groups;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;

/**
 * Shown once a new group has its devices. Done goes back to the groups list and closes the
 * create screens above it.
 */
public class GroupSuccess extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_success);
	}

	public void onClickDone(View v) {
		Intent intent = new Intent(this, Groups.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
