/*
 * Exercises linking and unlinking a Nest account and the Nest thermostat screen under Robolectric,
 * on a local ApiServer seeded with a gateway, a socket and two thermostats, Landing and Study.
 * Each test opens the app through open, which links a given token on the server and stores it in
 * AppPrefs, then waits with waitFor until the Dashboard lists rows before tapping through. The
 * click helpers idle after each tap so the app's requests complete. Assertions read server fields
 * such as hvac_mode, structure_status and target_temperature_c, the app's stored token, NestDao's
 * stored thermostats, and the screen's texts and button backgrounds.
 */
package gallatro.mihome;

import static gallatro.mihome.GroupsTest.row;
import static gallatro.mihome.GroupsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device.NestDao;
import app.ui.MessageDialog;

import gallatro.mihome.device.Device;
import gallatro.mihome.nest.NestRegistrationActivity;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/** Linking and unlinking the Nest account, and the Nest thermostat screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NestTest {

    private ApiServer server;
    /**
     * hall is kept so a test can change its last_seen_at; landing and study so their Nest fields
     * can be read back.
     */
    private ApiServer.Item user, hall, landing, study;
    private AppRunner runner;

    /** Ann has a gateway; her Nest account holds the thermostats Landing and Study, in one home. */
    @Before
    public void seed() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("mihome.server", server.baseUrl());
        user = server.addUser("ann@example.com", "secret");
        hall = server.addGateway(user, "Hall", "0a1b2c");
        server.addSubdevice(hall, "Kettle", "socket");
        // Both thermostats share one home, so Home and Away change both.
        landing = server.addThermostat(user, "Landing");
        study = server.addThermostat(user, "Study");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mihome.server");
    }

    /** Launches the app with Ann's login (and Nest token, when given) stored; Home opens the Dashboard. */
    private Dashboard open(String nestToken) {
        // The server records the token before the app's preferences hold it.
        if (nestToken != null) server.linkNest(user, nestToken);
        AppPrefs prefs = AppRunner.storeLogin(user);
        prefs.setNestAuthToken(nestToken == null ? "" : nestToken);
        runner = new AppRunner();
        runner.launch();
        // The first started screen is Home, which then opens the Dashboard.
        runner.next();
        Dashboard dashboard = (Dashboard) runner.next();
        // The Kettle row appears once the sync has stored the socket.
        waitFor(() -> rows(dashboard.findViewById(R.id.listViewFav), R.id.deviceName).contains("Kettle"));
        return dashboard;
    }

    /** The Nest thermostat's screen as its Dashboard row opens it. */
    private Device openThermostat(Dashboard dashboard, String name) {
        ListView favourites = dashboard.findViewById(R.id.listViewFav);
        // The thermostat's row is waited for on its own, as open only waits for Kettle.
        waitFor(() -> rows(favourites, R.id.deviceName).contains(name));
        View row = row(favourites, R.id.deviceName, name);
        int position = favourites.getPositionForView(row);
        favourites.performItemClick(row, position, favourites.getItemIdAtPosition(position));
        return (Device) runner.next();
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to 100 idles; the final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) runner.idle();
        assertTrue(condition.getAsBoolean());
    }

    private void clickDrawerItem(Dashboard dashboard, int position) {
        // The drawer fragment's view is the ListView itself, and a null view is enough for
        // performItemClick; the tests reach the Nest screens at position 7.
        ListView drawer = (ListView) dashboard.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, position, position);
        runner.idle();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        runner.idle();
    }

    /** Taps a control that asks first, then OK. */
    private void confirm(Activity activity, int id) {
        click(activity, id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(Activity activity, int id) {
        // Compares by the drawable resource the background was created from, such as
        // R.drawable.green_button.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void linkingShowsTheAccountsThermostats() {
        Dashboard dashboard = open(null);
        clickDrawerItem(dashboard, 7);
        NestRegistrationActivity registration = (NestRegistrationActivity) runner.next();
        click(registration, R.id.linkNestButton);

        NestAccountDetails details = (NestAccountDetails) runner.next();
        // After linking, the stored token is non-empty and equals what the server recorded for
        // Ann.
        String token = VolleyApplication.getHelper().getAuthToken();
        assertFalse(token.isEmpty());
        assertEquals(token, user.get("nest_auth_token"));
        // Each row reads the thermostat's name, a bar and the home's name; both thermostats are
        // also stored in NestDao.
        assertEquals(List.of("Landing | Home", "Study | Home"), rows(details.findViewById(R.id.listNests), R.id.nestsLinkedTv));
        assertEquals(2, NestDao.getAllDevices().size());
    }

    @Test
    public void unlinkingForgetsTheThermostats() {
        // With a token stored, the same drawer item opens the account details instead of
        // registration.
        Dashboard dashboard = open("nest-token");
        clickDrawerItem(dashboard, 7);
        NestAccountDetails details = (NestAccountDetails) runner.next();
        assertEquals(List.of("Landing | Home", "Study | Home"), rows(details.findViewById(R.id.listNests), R.id.nestsLinkedTv));
        click(details, R.id.unlinkBtn);

        assertNull(user.get("nest_auth_token"));
        assertEquals("", VolleyApplication.getHelper().getAuthToken());
        assertTrue(NestDao.getAllDevices().isEmpty());
        assertTrue(details.isFinishing());
        // Unlinking returns the user to registration.
        assertEquals(NestRegistrationActivity.class, runner.next().getClass());
    }

    @Test
    public void homeAndAwayChangeTheWholeHome() {
        Device screen = openThermostat(open("nest-token"), "Landing");
        assertEquals("Landing", text(screen, R.id.nestName));
        // Landing starts at home, shown by the green Home button.
        assertEquals(R.drawable.green_button, background(screen, R.id.nestHomeBtn));

        confirm(screen, R.id.nestAwayBtn);
        // Away reaches both thermostats, and the two buttons swap colours.
        assertEquals("away", landing.get("structure_status"));
        assertEquals("away", study.get("structure_status"));
        assertEquals(R.drawable.green_button, background(screen, R.id.nestAwayBtn));
        assertEquals(R.drawable.grey_button, background(screen, R.id.nestHomeBtn));

        confirm(screen, R.id.nestHomeBtn);
        assertEquals("home", landing.get("structure_status"));
        assertEquals(R.drawable.green_button, background(screen, R.id.nestHomeBtn));
    }

    @Test
    public void hvacSwitchTurnsTheThermostatOffAndOn() {
        Device screen = openThermostat(open("nest-token"), "Landing");
        assertEquals("ON", text(screen, R.id.switchButton));

        click(screen, R.id.switchButton);
        // Off sets hvac_mode to off and shows that changes need the Nest on; the second click goes
        // back to heat.
        assertEquals("off", landing.get("hvac_mode"));
        assertEquals("OFF", text(screen, R.id.switchButton));
        assertEquals("Turn your Nest ON to make changes", text(screen, R.id.hvacModeUnsupported));

        click(screen, R.id.switchButton);
        assertEquals("heat", landing.get("hvac_mode"));
        assertEquals("ON", text(screen, R.id.switchButton));
    }

    @Test
    public void refusedHvacChangeKeepsTheMode() {
        Device screen = openThermostat(open("nest-token"), "Landing");
        // the thermostat left the account
        server.table("nest_thermostats").remove(landing);
        click(screen, R.id.switchButton);

        assertEquals("Thermostat not found", ((MessageDialog) ShadowDialog.getLatestDialog()).message);
        // The stored mode stays heat and the off hint stays hidden.
        assertEquals("heat", NestDao.findDeviceByNestId((String) landing.get("thermostat_id")).hvacMode);
        assertTrue(screen.findViewById(R.id.hvacModeUnsupported).getVisibility() != View.VISIBLE);
    }

    @Test
    public void ecoSwitchSetsEcoAndBackToHeat() {
        Device screen = openThermostat(open("nest-token"), "Landing");
        assertEquals("OFF", text(screen, R.id.ecoSwitchButton));

        click(screen, R.id.ecoSwitchButton);
        assertEquals("eco", landing.get("hvac_mode"));
        assertEquals("ON", text(screen, R.id.ecoSwitchButton));
        // The hint text comes from the eco_mode_set_by_nest string resource.
        assertEquals(screen.getString(R.string.eco_mode_set_by_nest), text(screen, R.id.ecoHint));

        click(screen, R.id.ecoSwitchButton);
        assertEquals("heat", landing.get("hvac_mode"));
        assertEquals("OFF", text(screen, R.id.ecoSwitchButton));
    }

    @Test
    public void sliderSetsTheTargetTemperature() {
        Device screen = openThermostat(open("nest-token"), "Study");
        // Study starts at 20.0.
        assertEquals("20.0", text(screen, R.id.targetTemperature));

        SeekBar bar = screen.findViewById(R.id.seekTemperature);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is called around setProgress, as a drag would call it.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(23);
        listener.onStopTrackingTouch(bar);
        // Advancing the main looper three seconds runs anything the slider posted with a delay,
        // and runner.idle then lets its request finish. Progress 23 ends at 21.5, and only Study
        // changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        runner.idle();

        assertEquals(21.5, study.get("target_temperature_c"));
        assertEquals(20.0, landing.get("target_temperature_c"));
        assertEquals("21.5", text(screen, R.id.targetTemperature));
    }

    @Test
    public void thermostatScreenIgnoresTheGatewaysState() {
        // The gateway's last_seen_at is set to a past time; the thermostat screen must still hide
        // the connection-failure view.
        hall.put("last_seen_at", "2016-03-01T10:15:30.000Z");
        Device screen = openThermostat(open("nest-token"), "Landing");
        assertEquals("Landing", text(screen, R.id.nestName));
        assertTrue(screen.findViewById(R.id.dashboard_conn_fail_view).getVisibility() != View.VISIBLE);
    }

    @Test
    public void unauthorizedReplyForgetsTheNestLink() {
        Dashboard dashboard = open("nest-token");
        // the account was unlinked elsewhere
        user.put("nest_auth_token", null);
        Device screen = openThermostat(dashboard, "Landing");

        assertTrue(screen.isFinishing());
        assertEquals("", VolleyApplication.getHelper().getAuthToken());
        assertTrue(NestDao.getAllDevices().isEmpty());
    }
}
