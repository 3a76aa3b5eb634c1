/*
 * Runs the groups screens under Robolectric against a local ApiServer seeded with one gateway, two
 * sockets and the group Home, checking both the server's rows and the local Group2 and Device2
 * store after each action. Its static helpers are shared with GeolocationTest and NestTest. launch
 * starts the app with a stored login and idles until synced reports that the local groups mirror
 * the server. openGroups and openGroup walk through the intro and list and return the next started
 * screen. row, rows, clickAction and clickText search views depth-first and act on the first
 * match. stopServer clears the mihome.server property after each test, including the one that
 * repoints it.
 */
package gallatro.mihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Group2;
import app.device.GroupDao;
import app.ui.MessageDialog;

import gallatro.mihome.groups.Group;
import gallatro.mihome.groups.GroupDevices;
import gallatro.mihome.groups.GroupNew;
import gallatro.mihome.groups.GroupSuccess;
import gallatro.mihome.groups.Groups;
import gallatro.mihome.groups.ManageDevices;
import gallatro.mihome.onboarding.StaticOnboardingActivity;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.ApiServer;

/** The groups intro, and make, switch, rename, change and delete a group of two sockets. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private ApiServer server;
    /**
     * Server items kept so tests can read back power_state, name and device_groups after actions
     * on screen.
     */
    private ApiServer.Item user, kettle, lamp, home;
    private AppRunner runner;

    /** Ann's account holds two sockets in the group Home; her stored login syncs them on start. */
    @Before
    public void signIn() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("mihome.server", server.baseUrl());
        user = server.addUser("ann@example.com", "secret");
        ApiServer.Item hall = server.addGateway(user, "Hall", "0a1b2c");
        kettle = server.addSubdevice(hall, "Kettle", "socket");
        lamp = server.addSubdevice(hall, "Lamp", "socket");
        // Both sockets are in Home, which gives synced two server links against Home's two local
        // devices.
        home = server.addGroup(user, "Home", kettle, lamp);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mihome.server");
    }

    private void launch() {
        runner = launch(server, user);
    }

    /** Starts the app with the user's stored login and waits until its sync has stored their devices and groups. */
    static AppRunner launch(ApiServer server, ApiServer.Item user) {
        // The login is stored before the app starts, so Splash takes the signed-in route.
        AppRunner.storeLogin(user);
        AppRunner runner = new AppRunner();
        // The loop below gives up after 100 idles without failing, leaving a missing sync to the
        // test's own asserts. Popping started activities until null then empties the queue, so the
        // next screen found there is one the test itself starts.
        runner.launch();
        // The sync goes on after Splash opens Home, partly off the main thread.
        for (int i = 0; i < 100 && !synced(server); i++) runner.idle();
        // What Home opens is the Dashboard's business, not these tests'.
        while (shadowOf(AppRunner.app()).getNextStartedActivity() != null) ;
        return runner;
    }

    /**
     * The unchecked cast is for device_groups, which the server item returns as an Object holding
     * a list.
     */
    @SuppressWarnings("unchecked")
    private static boolean synced(ApiServer server) {
        // links counts server memberships up and local ones down: with Kettle and Lamp each in
        // Home it is 1 + 1 - 2 = 0. A server subdevice not yet stored locally returns false at
        // once.
        int links = 0;
        for (ApiServer.Item device : server.table("subdevices")) {
            if (DeviceDao.getDeviceByDeviceId(device.id) == null) return false;
            links += ((List<Object>) device.get("device_groups")).size();
        }
        List<Group2> groups = GroupDao.loadAll();
        for (Group2 group : groups) links -= group.devices.size();
        // Group counts must also match, since a group without devices adds nothing to links.
        return links == 0 && groups.size() == server.table("device_groups").size();
    }

    /** The drawer's Groups item: the intro the first time, then the list. */
    static Groups openGroups(AppRunner runner) {
        // Started directly with destination Groups rather than through the drawer; the intro's
        // button then opens the list.
        Activity intro = runner.start(new Intent(AppRunner.app(), StaticOnboardingActivity.class)
                .putExtra("intentDestination", "Groups"));
        intro.findViewById(R.id.static_onb_btn).performClick();
        return (Groups) runner.next();
    }

    static Group openGroup(AppRunner runner, String name) {
        ListView list = openGroups(runner).findViewById(R.id.listGroups);
        View row = row(list, R.id.deviceName, name);
        int position = list.getPositionForView(row);
        // performItemClick with the row's position and adapter id reaches the list's item listener
        // the way a tap does.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return (Group) runner.next();
    }

    static View row(ListView list, int textId, String text) {
        // populateItems builds the adapter's rows so getChildAt finds them; the first row whose
        // text equals exactly wins.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // Fails the calling test, naming the missing text.
        throw new AssertionError(text + " is not listed");
    }

    static List<String> rows(ListView list, int textId) {
        // Texts come back in list order, which the tests compare against.
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static void longPress(ListView list, View row) {
        int position = list.getPositionForView(row);
        // The long-click listener is called directly with the row's position and adapter id; the
        // tests then press Delete in the action mode this opens.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    }

    /** Clicks the action bar's (or action mode's) item with this title. */
    static void clickAction(AppRunner runner, Activity activity, String title) {
        // Idling first lets the menu and any action mode be built before the search; idling after
        // lets the click's requests and screen changes finish.
        runner.idle();
        View item = find(activity.getWindow().getDecorView(), title);
        if (item == null) throw new AssertionError("No action " + title);
        item.performClick();
        runner.idle();
    }

    private static View find(View view, String title) {
        // Only a shown menu item whose title matches exactly counts, so a hidden item with the
        // same title is passed over.
        if (view instanceof ActionMenuItemView && view.isShown()
                && title.equals(((ActionMenuItemView) view).getItemData().getTitle().toString())) {
            return view;
        }
        // Depth-first through the decor view; the first match found is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    private static boolean clickText(View view, String text) {
        // The first TextView in depth-first order whose text equals exactly is clicked; returning
        // true stops the search so no second view is clicked. Buttons are TextViews, so they match
        // by label too.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static String dialogMessage() {
        // The latest dialog must be a MessageDialog, or the cast fails.
        return ((MessageDialog) ShadowDialog.getLatestDialog()).message;
    }

    private ApiServer.Item serverGroup(String name) {
        // Linear search by name; null when the server has no such group, which the delete tests
        // check.
        for (ApiServer.Item group : server.table("device_groups")) {
            if (name.equals(group.get("name"))) return group;
        }
        return null;
    }

    private static Group2 localGroup(String name) {
        // Same search over the local store; null once the group is gone.
        for (Group2 group : GroupDao.loadAll()) {
            if (group.name.equals(name)) return group;
        }
        return null;
    }

    private static List<String> names(Group2 group) {
        List<String> names = new ArrayList<>();
        for (Device2 device : group.devices) names.add(device.name);
        return names;
    }

    @Test
    public void createGroupAndChooseItsDevices() {
        launch();
        Groups groups = openGroups(runner);
        clickAction(runner, groups, "Add group");
        Activity naming = runner.next();
        assertEquals(GroupNew.class, naming.getClass());
        ((EditText) naming.findViewById(R.id.editGroup)).setText("Kitchen");
        clickAction(runner, naming, "Done");
        ApiServer.Item kitchen = serverGroup("Kitchen");
        // Done creates the group on the server at once, owned by the signed-in user, before any
        // device is chosen.
        assertEquals(user.id, kitchen.owner);

        Activity choose = runner.next();
        assertEquals(GroupDevices.class, choose.getClass());
        ListView devices = choose.findViewById(R.id.listDevices);
        row(devices, R.id.deviceName, "Kettle").findViewById(R.id.add).performClick();
        row(devices, R.id.deviceName, "Lamp").findViewById(R.id.add).performClick();
        clickAction(runner, choose, "Save");
        // Each socket keeps Home and gains Kitchen, in that order.
        assertEquals(List.of(Map.of("id", home.id), Map.of("id", kitchen.id)), kettle.get("device_groups"));
        assertEquals(List.of(Map.of("id", home.id), Map.of("id", kitchen.id)), lamp.get("device_groups"));
        assertEquals(List.of("Kettle", "Lamp"), names(localGroup("Kitchen")));

        Activity success = runner.next();
        assertEquals(GroupSuccess.class, success.getClass());
        clickText(success, "Done");
        Activity list = runner.next();
        assertEquals(Groups.class, list.getClass());
        // After GroupSuccess, the list shows the new group after Home.
        assertEquals(List.of("Home", "Kitchen"), rows(list.findViewById(R.id.listGroups), R.id.deviceName));
    }

    @Test
    public void switchGroupOnFromTheListAndOffOnItsScreen() {
        launch();
        ListView list = openGroups(runner).findViewById(R.id.listGroups);
        View row = row(list, R.id.deviceName, "Home");
        // The row's anc_img5 control switches the whole group, without opening it.
        row.findViewById(R.id.anc_img5).performClick();
        runner.idle();
        assertEquals(1, kettle.get("power_state"));
        assertEquals(1, lamp.get("power_state"));

        int position = list.getPositionForView(row);
        // The same row then opens the group's own screen.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Group group = (Group) runner.next();
        group.findViewById(R.id.offButton).performClick();
        runner.idle();
        assertEquals(0, kettle.get("power_state"));
        assertEquals(0, lamp.get("power_state"));
    }

    @Test
    public void renameGroup() {
        launch();
        Group group = openGroup(runner, "Home");
        clickText(group, "Rename group");
        Activity naming = runner.next();
        assertEquals(GroupNew.class, naming.getClass());
        EditText name = naming.findViewById(R.id.editGroup);
        // The naming screen is reused for renaming and starts with the current name.
        assertEquals("Home", name.getText().toString());
        name.setText("Living room");
        clickAction(runner, naming, "Done");

        assertEquals("Living room", home.get("name"));
        // Renaming leaves the membership untouched.
        assertEquals(List.of(Map.of("id", home.id)), kettle.get("device_groups"));
        assertEquals("Living room", Group2.findByGroupId(home.id).name);
        assertTrue(naming.isFinishing());
    }

    @Test
    public void manageDevicesTakesOneOut() {
        launch();
        Group group = openGroup(runner, "Home");
        clickText(group, "Manage devices");
        Activity manage = runner.next();
        assertEquals(ManageDevices.class, manage.getClass());
        assertTrue(AppRunner.texts(manage).containsAll(List.of("Kettle", "Lamp")));

        clickAction(runner, manage, "Edit");
        Activity choose = runner.next();
        // The tick takes Lamp out, where the add control put devices in during creation.
        row(choose.findViewById(R.id.listDevices), R.id.deviceName, "Lamp").findViewById(R.id.tick).performClick();
        clickAction(runner, choose, "Save");

        // The server drops Lamp's membership while Kettle keeps Home.
        assertEquals(List.of(), lamp.get("device_groups"));
        assertEquals(List.of(Map.of("id", home.id)), kettle.get("device_groups"));
        assertEquals(List.of("Kettle"), names(localGroup("Home")));
        assertTrue(choose.isFinishing());
        // Saving here only finishes the chooser and starts no further screen.
        assertNull(runner.next());
    }

    @Test
    public void deleteGroupFromTheList() {
        // Kitchen is a second group holding only the kettle, so deleting it still leaves every
        // device in a group.
        server.addGroup(user, "Kitchen", kettle);
        launch();
        Groups groups = openGroups(runner);
        ListView list = groups.findViewById(R.id.listGroups);
        longPress(list, row(list, R.id.deviceName, "Kitchen"));
        clickAction(runner, groups, "Delete");

        assertNull(serverGroup("Kitchen"));
        assertEquals(List.of(Map.of("id", home.id)), kettle.get("device_groups"));
        assertNull(localGroup("Kitchen"));
        // The list on screen updates in place.
        assertEquals(List.of("Home"), rows(list, R.id.deviceName));
    }

    @Test
    public void deleteRefusedWhileADeviceWouldBeInNoGroup() {
        // The lamp is only in Garden, and the server keeps each device in at least one group.
        ApiServer.Item garden = server.addGroup(user, "Garden");
        // A fresh ArrayList rather than List.of, so the membership list is not unmodifiable; the
        // lamp leaves Home and is left in Garden only.
        lamp.put("device_groups", new ArrayList<>(List.of(Map.of("id", garden.id))));
        launch();
        Groups groups = openGroups(runner);
        ListView list = groups.findViewById(R.id.listGroups);
        longPress(list, row(list, R.id.deviceName, "Garden"));
        clickAction(runner, groups, "Delete");

        assertEquals("All devices must belong at least to one group.", dialogMessage());
        assertEquals("Garden", serverGroup("Garden").get("name"));
        // Garden stays on the server and in the list, after Home.
        assertEquals(List.of("Home", "Garden"), rows(list, R.id.deviceName));
    }

    @Test
    public void lastGroupIsKept() {
        launch();
        Groups groups = openGroups(runner);
        ListView list = groups.findViewById(R.id.listGroups);
        // Home is Ann's only group in this test.
        longPress(list, row(list, R.id.deviceName, "Home"));
        clickAction(runner, groups, "Delete");

        assertEquals("You need to have at least one group", dialogMessage());
        assertEquals("Home", serverGroup("Home").get("name"));
    }

    @Test
    public void switchWithTheServerDownShowsTheError() {
        launch();
        Group group = openGroup(runner, "Home");
        // The address is changed only after launch; the switch request then goes to a loopback
        // port that this test does not serve and fails, while the seeded server keeps power_state
        // at 0.
        System.setProperty("mihome.server", "http://127.0.0.1:1");
        group.findViewById(R.id.onButton).performClick();
        runner.idle();

        assertEquals(group.getString(R.string.server_error), dialogMessage());
        assertEquals(0, kettle.get("power_state"));
    }
}
