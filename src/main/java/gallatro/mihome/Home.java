package gallatro.mihome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry after the splash and the tour: a logged-out user goes on to Welcome.
 */
public class Home extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Welcome.class));
        finish();
    }
}
