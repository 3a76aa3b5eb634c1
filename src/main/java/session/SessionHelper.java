package session;

import app.device.NestDao;
import app.device.Thermostat;
import network.VolleyApplication;

/**
 * The Nest link of the account: the server answers "unauthorized" once the Nest token is gone.
 */
public class SessionHelper {

    private static final SessionHelper instance = new SessionHelper();

    public static SessionHelper getInstance() {
        return instance;
    }

    /** Forgets the Nest token and the local Nest thermostats. */
    public static void expireSession() {
        VolleyApplication.getHelper().setNestAuthToken("");
        for (Thermostat thermostat : NestDao.getAllDevices()) {
            NestDao.deleteDevice(thermostat);
        }
    }

    /** Marks the Nest link as working, keeping a stored token. */
    public static void renewSession() {
        if (VolleyApplication.getHelper().getAuthToken().isEmpty()) {
            VolleyApplication.getHelper().setNestAuthToken("linked");
        }
    }
}
