package gallatro.mihome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Path;

import server.ApiServer;
import server.WifiPlug;

/**
 * The start example (see README): launches the app from its launcher activity and follows the
 * screens it opens by itself, printing and drawing each one. With -Dstart.login=seed the server
 * stand-in holds the account of src/test/resources/start.seed and the app has its login stored;
 * -Dstart.push=key=value,... then hands the app that push message.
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
        // The Wi-Fi plug setup talks to the stand-in plug; the phone is on its home Wi-Fi.
        WifiPlug plug = WifiPlug.start(server, "A1B2C3");
        System.setProperty("mihome.plug.host", "127.0.0.1");
        System.setProperty("mihome.plug.port", String.valueOf(plug.port()));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf((WifiManager) AppRunner.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        AppRunner runner = new AppRunner();
        Activity last = null;
        for (Activity screen = runner.launch(); screen != null; screen = runner.next()) {
            AppRunner.show(last = screen);
        }
        // -Dstart.push=event=power_off,subdevice_id=2 hands the app that push message.
        String push = System.getProperty("start.push");
        if (push != null) {
            runner.push(push.split("[=,]"));
            AppRunner.show(last);
            for (Notification n : shadowOf(AppRunner.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        plug.stop();
        server.stop();
    }
}
