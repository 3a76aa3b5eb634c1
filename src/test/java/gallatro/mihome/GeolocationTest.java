/*
 * Drives the app under Robolectric against a local ApiServer holding one gateway with a socket and
 * a four-gang, both in the group Home, and checks geolocation triggers from screen to switched
 * socket. Each test launches through GroupsTest.launch and reaches GeolocationSettings from a
 * device or group row. It then either records home through setHome and adds a trigger on
 * TriggerNew, or stores one directly with atHome and storedTrigger. alarmWithFix then fires the
 * app's scheduled alarm and feeds a GPS fix some metres north of home. The tests read the result
 * from the server items' power states and from the switch notification.
 */
package gallatro.mihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Trigger;

import gallatro.mihome.device.Device;
import gallatro.mihome.device.GeolocationSettings;
import gallatro.mihome.device.GeolocationSetup;
import gallatro.mihome.device.TriggerEdit;
import gallatro.mihome.device.TriggerNew;
import gallatro.mihome.groups.Group;
import gallatro.mihome.onboarding.StaticOnboardingActivity;

import net.simonvt.numberpicker.NumberPicker;

import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

/**
 * The geolocation intro and location triggers made on the device and group screens'
 * geolocation rows, and the alarm's location service switching their targets on a fix.
 */
