/*
 * Drives pairing of a WiFi plug and its registration with the server, and decides what to do
 * afresh on every resume through connectToPlug. When the phone is on the plug's hotspot and no
 * hardware id is known, it starts a DeviceSocketTask. Through the PairingCallback methods that
 * task shows the progress dialog, receives the home network credentials in onConnected and reports
 * the plug's id in onDeviceId. With an id in hand, the screen waits in the background until a DNS
 * lookup succeeds, posts the id to the server, and on success opens DeviceNew.
 */
package gallatro.mihome.setup_device.wifi_adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import gallatro.mihome.R;
import gallatro.mihome.setup_device.DeviceNew;

import http.RequestParams;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;

import network.ApiRequests;
import helpers.SetupHelper;
import network.ApiResponse;
import network.VolleyApplication;

import app.ui.MessageDialog;

import com.android.volley.VolleyError;

public class WiFiAdapterStep3 extends AppCompatActivity implements PairingCallback {

    private interface WaitCallback {
        void onReady();
    }

    // Blocks in the background until a DNS lookup succeeds, i.e. until the phone is back online.
    private static class InternetWaitTask extends AsyncTask<Void, Void, Void> {

        WaitCallback callback;

        InternetWaitTask(WaitCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Repeats the lookup until one returns without throwing; a thrown exception just
            // starts the next pass.
            while (true) {
                boolean hasInternet = false;
                try {
                    // An InetAddress never equals a String, so this test is true whenever
                    // getByName returns; only an exception leaves hasInternet false.
                    if (!InetAddress.getByName("google.com").equals("")) {
                        hasInternet = true;
                    }
                } catch (Exception e) {
                    hasInternet = false;
                }

                if (hasInternet) {
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            callback.onReady();
        }
    }

    private PairingDialog progressDialog;
    private DeviceSocketTask setupTask;
    /**
     * Cleared by the first resume that finds the phone off the plug network, so only that first
     * visit waits silently.
     */
    private boolean firstResume = true;
    /**
     * Passed to DeviceNew so the next screen knows whether the setting warning was shown.
     */
    private boolean mobileDataWarningShown = false;
    /**
     * Allows exactly one silent retry of sendHardwareId; it is never set back to true.
     */
    private boolean firstAttempt = true;
    /**
     * Plug id delivered by onDeviceId; once non-empty, connectToPlug skips pairing and goes
     * straight to sending it.
     */
    private String hardwareId;

    private AlertDialog buildMobileDataWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        WiFiAdapterStep3 step = this;
        String warningMessage = "You have the \"Switch to mobile data\" setting enabled. " +
                "Be sure to turn it off in your WiFi settings. Note that the setting might be located in Advanced Settings.";
        // The positive button opens WiFi settings; the negative one only closes the dialog.
        builder.setMessage(warningMessage)
                .setPositiveButton("Take me there", (dialog, which) -> step.onTakeMeThere(dialog, which))
                .setNegativeButton("Cancel", (dialog, which) -> onCancelWarning(dialog, which));
        AlertDialog dialog = builder.create();
        return dialog;
    }

    private String currentSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    private void openWifiSettings() {
        Intent oni = new Intent(Settings.ACTION_WIFI_SETTINGS);
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(oni, PackageManager.MATCH_DEFAULT_ONLY);
        // Starting only when some activity resolves the intent avoids an ActivityNotFoundException
        // on devices without a WiFi settings screen.
        if (infos.size() > 0) {
            startActivity(oni);
        }
    }

    private boolean hasHardwareId() {
        return hardwareId != null && hardwareId.length() > 0;
    }

    private boolean isOnPlugNetwork() {
        String ssid = currentSsid();
        // Matching is case-insensitive and by substring, so a quoted SSID such as "aptest_01"
        // upper-cases to contain APTEST and counts.
        return !ssid.equals("") && (ssid.toUpperCase().contains("APTEST") || ssid.toUpperCase().contains("GALLATRO"));
    }

