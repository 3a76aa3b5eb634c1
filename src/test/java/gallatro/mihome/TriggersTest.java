/*
 * Tests the IF/THEN trigger list and its editor against a local ApiServer holding a socket, a
 * clicker, a motion sensor, a radiator valve, a dimmer and a house device under one gateway. Setup
 * logs in, lets the splash sync the devices into the local database, then drops every screen it
 * started, so each test opens the trigger list directly with the extras the device screen would
 * pass. The editor is an expandable list whose groups 0, 1 and 2 hold the action, the triggering
 * device and the event; the helpers expand a group and then drag its number picker, move its
 * slider or type into its field. Done and Delete go through the options menu, and each test checks
 * the "general_purpose_triggers" table and the list's texts after the editor's result comes back.
 */
package gallatro.mihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.device.DeviceDao;

import gallatro.mihome.device.GeneralPurposeTrigger.GeneralPurposeTriggerAdd;
import gallatro.mihome.device.GeneralPurposeTrigger.GeneralPurposeTriggersList;

import net.simonvt.numberpicker.NumberPicker;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.ApiServer;

/**
 * General-purpose triggers (IF an event on one device THEN an action on another) and the
 * clicker buttons' lists, with the value rules the editor enforces.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggersTest {

    private ApiServer server;
    private ApiServer.Item user, lamp, clicker, sensor, radiator, dimmer, house;
    private AppRunner runner;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("mihome.server", server.baseUrl());
        user = server.addUser("ann@example.com", "secret");
        ApiServer.Item hall = server.addGateway(user, "Hall", "0a1b2c");
        lamp = server.addSubdevice(hall, "Lamp", "socket");
        clicker = server.addSubdevice(hall, "Clicker", "clicker");
        sensor = server.addSubdevice(hall, "Hall sensor", "motion");
        radiator = server.addSubdevice(hall, "Radiator", "etrv");
        dimmer = server.addSubdevice(hall, "Dimmer", "dimmer");
        house = server.addSubdevice(hall, "House", "house");

        // The login is stored before launch, so the splash starts as this user and syncs the
        // gateway's devices.
        AppRunner.storeLogin(user);
        runner = new AppRunner();
        runner.launch();
        // Splash syncs the devices (stored off the main thread); the screens it opens next are not
        // part of these jobs.
        for (int i = 0; i < 50 && DeviceDao.getAllDevices().size() + DeviceDao.getActiveDevices().size() < 7; i++) runner.idle();
        while (shadowOf(AppRunner.app()).getNextStartedActivity() != null) ;
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mihome.server");
    }

    /** The list as the device screen's trigger row opens it (Device.onCLickTriggers). */
    private Activity openList(ApiServer.Item device, String clickerType) {
        // clickerType is empty for every device but the clicker, where it names the button event
        // whose triggers are listed; deviceDBId is the device's local row id, found by its server
        // id, so the sync above must have stored it.
        return runner.start(new Intent(AppRunner.app(), GeneralPurposeTriggersList.class)
                .putExtra("deviceType", (String) device.get("device_type"))
                .putExtra("deviceId", (int) device.id)
                .putExtra("deviceDBId", DeviceDao.getDeviceByDeviceId(device.id).rowId)
                .putExtra("clickerType", clickerType));
    }

    private static void choose(Activity activity, String title) {
        Menu menu = AccountTest.menu(activity);
        // Matches items by their visible title and calls onOptionsItemSelected directly, so an
        // item runs even when it sits in the overflow; a title with no item fails the test.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Add trigger on the list, then the editor it opens. */
    private Activity addTrigger(Activity list) {
        choose(list, list.getString(R.string.add_trigger));
        Activity editor = runner.next();
        assertEquals(GeneralPurposeTriggerAdd.class, editor.getClass());
        return editor;
    }

    /** Lets the window lay out its views, as a frame would. */
    private void layout(Activity activity) {
        runner.idle();
        View decor = activity.getWindow().getDecorView();
        // A 1600-pixel height leaves room for every group header and the one open row.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
    }

    /** Taps the editor's group header (0 action, 1 device, 2 event) and returns its open row. */
    private View open(Activity editor, int group) {
        ExpandableListView list = editor.findViewById(R.id.triggerList);
        layout(editor);
        // A header's flat position shifts as other groups open, so it is read fresh after each
        // layout.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(list.getChildAt(position), position, group);
        return row(editor, group);
    }

    /** The open row under the group header, as it is drawn now. */
    private View row(Activity editor, int group) {
        ExpandableListView list = editor.findViewById(R.id.triggerList);
        layout(editor);
        // Layout runs again first, because expanding the group adds this child row only on the
        // next pass; child 0 is the only row each group shows.
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)));
    }

    /** Drags the row's picker up by that many entries, as a finger would, and lets go. */
    private void scroll(View row, int entries) {
        NumberPicker picker = row.findViewById(R.id.nrPicker);
        // The drag starts at the picker's centre.
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
        // One pixel past the touch slop makes the first move count as a drag and not a tap.
        float y1 = y - ViewConfiguration.get(picker.getContext()).getScaledTouchSlop() - 1;
        // One entry is taken as a third of the picker's height, so on a 300-pixel picker a scroll
        // of 1 moves a further 100 pixels up.
        float y2 = y1 - entries * picker.getHeight() / 3f;
        // Down, two moves and up, at rising event times, make one full gesture; the idle after it
        // lets the picker settle on its new entry.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, x, y1, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_MOVE, x, y2, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, x, y2, 0));
        runner.idle();
    }

    /** Types into the row's number field and presses the keyboard's Done. */
    private void type(View row, String text) {
        EditText field = row.findViewById(R.id.plain_text_input);
        field.setText(text);
        // Done is sent through onEditorAction, as the keyboard would, so the field's value check
        // runs.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runner.idle();
    }

    private void done(Activity editor) {
        choose(editor, editor.getString(R.string.done));
        runner.idle();
        // A trigger that saves closes the editor, so finishing is the sign that Done went through.
        assertTrue(editor.isFinishing());
    }

    private List<ApiServer.Item> rules() {
        return server.table("general_purpose_triggers");
    }

    private List<String> texts(Activity activity) {
        // Laid out first so the list's rows exist before their texts are collected.
        layout(activity);
        return AppRunner.texts(activity);
    }

    @Test
    public void motionSensorSwitchesTheLampOn() {
        Activity list = openList(lamp, "");
        assertTrue(texts(list).contains(list.getString(R.string.no_triggers)));

        Activity editor = addTrigger(list);
        // One entry down the device picker selects the Hall sensor; the action and event groups
        // are never touched, yet show Turn On and Detects motion.
        scroll(open(editor, 1), 1);
        assertTrue(texts(editor).containsAll(List.of("Turn On", "When Hall sensor", "Detects motion")));
        done(editor);

        assertEquals(1, rules().size());
        ApiServer.Item rule = rules().get(0);
        // The target is the lamp the list was opened for, and the triggering device is the sensor
        // picked in the editor.
        assertEquals(lamp.id, rule.get("target_subdevice_id"));
        assertEquals(sensor.id, rule.get("triggering_subdevice_id"));
        assertEquals("motion_started", rule.get("event"));
        assertEquals("power_on", rule.get("target_action"));

        // Returning the editor's result makes the list show the new rule.
        runner.returnResult(list, editor);
        assertTrue(texts(list).containsAll(List.of("Turn On", "When Hall sensor", "Detects motion")));
    }

    @Test
    public void editingTheTriggerChangesItsAction() {
        // The rule exists on the server before the list opens, so the list has to load it from
        // there.
        ApiServer.Item rule = server.addGeneralPurposeTrigger(user, sensor, "motion_started", null, lamp, "power_on", null, -1, -1);
        Activity list = openList(lamp, "");
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, rule.id);
        Activity editor = runner.next();

        // One entry down the action picker turns Turn On into Turn Off, saved as power_off, while
        // the triggering device stays the sensor.
        scroll(open(editor, 0), 1);
        done(editor);
        assertEquals("power_off", rule.get("target_action"));
        assertEquals(sensor.id, rule.get("triggering_subdevice_id"));

        runner.returnResult(list, editor);
        assertTrue(texts(list).containsAll(List.of("Turn Off", "When Hall sensor")));
    }

    @Test
    public void triggerWithAnEmptyEventValueOpensInTheEditor() {
        // A motion event carries no value; the server may keep it as empty text.
        server.addGeneralPurposeTrigger(user, sensor, "motion_started", "", lamp, "power_on", null, -1, -1);
        Activity list = openList(lamp, "");
        assertTrue(texts(list).contains("Detects motion"));
        ListView rows = list.findViewById(R.id.listView);
        // This time a real row view and its adapter id are passed, as a finger tap would give.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));

        Activity editor = runner.next();
        assertEquals(GeneralPurposeTriggerAdd.class, editor.getClass());
        assertTrue(texts(editor).containsAll(List.of("Turn On", "When Hall sensor", "Detects motion")));
    }

    @Test
    public void deletingTheTriggerEmptiesTheList() {
        ApiServer.Item rule = server.addGeneralPurposeTrigger(user, sensor, "motion_started", null, lamp, "power_on", null, -1, -1);
        Activity list = openList(lamp, "");
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, rule.id);
        Activity editor = runner.next();

        // Delete removes the rule on the server and closes the editor; once its result returns,
        // the list shows the no-triggers text again.
        choose(editor, editor.getString(R.string.action_delete));
        runner.idle();
        assertTrue(editor.isFinishing());
        assertTrue(rules().isEmpty());

        runner.returnResult(list, editor);
        assertTrue(texts(list).contains(list.getString(R.string.no_triggers)));
    }

    @Test
    public void clickerButtonListsItsOwnTriggers() {
        server.addGeneralPurposeTrigger(user, clicker, "click", null, lamp, "power_on", null, -1, -1);
        server.addGeneralPurposeTrigger(user, clicker, "double_click", null, lamp, "power_off", null, -1, -1);

        // Opened for double_click, the list shows only the second rule, "Set Lamp" "To Off", and
        // never the click rule's "To On".
        Activity list = openList(clicker, "double_click");
        List<String> texts = texts(list);
        assertTrue(texts.containsAll(List.of("Set Lamp", "To Off")));
        assertTrue(!texts.contains("To On"));

        Activity editor = addTrigger(list);
        // Saved with nothing changed, the new rule takes the clicker's event from the list; it is
        // index 2 because two rules already existed.
        done(editor);
        assertEquals("double_click", rules().get(2).get("event"));
    }

    @Test
    public void radiatorTemperatureIsSetInWholeDegrees() {
        Activity editor = addTrigger(openList(radiator, ""));
        SeekBar slider = open(editor, 0).findViewById(R.id.seekTemperature);
        // Steps are half degrees from 11.5; a valve takes whole degrees, so 13.5 is set as 13.
        slider.setProgress(4);
        done(editor);
        // The saved value is 13.0 as a double.
        assertEquals(13.0, rules().get(0).get("target_action_value"));
    }

    @Test
    public void dimmerLevelSnapsToItsSteps() {
        Activity editor = addTrigger(openList(dimmer, ""));
        SeekBar slider = open(editor, 0).findViewById(R.id.seekbar_percentageslider);
        slider.setProgress(45);
        // Progress 45 reads back as 40, so a value between the slider's steps does not stay as
        // set.
        assertEquals(40, slider.getProgress());
        done(editor);
        assertEquals(60L, rules().get(0).get("target_action_value"));
    }

    @Test
    public void energyThresholdStaysWithinItsRange() {
        Activity editor = addTrigger(openList(lamp, ""));
        // Three entries down the device picker select a device whose events include
        // power_rises_above; the event row then takes a typed number.
        scroll(open(editor, 1), 3);
        View row = open(editor, 2);
        // 65536 is one over the limit, so a dialog names the limit and the editor stays open.
        type(row, "65536");
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.exitText2);
        assertEquals("Please insert a value below 65535", message.getText().toString());
        // The row is found again after the dialog, and 65535 is accepted and saved as a long, so
        // the limit itself is allowed.
        type(row(editor, 2), "65535");
        done(editor);
        assertEquals("power_rises_above", rules().get(0).get("event"));
        assertEquals(65535L, rules().get(0).get("event_value"));
    }
}
