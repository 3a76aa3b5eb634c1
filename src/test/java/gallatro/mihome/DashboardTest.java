/*
 * Drives the Dashboard end to end under Robolectric. Each test seeds an ApiServer with a user, one
 * gateway holding two subdevices, a group of both and a thermostat. It launches the app with that
 * user's login stored through AppRunner, then taps, long-presses or pulls the lists. Assertions
 * check both the rows shown and the server's tables or the local DAO rows. AppRunner.idle is what
 * lets started services, Volley requests and the app's background sync finish between steps, and
 * waitFor repeats it until a condition holds. The server is stopped and its property cleared after
 * every test, so each test starts against a newly started server.
 */
package gallatro.mihome;

import static gallatro.mihome.GroupsTest.clickAction;
import static gallatro.mihome.GroupsTest.dialogMessage;
import static gallatro.mihome.GroupsTest.longPress;
import static gallatro.mihome.GroupsTest.row;
import static gallatro.mihome.GroupsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.SwitchButton;

import app.device.DeviceDao;
import app.device.Gateway;
import app.device.GroupDao;

import gallatro.mihome.device.Device;
import gallatro.mihome.groups.Group;
import gallatro.mihome.groups.Groups;
import gallatro.mihome.onboarding.StaticOnboardingActivity;
import gallatro.mihome.setup_device.DeviceStep1;
import gallatro.mihome.setup_gateway.Gateways;

import http.RequestParams;

