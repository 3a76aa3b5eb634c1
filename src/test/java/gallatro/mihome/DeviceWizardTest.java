/*
 * Drives the add-device wizard from start to finish under Robolectric, against a local ApiServer.
 * Most tests sync the gateways, tap a tile in DeviceStep1, pick the gateway in Gateways and then
 * walk the chain's screens by button text until they name the device. The helpers share the
 * server, the signed-in user's single gateway and an AppRunner that starts activities, runs queued
 * work and hands back the next screen opened. name checks each result three ways: the Dashboard
 * text, the server's subdevices row and the DeviceDao record. Other tests cover renaming one
 * socket, the inactive-gateway toast, disabled tiles and a create error.
 */
package gallatro.mihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.GatewayDao;

import gallatro.mihome.setup_device.DeviceAddPairSide;
import gallatro.mihome.setup_device.DeviceNew;
import gallatro.mihome.setup_device.DeviceStep1;
import gallatro.mihome.setup_device.DeviceSuccess;
import gallatro.mihome.setup_device.DoubleLight.ChooseDoubleLightActivity;
import gallatro.mihome.setup_device.sensors.clicker.ClickerStep1;
import gallatro.mihome.setup_gateway.Gateways;

import network.AppPrefs;
import network.DeviceAPIService;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import java.util.Arrays;
import java.util.List;

import server.ApiServer;
import util.ChangeNotifier;

