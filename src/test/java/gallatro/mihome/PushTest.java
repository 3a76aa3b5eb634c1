/*
 * Runs the app against a local ApiServer whose base URL is put in the mihome.server system
 * property, and checks how each push event changes the stored devices, the open screens and the
 * posted notifications. Before each test, seed builds a gateway with a socket and a motion sensor
 * and links a thermostat account. The Dashboard tests open it through openDashboard, change the
 * server's records, then push a message that only names the event and the subdevice id, so the new
 * state has to come from the server. Notifications are read back through the NotificationManager
 * shadow; the legacy path arrives as a broadcast rather than through runner.push.
 */
package gallatro.mihome;

import static gallatro.mihome.GroupsTest.row;
import static gallatro.mihome.GroupsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.device.DeviceDao;
import app.device.NestDao;
import app.device.TriggerTypeHelper;

import gallatro.mihome.device.Device;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import server.ApiServer;

/** The server's push messages, delivered as the push library delivers them, and the legacy push receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Started on each seed and stopped in stopServer, so no records carry over between tests.
     */
    private ApiServer server;
    /**
     * Server records kept so tests can change them after launch and take their ids for push data.
     */
    private ApiServer.Item user, hall, kettle, sensor;
    private AppRunner runner;

    /** Ann's gateway Hall holds a kettle and a motion sensor; her Nest account has a thermostat. */
    @Before
    public void seed() throws Exception {
        server = ApiServer.start(0);
        // The property is set before AppRunner exists, so every screen the runner starts sees this
        // server's address.
        System.setProperty("mihome.server", server.baseUrl());
        user = server.addUser("ann@example.com", "secret");
        hall = server.addGateway(user, "Hall", "0a1b2c");
        kettle = server.addSubdevice(hall, "Kettle", "socket");
        sensor = server.addSubdevice(hall, "Porch", "motion");
        // The same token is stored in the app's prefs by openDashboard, so app and server agree on
        // the linked account.
        server.linkNest(user, "nest-token");
        server.addThermostat(user, "Landing");
        runner = new AppRunner();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps a later test from reaching this stopped server.
        System.clearProperty("mihome.server");
    }

    /** Launches the app with Ann's login stored; Splash syncs, Home opens the Dashboard. */
    private ListView openDashboard() {
        // The login goes into prefs before launch so the app starts signed in; the token lets the
        // thermostat Landing join the favourites.
        AppPrefs prefs = AppRunner.storeLogin(user);
        prefs.setNestAuthToken("nest-token");
        runner.launch();
        // The first screen opened after launch must be Home, and the next one the Dashboard whose
        // favourites list is returned.
        assertEquals(Home.class, runner.next().getClass());
        ListView favourites = runner.next().findViewById(R.id.listViewFav);
        // Porch is the last seeded subdevice; waiting for its row lets the first sync land before
        // a test changes server data.
        waitFor(() -> rows(favourites, R.id.deviceName).contains("Porch"));
        return favourites;
    }

    /** A data message as the push library hands it over: to the app's MESSAGING_EVENT service, the data as extras. */
    private void push(String... data) {
        // Arguments alternate key and value, as in push("event", "power_off", "subdevice_id",
        // id(kettle)).
        runner.push(data);
    }

    private void waitFor(BooleanSupplier condition) {
        // Idles the main looper up to 100 times until the condition holds; the final assert fails
        // the test if it never does.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            runner.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String id(ApiServer.Item item) {
        // Push data carries ids as text, so the numeric record id is turned into a string.
        return String.valueOf(item.id);
    }

    private static Notification notification(int id) {
        // Reads a posted notification by its id from Robolectric's NotificationManager shadow.
        return shadowOf(AppRunner.app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void powerOffTurnsTheSocketOffOnTheOpenDashboard() {
        // The kettle starts on, so its off button shows the plain background before any push.
        kettle.put("power_state", 1);
        ListView favourites = openDashboard();
        View offButton = row(favourites, R.id.deviceName, "Kettle").findViewById(R.id.offButton);
        assertEquals(R.drawable.legacy_button_notext, shadowOf(offButton.getBackground()).getCreatedFromResId());

        // The server record is switched off first, so the push and the server agree; the row is
        // looked up again because the list can replace row views after a refresh.
        kettle.put("power_state", 0);
        push("event", "power_off", "subdevice_id", id(kettle));
        assertFalse(DeviceDao.getDeviceByDeviceId(kettle.id).isOn());
        offButton = row(favourites, R.id.deviceName, "Kettle").findViewById(R.id.offButton);
        assertEquals(R.drawable.off_selected_button_notext, shadowOf(offButton.getBackground()).getCreatedFromResId());
    }

    @Test
    public void subdeviceChangeAndDestroyShowOnTheDashboard() {
        ListView favourites = openDashboard();
        kettle.put("label", "Tea kettle");
        // The push carries only the id, so the new label can reach the stored device and the row
        // only from the server.
        push("event", "subdevice_change", "subdevice_id", id(kettle));
        assertEquals("Tea kettle", DeviceDao.getDeviceByDeviceId(kettle.id).name);
        assertTrue(rows(favourites, R.id.deviceName).contains("Tea kettle"));

        // The record leaves the server before subdevice_destroy; the app must drop it from its
        // store and from the favourites.
        server.table("subdevices").remove(kettle);
        push("event", "subdevice_destroy", "subdevice_id", id(kettle));
        assertNull(DeviceDao.getDeviceByDeviceId(kettle.id));
        assertFalse(rows(favourites, R.id.deviceName).contains("Tea kettle"));
    }

    @Test
    public void aDeviceAddedElsewhereJoinsTheDashboard() {
        ListView favourites = openDashboard();
        ApiServer.Item fan = server.addSubdevice(hall, "Fan", "socket");
        // The fan exists only on the server until this push names its id.
        push("event", "subdevice_create", "subdevice_id", id(fan));
        assertNotNull(DeviceDao.getDeviceByDeviceId(fan.id));
        assertTrue(rows(favourites, R.id.deviceName).contains("Fan"));
    }

    @Test
    public void motionPostsItsNotificationAndCountsTheAlert() {
        ListView favourites = openDashboard();
        // Adds a motion trigger for the sensor; its settings must reach the app's store along with
        // the alert.
        server.addTrigger(sensor, "motion", 127, true, "2000-01-01T00:00:00.000Z", "2000-01-01T23:59:00.000Z");
        push("event", "motion_detected", "subdevice_id", id(sensor));

        // This alert is posted under id 0, while the legacy receiver below posts under 99.
        Notification notification = notification(0);
        assertEquals("push1", notification.getChannelId());
        // The channel the notification names must also have been created in NotificationManager.
        assertNotNull(AppRunner.app().getSystemService(NotificationManager.class).getNotificationChannel("push1"));
        assertEquals("Casa Hub", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Motion has been detected\nTap to view more detail", text(notification));
        // Tapping the notification opens the Dashboard.
        assertEquals(Dashboard.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // the unread alert shows on the sensor's row; its alert settings came with it
        assertEquals("Triggered 1 time", ((TextView) row(favourites, R.id.deviceName, "Porch").findViewById(R.id.alertsText)).getText().toString());
        // The trigger list is looked up by the device's local rowId, not by the server id.
        assertEquals(1, TriggerTypeHelper.listByDevice(DeviceDao.getDeviceByDeviceId(sensor.id).rowId).size());
    }

    @Test
    public void timersChangedRefreshesTheOpenDeviceScreen() {
        ListView favourites = openDashboard();
        View row = row(favourites, R.id.deviceName, "Kettle");
        // performItemClick needs the row's position and id, both taken from the list itself.
        int position = favourites.getPositionForView(row);
        favourites.performItemClick(row, position, favourites.getItemIdAtPosition(position));
        Activity screen = runner.next();
        assertEquals(Device.class, screen.getClass());
        // No timers exist yet, so the open Device screen shows 0.
        assertEquals("0", ((TextView) screen.findViewById(R.id.numberTimer)).getText().toString());

        // The timer is added on the server only; the push names the kettle, and the open screen's
        // count must go from 0 to 1.
        server.addTimer(kettle, "power_on", "2000-01-01T07:00:00.000Z", 127, "");
        push("event", "timers_changed", "subdevice_id", id(kettle));
        assertEquals(1, DeviceDao.getDeviceByDeviceId(kettle.id).timers.size());
        assertEquals("1", ((TextView) screen.findViewById(R.id.numberTimer)).getText().toString());
    }

    @Test
    public void nestChangeBringsTheAccountsThermostats() {
        ListView favourites = openDashboard();
        // Landing comes from the linked account, not from the gateway.
        assertTrue(rows(favourites, R.id.deviceName).contains("Landing"));
        server.addThermostat(user, "Study");
        push("event", "nest_change_detected");
        // After the push the store holds both Landing and Study.
        assertEquals(2, NestDao.getAllDevices().size());
        assertTrue(rows(favourites, R.id.deviceName).contains("Study"));
    }

    @Test
    public void nestChangeAfterTheAccountWasUnlinkedForgetsTheThermostats() {
        ListView favourites = openDashboard();
        // Clearing the server's token models an account unlinked elsewhere; the app must forget
        // its thermostats and reset its stored auth token.
        user.put("nest_auth_token", null);
        push("event", "nest_change_detected");
        assertTrue(NestDao.getAllDevices().isEmpty());
        assertEquals("", VolleyApplication.getHelper().getAuthToken());
        assertFalse(rows(favourites, R.id.deviceName).contains("Landing"));
    }

    @Test
    public void commercialPostsItsNotificationWithTheLink() {
        // Runs without openDashboard, so this push must work without a stored login or an open
        // screen.
        push("event", "commercial", "message", "Spring offer", "url", "https://example.com/offer");
        Notification notification = notification(0);
        // Uses channel push, not the push1 channel of the device alert.
        assertEquals("push", notification.getChannelId());
        assertEquals("Spring offer\nTap to view more detail", text(notification));
        // The tap opens the pushed url with ACTION_VIEW.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/offer", tap.getDataString());
    }

    @Test
    public void legacyPushShowsItsTextAndOpensThePage() {
        // The legacy message arrives as a broadcast addressed by the package category; idle lets
        // the receiver post notification 99.
        AppRunner.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(AppRunner.app().getPackageName())
                .putExtra("message", "Your hub has new features").putExtra("url", "https://example.com/news"));
        runner.idle();
        Notification notification = notification(99);
        assertEquals("Lumo Hub", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your hub has new features", text(notification));

        // The pending intent can hold a stack of intents; the last one is started here, and its
        // content view's first child must be a WebView that loaded the url.
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        ViewGroup page = runner.start(tap[tap.length - 1]).findViewById(android.R.id.content);
        assertEquals("https://example.com/news", shadowOf((android.webkit.WebView) page.getChildAt(0)).getLastLoadedUrl());
    }
}