import network.ApiRequests;
import network.ApiResponse;
import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/** The Dashboard as a stored login opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private ApiServer server;
    /**
     * Live handles to the seeded server rows: tests change them (put, remove) to alter what the
     * server answers next, and look them up in server.table to check what the app sent.
     */
    private ApiServer.Item user, hall, lamp, kettle;
    /**
     * Created in open() before launch, because the AppRunner constructor registers the Volley
     * listener that counts queued and finished requests; requests made earlier would not be waited
     * for by idle.
     */
    private AppRunner runner;

    /** Ann's gateway Hall holds a lamp and a kettle, both in the group Home; her Nest account has a thermostat. */
    @Before
    public void seed() throws Exception {
        server = ApiServer.start(0);
        // Set before open() launches the app and cleared again in stopServer, so no test inherits
        // another test's server address.
        System.setProperty("mihome.server", server.baseUrl());
        user = server.addUser("ann@example.com", "secret");
        hall = server.addGateway(user, "Hall", "0a1b2c");
        lamp = server.addSubdevice(hall, "Lamp", "light");
        kettle = server.addSubdevice(hall, "Kettle", "socket");
        // The group Home holds both subdevices; in every expected row list below it comes first,
        // then the thermostat Landing, then the devices in the order they were added.
        server.addGroup(user, "Home", lamp, kettle);
        server.linkNest(user, "nest-token");
        server.addThermostat(user, "Landing");
    }

    @After
    public void stopServer() {
        // Stopped before the property is cleared; bannerShowsWhileTheServerIsDown may have
        // replaced server with a new instance, and this stops that one.
        server.stop();
        System.clearProperty("mihome.server");
    }

    /** Launches the app with Ann's login stored; Splash syncs, Home opens the Dashboard. */
    private Dashboard open() {
        // storeLogin writes the email, api key, user id and the push key "push-key"; the auth
        // token added next matches the one seed links on the server, so the thermostat can sync.
        AppPrefs prefs = AppRunner.storeLogin(user);
        prefs.setNestAuthToken("nest-token");
        runner = new AppRunner();
        runner.launch();
        // next() drains every started intent and builds only the last one, so it is called once
        // per hop: first Home, then the Dashboard that Home starts.
        assertEquals(Home.class, runner.next().getClass());
        Dashboard dashboard = (Dashboard) runner.next();
        // on resume the poller finds the server and syncs the page shown: favourites
        waitFor(() -> rows(dashboard.findViewById(R.id.listViewFav), R.id.deviceName).contains("Kettle"));
        return dashboard;
    }

    /**
     * The devices tab shows R.id.listView inside swipe_containerDev; the favourites page uses
     * listViewFav and swipe_containerFav.
     */
    private void showDevicesTab(Dashboard dashboard) {
        dashboard.findViewById(R.id.devicesButton).performClick();
        runner.idle();
    }

    /** What a pull on the list does: the spinner shows and the layout's listener runs. */
    private void pull(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout offers no public call that fires its listener, so the private
        // mListener field is read by reflection; if the library renames it this throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on before the callback, in the order a real pull produces, so the
        // listener sees the layout already refreshing.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        runner.idle();
    }

    /** Lets the app work (services, network, its sync tasks) until the condition holds, for at most 10 s. */
    private void waitFor(BooleanSupplier condition) {
        // Up to 100 idle rounds. Each round lasts at least five 20 ms quiet polls, so about 100 ×
        // 100 ms = 10 s when the app settles quickly, but a single round can run up to 15 s while
        // work stays pending.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            runner.idle();
        }
        // The condition is evaluated once more, so a timeout fails here with an assertion instead
        // of the loop ending silently.
        assertTrue(condition.getAsBoolean());
    }

    private void clickDrawerItem(Dashboard dashboard, int position) {
        // The navigation drawer fragment's root view is a ListView; the position alone picks the
        // entry, and drawerItemsOpenTheirScreens pins down which screen each position opens.
        ListView drawer = (ListView) dashboard.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, position, position);
        runner.idle();
    }

    private static Class<?> nextStarted() throws ClassNotFoundException {
        // Takes a single started intent without building its activity, unlike runner.next(), so a
        // test can check which screen was requested without running it; returns null when nothing
        // was started.
        Intent intent = shadowOf(AppRunner.app()).getNextStartedActivity();
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void listShowsTheAccountsDevicesGroupsAndThermostats() throws Exception {
        Dashboard dashboard = open();
        showDevicesTab(dashboard);
        ListView list = dashboard.findViewById(R.id.listView);
        // The pull makes the devices tab sync its list; the waitFor below waits until the last
        // device has arrived before the full order is compared.
        pull(dashboard.findViewById(R.id.swipe_containerDev));
        waitFor(() -> rows(list, R.id.deviceName).contains("Kettle"));
        assertEquals(List.of("Home", "Landing", "Lamp", "Kettle"), rows(list, R.id.deviceName));

        View kettleRow = row(list, R.id.deviceName, "Kettle");
        int position = list.getPositionForView(kettleRow);
        // Passing the row's position and its adapter id reproduces what a tap on the row delivers
        // to the item click listener.
        list.performItemClick(kettleRow, position, list.getItemIdAtPosition(position));
        assertEquals(Device.class, nextStarted());
        // The tap stores the chosen device's local row id in the prefs as the selected device,
        // which is how the Device screen learns what to show.
        assertEquals("Kettle", DeviceDao.getDeviceById(VolleyApplication.getHelper().getSelectedDeviceId()).name);

        View homeRow = row(list, R.id.deviceName, "Home");
        position = list.getPositionForView(homeRow);
        list.performItemClick(homeRow, position, list.getItemIdAtPosition(position));
        assertEquals(Group.class, nextStarted());
        assertEquals("Home", GroupDao.findById(VolleyApplication.getHelper().getSelectedGroupId()).name);
    }

    @Test
    public void pullToRefreshShowsTheServersChanges() throws Exception {
        Dashboard dashboard = open();
        // Both changes happen after open() has synced, so only the pull below can bring the new
        // subdevice and the new label.
        server.addSubdevice(hall, "Fan", "socket");
        lamp.put("label", "Reading lamp");
        pull(dashboard.findViewById(R.id.swipe_containerFav));

        ListView list = dashboard.findViewById(R.id.listViewFav);
        waitFor(() -> rows(list, R.id.deviceName).contains("Fan"));
        // The label replaces the name Lamp in place, and Fan, added last on the server, is
        // appended at the end.
        assertEquals(List.of("Home", "Landing", "Reading lamp", "Kettle", "Fan"), rows(list, R.id.deviceName));
    }

    @Test
    public void pullOnTheDevicesTabShowsANewSocket() throws Exception {
        Dashboard dashboard = open();
        showDevicesTab(dashboard);
        server.addSubdevice(hall, "Fan", "socket");
        pull(dashboard.findViewById(R.id.swipe_containerDev));

        ListView list = dashboard.findViewById(R.id.listView);
        waitFor(() -> rows(list, R.id.deviceName).contains("Fan"));
        assertEquals(List.of("Home", "Landing", "Lamp", "Kettle", "Fan"), rows(list, R.id.deviceName));
    }

    @Test
    public void rowSwitchesDeviceAndGroup() {
        Dashboard dashboard = open();
        ListView list = dashboard.findViewById(R.id.listViewFav);
        // Only the kettle's own switch is pressed, so the server's power_state becomes 1 for the
        // kettle and stays 0 for the lamp.
        row(list, R.id.deviceName, "Kettle").findViewById(R.id.onButton).performClick();
        runner.idle();
        assertEquals(1, kettle.get("power_state"));
        assertEquals(0, lamp.get("power_state"));
        assertTrue(DeviceDao.getDeviceByDeviceId(kettle.id).isOn());
        assertEquals("ON", ((SwitchButton) row(list, R.id.deviceName, "Kettle").findViewById(R.id.onButton)).getText().toString());

        // The group row's on and off buttons switch every member: on sets the lamp to 1, and off
        // then sets both the lamp and the kettle to 0.
        row(list, R.id.deviceName, "Home").findViewById(R.id.onButton).performClick();
        runner.idle();
        assertEquals(1, lamp.get("power_state"));
        row(list, R.id.deviceName, "Home").findViewById(R.id.offButton).performClick();
        runner.idle();
        assertEquals(0, lamp.get("power_state"));
        assertEquals(0, kettle.get("power_state"));
        assertFalse(DeviceDao.getDeviceByDeviceId(lamp.id).isOn());
    }

    @Test
    public void removeFromFavouritesKeepsTheDevice() {
        Dashboard dashboard = open();
        ListView favourites = dashboard.findViewById(R.id.listViewFav);
        // longPress and clickAction, shared from GroupsTest, open the row's contextual actions and
        // choose Delete.
        longPress(favourites, row(favourites, R.id.deviceName, "Lamp"));
        clickAction(runner, dashboard, "Delete");

        assertEquals(List.of("Home", "Landing", "Kettle"), rows(favourites, R.id.deviceName));
        assertFalse(DeviceDao.getDeviceByDeviceId(lamp.id).isFavourite);
        // Removing a favourite only clears the local flag: the subdevice stays in the server table
        // and still appears on the devices tab.
        assertTrue(server.table("subdevices").contains(lamp));
        showDevicesTab(dashboard);
        assertTrue(rows(dashboard.findViewById(R.id.listView), R.id.deviceName).contains("Lamp"));
    }

    @Test
    public void deleteDeviceAndGroup() throws Exception {
        // Added before open() so the first sync already holds a second group that contains only
        // the lamp.
        ApiServer.Item evening = server.addGroup(user, "Evening", lamp);
        Dashboard dashboard = open();
        showDevicesTab(dashboard);
        ListView list = dashboard.findViewById(R.id.listView);
        pull(dashboard.findViewById(R.id.swipe_containerDev));
        waitFor(() -> rows(list, R.id.deviceName).contains("Evening"));
        longPress(list, row(list, R.id.deviceName, "Evening"));
        clickAction(runner, dashboard, "Delete");
        assertFalse(server.table("device_groups").contains(evening));
        assertEquals("1 group deleted", ShadowToast.getTextOfLatestToast());

        longPress(list, row(list, R.id.deviceName, "Kettle"));
        clickAction(runner, dashboard, "Delete");
        assertFalse(server.table("subdevices").contains(kettle));
        assertEquals("1 device deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Home", "Landing", "Lamp"), rows(list, R.id.deviceName));
    }

    @Test
    public void bannerShowsWhileTheServerIsDown() throws Exception {
        Dashboard dashboard = open();
        View banner = dashboard.findViewById(R.id.dashboard_conn_fail_view);
        assertEquals(View.GONE, banner.getVisibility());

        // The port is kept so the server can be started again at the same address the app already
        // uses.
        int port = server.port();
        server.stop();
        // The pull sends a request to the stopped server, and its failure is what makes the banner
        // appear.
        pull(dashboard.findViewById(R.id.swipe_containerFav));
        waitFor(() -> banner.getVisibility() == View.VISIBLE);

        server = ApiServer.start(port);
        // There is no second pull: the idle rounds in waitFor let the app's own requests reach the
        // restarted server, and the banner hides once they succeed.
        waitFor(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        Dashboard dashboard = open();
        clickDrawerItem(dashboard, 0);
        assertEquals(Gateways.class, nextStarted());
        clickDrawerItem(dashboard, 1);
        assertEquals(DeviceStep1.class, nextStarted());
        clickDrawerItem(dashboard, 3);
        // Position 3's activity is built, not just requested, so its WebView exists; the WebView
        // is the first child of the content view, and the shadow reports the URL it loaded.
        ViewGroup page = runner.next().findViewById(android.R.id.content);
        assertEquals("https://ifttt.com/example_channel", shadowOf((android.webkit.WebView) page.getChildAt(0)).getLastLoadedUrl());
        clickDrawerItem(dashboard, 5);
        assertEquals(WebView.class, nextStarted());
        clickDrawerItem(dashboard, 7);
        assertEquals(NestAccountDetails.class, nextStarted());

        // The first visit to position 2 shows the onboarding screen; after its button has been
        // pressed, the second click on the same entry opens Groups directly.
        clickDrawerItem(dashboard, 2);
        Activity intro = runner.next();
        assertEquals(StaticOnboardingActivity.class, intro.getClass());
        intro.findViewById(R.id.static_onb_btn).performClick();
        assertEquals(Groups.class, nextStarted());
        clickDrawerItem(dashboard, 2);
        assertEquals(Groups.class, nextStarted());
    }

    @Test
    public void logOutUnsubscribesAndReturnsToWelcome() throws Exception {
        Dashboard dashboard = open();
        // the push key was subscribed when Ann logged in
        VolleyApplication.getInstance().getRequestQueue().add(new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + "/notifications/subscribe",
                new RequestParams().put("device_type", "android").put("device_key", "push-key"), response -> { }, error -> { }));
        runner.idle();
        // Exactly one subscription exists before logging out, so the count of 0 afterwards shows
        // that the logout removed it.
        assertEquals(1, server.table("subscriptions").size());
        // Position 4 is log out: it unsubscribes, clears the api key to an empty string, finishes
        // the Dashboard and starts Home, which then opens Welcome.
        clickDrawerItem(dashboard, 4);

        assertEquals(0, server.table("subscriptions").size());
        assertEquals("", VolleyApplication.getHelper().getApiKey());
        assertTrue(dashboard.isFinishing());
        assertEquals(Home.class, runner.next().getClass());
        Activity welcome = runner.next();
        assertEquals(Welcome.class, welcome.getClass());

        // Logging in again subscribes the stored push key once more, and the server row carries
        // that same key.
        AccountTest.logIn(runner, welcome, "ann@example.com", "secret");
        assertEquals(1, server.table("subscriptions").size());
        assertEquals(VolleyApplication.getHelper().getDeviceKey(), server.table("subscriptions").get(0).get("device_key"));
    }

    @Test
    public void logOutWhileTheServerIsDownKeepsTheAccountAndSaysSo() {
        Dashboard dashboard = open();
        // With the server stopped before logout, the unsubscribe fails. The app shows server_error
        // and keeps both the Dashboard and the stored login and gateway.
        server.stop();
        clickDrawerItem(dashboard, 4);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals(dashboard.getString(R.string.server_error), dialogMessage());
        assertFalse(dashboard.isFinishing());
        assertEquals(user.get("api_key"), VolleyApplication.getHelper().getApiKey());
        assertEquals(1, Gateway.listByUser(user.id).size());
    }

    /** The sync tells a reply that it could not store from one that it stored. */
    private void assertSyncShowsTheServerError() {
        // Each caller first adds server data in a form the sync cannot store; the launch then has
        // to end in the server_error dialog rather than in a list.
        Dashboard dashboard = open();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(dashboard.getString(R.string.server_error), dialogMessage());
    }

    @Test
    public void gatewayWithoutAnIdFailsTheSync() {
        // The gateway's reply is sent without its id field.
        server.addGateway(user, "Shed", "4a5b6c").fields.remove("id");
        assertSyncShowsTheServerError();
    }

    @Test
    public void triggerTimeWithoutMillisecondsFailsTheSync() {
        // The trigger's start and end times have no millisecond part, unlike the times
        // sensorWithAlerts in DeviceScreenTest uses.
        server.addTrigger(server.addSubdevice(hall, "Door", "open"), "open", 127, false,
                "2016-03-01T08:00:00Z", "2016-03-01T18:00:00Z");
        assertSyncShowsTheServerError();
    }

    @Test
    public void timerTimeWithoutMillisecondsFailsTheSync() {
        // A four-gang timer with the same kind of times; socket_number is added so the only
        // unusual field is the time format.
        server.addTimer(server.addSubdevice(hall, "Desk", "fourgang"), "power_on", "2016-03-01T08:00:00Z", 127, "")
                .put("socket_number", 1);
        assertSyncShowsTheServerError();
    }

    @Test
    public void monitorRowShowsItsFigure() {
        ApiServer.Item fridge = server.addSubdevice(hall, "Fridge", "monitor");
        // A single power reading from ten minutes ago; the Fridge row has to show it as the plain
        // figure 120.
        server.addReading(fridge, "power", java.time.Instant.now().minusSeconds(600).toString(), 120);
        ListView list = open().findViewById(R.id.listViewFav);
        View figure = row(list, R.id.deviceName, "Fridge").findViewById(R.id.currentKhw);
        assertTrue(figure.isShown());
        assertEquals("120", ((android.widget.TextView) figure).getText().toString());
    }
}