/** Each kind of chain of the add-device wizard, from DeviceStep1's tile to a named device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWizardTest {

    /**
     * The tiles in the adapter's order. tile scrolls to a type and looks it up by its index in
     * this list, so the list must follow the same order as the tiles on screen.
     */
    private static final List<String> TILES = Arrays.asList("wifiplug", "light", "socket", "legacy", "etrv", "house",
            "relay", "motion", "open", "dimmer", "thermostat", "clicker");

    private ApiServer server;
    private ApiServer.Item gateway;
    private AppRunner runner;

    @Before
    public void signIn() throws Exception {
        // The server's address goes into the mihome.server system property, which stopServer
        // clears after each test.
        server = ApiServer.start(0);
        System.setProperty("mihome.server", server.baseUrl());
        ApiServer.Item user = server.addUser("ann@example.com", "secret");
        // The one gateway that every wizard test pairs into. name checks each new device's
        // device_id against this gateway's id.
        gateway = server.addGateway(user, "Hall", "0a1b2c");
        // Puts the user's email, api key and id into the app's preferences, so every screen starts
        // signed in without going through a login screen.
        AppPrefs prefs = VolleyApplication.getHelper();
        prefs.setEmail("ann@example.com");
        prefs.setApiKey((String) user.get("api_key"));
        prefs.setUserId(user.id);
        runner = new AppRunner();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mihome.server");
    }

    /** The gateways sync the app runs after login. */
    private void syncGateways() {
        sync("COMMAND_GET_GATEWAY_LIST");
    }

    /**
     * Starts DeviceAPIService with the command and a ChangeNotifier receiver. It then idles the
     * runner so the queued work runs before the test reads the synced data.
     */
    private void sync(String command) {
        AppRunner.app().startService(new Intent(AppRunner.app(), DeviceAPIService.class)
                .putExtra("receiver", new ChangeNotifier(new Handler())).putExtra("command", command));
        runner.idle();
    }

    /** The type's tile as the window lays it out: shown, with a size a finger can hit. */
    private View tile(Activity step1, String type) {
        RecyclerView tiles = step1.findViewById(R.id.deviceRecyclerView);
        // Scrolling first asks the RecyclerView to bind a holder at this position. Without it,
        // findViewHolderForAdapterPosition can return null for a tile that is off screen.
        tiles.scrollToPosition(TILES.indexOf(type));
        View decor = step1.getWindow().getDecorView();
        // A fixed 480 by 800 measure and layout of the decor applies the pending scroll and gives
        // each tile a real size for the assertion below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        View tile = tiles.findViewHolderForAdapterPosition(TILES.indexOf(type)).itemView;
        // The type is used as the failure message, so a hidden or zero-sized tile names itself in
        // the failure.
        assertTrue(type, tile.isShown() && tile.getWidth() > 0 && tile.getHeight() > 0);
        return tile;
    }

    /** Dashboard's Add devices, the tile, then the gateway in the picker: the chain's first screen. */
    private Activity openTile(String type) {
        // Each call starts a fresh DeviceStep1, so a test that adds two devices goes through the
        // whole chain twice.
        Activity step1 = runner.start(new Intent(AppRunner.app(), DeviceStep1.class));
        tile(step1, type).performClick();
        Activity picker = runner.next();
        assertEquals(Gateways.class, picker.getClass());
        ListView rows = picker.findViewById(R.id.listGroups);
        // Picks row 0, the single gateway from signIn, then clicks menu item 92. The screen opened
        // after the picker is the chain's first step.
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        shadowOf(picker).clickMenuItem(92);
        return runner.next();
    }

    /**
     * Depth-first search of the view tree for a shown Button whose text equals the given text
     * exactly. It returns the first match or null, so press throws a NullPointerException when no
     * such button is shown.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.isShown()) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the button with this text and returns the screen the app opens. */
    private Activity press(Activity activity, String text) {
        // Idling before next lets the click's posted work run, so the screen that work starts
        // exists. next can be null when nothing new opened, which createErrorIsShownAndSetupStops
        // relies on.
        button(activity.getWindow().getDecorView(), text).performClick();
        runner.idle();
        return runner.next();
    }

    /** Types the name in DeviceNew, Done, then DeviceSuccess's Done: the device list shows it. */
    private void name(Activity deviceNew, String name, String type) {
        assertEquals(DeviceNew.class, deviceNew.getClass());
        ((EditText) deviceNew.findViewById(R.id.editDevice)).setText(name);
        // Clicks menu item 96 after setting the text, then idles so the save request is answered
        // before DeviceSuccess is looked for.
        shadowOf(deviceNew).clickMenuItem(96);
        runner.idle();
        Activity success = runner.next();
        assertEquals(DeviceSuccess.class, success.getClass());
        Activity dashboard = press(success, "Done");
        assertEquals(Dashboard.class, dashboard.getClass());
        assertTrue(AppRunner.texts(dashboard).toString(), AppRunner.texts(dashboard).contains(name));

        // The lookup is by label, so names must be unique within one test. The row's device_id
        // holds the gateway's id, not the subdevice's id.
        ApiServer.Item device = device(name);
        assertEquals(type, device.get("device_type"));
        assertEquals(gateway.id, device.get("device_id"));
        // DeviceDao is queried with the server row's id, so this also checks that the app stored
        // the device under that same id.
        Device2 stored = DeviceDao.getDeviceByDeviceId(device.id);
        assertEquals(name, stored.name);
        assertEquals(type, stored.deviceType);
    }

    private ApiServer.Item device(String label) {
        // Linear scan of the server's subdevices table. It returns null when no row has this
        // label.
        for (ApiServer.Item device : server.table("subdevices")) {
            if (label.equals(device.get("label"))) return device;
        }
        return null;
    }

    @Test
    public void lightSwitch() {
        syncGateways();
        Activity plugIn = press(openTile("light"), "Light Switch");
        Activity holdButton = press(plugIn, "OK");
        // There is no subdevice yet after the first OK. The row appears only after the second OK,
        // which the next assertion pins down.
        assertTrue(server.table("subdevices").isEmpty());
        Activity flashingStopped = press(holdButton, "OK");
        assertEquals(1, server.table("subdevices").size());
        name(press(flashingStopped, "Yes"), "Hall light", "light");
    }

    @Test
    public void doubleLightBothSides() {
        syncGateways();
        Activity choose = press(openTile("light"), "Double light switch");
        Activity pairSide = press(press(choose, "Add a new double switch"), "OK");
        // Adds the left side first. The second pass below finds this switch listed as dangling and
        // adds its right side.
        Activity holdButton = press(pairSide, "Left");
        name(press(press(holdButton, "OK"), "Yes"), "Stairs left", "double_light");

        choose = press(openTile("light"), "Double light switch");
        assertEquals(ChooseDoubleLightActivity.class, choose.getClass());
        ListView dangling = choose.findViewById(R.id.DanglingLights);
        assertEquals(1, dangling.getAdapter().getCount());
        // Position 0 is the only dangling switch, the one paired on its left side above.
        dangling.performItemClick(null, 0, 0);
        pairSide = runner.next();
        assertEquals(DeviceAddPairSide.class, pairSide.getClass());
        // The left side is already taken, so its button is disabled and only Right can be pressed.
        assertFalse(pairSide.findViewById(R.id.button_devicepairside_left).isEnabled());
        holdButton = press(pairSide, "Right");
        name(press(press(holdButton, "OK"), "Yes"), "Stairs right", "double_light");

        assertEquals("left", device("Stairs left").get("side"));
        assertEquals("right", device("Stairs right").get("side"));
        // Both rows carry the same container_number.
        assertEquals(device("Stairs left").get("container_number"), device("Stairs right").get("container_number"));
    }

    @Test
    public void dimmer() {
        syncGateways();
        Activity quickened = press(press(openTile("dimmer"), "OK"), "OK");
        name(press(quickened, "Yes"), "Lounge dimmer", "dimmer");
    }

    @Test
    public void thermostat() {
        syncGateways();
        Activity holdButton = press(openTile("thermostat"), "Yes");
        // The thermostat's row exists as soon as Yes is pressed on the first step, before the name
        // is set.
        assertEquals(1, server.table("subdevices").size());
        name(press(press(holdButton, "OK"), "Yes"), "Hall thermostat", "thermostat");
    }

    @Test
    public void socket() {
        syncGateways();
        Activity socketStep1 = press(openTile("socket"), "Next");
        // Right is chosen on the second screen, and two more Nexts then reach DeviceNew.
        Activity controlStep3 = press(press(socketStep1, "Right"), "Next");
        name(press(controlStep3, "Next"), "Kettle", "socket");
    }

    @Test
    public void radiatorValve() {
        syncGateways();
        Activity radiatorStep1 = press(openTile("etrv"), "Next");
        name(press(radiatorStep1, "Next"), "Bedroom", "etrv");
    }

    @Test
    public void doneWaitsForTheGatewayToReportTheDevice() {
        syncGateways();
        // Two Nexts from the valve's first step land on DeviceNew.
        Activity deviceNew = press(press(openTile("etrv"), "Next"), "Next");
        // the gateway reports the valve only a few seconds after Done
        ApiServer.Item valve = server.table("subdevices").remove(0);
        ((EditText) deviceNew.findViewById(R.id.editDevice)).setText("Bedroom");
        shadowOf(deviceNew).clickMenuItem(96);
        runner.idle();
        // The row comes back only after Done was clicked and the queue drained, so only a later
        // try by the app can find it. Five seconds of main-looper time let delayed work run.
        server.table("subdevices").add(valve);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runner.idle();
        assertEquals(DeviceSuccess.class, runner.next().getClass());
        // The label is written to the same row object that was put back into the table.
        assertEquals("Bedroom", valve.get("label"));
    }

    @Test
    public void adapterNamedOnItsFirstStep() {
        syncGateways();
        // The Control and monitor adapter needs a single Next before naming and is stored with
        // type control.
        Activity controlStep1 = press(openTile("legacy"), "Control and monitor adapter");
        name(press(controlStep1, "Next"), "Washing machine", "control");
    }

    @Test
    public void adaptersWithASecondStep() {
        syncGateways();
        // Adapter and Four-socket multiplug each take two Nexts, and they are stored as legacy and
        // fourgang.
        name(press(press(press(openTile("legacy"), "Adapter"), "Next"), "Next"), "Lamp", "legacy");
        name(press(press(press(openTile("legacy"), "Four-socket multiplug"), "Next"), "Next"), "Desk", "fourgang");
    }

    @Test
    public void houseMonitorAndRelay() {
        syncGateways();
        name(press(press(openTile("house"), "Next"), "Next"), "House", "house");
        name(press(press(openTile("relay"), "Yes"), "Next"), "Boiler", "relay");
    }

    @Test
    public void relayNoLeavesSetupUnnamed() {
        syncGateways();
        Activity relayStep1 = openTile("relay");
        // Pressing No skips naming: the app returns to Dashboard and finishes the relay step. The
        // server still holds the relay row created earlier.
        assertEquals(Dashboard.class, press(relayStep1, "No").getClass());
        assertTrue(relayStep1.isFinishing());
        assertEquals("relay", server.table("subdevices").get(0).get("device_type"));
    }

    @Test
    public void sensorsPairedOnTap() {
        syncGateways();
        name(press(press(openTile("motion"), "Next"), "Next"), "Hall motion", "motion");
        name(press(press(openTile("clicker"), "Next"), "Next"), "Bedside", "clicker");
    }

    @Test
    public void renameOneSocketOfAFourGang() {
        // The device is added on the server first. Both syncs then bring the gateway and the
        // device into the local DAOs before DeviceNew reads it.
        server.addSubdevice(gateway, "Desk", "fourgang");
        syncGateways();
        sync("COMMAND_GET_DEVICE_LIST");
        Device2 desk = DeviceDao.getDeviceByDeviceId(device("Desk").id);
        // as the device screen opens it for socket 2
        Activity rename = runner.start(new Intent(AppRunner.app(), DeviceNew.class).putExtra("deviceEntity", desk)
                .putExtra("deviceType", desk.deviceType).putExtra("example", "e.g. Kettle, Microwave").putExtra("rename", true)
                .putExtra("title", "Socket Rename").putExtra("name", "").putExtra("hint", "Enter Socket Name").putExtra("socketNumber", 2));
        ((EditText) rename.findViewById(R.id.editDevice)).setText("Printer");
        // In rename mode, Done finishes DeviceNew instead of opening DeviceSuccess. The name goes
        // to socket2_label on the server and to socket2Label locally.
        shadowOf(rename).clickMenuItem(96);
        runner.idle();
        assertTrue(rename.isFinishing());
        assertEquals("Printer", device("Desk").get("socket2_label"));
        assertEquals("Printer", DeviceDao.getDeviceByDeviceId(desk.deviceId).socket2Label);
    }

    @Test
    public void pickerRefusesTheSilentGatewayAfterTheDeviceSync() {
        ApiServer.Item user = server.findUser("ann@example.com");
        ApiServer.Item attic = server.addGateway(user, "Attic", "1d2e3f");
        // Shed's last_seen_at is two hours old, while Attic has no such field set here.
        ApiServer.Item shed = server.addGateway(user, "Shed", "4a5b6c").put("last_seen_at", Instant.now().minus(2, ChronoUnit.HOURS).toString());
        server.addSubdevice(attic, "Attic light", "light");
        server.addSubdevice(shed, "Shed light", "light");
        syncGateways();
        sync("COMMAND_GET_DEVICE_LIST");

        Activity step1 = runner.start(new Intent(AppRunner.app(), DeviceStep1.class));
        tile(step1, "light").performClick();
        Activity picker = runner.next();
        ListView rows = picker.findViewById(R.id.listGroups);
        // Taps Shed and then Attic. The picker refuses Shed with a toast, so Attic is the gateway
        // id saved in preferences.
        for (String name : new String[] {"Shed", "Attic"}) {
            View row = GroupsTest.row(rows, R.id.gateway_name_tv, name);
            rows.performItemClick(row, rows.getPositionForView(row), rows.getItemIdAtPosition(rows.getPositionForView(row)));
        }
        assertEquals("Gateway \"Shed\" is inactive", ShadowToast.getTextOfLatestToast());
        shadowOf(picker).clickMenuItem(92);
        assertEquals("Attic", GatewayDao.findById(VolleyApplication.getHelper().getGatewayId()).name);
    }

    @Test
    public void withoutAGatewayOnlyTheWifiPlugTileWorks() {
        // No syncGateways here, so the app has no gateway.
        Activity step1 = runner.start(new Intent(AppRunner.app(), DeviceStep1.class));
        for (String type : TILES) {
            View tile = tile(step1, type);
            // Only wifiplug stays clickable at full alpha; every other tile is unclickable at 0.5
            // alpha.
            assertEquals(type, type.equals("wifiplug"), tile.isClickable());
            assertEquals(type, type.equals("wifiplug") ? 1f : 0.5f, tile.getAlpha(), 0f);
        }
    }

    @Test
    public void createErrorIsShownAndSetupStops() {
        syncGateways();
        Activity clickerStep1 = openTile("clicker");
        // The gateways table is cleared after the picker step, so the server rejects the create.
        // No screen opens and the error shows in the dialog's exitText2.
        server.table("gateways").clear();
        assertNull(press(clickerStep1, "Next"));
        assertEquals(ClickerStep1.class, clickerStep1.getClass());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.exitText2);
        assertEquals("Gateway not found", message.getText().toString());
        assertTrue(server.table("subdevices").isEmpty());
    }
}