@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {

    /**
     * Home coordinates are shared by setHome's first fix and atHome; fix measures every test
     * distance north of them along one meridian.
     */
    private static final double HOME_LAT = 51.5007, HOME_LON = -0.1246;
    /** About 111 m of latitude. */
    private static final double LAT_PER_100_M = 0.0009;

    private ApiServer server;
    /**
     * Server rows the tests seed and later read back, such as power_state after a trigger fires.
     */
    private ApiServer.Item user, kettle, strip;
    /**
     * Set by launch; every helper that moves between screens goes through it.
     */
    private AppRunner runner;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        // Set before any launch so the app's requests reach this server.
        System.setProperty("mihome.server", server.baseUrl());
        user = server.addUser("ann@example.com", "secret");
        ApiServer.Item hall = server.addGateway(user, "Hall", "0a1b2c");
        kettle = server.addSubdevice(hall, "Kettle", "socket");
        strip = server.addSubdevice(hall, "Desk", "fourgang");
        // Home holds both the socket and the four-gang, so a group trigger switches both.
        server.addGroup(user, "Home", kettle, strip);
        // Granted up front so the location screens and service get fixes without a permission
        // prompt.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so a later test class does not inherit this server's address.
        System.clearProperty("mihome.server");
    }

    private void launch() {
        // Uses the shared launch, which returns only after the app's sync has stored the devices
        // and groups.
        runner = GroupsTest.launch(server, user);
    }

    private static LocationManager locationManager() {
        return (LocationManager) AppRunner.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix this many metres north of home. */
    private static Location fix(int metresNorth) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Only latitude moves: fix(1000) adds 0.0009 * 1000 / 100 = 0.009, giving 51.5097, while
        // fix(0) is home itself.
        location.setLatitude(HOME_LAT + LAT_PER_100_M * metresNorth / 100);
        location.setLongitude(HOME_LON);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Types a value into the picker's field and leaves it, as a user can instead of scrolling. */
    private static void pick(Activity activity, int pickerId, String value) {
        NumberPicker picker = activity.findViewById(pickerId);
        // The picker's text field, found by the number picker library's own id.
        EditText input = picker.findViewById(net.simonvt.numberpicker.R.id.np__numberpicker_input);
        input.setText(value);
        // Calls the field's focus listener directly with hasFocus false, standing for the user
        // leaving it, so the picker handles the typed value as it does on blur.
        input.getOnFocusChangeListener().onFocusChange(input, false);
    }

    /** The device screen as a Dashboard row opens it, then its geolocation row (a four-gang's: the socket's). */
    private Activity openDeviceGeolocation(ApiServer.Item item, int socket) {
        // The device screen is opened the way a Dashboard row opens it.
        Device screen = runner.openDevice(item);
        if (socket > 0) {
            ExpandableListView sockets = screen.findViewById(R.id.expandablelistview_fourgang);
            View decor = screen.getWindow().getDecorView();
            // The window is measured and laid out at 480 by 2400 so the expandable list builds its
            // row views; getChildAt only sees views that exist after layout, and the tall height
            // keeps the wanted row among them.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 2400);
            // Child 3 under group socket - 1 is the row clicked, so socket 2 means group 1; the
            // flat position is the index getChildAt and performItemClick take.
            int row = sockets.getFlatListPosition(ExpandableListView.getPackedPositionForChild(socket - 1, 3));
            sockets.performItemClick(sockets.getChildAt(row), row, 0);
        } else {
            // Any socket of 0 or less, such as the callers' -1, takes this path and clicks the
            // geolocation row.
            screen.findViewById(R.id.lyGeolocation).performClick();
        }
        // Returns the screen the click started.
        return runner.next();
    }

    /** Home is where the phone is when Set home location is tapped on the setup screen. */
    private Activity setHome(Activity intro) {
        assertEquals(StaticOnboardingActivity.class, intro.getClass());
        // The fix is simulated before Continue so a location exists when the setup screen records
        // home; fix(0) places home exactly at HOME_LAT, HOME_LON.
        shadowOf(locationManager()).simulateLocation(fix(0));
        intro.findViewById(R.id.static_onb_btn).performClick();
        Activity setup = runner.next();
        assertEquals(GeolocationSetup.class, setup.getClass());
        GroupsTest.clickText(setup, "Set home location");
        Activity settings = runner.next();
        assertEquals(GeolocationSettings.class, settings.getClass());
        return settings;
    }

    /** The alarm goes off: its receiver starts the location service, which gets this fix. */
    private void alarmWithFix(Location location) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppRunner.app().getSystemService(Context.ALARM_SERVICE));
        // Only the next scheduled alarm is fired.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The first idle lets the receiver start the location service; the fix is given only after
        // that, and the second idle lets the service act on it and finish its server calls.
        runner.idle();
        shadowOf(locationManager()).simulateLocation(location);
        runner.idle();
    }

    private static Notification switchNotification() {
        NotificationManager manager = (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1234; it is null when nothing was posted, as
        // fixNearHomeLeavesTheKettleOn checks.
        return shadowOf(manager).getNotification(1234);
    }

    /**
     * Inserts a trigger straight into the database, bypassing TriggerNew. A distance of 0 leaves
     * that direction unused, so its unit is stored as 0 too: storedTrigger(id, 0, 500, 0, 2,
     * false) stores leaving 500 in unit 2 and returning 0 in unit 0, which the tests expect to
     * read Leaving 500 Meters.
     */
    private static Trigger storedTrigger(long target, int type, int leaving, int returning, int unit, boolean on) {
        Trigger trigger = new Trigger();
        trigger.deviceId = target;
        trigger.triggerType = type;
        trigger.leavingDistance = leaving;
        trigger.returningDistance = returning;
        trigger.leavingUnit = leaving > 0 ? unit : 0;
        trigger.returningUnit = returning > 0 ? unit : 0;
        trigger.on = on;
        trigger.enabled = true;
        // Stored triggers carry socket number -1, the same value the callers of
        // openDeviceGeolocation pass for a device without sockets.
        trigger.socketNumber = -1;
        trigger.insert();
        return trigger;
    }

    /**
     * Stores home on the local device row, as setHome does through the screens, and returns that
     * row, whose rowId the triggers point at.
     */
    private static Device2 atHome(ApiServer.Item item) {
        Device2 device = DeviceDao.getDeviceByDeviceId(item.id);
        device.latitude = HOME_LAT;
        device.longitude = HOME_LON;
        device.saveToDatabase();
        return device;
    }

    @Test
    public void kettleSwitchedOffOneKilometreFromHome() {
        // Starts on, so the trigger has something to switch off.
        kettle.put("power_state", 1);
        launch();
        Activity settings = setHome(openDeviceGeolocation(kettle, -1));
        Device2 device = DeviceDao.getDeviceByDeviceId(kettle.id);
        // Setting home wrote the fix's latitude onto the local device row.
        assertEquals(HOME_LAT, device.latitude, 1e-9);

        GroupsTest.clickAction(runner, settings, "Add trigger");
        Activity trigger = runner.next();
        assertEquals(TriggerNew.class, trigger.getClass());
        // lyTrigger2 opens the leaving controls; groupSwitchedOnWhenComingHome uses lyTrigger for
        // returning.
        trigger.findViewById(R.id.lyTrigger2).performClick();
        // The unit goes before the distance: choosing Meters alone gives 200, as
        // metresStartAtTwoHundred shows, so 500 is typed afterwards.
        pick(trigger, R.id.unitsLeaving, "Meters");
        pick(trigger, R.id.distanceLeaving, "500");
        GroupsTest.clickAction(runner, trigger, "Done");
        List<Trigger> triggers = Trigger.listAll();
        assertEquals(1, triggers.size());
        assertEquals("Leaving 500 Meters", triggers.get(0).getDescription());
        // The trigger references the local row id, not the server item's id.
        assertEquals(device.rowId, triggers.get(0).deviceId);

        // 1000 m north is past the 500 m leaving distance, so the kettle is switched off on the
        // server.
        alarmWithFix(fix(1000));
        assertEquals(0, kettle.get("power_state"));
        assertEquals("Your device Kettle has been switched off",
                switchNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void metresStartAtTwoHundred() {
        launch();
        Activity settings = setHome(openDeviceGeolocation(kettle, -1));
        GroupsTest.clickAction(runner, settings, "Add trigger");
        Activity trigger = runner.next();
        trigger.findViewById(R.id.lyTrigger2).performClick();
        pick(trigger, R.id.unitsLeaving, "Meters");
        // No distance is typed, so the stored trigger holds what Meters alone gives.
        GroupsTest.clickAction(runner, trigger, "Done");

        // Reopening the device's geolocation row lists the stored trigger.
        ListView list = openDeviceGeolocation(kettle, -1).findViewById(R.id.listTriggers);
        assertEquals(List.of("Leaving 200 Meters"), GroupsTest.rows(list, R.id.geoText));
    }

    @Test
    public void groupSwitchedOnWhenComingHome() {
        launch();
        Group group = GroupsTest.openGroup(runner, "Home");
        GroupsTest.clickText(group, "Geolocation");
        Activity settings = setHome(runner.next());
        GroupsTest.clickAction(runner, settings, "Add trigger");
        Activity trigger = runner.next();
        trigger.findViewById(R.id.lyTrigger).performClick();
        pick(trigger, R.id.unitsReturning, "Kilometres");
        trigger.findViewById(R.id.returningButton).performClick();
        GroupsTest.clickAction(runner, trigger, "Done");
        // Choosing Kilometres alone gives a distance of 1.
        assertEquals("Returning 1 Kilometres", Trigger.listAll().get(0).getDescription());

        // 300 m north is inside the 1 km returning distance, so both members of Home are switched
        // on.
        alarmWithFix(fix(300));
        assertEquals(1, kettle.get("power_state"));
        assertEquals(1, strip.get("power_state"));
        assertEquals("Your group Home has been switched on",
                switchNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void socketTriggerSwitchesOnlyItsSocket() {
        // All three sockets start on, so only power_state_2 changing shows that the trigger
        // reaches its socket alone.
        strip.put("power_state", 1).put("power_state_2", 1).put("power_state_3", 1);
        launch();
        Activity settings = setHome(openDeviceGeolocation(strip, 2));
        GroupsTest.clickAction(runner, settings, "Add trigger");
        Activity trigger = runner.next();
        trigger.findViewById(R.id.lyTrigger2).performClick();
        pick(trigger, R.id.unitsLeaving, "Kilometres");
        GroupsTest.clickAction(runner, trigger, "Done");
        // The trigger made from socket 2's row stores that socket number.
        assertEquals(2, Trigger.listAll().get(0).socketNumber);

        // 2000 m north is past the leaving distance; power_state and power_state_3 must stay on.
        alarmWithFix(fix(2000));
        assertEquals(0, strip.get("power_state_2"));
        assertEquals(1, strip.get("power_state_3"));
        assertEquals(1, strip.get("power_state"));
        assertEquals("Your device Desk (Socket 2) has been switched off",
                switchNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void fixNearHomeLeavesTheKettleOn() {
        kettle.put("power_state", 1);
        launch();
        // Kettle at home with a 500 m leaving trigger, set up without the screens.
        storedTrigger(atHome(kettle).rowId, 0, 500, 0, 2, false);

        // 200 m is inside the 500 m distance, so nothing switches and no notification is posted.
        alarmWithFix(fix(200));
        assertEquals(1, kettle.get("power_state"));
        assertNull(switchNotification());
    }

    @Test
    public void editTrigger() {
        launch();
        Trigger stored = storedTrigger(atHome(kettle).rowId, 0, 500, 0, 2, false);
        // Home is already stored, so the device row opens GeolocationSettings directly, not the
        // intro that setHome expects.
        Activity settings = openDeviceGeolocation(kettle, -1);
        assertEquals(GeolocationSettings.class, settings.getClass());
        ListView list = settings.findViewById(R.id.listTriggers);
        View row = GroupsTest.row(list, R.id.geoText, "Leaving 500 Meters");
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Activity edit = runner.next();
        assertEquals(TriggerEdit.class, edit.getClass());

        // Units then distance, as in kettleSwitchedOffOneKilometreFromHome; leavingButton flips
        // the stored on flag from false, which saved.on checks.
        edit.findViewById(R.id.imgArrow).performClick();
        pick(edit, R.id.unitsLeaving, "Miles");
        pick(edit, R.id.distanceLeaving, "2");
        edit.findViewById(R.id.leavingButton).performClick();
        GroupsTest.clickAction(runner, edit, "Done");

        // Looked up by the stored row id, so the edit must change that row rather than add
        // another.
        Trigger saved = Trigger.findById(stored.rowId);
        assertEquals("Leaving 2 Miles", saved.getDescription());
        assertTrue(saved.on);
    }

    @Test
    public void deleteTrigger() {
        launch();
        Device2 device = atHome(kettle);
        // Two triggers, one leaving in unit 2 and one returning in unit 1; only the returning one
        // is to remain.
        storedTrigger(device.rowId, 0, 500, 0, 2, false);
        storedTrigger(device.rowId, 0, 0, 1000, 1, true);
        Activity settings = openDeviceGeolocation(kettle, -1);
        ListView list = settings.findViewById(R.id.listTriggers);
        // The long press starts selection; Delete is then the action bar's item.
        GroupsTest.longPress(list, GroupsTest.row(list, R.id.geoText, "Leaving 500 Meters"));
        GroupsTest.clickAction(runner, settings, "Delete");

        // Both the database and the list already on screen drop the trigger, so the list refreshes
        // without reopening.
        assertEquals(List.of("Returning 1000 Feet"), descriptions());
        assertEquals(List.of("Returning 1000 Feet"), GroupsTest.rows(list, R.id.geoText));
    }

    /**
     * Trigger descriptions in the order listAll returns them.
     */
    private static List<String> descriptions() {
        List<String> texts = new ArrayList<>();
        for (Trigger trigger : Trigger.listAll()) texts.add(trigger.getDescription());
        return texts;
    }
}
