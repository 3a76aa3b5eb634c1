package network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The app's stored settings and login, on SharedPreferences.
 */
public class AppPrefs {

    private final SharedPreferences prefs;

    private AppPrefs(Context context) {
        prefs = context.getSharedPreferences("mihome", Context.MODE_PRIVATE);
    }

    /** Android keeps one SharedPreferences per name and application, so this is cheap. */
    public static AppPrefs getInstance() {
        return new AppPrefs(VolleyApplication.getInstance());
    }

    public static int getAppVersion() {
        Context context = VolleyApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    public void setEmail(String email) {
        prefs.edit().putString("email", email).apply();
    }

    public String getApiKey() {
        return prefs.getString("api_key", "");
    }

    public void setApiKey(String apiKey) {
        prefs.edit().putString("api_key", apiKey).apply();
    }

    public String getDeviceKey() {
        return prefs.getString("device_key", "");
    }

    public void setDeviceKey(String deviceKey) {
        prefs.edit().putString("device_key", deviceKey).apply();
    }

    public String getAuthToken() {
        return prefs.getString("nest_token", "");
    }

    public void setNestAuthToken(String token) {
        prefs.edit().putString("nest_token", token).apply();
    }

    public boolean shouldShowOnboarding() {
        return prefs.getBoolean("show_onboarding", true);
    }

    public void setShowOnboarding(boolean show) {
        prefs.edit().putBoolean("show_onboarding", show).apply();
    }

    public int getStoredAppVersion() {
        return prefs.getInt("app_version", 0);
    }

    public void storeAppVersion() {
        prefs.edit().putInt("app_version", getAppVersion()).apply();
    }

    /** The server id of the signed-in user; 0 when nobody is signed in. */
    public long getUserId() {
        return prefs.getLong("user_id", 0);
    }

    public void setUserId(long userId) {
        prefs.edit().putLong("user_id", userId).apply();
    }

    /** The signed-in user's electricity price per kWh (users.unit_price); 0.12 when none is set. */
    public float getTariffRate() {
        app.device.User user = app.device.User.findById(getUserId());
        float rate = user == null || user.unitPrice == null || user.unitPrice.isEmpty() ? 0 : Float.parseFloat(user.unitPrice);
        return rate == 0 ? 0.12f : rate;
    }

    /** The user's own price per kWh; 0 while none is set, and costs are then estimates at the default rate. */
    public float getEstimatedTotal() {
        app.device.User user = app.device.User.findById(getUserId());
        return user == null || user.unitPrice == null || user.unitPrice.isEmpty() ? 0 : Float.parseFloat(user.unitPrice);
    }

    /** The country of the device's locale, e.g. "GB"; the UK when the locale names no country. */
    public String getCountryCode() {
        String country = java.util.Locale.getDefault().getCountry();
        return country.isEmpty() ? java.util.Locale.UK.getCountry() : country;
    }

    /** The symbol of the currency of the device's country, e.g. "£". */
    public String getCurrencySymbol() {
        java.util.Locale locale = new java.util.Locale(java.util.Locale.getDefault().getLanguage(), getCountryCode());
        return java.util.Currency.getInstance(locale).getSymbol(locale);
    }

    /** The kind of device the add-device wizard is setting up, e.g. "wi_fi_adapter". */
    public void setSetupDeviceType(String type) {
        prefs.edit().putString("setup_device_type", type).apply();
    }

    /** The gateway chosen in Gateways' picker for the device wizard: its local row id (gateways._id). */
    public long getGatewayId() {
        return prefs.getLong("gateway_id", -1);
    }

    public void setGatewayId(long gatewayId) {
        prefs.edit().putLong("gateway_id", gatewayId).apply();
    }

    /** The list row opened last: a device's local row id (devices._id or nest_devices._id). */
    public long getSelectedDeviceId() {
        return prefs.getLong("selected_device_id", -1);
    }

    public void setSelectedDeviceId(long id) {
        prefs.edit().putLong("selected_device_id", id).apply();
    }

    /** The group opened last: its local row id (groups._id). */
    public long getSelectedGroupId() {
        return prefs.getLong("selected_group_id", -1);
    }

    public void setSelectedGroupId(long id) {
        prefs.edit().putLong("selected_group_id", id).apply();
    }

    /** Set when the user gives a switch command from the list. */
    public void setBusy(boolean busy) {
        prefs.edit().putBoolean("busy", busy).apply();
    }

    /** The feature intros (StaticOnboardingActivity) show once each. */
    public boolean isTimersOnboardingDone() {
        return prefs.getBoolean("timers_onboarding_seen", false);
    }

    public void markTimersOnboardingSeen() {
        prefs.edit().putBoolean("timers_onboarding_seen", true).apply();
    }

    public boolean isGeolocationOnboardingDone() {
        return prefs.getBoolean("geolocation_onboarding_seen", false);
    }

    public void markGeolocationOnboardingSeen() {
        prefs.edit().putBoolean("geolocation_onboarding_seen", true).apply();
    }

    public boolean hasSeenGroupsOnboarding() {
        return prefs.getBoolean("groups_onboarding_seen", false);
    }

    public void markGroupsOnboardingSeen() {
        prefs.edit().putBoolean("groups_onboarding_seen", true).apply();
    }

    /** The socket (1 to 4) of a four-gang device the open screen is about; -1 for the whole device. */
    public int getSocketNumber() {
        return prefs.getInt("socket_number", -1);
    }

    public void setSocketNumber(int socketNumber) {
        prefs.edit().putInt("socket_number", socketNumber).apply();
    }

    /** The add-device tile's kind that DeviceStep2 goes on by: "socket", "rad" or "adapter". */
    public String getDeviceType() {
        return prefs.getString("device_type", "");
    }

    public void setDeviceType(String type) {
        prefs.edit().putString("device_type", type).apply();
    }

    /** Sends a view of the named screen to the analytics tracker. */
    public void trackScreen(String screenName) {
        com.google.android.gms.analytics.Tracker tracker = VolleyApplication.getInstance().getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }
}
