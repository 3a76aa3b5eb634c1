/*
 * Opens the Device activity for one kind of subdevice at a time and checks what it shows and what
 * it sends. seed starts an ApiServer with one gateway, and each test adds the subdevices it needs.
 * launch() stores the login and lets Splash sync them into the local DeviceDao; open() waits for
 * that row, stores its row id as the selected device and builds the screen directly. back()
 * replays the lifecycle of returning from a child screen, and later() advances the main looper's
 * clock so the screen's timed polls run. Assertions compare the views, the local DAO rows and the
 * fields of the server's items.
 */
package gallatro.mihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.device.DeviceDao;
import app.device.TriggerTypeHelper;
import app.trigger.ui.EventType;
import app.ui.MessageDialog;

import com.echo.holographlibrary.LineGraph;

import gallatro.mihome.device.AlertTriggerNew;
import gallatro.mihome.device.Device;
import gallatro.mihome.device.GeneralPurposeTrigger.GeneralPurposeTriggersList;
import gallatro.mihome.setup_device.DeviceNew;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListView;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/** The device screen as the Dashboard opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    private ApiServer server;
    private ApiServer.Item user, hall;
    private AppRunner runner;
    /**
     * The controller of the screen opened last; open() replaces it, and back() drives its
     * lifecycle.
     */
    private ActivityController<Device> screen;

    /** Ann's gateway Hall was seen a minute ago. */
    @Before
    public void seed() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("mihome.server", server.baseUrl());
        user = server.addUser("ann@example.com", "secret");
        // The gateway is stored as seen 60 s ago, written by at() in the same form as the
        // readings' times.
        hall = server.addGateway(user, "Hall", "0a1b2c").put("last_seen_at", at(Instant.now().minusSeconds(60)));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mihome.server");
    }

    private static String at(Instant instant) {
        // Truncating drops micro- and nanoseconds, so the text has at most three fraction digits;
        // an instant on a whole second prints none, as the hourly times in meterWithReadings do.
        return instant.truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /** Launches the app with Ann's login stored; Splash syncs her devices. */
    private void launch() {
        AppRunner.storeLogin(user);
        runner = new AppRunner();
        runner.launch();
        // what the start opens next is not this test's business
        while (shadowOf(AppRunner.app()).getNextStartedActivity() != null) ;
    }

    /** Lets the app work until done holds (the sync runs in background tasks). */
    private void waitFor(BooleanSupplier done) {
        // The 20 s deadline is checked only between idle rounds, and each round can take up to 15
        // s, so a slow wait may overrun it.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) runner.idle();
        assertTrue(done.getAsBoolean());
    }

    /** Opens the device's screen as a Dashboard row does: the row id in the prefs, then the screen. */
    private Device open(ApiServer.Item device) {
        // The row id is assigned by the local store, so the screen can only be opened after the
        // sync has written this device.
        waitFor(() -> DeviceDao.getDeviceByDeviceId(device.id) != null);
        VolleyApplication.getHelper().setSelectedDeviceId(DeviceDao.getDeviceByDeviceId(device.id).rowId);
        // Built here rather than through runner.start, so its controller is kept in screen for
        // back().
        screen = Robolectric.buildActivity(Device.class, new Intent(AppRunner.app(), Device.class)).setup();
        runner.idle();
        return screen.get();
    }

    /** Back from a screen the device screen opened. */
    private void back() {
        // Pausing and stopping, then restarting, starting and resuming reproduces the return from
        // a child screen; the tests then check that the screen shows the child's change.
        screen.pause().stop().restart().start().resume();
        runner.idle();
    }

    private void later(int seconds) {
        // idleFor moves the main looper's clock forward and runs the tasks posted for that span,
        // such as the 5 s poll; runner.idle then lets the requests they send finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        runner.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        // The shadow records which drawable resource the background was loaded from, so tests
        // compare it with R.drawable ids instead of with pixels.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsStateGatewayBannerRenameAndFavourite() {
        // A last-seen time far in the past is what makes the gateway banner below visible.
        hall.put("last_seen_at", "2016-03-01T10:15:30.000Z");
        ApiServer.Item kettle = server.addSubdevice(hall, "Kettle", "socket");
        launch();
        // The power state changes after launch's sync, so it can only reach the local row and the
        // power button through the screen's own fetch in open().
        kettle.put("power_state", 1);
        Device device = open(kettle);

        assertEquals("Kettle", text(device, R.id.nest_title_tv));
        assertTrue(DeviceDao.getDeviceByDeviceId(kettle.id).isOn());
        assertEquals(R.drawable.on_selected_button_notext, background(device.findViewById(R.id.powerButton)));
        assertEquals(View.VISIBLE, device.findViewById(R.id.dashboard_conn_fail_view).getVisibility());
        assertTrue(text(device, R.id.dashboard_conn_fail_view).startsWith("Gateway \"Hall\" was last seen: "));

        // The current flag is read rather than assumed; the click has to invert it and switch the
        // icon to match.
        boolean favourite = DeviceDao.getDeviceByDeviceId(kettle.id).isFavourite;
        device.findViewById(R.id.favouriteButton).performClick();
        assertEquals(!favourite, DeviceDao.getDeviceByDeviceId(kettle.id).isFavourite);
        assertEquals(favourite ? R.drawable.ic_favourite_off : R.drawable.ic_favourite_on, shadowOf(((ImageView) device.findViewById(R.id.favouriteButton)).getDrawable()).getCreatedFromResId());

        device.findViewById(R.id.lyRename).performClick();
        Activity rename = runner.next();
        assertEquals(DeviceNew.class, rename.getClass());
        ((EditText) rename.findViewById(R.id.editDevice)).setText("Tea kettle");
        // Clicking this option menu item of the rename screen sends the new label, as the server's
        // label assertion shows.
        shadowOf(rename).clickMenuItem(96);
        runner.idle();
        assertEquals("Tea kettle", kettle.get("label"));
        // Back on the device screen, the header now shows the label saved on the server.
        back();
        assertEquals("Tea kettle", text(device, R.id.deviceName));
    }

    @Test
    public void switchesSocketFourGangSocketAndPlugNotifications() {
        ApiServer.Item kettle = server.addSubdevice(hall, "Kettle", "socket");
        ApiServer.Item desk = server.addSubdevice(hall, "Desk", "fourgang");
        ApiServer.Item plug = server.addSubdevice(hall, "Plug", "wifiplug");
        launch();

        Device device = open(kettle);
        device.findViewById(R.id.powerButton).performClick();
        runner.idle();
        assertEquals(1, kettle.get("power_state"));
        assertTrue(DeviceDao.getDeviceByDeviceId(kettle.id).isOn());
        assertEquals(R.drawable.on_selected_button_notext, background(device.findViewById(R.id.powerButton)));

        // open() replaces screen, so from here on back() would act on the four-gang screen.
        device = open(desk);
        ExpandableListView sockets = device.findViewById(R.id.expandablelistview_fourgang);
        ((ShadowListView) Shadow.extract(sockets)).populateItems();
        View socket2 = socketRow(sockets, "Socket 2");
        // Switching socket 2 sets power_state_2 on the server and isOn2 locally, while
        // power_state_1 stays 0.
        socket2.findViewById(R.id.item_fourgang_socket_switch_on).performClick();
        runner.idle();
        assertEquals(1, desk.get("power_state_2"));
        assertEquals(0, desk.get("power_state_1"));
        assertTrue(DeviceDao.getDeviceByDeviceId(desk.id).isOn2);
        // the socket's first row renames that socket
        int rename = sockets.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        // getFlatListPosition turns group 1, child 0 into a flat list position; subtracting the
        // first visible position turns that into a child view index. The socketNumber extra of 2
        // shows that group 1 is Socket 2.
        sockets.performItemClick(sockets.getChildAt(rename - sockets.getFirstVisiblePosition()), rename, 0);
        Intent renameSocket = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(DeviceNew.class.getName(), renameSocket.getComponent().getClassName());
        assertEquals(2, renameSocket.getIntExtra("socketNumber", -1));

        device = open(plug);
        // The notifications row is visible for a wifiplug; one click turns notifications off both
        // on the server and in the local row.
        View notifications = device.findViewById(R.id.toggleNotificationsSwitch);
        assertEquals(View.VISIBLE, device.findViewById(R.id.lyToggleNotifications).getVisibility());
        notifications.performClick();
        runner.idle();
        assertEquals(false, plug.get("notifications_enabled"));
        assertFalse(DeviceDao.getDeviceByDeviceId(plug.id).notificationsEnabled);
    }

    private View socketRow(ExpandableListView list, String name) {
        // Only laid-out children are searched, so the socket's row must be on screen; otherwise
        // the AssertionError names the missing socket.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.item_fourgang_socket_name);
            if (label != null && label.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void dimmerSliderSetsTheLevel() {
        ApiServer.Item lamp = server.addSubdevice(hall, "Lamp", "dimmer").put("target_light_level", 60);
        launch();
        Device device = open(lamp);
        SeekBar slider = device.findViewById(R.id.seekbar_percentageslider);
        // The stored level of 60 reads back as slider progress 40 with the label 60; the drag
        // below is released at 75 and settles at progress 80 with level 100.
        assertEquals(40, slider.getProgress());
        assertEquals("60", text(device, R.id.textview_dimmer_percentage));

        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(75);
        drag.onStopTrackingTouch(slider);
        // Ten milliseconds of looper time let a task posted with a delay after the release run
        // before the idle round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        runner.idle();
        assertEquals(80, slider.getProgress());
        assertEquals("100", text(device, R.id.textview_dimmer_percentage));
        // The server ends up holding the level as the long 100 and the local row as the text
        // "100".
        assertEquals(100L, lamp.get("target_light_level"));
        assertEquals("100", DeviceDao.getDeviceByDeviceId(lamp.id).targetLightLevel);
    }

    /** A monitor's hourly readings over the last 40 days, 200 W at night and 500 W from 8:00 to 20:00. */
    private ApiServer.Item meterWithReadings() {
        ApiServer.Item meter = server.addSubdevice(hall, "Meter", "monitor").put("power_state", 1);
        // Readings start at the current whole hour and go back 40 × 24 = 960 hours. Each hour's
        // UTC clock hour decides its value: 8 up to but not including 20 gives 500, any other
        // gives 200.
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        for (int back = 0; back < 40 * 24; back++) {
            Instant at = hour.minus(back, ChronoUnit.HOURS);
            int h = at.atZone(java.time.ZoneOffset.UTC).getHour();
            server.addReading(meter, "power", at(at), h >= 8 && h < 20 ? 500 : 200);
        }
        return meter;
    }

    @Test
    public void energyMonitorShowsUsageGraphsAndCosts() {
        ApiServer.Item meter = meterWithReadings();
        launch();
        Device device = open(meter);
        // The first row of the readings table is the current hour's reading, because the loop adds
        // back = 0 first and seed adds none.
        assertEquals(String.valueOf(server.table("readings").get(0).get("value")), text(device, R.id.usageCurrent));
        assertFalse(text(device, R.id.usageAverage).isEmpty());

        // the overall page polls every 5 seconds
        server.addReading(meter, "power", at(Instant.now()), 1234);
        // Five seconds of looper time fire one poll, which fetches the new reading of 1234.
        later(5);
        assertEquals("1234", text(device, R.id.usageCurrent));

        ViewPager pager = device.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        runner.idle();
        LineGraph usage = device.findViewById(R.id.graphUsage);
        assertEquals(View.VISIBLE, usage.getVisibility());
        assertFalse(usage.getLines().get(0).getPoints().isEmpty());
        assertFalse(text(device, R.id.day5Text).isEmpty());
        // A reading of 99 is added while page 1 is shown; the current figure staying at 1234 shows
        // that this figure is refreshed only while page 0 is shown.
        server.addReading(meter, "power", at(Instant.now()), 99);
        later(5);
        assertEquals("1234", text(device, R.id.usageCurrent));

        pager.setCurrentItem(2);
        runner.idle();
        findButton(device, "kWh").performClick();
        runner.idle();
        assertTrue(text(device, R.id.todayUsageText).endsWith("%"));
        assertNotEquals("0", text(device, R.id.usageToday));
        findButton(device, "Monthly").performClick();
        runner.idle();
        assertEquals(VolleyApplication.getHelper().getCurrencySymbol(), text(device, R.id.poundFirst));
        // parseDouble throws if the monthly price is not a number, and that failure fails the
        // test.
        Double.parseDouble(text(device, R.id.priceFirst));
        assertFalse(((LineGraph) device.findViewById(R.id.firstGraph)).getLines().isEmpty());

        // Back on page 0, the Costs button switches the today panel to the estimated cost with the
        // currency symbol.
        pager.setCurrentItem(0);
        findButton(device, "Costs").performClick();
        runner.idle();
        assertEquals(device.getString(R.string.today_est), text(device, R.id.todayTitle));
        assertEquals(VolleyApplication.getHelper().getCurrencySymbol(), text(device, R.id.poundToday));
        assertFalse(((LineGraph) device.findViewById(R.id.todayGraph)).getLines().get(0).getPoints().isEmpty());
    }

    private static View findButton(View view, String text) {
        // A depth-first search for a shown Button whose text matches exactly; it returns the first
        // match, or null when there is none.
        if (view instanceof android.widget.Button && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findButton(Activity activity, String text) {
        View button = findButton(activity.getWindow().getDecorView(), text);
        // Turns a missing button into a failure that names the button text.
        if (button == null) throw new AssertionError("No button " + text);
        return button;
    }

    @Test
    public void pollingGoesOnAfterAnErrorReply() {
        ApiServer.Item meter = meterWithReadings();
        launch();
        Device device = open(meter);

        // Removing the subdevice makes the next poll's reply an error, and the screen shows the
        // server's message in a MessageDialog.
        server.table("subdevices").remove(meter);
        later(5);
        assertEquals("Subdevice not found", ((MessageDialog) ShadowDialog.getLatestDialog()).message);

        // After the error the screen keeps polling, so the re-added subdevice's reading of 777
        // appears on the next 5 s poll.
        server.table("subdevices").add(meter);
        server.addReading(meter, "power", at(Instant.now()), 777);
        later(5);
        assertEquals("777", text(device, R.id.usageCurrent));
    }

    @Test
    public void switchErrorRestoresTheButtonsAndShowsTheBanner() {
        ApiServer.Item heater = server.addSubdevice(hall, "Heater", "control");
        launch();
        Device device = open(heater);
        // Removed before the click, so the switch request fails: the local state stays off, the
        // button gets its legacy background back and is enabled again, and the banner shows
        // connection_failed.
        server.table("subdevices").remove(heater);
        device.findViewById(R.id.powerButton).performClick();
        runner.idle();
        assertFalse(DeviceDao.getDeviceByDeviceId(heater.id).isOn());
        assertEquals(R.drawable.legacy_button_notext, background(device.findViewById(R.id.powerButton)));
        assertTrue(device.findViewById(R.id.powerButton).isEnabled());
        assertEquals(device.getString(R.string.connection_failed), text(device, R.id.dashboard_conn_fail_view));
    }

    /** A motion sensor alerting on weekdays from 8:00 to 18:00, with a count for each of the last 24 hours. */
    private ApiServer.Item sensorWithAlerts() {
        ApiServer.Item sensor = server.addSubdevice(hall, "Porch", "motion");
        @SuppressWarnings("unchecked")
        Map<String, Object> counts = (Map<String, Object>) sensor.get("historical_sensor_data");
        // historical_sensor_data maps the hour as text, "0" to "23", to an alert count; every hour
        // gets 2.
        for (int hour = 0; hour < 24; hour++) counts.put(String.valueOf(hour), 2);
        // The start and end times carry milliseconds; only their 08:00 and 18:00 show up, in the
        // receiving text.
        server.addTrigger(sensor, "motion_started", 31, false, "2000-01-01T08:00:00.000Z", "2000-01-01T18:00:00.000Z");
        return sensor;
    }

    @Test
    public void sensorShowsAlertsAndChangesTheAlertWindow() {
        ApiServer.Item sensor = sensorWithAlerts();
        launch();
        Device device = open(sensor);
        assertTrue(text(device, R.id.receivingText).endsWith("08:00 - 18:00"));
        assertEquals(1, TriggerTypeHelper.listByDevice(DeviceDao.getDeviceByDeviceId(sensor.id).rowId).size());
        assertFalse(text(device, R.id.hour8Text).isEmpty());
        assertFalse(((LineGraph) device.findViewById(R.id.graphAlerts)).getLines().get(0).getPoints().isEmpty());

        device.findViewById(R.id.lyAlerts).performClick();
        Activity settings = runner.next();
        assertEquals(AlertTriggerNew.class, settings.getClass());
        settings.findViewById(R.id.alwaysButton).performClick();
        // Clicking this menu item of the settings screen saves the choice and finishes the screen,
        // as the following assertions show.
        shadowOf(settings).clickMenuItem(90);
        runner.idle();
        assertTrue(settings.isFinishing());
        // Choosing Always sets all_day on the server's trigger, and after back() the screen reads
        // "Always".
        assertEquals(true, server.table("triggers").get(0).get("all_day"));
        back();
        assertEquals("Receiving alerts: Always", text(device, R.id.receivingText));
    }

    @Test
    public void sensorWithAFewHoursOfAlertsShowsItsGraph() {
        ApiServer.Item sensor = server.addSubdevice(hall, "Porch", "motion");
        @SuppressWarnings("unchecked")
        Map<String, Object> counts = (Map<String, Object>) sensor.get("historical_sensor_data");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Counts for the last three local hours: two back gets 1, one back gets 2 and the current
        // hour gets 3. The + 24 and % 24 wrap past midnight, so hour 1 gives the keys 23, 0 and 1.
        for (int back = 2; back >= 0; back--) counts.put(String.valueOf((hour - back + 24) % 24), 3 - back);
        launch();
        Device device = open(sensor);
        // The three filled hours land in slots 1 to 3, oldest first: slot 1 is two hours back,
        // slot 3 is now with count 3, and slot 4 stays empty.
        assertEquals(String.valueOf((hour + 22) % 24), text(device, R.id.hour1Text));
        assertEquals(String.valueOf(hour), text(device, R.id.hour3Text));
        assertEquals("", text(device, R.id.hour4Text));
        assertEquals("3", text(device, R.id.hour3Alerts));
        assertFalse(((LineGraph) device.findViewById(R.id.graphAlerts)).getLines().get(0).getPoints().isEmpty());
    }

    @Test
    public void motionCountsTheScreenFetchesShowOnTheNextVisit() {
        ApiServer.Item sensor = sensorWithAlerts();
        launch();
        assertEquals("2", text(open(sensor), R.id.hour1Alerts));
        @SuppressWarnings("unchecked")
        Map<String, Object> counts = (Map<String, Object>) sensor.get("historical_sensor_data");
        // Every hour's count changes to 5 after the first visit has already drawn 2.
        counts.replaceAll((hour, count) -> 5);
        // the visit's /subdevices/show brings the new counts, the next visit draws them
        open(sensor);
        // The third visit is the first one to draw the counts the second visit fetched.
        assertEquals("5", text(open(sensor), R.id.hour1Alerts));
    }

    @Test
    public void turningAlertsOffDeletesTheTrigger() {
        ApiServer.Item sensor = sensorWithAlerts();
        launch();
        Device device = open(sensor);
        device.findViewById(R.id.lyAlerts).performClick();
        Activity settings = runner.next();
        // Disabling alerts and saving deletes the trigger both on the server and in the local
        // trigger list.
        settings.findViewById(R.id.disableButton).performClick();
        shadowOf(settings).clickMenuItem(90);
        runner.idle();
        // the second delete of the same trigger is answered "not found", which counts as done
        assertTrue(settings.isFinishing());
        assertTrue(server.table("triggers").isEmpty());
        assertTrue(TriggerTypeHelper.listByDevice(DeviceDao.getDeviceByDeviceId(sensor.id).rowId).isEmpty());
        back();
        // With no trigger left, the screen shows its alerts hint.
        assertEquals(View.VISIBLE, device.findViewById(R.id.alertsHint).getVisibility());
    }

    @Test
    public void clickerRowsCountAndOpenTheirTriggers() {
        ApiServer.Item remote = server.addSubdevice(hall, "Remote", "clicker");
        ApiServer.Item lamp = server.addSubdevice(hall, "Lamp", "light");
        // Two double-click triggers, one click trigger and no long-click trigger, so the rows
        // count 1, 2 and 0.
        server.addGeneralPurposeTrigger(user, remote, "double_click", null, lamp, "power_on", null, 0, -1);
        server.addGeneralPurposeTrigger(user, remote, "double_click", null, lamp, "power_off", null, 0, -1);
        server.addGeneralPurposeTrigger(user, remote, "click", null, lamp, "power_on", null, 0, -1);
        launch();
        Device device = open(remote);
        assertEquals("1", ((TextView) device.findViewById(R.id.lySingleClick).findViewById(R.id.numberTrigger)).getText().toString());
        assertEquals("2", ((TextView) device.findViewById(R.id.lyDoubleClick).findViewById(R.id.numberTrigger)).getText().toString());
        assertEquals("0", ((TextView) device.findViewById(R.id.lyLongClick).findViewById(R.id.numberTrigger)).getText().toString());

        // Tapping the double-click row opens the trigger list with that event's key and the
        // device's server id as extras.
        device.findViewById(R.id.lyDoubleClick).performClick();
        Intent list = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(GeneralPurposeTriggersList.class.getName(), list.getComponent().getClassName());
        assertEquals(EventType.getKey(EventType.DOUBLE_CLICK), list.getStringExtra("clickerType"));
        assertEquals(remote.id, list.getIntExtra("deviceId", 0));
    }
}
