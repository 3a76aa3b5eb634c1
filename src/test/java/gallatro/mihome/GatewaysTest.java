/*
 * Drives the gateway screens under Robolectric, against a local ApiServer. The Gateways list shows
 * the server's gateways; tapping a row opens GatewayRename, and the list's menu item 92 starts the
 * add flow. That flow runs through GatewayStep1, GatewayPSKCode, GatewayRename and GatewaySuccess
 * to the Dashboard. choose builds and picks menus by hand, and AppRunner.returnResult hands rename
 * results back to the screen that asked. The checks cover the server's gateways table, the screen
 * text and GatewayDao.
 */
package gallatro.mihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.device.Gateway;
import app.device.GatewayDao;

import gallatro.mihome.setup_gateway.GatewayPSKCode;
import gallatro.mihome.setup_gateway.GatewayRename;
import gallatro.mihome.setup_gateway.GatewayStep1;
import gallatro.mihome.setup_gateway.GatewaySuccess;
import gallatro.mihome.setup_gateway.Gateways;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import server.ApiServer;

/** The gateway list, its sync and rename; adding a gateway, from the list's Add to the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class GatewaysTest {

    private ApiServer server;
    private AppRunner runner;
    private ApiServer.Item user;

    @Before
    public void logIn() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("mihome.server", server.baseUrl());
        // Kept as a field so each test can add gateways for this user before the first screen
        // starts.
        user = server.addUser("ann@example.com", "secret");
        AppPrefs prefs = VolleyApplication.getHelper();
        prefs.setEmail("ann@example.com");
        prefs.setApiKey((String) user.get("api_key"));
        prefs.setUserId(user.id);
        runner = new AppRunner();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mihome.server");
    }

    /** Picks the menu item the activity offers now, as a tap on the action bar does. */
    private void choose(Activity activity, int id) {
        // A fresh RoboMenu filled by onCreateOptionsMenu reflects the activity's current state. An
        // item it lacks at this moment fails the assertNotNull.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(id));
        activity.onOptionsItemSelected(menu.findItem(id));
        runner.idle();
    }

    /** Taps the button that shows this text and returns the screen it opens. */
    private Activity tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on contained text, and the first match is
        // taken. get(0) throws when nothing shows this text.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return runner.next();
    }

    @Test
    public void listSyncsAndRenameShowsTheNewName() {
        server.addGateway(user, "Hall", "0a1b2c");
        Activity gateways = runner.start(new Intent(AppRunner.app(), Gateways.class));
        assertTrue(AppRunner.texts(gateways).contains("Hall"));
        assertTrue(AppRunner.texts(gateways).contains("Last seen: less than a minute ago"));

        ListView list = gateways.findViewById(R.id.listGroups);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Activity rename = runner.next();
        assertEquals(GatewayRename.class, rename.getClass());
        ((EditText) rename.findViewById(R.id.editGateway)).setText("Landing");
        choose(rename, 92);
        // Hands the rename's result back to the list, after which the list text shows Landing.
        runner.returnResult(gateways, rename);

        assertEquals("Landing", server.table("gateways").get(0).get("label"));
        assertTrue(AppRunner.texts(gateways).contains("Landing"));
    }

    @Test
    public void addGatewayFromTheListReachesTheDashboard() {
        server.addGateway(user, "Hall", "0a1b2c");
        // Makes code 7f3e9a known to the server as online, so entering it in GatewayPSKCode can
        // add that gateway.
        server.gatewayOnline("7f3e9a");
        Activity gateways = runner.start(new Intent(AppRunner.app(), Gateways.class));
        choose(gateways, 92);
        Activity step = runner.next();
        assertEquals(GatewayStep1.class, step.getClass());
        // Four Nexts walk the steps that follow GatewayStep1 up to the screen offering Enter code.
        for (int i = 0; i < 4; i++) step = tap(step, "Next");
        Activity code = tap(step, "Enter code");
        ((EditText) code.findViewById(R.id.editPSK)).setText("7f3e9a");
        choose(code, 96);

        Activity rename = runner.next();
        assertEquals(GatewayRename.class, rename.getClass());
        ((EditText) rename.findViewById(R.id.editGateway)).setText("Home hub");
        choose(rename, 92);
        // The rename's result goes back to the code screen, which then opens GatewaySuccess.
        runner.returnResult(code, rename);
        Activity success = runner.next();
        assertEquals(GatewaySuccess.class, success.getClass());
        assertEquals(Dashboard.class, tap(success, "Continue").getClass());

        // Index 1, because Hall was added first.
        ApiServer.Item added = server.table("gateways").get(1);
        assertEquals("Home hub", added.get("label"));
        Gateway stored = GatewayDao.findByDeviceId(added.id);
        assertEquals("Home hub", stored.name);
        assertEquals("7f3e9a", stored.pskNumber);
    }

    @Test
    public void wrongCodeShowsTheServersMessage() {
        server.gatewayOnline("7f3e9a");
        Activity code = runner.start(new Intent(AppRunner.app(), GatewayPSKCode.class));
        Menu menu = new RoboMenu(code);
        code.onCreateOptionsMenu(menu);
        // Done is missing from the menu while the code field is empty.
        assertNull("no Done while the code is empty", menu.findItem(96));

        ((EditText) code.findViewById(R.id.editPSK)).setText("7f3e9b");
        choose(code, 96);
        // The wrong code opens no screen; the server's message shows in the dialog and no gateway
        // is added.
        assertNull(runner.next());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.exitText2);
        assertTrue(message.getText().toString().startsWith("No gateway with this code is online"));
        assertTrue(server.table("gateways").isEmpty());
    }
}
