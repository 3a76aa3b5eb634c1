package gallatro.mihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.MessageDialog;

import gallatro.mihome.setup_device.DeviceNew;
import gallatro.mihome.setup_device.DeviceStep1;
import gallatro.mihome.setup_device.DeviceSuccess;
import gallatro.mihome.setup_device.wifi_adapter.WiFiAdapterStep1;
import gallatro.mihome.setup_device.wifi_adapter.WiFiAdapterStep2;
import gallatro.mihome.setup_device.wifi_adapter.WiFiAdapterStep3;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import server.ApiServer;
import server.WifiPlug;

/** A Wi-Fi plug set up over its hotspot and named; the plug not answering; the phone not on its hotspot. */
@RunWith(RobolectricTestRunner.class)
public class WifiPlugTest {

    private ApiServer server;
    private WifiPlug plug;
    private ApiServer.Item user;
    private AppRunner runner;

    @Before
    public void start() throws Exception {
        server = ApiServer.start(0);
        plug = WifiPlug.start(server, "ABC123");
        System.setProperty("mihome.server", server.baseUrl());
        System.setProperty("mihome.plug.host", "127.0.0.1");
        // The plug's host and port go in system properties next to the server address, and stop
        // clears all three.
        System.setProperty("mihome.plug.port", String.valueOf(plug.port()));
        user = server.addUser("ann@example.com", "secret");
        AppPrefs prefs = VolleyApplication.getHelper();
        prefs.setEmail("ann@example.com");
        prefs.setApiKey((String) user.get("api_key"));
        prefs.setUserId(user.id);
        // Granted before any screen opens, so no step meets a permission request.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        joinWifi("HomeNet");
        runner = new AppRunner();
    }

    @After
    public void stop() throws Exception {
        plug.stop();
        server.stop();
        System.clearProperty("mihome.server");
        System.clearProperty("mihome.plug.host");
        System.clearProperty("mihome.plug.port");
    }

    /** The Wi-Fi network the phone is on, as Android reports it. */
    private static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Replaces what WifiManager reports as the connection, so a test changes networks by
        // calling this again with another name.
        shadowOf((WifiManager) AppRunner.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches; with no match, get(0) throws and the test
        // fails.
        views.get(0).performClick();
    }

    /** Lets the app's background work (the plug exchange, the network wait) run until done holds. */
    private void waitFor(BooleanSupplier done) {
        // A wall-clock cap of 20 seconds, because the plug exchange runs over real sockets off the
        // main thread; each pass idles the main looper so results posted back are handled.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            runner.idle();
        }
        // Fails the test if the condition never held before the cap.
        assertTrue(done.getAsBoolean());
    }

    /** Step 3 as step 2 opens it, built here so that the user can leave it for Wi-Fi settings and come back. */
    private ActivityController<WiFiAdapterStep3> openStep3(Intent intent) {
        // Built as a controller so the test can pause and resume it, as happens when the user goes
        // to Wi-Fi settings and comes back.
        ActivityController<WiFiAdapterStep3> step3 = Robolectric.buildActivity(WiFiAdapterStep3.class, intent).setup();
        runner.idle();
        return step3;
    }

    private Intent step3Intent() {
        // The extras mirror what step 2 passes on: the destination, fromDevice, the home SSID and
        // a password with a space in it.
        return new Intent(AppRunner.app(), WiFiAdapterStep3.class).putExtra("destination", "WiFiAdapterStep3")
                .putExtra("fromDevice", true).putExtra("com.gallatro.mihome.ssid", "HomeNet")
                .putExtra("com.gallatro.mihome.wifi_password", "pass word");
    }

    private static String lastMessage() {
        // The cast fails the test if the latest dialog is not a MessageDialog.
        return ((MessageDialog) ShadowDialog.getLatestDialog()).message;
    }

    @Test
    public void plugJoinsTheHomeNetworkAndIsNamed() {
        Activity step1 = runner.start(new Intent(AppRunner.app(), DeviceStep1.class));
        RecyclerView tiles = step1.findViewById(R.id.deviceRecyclerView);
        // The recycler only creates its tiles once measured and laid out; tile 0 leads to the
        // Wi-Fi plug instructions.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 480, 320);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity instructions = runner.next();
        assertEquals(WiFiAdapterStep1.class, instructions.getClass());
        click(instructions, "Next");
        Activity network = runner.next();
        assertEquals(WiFiAdapterStep2.class, network.getClass());
        // Step 2 fills in the SSID of the network the phone is on.
        assertEquals("HomeNet", ((EditText) network.findViewById(R.id.ssIdText)).getText().toString());
        ((EditText) network.findViewById(R.id.passwordText)).setText("pass \"word\"");
        click(network, "Next");

        ActivityController<WiFiAdapterStep3> step3 = openStep3(shadowOf(AppRunner.app()).getNextStartedActivity());
        // While the phone is still on HomeNet, nothing reaches the plug.
        assertNull(plug.ssid);
        joinWifi("GALLATRO-ABC123");
        // Resuming after joining the plug's hotspot starts the exchange; the wait ends when the
        // next screen has been started.
        step3.pause().resume();
        waitFor(() -> shadowOf(AppRunner.app()).peekNextStartedActivity() != null);
        assertEquals("HomeNet", plug.ssid);
        // Each quote arrives with a backslash before it: pass "word" reaches the plug as pass
        // \"word\".
        assertEquals("pass \\\"word\\\"", plug.password);

        // Back on the home network before naming, so the device can be registered with the server.
        joinWifi("HomeNet");
        Activity name = runner.next();
        assertEquals(DeviceNew.class, name.getClass());
        ((EditText) name.findViewById(R.id.editDevice)).setText("Kettle");
        shadowOf(name).clickMenuItem(96);
        runner.idle();
        Activity success = runner.next();
        assertEquals(DeviceSuccess.class, success.getClass());
        click(success, "Done");
        Activity dashboard = runner.next();
        assertEquals(Dashboard.class, dashboard.getClass());
        assertTrue(AppRunner.texts(dashboard).toString(), AppRunner.texts(dashboard).contains("Kettle"));

        // The plug shows up on the server as a gateway carrying its code ABC123, owned by the
        // user, with one wifiplug subdevice labelled as typed.
        ApiServer.Item device = server.table("subdevices").get(0);
        assertEquals("wifiplug", device.get("device_type"));
        assertEquals("Kettle", device.get("label"));
        assertEquals("ABC123", server.table("gateways").get(0).get("auth_code"));
        assertEquals(user.id, server.table("gateways").get(0).owner);
    }

    @Test
    public void plugThatDoesNotAnswerShowsTheError() throws Exception {
        // With the plug stopped, the exchange fails once step 3 resumes on the hotspot.
        plug.stop();
        ActivityController<WiFiAdapterStep3> step3 = openStep3(step3Intent());
        joinWifi("GALLATRO-ABC123");
        step3.pause().resume();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals("There was an error connecting to the plug. Please try again.", lastMessage());
        // A failed exchange leaves no pending socket on the server.
        assertTrue(server.table("pending_wifi_sockets").isEmpty());
    }

    @Test
    public void phoneNotOnThePlugsHotspotShowsTheError() {
        ActivityController<WiFiAdapterStep3> step3 = openStep3(step3Intent());
        // Resuming while still on HomeNet shows the error straight away, so no wait is needed, and
        // nothing is sent to the plug.
        step3.pause().resume();
        assertEquals("Could not connect to the plug. Make sure you are connected to the plug's WiFi hotspot in WiFi settings.",
                lastMessage());
        assertNull(plug.ssid);
    }
}
