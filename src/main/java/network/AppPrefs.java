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
        float rate = user == null || user.unitPrice == null ? 0 : Float.parseFloat(user.unitPrice);
        return rate == 0 ? 0.12f : rate;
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
}