    public static boolean isWifiWatchdogEnabled(Context context) {
        boolean enabled = false;
        // -1 marks the setting as absent; a present value counts as enabled only when it equals 1.
        int val = Settings.Global.getInt(context.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", -1);
        if (val != -1) {
            return (val == 1);
        }
        Class<?> classWifiWatchdogStateMachine = null;

        // Without the setting, the default is read by reflection from a platform class; any of the
        // caught failures leaves the result false.
        try {
            classWifiWatchdogStateMachine = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
            Field enabledField = classWifiWatchdogStateMachine.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");

            if (!enabledField.isAccessible())
                enabledField.setAccessible(true);

            enabled = enabledField.getBoolean(null);
        } catch (IllegalAccessException | NoSuchFieldException | ClassNotFoundException | IllegalArgumentException e) {
            // the field cannot be read; treat the setting as disabled
        }

        return enabled;
    }

    private void onTakeMeThere(DialogInterface dialog, int which) {
        openWifiSettings();
    }

    private static void onCancelWarning(DialogInterface dialog, int which) {
    }

    private void onPlugResponse(String responseString) {
        ApiResponse response = new ApiResponse(responseString);
        if (response.hasError()) {
            // The dialog is dismissed only on this error path; on success, goToDeviceNew switches
            // it to its success state instead.
            progressDialog.dismiss();
            System.out.println("Object had error: " + response.message);
            new MessageDialog(this, response.message).show();
        } else {
            System.out.println("All good");
            goToDeviceNew();
        }
    }

    private void onPlugError(VolleyError error) {
        // The first network failure resends at once, without waiting for internet again; the
        // second dismisses the dialog and tells the user to reset the plug.
        if (firstAttempt) {
            firstAttempt = false;
            System.out.println("Failed once. Silently trying again");
            sendHardwareId();
            return;
        }

        progressDialog.dismiss();
        System.out.println("Got an error: " + error.getLocalizedMessage());

        new MessageDialog(this, "Server is not responding. Reset the plug and try to setup again.").show();
    }

    private void goToDeviceNew() {
        progressDialog.showSuccessOnUiThread();

        Intent intent = new Intent(this, DeviceNew.class);
        // Besides the warning flag, fixed strings describe the device as a WiFi Smart Plug for the
        // next screen.
        intent.putExtra("com.gallatro.mihome.hadToChangeMobileDataSetting", mobileDataWarningShown)
                .putExtra("deviceEntity", "wifiplug")
                .putExtra("deviceType", "WiFi Smart Plug")
                .putExtra("title", "WiFi Smart Plug")
                .putExtra("hint", "WiFi Smart Plug Name")
                .putExtra("example", "e.g., Kettle, Microwave");
        startActivity(intent);
    }

    private void sendHardwareId() {
        System.out.println("---\n-\nSend device ID\n-\n---");
        WiFiAdapterStep3 step = this;
        String url = "https://api.smartplug.example/api/v1/pending_wifi_sockets/create";

        RequestParams params = new RequestParams().put("hardware_id", hardwareId);

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url, params, response -> step.onPlugResponse(response), error -> step.onPlugError(error));

        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private void waitForInternetThenSend() {
        WiFiAdapterStep3 step = this;

        // The request is queued only after InternetWaitTask sees a successful lookup, so a phone
        // still on a network without internet does not fail it straight away.
        new InternetWaitTask(() -> step.sendHardwareId()).execute();
    }

    @Override public void onPreExecute()  { progressDialog.show(); }
    @Override public void onPostExecute2() { System.out.println("Async task complete"); }
    /**
     * Uses setupTask, which only connectToPlug assigns, so this applies to a task started there.
     */
    @Override public void onConnectFailed() { setupTask.cancel(true); System.out.println("Cancelling async task because failed to connect"); }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public void goToSettings(View view) {
        openWifiSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_adapter_step3);

        // Built once here so every callback can show or dismiss the same dialog; its window is
        // stretched to full screen over a transparent background.
        progressDialog = new PairingDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(progressDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        progressDialog.getWindow().setAttributes(lp);
    }

    private void connectToPlug() {
        // On the first resume, wait until the user has switched to the plug's hotspot.
        if (firstResume && !isOnPlugNetwork()) {
            // A user arriving from step 2 still on the home network hits this return on the first
            // resume; after switching to the hotspot through goToSettings, the next resume
            // continues below.
            firstResume = false;
            return;
        }

        // Checked on every resume past the first wait, so the warning comes back each time until
        // the setting is off.
        if (isWifiWatchdogEnabled(this)) {
            AlertDialog dialog = buildMobileDataWarning();
            dialog.show();
            mobileDataWarningShown = true;
            return;
        }

        // Order of cases: on the hotspot without an id, pair; with an id, on any network, send it;
        // with neither, explain how to connect.
        if (isOnPlugNetwork() && !hasHardwareId()) {
            setupTask = new DeviceSocketTask(this, this);
            setupTask.execute();
        } else if (hasHardwareId()) {
            waitForInternetThenSend();
        } else {
            new MessageDialog(this, "Could not connect to the plug. Make sure you are connected to the plug's WiFi hotspot in WiFi settings.").show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        connectToPlug();
    }

    public void openHelpPage(View v)
    {
        SetupHelper ro = new SetupHelper();
        ro.openHelp(this);
    }

    @Override
    public void onCancelled() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        new MessageDialog(this, "There was an error connecting to the plug. Please try again.").show();
    }

    @Override
    public void onConnected() {
        Intent intent = getIntent();
        // Keys match those that WiFiAdapterStep2.goToStep3 puts; both values are escaped before
        // being spliced into the command text.
        String ssid = escapeJson(intent.getStringExtra("com.gallatro.mihome.ssid"));
        String password = escapeJson(intent.getStringExtra("com.gallatro.mihome.wifi_password"));

        String sendData = "{\"command\":1,\"data\":{\"ssid\":\"" + ssid + "\",\"password\":\"" + password + "\",\"shouldUpgrade\":0,\"debug\":0,\"registrationInfo\":{\"timeZone\":\"Europe*London\",\"tzValue\":8,\"userId\":\"Acme\",\"manufacturer\":\"Acme\"}}}";

        setupTask.sendData(sendData);
    }

    // Escapes backslashes and quotes so user input stays inside its JSON string.
    private static String escapeJson(String value) {
        // Backslashes are doubled first so the ones added before quotes are not doubled again:
        // input a"b\c becomes a"b\\c, then a\"b\\c.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void onDeviceId(String id) {
        hardwareId = id;

        // An empty or null id ends pairing with a message; a valid one also makes later resumes
        // take the send branch.
        if (!hasHardwareId()) {
            new MessageDialog(this, "There was an error connecting to the plug.").show();
        } else {
            waitForInternetThenSend();
        }
    }
}
