package gallatro.mihome;

import android.app.Activity;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Path;

import server.ApiServer;

/**
 * The start example (see README): launches the app from its launcher activity and follows the
 * screens it opens by itself, printing and drawing each one. With -Dstart.login=seed the server
 * stand-in holds the account of src/test/resources/start.seed and the app has its login stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0);
        System.setProperty("mihome.server", server.baseUrl());
        String login = System.getProperty("start.login");
        if (login != null) {
            server.seed(Path.of("src/test/resources/start." + login));
            ApiServer.Item user = server.table("users").get(0);
            AppPrefs prefs = VolleyApplication.getHelper();
            prefs.setEmail((String) user.get("email_address"));
            prefs.setApiKey((String) user.get("api_key"));
            prefs.setUserId(user.id);
            prefs.setDeviceKey("start-key");
        }
        AppRunner runner = new AppRunner();
        for (Activity screen = runner.launch(); screen != null; screen = runner.next()) {
            AppRunner.show(screen);
        }
        server.stop();
    }
}
