/*
 * Checks thermostat and radiator valve screens against a local ApiServer: each test launches the
 * app logged in, opens a device screen through AppRunner, acts on its views and reads the result
 * back from the server's records or the views. Slider changes are sent after a delay, so drag
 * advances the main looper's clock. Lists create rows only in a measured window, so layout sizes
 * the decor view before tapRow or getChildAt. The refused tests remove the device from the
 * server's subdevices table before acting and expect a toast, a dialog or a reverted selection.
 */
package gallatro.mihome;

import static gallatro.mihome.GroupsTest.clickAction;
import static gallatro.mihome.GroupsTest.dialogMessage;
import static gallatro.mihome.GroupsTest.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.device.DeviceDao;

import com.echo.holographlibrary.LineGraph;

import gallatro.mihome.device.Device;
import gallatro.mihome.device.LinkRelay;
import gallatro.mihome.device.ThermostatSettings;
import gallatro.mihome.nest.NestDevices;
import gallatro.mihome.nest.NewOverride;
import gallatro.mihome.nest.ThermostatOverrides;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import server.ApiServer;

/**
 * Thermostat (modes, target, on/off, settings, linked relay, history pages), radiator
 * valve (target, optimise warm-up, following a thermostat) and a following valve's overrides.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatTest {

    private ApiServer server;
    /**
     * Records read after acting; relay is the one the settings screen links to the thermostat.
     */
    private ApiServer.Item user, landing, radiator, relay;
    /**
     * Set by launch, so a test must call launch before open, click, drag or tapRow.
     */
    private AppRunner runner;

    /** Ann's gateway holds the thermostat Landing, the valve Radiator and a boiler relay. */
    @Before
    public void seed() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("mihome.server", server.baseUrl());
        user = server.addUser("ann@example.com", "secret");
        ApiServer.Item hall = server.addGateway(user, "Hall", "0a1b2c");
        // These values show on screen: target 20.0 as "20.0", and humidity 45 as "45" on the
        // history page.
        landing = server.addSubdevice(hall, "Landing", "thermostat").put("target_temperature", 20.0)
                .put("last_temperature", 19.5).put("relative_humidity", 45L);
        radiator = server.addSubdevice(hall, "Radiator", "etrv").put("target_temperature", 18.0).put("last_temperature", 17.0);
        relay = server.addSubdevice(hall, "Boiler", "relay");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mihome.server");
    }

    private void launch() {
        // Starts the app with the user's login stored and keeps the runner the other helpers use.
        runner = AppRunner.launchLoggedIn(user);
    }

    private Device open(ApiServer.Item device) {
        return runner.openDevice(device);
    }

    /** Drags the slider to progress and lets go; the screen sends the value 3 seconds later. */
    private void drag(SeekBar bar, int progress) {
        // Calls the screen's own listener around setProgress, as a touch and release would, since
        // the send follows the release.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        // Moves the looper's clock past the 3-second wait; idle then runs the work the request
        // leaves behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        runner.idle();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        runner.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the window lay out its views, as a frame would. */
    private void layout(Activity activity) {
        runner.idle();
        View decor = activity.getWindow().getDecorView();
        // Exact specs size the window to 480 by 2400 so the ListView creates child views for the
        // rows tests read, up to row 8 in settings.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2400);
    }

    private void tapRow(Activity activity, ListView list, int position) {
        layout(activity);
        // getChildAt counts visible children, so position matches the adapter only while the first
        // row is at the top, as after a fresh layout.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        runner.idle();
    }

    @Test
    public void thermostatModesTargetAndPowerReachTheThermostat() {
        launch();
        Device screen = open(landing);
        layout(screen);
        // Shown with a non-zero width holds only after layout, so each control must have been
        // measured.
        for (int id : new int[] {R.id.seekTemperature, R.id.currentTemperature, R.id.targetTemperature}) {
            assertTrue(screen.findViewById(id).isShown() && screen.findViewById(id).getWidth() > 0);
        }
        assertEquals("20.0", text(screen, R.id.targetTemperature));

        click(screen, R.id.radiobutton_settingsradio_right);
        // The right radio button selects eco and the left one comfort; the server stores the mode
        // as a string.
        assertEquals("eco", landing.get("mode"));
        click(screen, R.id.radiobutton_settingsradio_left);
        assertEquals("comfort", landing.get("mode"));

        drag(screen.findViewById(R.id.seekTemperature), 23);
        // Progress 23 must reach the server as 21.5, and the label must show the same value.
        assertEquals(21.5, landing.get("target_temperature"));
        assertEquals("21.5", text(screen, R.id.targetTemperature));

        click(screen, R.id.offButton);
        // The off and power buttons store operating_mode as Long values 0 and 1.
        assertEquals(0L, landing.get("operating_mode"));
        click(screen, R.id.powerButton);
        assertEquals(1L, landing.get("operating_mode"));
    }

    @Test
    public void refusedEcoModeTurnsTheSelectionBack() {
        launch();
        Device screen = open(landing);
        // With the thermostat gone from the server, the eco request is expected to fail, so the
        // left radio must stay checked and a toast explain it.
        server.table("subdevices").remove(landing);

        click(screen, R.id.radiobutton_settingsradio_right);
        assertTrue(screen.<android.widget.RadioButton>findViewById(R.id.radiobutton_settingsradio_left).isChecked());
        assertEquals("Unable to set eco mode. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAndTheLinkedRelayAreStoredOnTheServer() {
        launch();
        Device screen = open(landing);
        click(screen, R.id.lyThermostatSettings);
        ThermostatSettings settings = (ThermostatSettings) runner.next();
        ListView list = settings.findViewById(R.id.listview_thermostatsettings);
        layout(settings);

        // row 5: winter response time, 10 to 120 minutes
        ((SeekBar) list.getChildAt(5).findViewById(R.id.seekbar_settingsslider_slider)).setProgress(20);
        // Progress 20 on the 10 to 120 minute slider is sent as 30, the slider's 0 standing for 10
        // minutes.
        clickAction(runner, settings, settings.getString(R.string.done));
        assertEquals(30L, landing.get("winter_response_time"));
        // A successful save closes the settings screen.
        assertTrue(settings.isFinishing());

        // Settings is opened afresh each time because the previous screen finished.
        click(screen, R.id.lyThermostatSettings);
        settings = (ThermostatSettings) runner.next();
        list = settings.findViewById(R.id.listview_thermostatsettings);
        // Row 8 opens LinkRelay; its first row is Boiler, the only relay seeded.
        tapRow(settings, list, 8);
        LinkRelay linkRelay = (LinkRelay) runner.next();
        tapRow(linkRelay, linkRelay.findViewById(R.id.listview_linkrelay), 0);
        // The relay record now names the thermostat that controls it, and LinkRelay closes.
        assertEquals(landing.id, relay.get("controlling_thermostat_id"));
        assertTrue(linkRelay.isFinishing());

        click(screen, R.id.lyThermostatSettings);
        settings = (ThermostatSettings) runner.next();
        layout(settings);
        // The reopened settings show the linked relay's name on row 8.
        View row = ((ListView) settings.findViewById(R.id.listview_thermostatsettings)).getChildAt(8);
        assertEquals("Boiler", ((TextView) row.findViewById(R.id.linkRelayHint)).getText().toString());
    }

    @Test
    public void refusedSettingsKeepTheScreenOpen() {
        launch();
        Device screen = open(landing);
        click(screen, R.id.lyThermostatSettings);
        ThermostatSettings settings = (ThermostatSettings) runner.next();
        // The thermostat is removed only after settings opened, so saving fails; the error dialog
        // shows and the screen stays open.
        server.table("subdevices").remove(landing);

        clickAction(runner, settings, settings.getString(R.string.done));
        assertEquals("Unable to save thermostat configuration. Please try again later.", dialogMessage());
        assertTrue(!settings.isFinishing());
    }

    @Test
    public void historyPagesDrawTheThermostatsReadings() {
        for (int hours = 1; hours <= 3; hours++) {
            // Seeds one reading of each kind at one, two and three hours back: temperatures 20 to
            // 22, humidities 41 to 43, motion counts 1 to 3.
            String at = java.time.Instant.now().minusSeconds(hours * 3600L).toString();
            server.addReading(landing, "reported_temperature", at, 19 + hours);
            server.addReading(landing, "relative_humidity", at, 40 + hours);
            server.addReading(landing, "motion_count", at, hours);
        }
        launch();
        Device screen = open(landing);
        layout(screen);
        List<Fragment> pages = screen.getSupportFragmentManager().getFragments();

        // The right tab button is pressed before the graph is read; idle lets the history request
        // finish.
        pages.get(0).getView().findViewById(R.id.button_devicetabs_right).performClick();
        runner.idle();
        assertEquals(5, this.<LineGraph>view(pages.get(0), R.id.linegraph_temperature).getLines().get(0).getPoints().size());

        // 45 is the current humidity from seed, not one of the readings.
        assertEquals("45", ((TextView) pages.get(1).getView().findViewById(R.id.textview_humidity_value)).getText().toString());
        pages.get(1).getView().findViewById(R.id.button_devicetabs_right).performClick();
        runner.idle();
        assertEquals(5, this.<LineGraph>view(pages.get(1), R.id.linegraph_humidity).getLines().get(0).getPoints().size());

        ((ViewPager) screen.findViewById(R.id.pager_thermostat)).setCurrentItem(2);
        layout(screen);
        // The motion fragment is read only after the pager moved to item 2 and the window was laid
        // out again.
        Fragment motion = screen.getSupportFragmentManager().getFragments().get(2);
        assertEquals(5, this.<LineGraph>view(motion, R.id.linegraph_motion).getLines().get(0).getPoints().size());
    }

    private <T extends View> T view(Fragment page, int id) {
        // Generic so callers pick the view type, as with this.<LineGraph>view(...).
        return page.getView().findViewById(id);
    }

    @Test
    public void valveTargetWarmUpAndFollowingReachTheValve() {
        launch();
        Device screen = open(radiator);

        // For the valve, progress 19 must reach the server as 21.5.
        drag(screen.findViewById(R.id.seekTemperature), 19);
        assertEquals(21.5, radiator.get("target_temperature"));

        click(screen, R.id.optimiseWarmupSwitch);
        // The switch click stores a Boolean true.
        assertEquals(true, radiator.get("optimise_warm_up_schedule"));

        click(screen, R.id.lyFollowNest);
        // Following opens NestDevices; its first row is Landing, the only thermostat seeded.
        NestDevices thermostats = (NestDevices) runner.next();
        tapRow(thermostats, thermostats.findViewById(R.id.listview_nestdevices), 0);
        assertEquals(landing.id, radiator.get("gallatro_thermostat_id"));
        // Hands the picker's result back to the valve screen so the follow hint shows Landing's
        // name.
        runner.returnResult(screen, thermostats);
        assertEquals("Landing", text(screen, R.id.followNestHint));
    }

    @Test
    public void overridesOfAFollowingValveAreAddedEditedAndDeleted() {
        // The valve already follows Landing before launch, so its timer row opens
        // ThermostatOverrides.
        radiator.put("gallatro_thermostat_id", landing.id);
        launch();
        Device screen = open(radiator);
        click(screen, R.id.lyTimer);
        ThermostatOverrides overrides = (ThermostatOverrides) runner.next();

        click(overrides, R.id.btnAddOverride);
        NewOverride add = (NewOverride) runner.next();
        // Monday alone gives days_active 1; adding Tuesday at edit gives 3, and the row label then
        // reads "Mon Tue ".
        click(add, R.id.monday0);
        clickAction(runner, add, add.getString(R.string.nest_to_follow_title_screen));
        // The saved target 20.0 equals Landing's target from seed; override stays the same server
        // record, so the edit is seen through it.
        ApiServer.Item override = server.table("thermostat_overrides").get(0);
        assertEquals(1L, override.get("days_active"));
        assertEquals(20.0, override.get("target_temperature"));

        // Returning the result lets the overrides list reload and show the new row before it is
        // tapped.
        runner.returnResult(overrides, add);
        ListView list = overrides.findViewById(R.id.listView);
        tapRow(overrides, list, 0);
        NewOverride edit = (NewOverride) runner.next();
        click(edit, R.id.tuesday0);
        clickAction(runner, edit, edit.getString(R.string.nest_to_follow_title_screen));
        assertEquals(3L, override.get("days_active"));

        runner.returnResult(overrides, edit);
        layout(overrides);
        assertEquals("Mon Tue ", ((TextView) list.getChildAt(0).findViewById(R.id.daysLabel)).getText().toString());
        // A long press opens the action menu whose delete item must empty both the server table
        // and the list.
        longPress(list, list.getChildAt(0));
        clickAction(runner, overrides, overrides.getString(R.string.action_delete));
        assertTrue(server.table("thermostat_overrides").isEmpty());
        assertEquals(0, list.getCount());
    }

    @Test
    public void syncingOneValvesOverridesKeepsTheOthers() {
        // A second valve follows the same thermostat, and each valve gets one identical override.
        ApiServer.Item bedroom = server.addSubdevice(server.table("gateways").get(0), "Bedroom", "etrv")
                .put("gallatro_thermostat_id", landing.id);
        radiator.put("gallatro_thermostat_id", landing.id);
        server.addOverride(radiator, "07:00", "09:00", 22.0, 31);
        server.addOverride(bedroom, "07:00", "09:00", 22.0, 31);
        launch();
        // Opening each valve's overrides syncs them one after the other.
        click(open(radiator), R.id.lyTimer);
        runner.next();
        click(open(bedroom), R.id.lyTimer);
        runner.next();

        // After the bedroom sync, the radiator's timer count must still read 1, so syncing one
        // valve must not drop another valve's stored override.
        assertEquals("1", text(open(radiator), R.id.numberTimer));
    }
}
