/*
 * Drives the app's timer and programme screens end to end against a local ApiServer and checks
 * what reaches the server's tables. Each test seeds one user with a thermostat, a four-gang strip
 * and a socket under one gateway, launches the app logged in, then walks the screens with the
 * AppRunner: a click, an idle so queued work runs, and next() to take the screen that follows.
 * Thermostat and strip programmes are stored as rows in "timers" and "multisocket_timers", while
 * the plain socket's slot is stored as fields on the device item itself. List rows are read only
 * after a forced layout, because a ListView creates its child views during layout.
 */
package gallatro.mihome;

import static gallatro.mihome.GroupsTest.clickAction;
import static gallatro.mihome.GroupsTest.dialogMessage;
import static gallatro.mihome.GroupsTest.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import app.database.DatabaseHelper;
import app.device.DeviceDao;

import gallatro.mihome.device.Device;
import gallatro.mihome.device.ProgrammeNew;
import gallatro.mihome.device.ProgrammeNewOff;
import gallatro.mihome.device.ProgrammeOnOrOff;
import gallatro.mihome.device.Programmes;
import gallatro.mihome.device.TimerEdit;
import gallatro.mihome.device.Timers;
import gallatro.mihome.onboarding.StaticOnboardingActivity;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** Timers and programmes of a thermostat, a four-gang socket and a socket's timer slots; the timers intro. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    private ApiServer server;
    private ApiServer.Item user, landing, strip, kettle;
    private AppRunner runner;

    @Before
    public void seed() throws Exception {
        server = ApiServer.start(0);
        // Set before any launch and cleared in stopServer, so no test inherits another's server
        // address.
        System.setProperty("mihome.server", server.baseUrl());
        user = server.addUser("ann@example.com", "secret");
        ApiServer.Item hall = server.addGateway(user, "Hall", "0a1b2c");
        // The thermostat starts with a target of 20.0 and a reading of 19.5, so its screen has
        // values to show.
        landing = server.addSubdevice(hall, "Landing", "thermostat").put("target_temperature", 20.0).put("last_temperature", 19.5);
        strip = server.addSubdevice(hall, "Strip", "fourgang");
        kettle = server.addSubdevice(hall, "Kettle", "socket");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mihome.server");
    }

    private void launch() {
        // Each call replaces the runner, so a second launch in one test starts again from a fresh
        // login.
        runner = AppRunner.launchLoggedIn(user);
    }

    private Device open(ApiServer.Item device) {
        return runner.openDevice(device);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        runner.idle();
    }

    /**
     * Hour and minute are set separately, in 24-hour form, as 22:00 in the off programme shows.
     */
    private static void setTime(Activity activity, int id, int hour, int minute) {
        TimePicker picker = activity.findViewById(id);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /** Lets the window lay out its views, as a frame would. */
    private void layout(Activity activity) {
        runner.idle();
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs fix the window at 480 by 2400 pixels, tall enough that the few rows these
        // tests create all get child views, so getChildAt(i) is row i.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2400);
    }

    private ListView list(Activity activity) {
        layout(activity);
        return activity.findViewById(R.id.listProgrammes);
    }

    private static String rowText(ListView list, int position, int id) {
        // Child index equals adapter position only while the list shows its first row at the top,
        // which the tall layout above keeps true.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private ApiServer.Item timer(String table, int index) {
        // The tests read index 0 as the first timer they saved and index 1 as the second.
        return server.table(table).get(index);
    }

    @Test
    public void thermostatProgrammesAreCreatedAndComeBackFromTheServer() {
        launch();
        Device screen = open(landing);
        // One tap yields two screens, Programmes and then the on-or-off chooser above it, so both
        // are taken from next() in turn.
        click(screen, R.id.lyTimer);
        Programmes programmes = (Programmes) runner.next();
        ProgrammeOnOrOff onOrOff = (ProgrammeOnOrOff) runner.next();

        click(onOrOff, R.id.lyTimerOn);
        ProgrammeNew on = (ProgrammeNew) runner.next();
        setTime(on, R.id.onHour, 7, 30);
        // Monday alone is saved as days_active 1; the next test adds Tuesday and gets 3, so each
        // day is one bit with Monday as 1 and Tuesday as 2.
        click(on, R.id.monday);
        ((SeekBar) on.findViewById(R.id.seekTemperature)).setProgress(8);
        clickAction(runner, on, on.getString(R.string.done));
        assertEquals("set_target_temperature", timer("timers", 0).get("action"));
        // Only the time of day carries meaning: the date is always 2000-01-01 and the time is
        // written with a Z suffix.
        assertEquals("2000-01-01T07:30:00.000Z", timer("timers", 0).get("run_at"));
        assertEquals(1L, timer("timers", 0).get("days_active"));
        assertEquals("20", timer("timers", 0).get("value"));
        // Handing the editor's result to the chooser finishes it, leaving Programmes on top for
        // the second add.
        runner.returnResult(onOrOff, on);
        assertTrue(onOrOff.isFinishing());

        clickAction(runner, programmes, programmes.getString(R.string.add_timer));
        click(runner.next(), R.id.lyTimerOff);
        ProgrammeNewOff off = (ProgrammeNewOff) runner.next();
        setTime(off, R.id.onHour, 22, 0);
        click(off, R.id.sunday);
        clickAction(runner, off, off.getString(R.string.done));
        assertEquals("set_operating_mode", timer("timers", 1).get("action"));
        assertEquals("2000-01-01T22:00:00.000Z", timer("timers", 1).get("run_at"));
        // An off programme is saved as set_operating_mode with value "0", and the list later shows
        // it as "Off" instead of a temperature.
        assertEquals("0", timer("timers", 1).get("value"));

        // a new login starts from what the server holds
        DatabaseHelper.getDatabase().delete("timers", null, null);
        launch();
        click(open(landing), R.id.lyTimer);
        ListView list = list(runner.next());
        assertEquals(2, list.getCount());
        assertEquals("07:30", rowText(list, 0, R.id.hourText));
        assertEquals("20 °C", rowText(list, 0, R.id.temperatureText));
        assertEquals("Off", rowText(list, 1, R.id.temperatureText));
    }

    @Test
    public void aProgrammeIsEditedAndDeleted() {
        server.addTimer(landing, "set_target_temperature", "2000-01-01T07:30:00.000Z", 1, "20");
        launch();
        click(open(landing), R.id.lyTimer);
        Programmes programmes = (Programmes) runner.next();
        ListView list = list(programmes);

        // Tapping a saved row opens ProgrammeNew already filled with that programme's temperature.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ProgrammeNew edit = (ProgrammeNew) runner.next();
        assertEquals("20 °C", ((TextView) edit.findViewById(R.id.valueTemperature)).getText().toString());
        click(edit, R.id.tuesday);
        clickAction(runner, edit, edit.getString(R.string.done));
        // Tuesday added to Monday gives 1 + 2 = 3, and the temperature value stays "20".
        assertEquals(3L, timer("timers", 0).get("days_active"));
        assertEquals("20", timer("timers", 0).get("value"));

        // A long press selects the row so the delete action applies to it; the toast then counts
        // the programmes deleted.
        longPress(list, list.getChildAt(0));
        clickAction(runner, programmes, programmes.getString(R.string.action_delete));
        assertTrue(server.table("timers").isEmpty());
        assertEquals("1 programme deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProgrammeNeedsADay() {
        launch();
        click(open(landing), R.id.lyTimer);
        runner.next();
        click(runner.next(), R.id.lyTimerOn);
        ProgrammeNew on = (ProgrammeNew) runner.next();
        clickAction(runner, on, on.getString(R.string.done));
        // With no day ticked, Done shows a dialog and nothing is sent to the server.
        assertEquals("Please select at least one day", dialogMessage());
        assertTrue(server.table("timers").isEmpty());
    }

    @Test
    public void backFromTheFirstProgrammeClosesTheEmptyProgrammes() {
        launch();
        click(open(landing), R.id.lyTimer);
        // Programmes is built as a controller from the started intent, not taken from next(), so
        // the test can stop and restart it around the chooser as Android would.
        ActivityController<Programmes> programmes = Robolectric.buildActivity(Programmes.class,
                shadowOf(AppRunner.app()).getNextStartedActivity()).setup();
        runner.idle();
        ProgrammeOnOrOff onOrOff = (ProgrammeOnOrOff) runner.next();
        programmes.pause().stop();

        // Back on the chooser returns a result with no programme made, which Programmes sees once
        // it is restarted below.
        onOrOff.onBackPressed();
        runner.returnResult(programmes.get(), onOrOff);
        programmes.restart().start().resume();
        runner.idle();
        // With still no programmes, Programmes finishes itself and starts no other screen.
        assertTrue(programmes.get().isFinishing());
        assertNull(runner.next());
    }

    @Test
    public void aFourGangSocketsTimerIsCreatedAndDeleted() {
        launch();
        Device screen = open(strip);
        ExpandableListView sockets = screen.findViewById(R.id.expandablelistview_fourgang);
        // The flat position of group 1, child 1 is worked out before layout; the timer made from
        // that row is saved with socket_number 2.
        int row = sockets.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        layout(screen);
        sockets.performItemClick(sockets.getChildAt(row), row, 0);
        runner.idle();
        // The first screen after the tap is skipped and the second is the on-programme editor.
        runner.next();
        ProgrammeNew on = (ProgrammeNew) runner.next();
        setTime(on, R.id.onHour, 6, 45);
        click(on, R.id.friday);
        clickAction(runner, on, on.getString(R.string.done));
        ApiServer.Item created = timer("multisocket_timers", 0);
        assertEquals("power_on", created.get("action"));
        assertEquals(2L, created.get("socket_number"));

        layout(screen);
        // Tapping the same row again now opens the list showing the saved timer, which is then
        // long-pressed and deleted.
        sockets.performItemClick(sockets.getChildAt(row), row, 0);
        Programmes programmes = (Programmes) runner.next();
        ListView list = list(programmes);
        longPress(list, list.getChildAt(0));
        clickAction(runner, programmes, programmes.getString(R.string.action_delete));
        assertTrue(server.table("multisocket_timers").isEmpty());
    }

    @Test
    public void aSocketsTimerSlotIsSetAfterTheIntro() {
        launch();
        click(open(kettle), R.id.lyTimer);
        // The socket's timer row opens an intro screen first, and its button leads on to Timers.
        StaticOnboardingActivity intro = (StaticOnboardingActivity) runner.next();
        click(intro, R.id.static_onb_btn);
        Timers timers = (Timers) runner.next();

        clickAction(runner, timers, timers.getString(R.string.add_timer));
        TimerEdit edit = (TimerEdit) runner.next();
        setTime(edit, R.id.onHour, 7, 30);
        click(edit, R.id.monday);
        clickAction(runner, edit, edit.getString(R.string.done));
        // A socket's slot is saved on the kettle item itself as timer1 fields: enabled, the ticked
        // day and the on time.
        assertEquals(true, kettle.get("timer1_enabled"));
        assertEquals(true, kettle.get("timer1_monday"));
        // Only "T07:30:" is matched, so the date and the seconds of the stored time are left
        // unchecked.
        assertTrue(((String) kettle.get("timer1_on_time")).contains("T07:30:"));

        launch();
        click(open(kettle), R.id.lyTimer);
        ListView list = list(runner.next());
        // After a fresh login the slot reads back from the server as the short day name followed
        // by the time.
        assertEquals("Mon 07:30", rowText(list, 0, R.id.timersText));
    }
}
