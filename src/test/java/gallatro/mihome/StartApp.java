package gallatro.mihome;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (see README): launches the app from its launcher activity and follows the
 * screens it opens by itself, printing and drawing each one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() {
        AppRunner runner = new AppRunner();
        for (Activity screen = runner.launch(); screen != null; screen = runner.next()) {
            AppRunner.show(screen);
        }
    }
}
