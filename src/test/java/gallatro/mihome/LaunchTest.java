/*
 * Checks where Splash sends the user in three setups, each with a local ApiServer at the
 * mihome.server address: fresh preferences lead to the onboarding tour, onboarding turned off with
 * the app version stored leads to Home then Welcome, and a stored login leads to Home with the
 * user's gateway synced into GatewayDao.
 */
package gallatro.mihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import app.device.Gateway;
import app.device.GatewayDao;

import gallatro.mihome.onboarding.OnboardingActivity;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.ApiServer;

/** The launcher's routes on a fresh install, for a returning user, and with a stored login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("mihome.server", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mihome.server");
    }

    @Test
    public void freshInstallOpensTheTour() {
        AppRunner runner = new AppRunner();
        // launch returns the first activity, Splash; next yields the one it starts.
        assertEquals(Splash.class, runner.launch().getClass());
        assertEquals(OnboardingActivity.class, runner.next().getClass());
    }

    @Test
    public void returningUserGoesHomeToWelcome() {
        AppPrefs prefs = VolleyApplication.getHelper();
        // Onboarding off and the app version stored are both set; together they skip the tour.
        prefs.setShowOnboarding(false);
        prefs.storeAppVersion();
        AppRunner runner = new AppRunner();
        runner.launch();
        assertEquals(Home.class, runner.next().getClass());
        assertEquals(Welcome.class, runner.next().getClass());
        // Welcome is the last screen started.
        assertNull(runner.next());
    }

    @Test
    public void storedLoginSyncsTheGateways() {
        ApiServer.Item user = server.addUser("ann@example.com", "secret");
        server.addGateway(user, "Hall", "0a1b2c");
        AppRunner.storeLogin(user);

        AppRunner runner = new AppRunner();
        runner.launch();
        assertEquals(Home.class, runner.next().getClass());

        // The gateway is read right after Home opens, with no further idling.
        List<Gateway> gateways = GatewayDao.listByUser(user.id);
        assertEquals(1, gateways.size());
        assertEquals("Hall", gateways.get(0).name);
    }
}
