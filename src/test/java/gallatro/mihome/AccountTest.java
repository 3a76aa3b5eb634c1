/*
 * Drives the account screens end to end under Robolectric against a local ApiServer: registering
 * through the terms screen, logging in, and the push token subscription made on login or on launch
 * with a stored login. Each test starts a fresh server, points the app at it through the
 * mihome.server system property and walks through the activities with AppRunner. It checks both
 * what the screens show and what the server stored.
 */
package gallatro.mihome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import app.device.DeviceDao;

import gallatro.mihome.setup_gateway.GatewayStep1;

import network.AppPrefs;
import network.VolleyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** Register, log in and push registration, with the field checks and the server's errors. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ApiServer server;
    private AppRunner runner;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; baseUrl then gives the address the app is
        // sent to.
        server = ApiServer.start(0);
        System.setProperty("mihome.server", server.baseUrl());
        runner = new AppRunner();
    }

    @After
    public void stopServer() {
        // The property is cleared along with the server so no later test picks up an address that
        // no longer answers.
        server.stop();
        System.clearProperty("mihome.server");
    }

    /** Opens Registration from Welcome and types the form, leaving each field as a person would. */
    private Activity fillRegistration(String email, String password, String confirm) {
        runner.start(new Intent(AppRunner.app(), Welcome.class)).findViewById(R.id.registerButton).performClick();
        Activity registration = runner.next();
        String[] values = {"Ann", "Lee", email, password, confirm};
        // ids has one entry more than values, so ids[i + 1] stays in range; moving focus to it
        // takes focus off the field just typed, and the last move lands on editElectricityUnit,
        // which is left empty.
        int[] ids = {R.id.editName, R.id.editLastName, R.id.editEmail, R.id.editPassword, R.id.editConfirmPassword,
                R.id.editElectricityUnit};
        for (int i = 0; i < values.length; i++) {
            EditText field = registration.findViewById(ids[i]);
            field.requestFocus();
            field.setText(values[i]);
            registration.findViewById(ids[i + 1]).requestFocus();
        }
        runner.idle();
        return registration;
    }

    /** The action bar's menu as the activity builds it now. */
    static Menu menu(Activity activity) {
        // A new menu is built on each call, so its items reflect the activity's state at that
        // moment rather than an earlier build.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void chooseDone(Activity activity, int id) {
        Menu menu = menu(activity);
        // Checked first because a missing item would pass null to onOptionsItemSelected instead of
        // failing with a clear message.
        assertNotNull("Done is offered", menu.findItem(id));
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    @Test
    public void registerCreatesTheAccountAndReturnsToWelcome() {
        Activity registration = fillRegistration("ann@example.com", "secret", "secret");
        chooseDone(registration, 99);
        Activity terms = runner.next();
        assertEquals(TermsAndConditions.class, terms.getClass());
        chooseDone(terms, 98);
        runner.idle();
        assertTrue(terms.isFinishing());

        // The terms screen has finished; its result goes back to Registration, after which Welcome
        // shows the created-account text.
        runner.returnResult(registration, terms);
        Activity welcome = runner.next();
        assertEquals(Welcome.class, welcome.getClass());
        assertEquals(welcome.getString(R.string.account_created),
                ((TextView) welcome.findViewById(R.id.welcomeText)).getText().toString());
        // Lee is the last name typed by fillRegistration, so the server's row shows the form's
        // values reached it.
        assertEquals("Lee", server.findUser("ann@example.com").get("last_name"));
    }

    private Activity logIn(String email, String password) {
        return logIn(runner, runner.start(new Intent(AppRunner.app(), Welcome.class)), email, password);
    }

    /** Opens Login from Welcome, types the account's e-mail and password and chooses Done. */
    static Activity logIn(AppRunner runner, Activity welcome, String email, String password) {
        welcome.findViewById(R.id.loginButton).performClick();
        Activity login = runner.next();
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        chooseDone(login, 97);
        runner.idle();
        return login;
    }

    @Test
    public void logInSyncsTheAccountAndOpensTheDashboard() {
        ApiServer.Item user = server.addUser("ann@example.com", "secret");
        server.addSubdevice(server.addGateway(user, "Hall", "0a1b2c"), "Kettle", "control");
        logIn("ann@example.com", "secret");

        // A gateway with one subdevice sends the login to the Dashboard; the subdevice is synced
        // into DeviceDao, and the stored device key matches the subscription the server recorded.
        assertEquals(Dashboard.class, runner.next().getClass());
        assertEquals("Kettle", DeviceDao.getAllDevices().get(0).name);
        assertEquals(VolleyApplication.getHelper().getDeviceKey(), server.table("subscriptions").get(0).get("device_key"));
    }

    @Test
    public void logInWithoutAGatewayOffersToAddOne() {
        server.addUser("ann@example.com", "secret");
        logIn("ann@example.com", "secret");

        // With no gateway the login leads back to Welcome instead, where the add-gateway button
        // opens GatewayStep1.
        Activity welcome = runner.next();
        assertEquals(Welcome.class, welcome.getClass());
        welcome.findViewById(R.id.addGatewayButton).performClick();
        assertEquals(GatewayStep1.class, runner.next().getClass());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        server.addUser("ann@example.com", "secret");
        Activity login = logIn("ann@example.com", "wrong");

        // The login screen stays open, and the dialog's exitText2 shows the server's own error
        // text.
        assertFalse(login.isFinishing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.exitText2);
        assertEquals("Invalid e-mail or password", message.getText().toString());
    }

    @Test
    public void launchWithALoginSubscribesThePushToken() {
        ApiServer.Item user = server.addUser("ann@example.com", "secret");
        AppPrefs prefs = VolleyApplication.getHelper();
        prefs.setEmail("ann@example.com");
        prefs.setApiKey((String) user.get("api_key"));
        // Only the stored e-mail and api key are set; launching must then obtain a push token and
        // subscribe it without any form being filled.
        runner.launch();
        runner.idle();

        String token = VolleyApplication.getHelper().getDeviceKey();
        assertTrue(token.length() > 0);
        assertEquals(token, server.table("subscriptions").get(0).get("device_key"));
    }

    @Test
    public void invalidFieldsKeepDoneAway() {
        // The address is invalid and the confirmation differs from the password, so Done is
        // withheld and both fields carry their error texts.
        Activity registration = fillRegistration("not-an-address", "secret", "other");
        assertNull(menu(registration).findItem(99));
        assertEquals(registration.getString(R.string.error_email_invalid),
                ((EditText) registration.findViewById(R.id.editEmail)).getError().toString());
        assertEquals(registration.getString(R.string.error_password_match),
                ((EditText) registration.findViewById(R.id.editConfirmPassword)).getError().toString());
    }

    @Test
    public void serverErrorIsShownOnTheForm() {
        // The e-mail is already taken on the server, so registration fails after the terms: no new
        // activity opens and a non-empty message dialog is shown.
        server.addUser("ann@example.com", "other");
        Activity registration = fillRegistration("ann@example.com", "secret", "secret");
        chooseDone(registration, 99);
        Activity terms = runner.next();
        chooseDone(terms, 98);
        runner.idle();

        runner.returnResult(registration, terms);
        assertNull(runner.next());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.exitText2);
        assertTrue(message.getText().length() > 0);
    }
}
