/*
 * Signs a user in with email and password, then copies the account's data from the server into
 * local storage before opening the next screen. Choosing the done action calls fetchProfile, and
 * its success handler starts a chain of requests: devices, then Nest thermostats, then device
 * groups, then a device sync service whose result starts one timer or trigger request per matching
 * device. Each step that can end the flow sets shared flags (navigationReady, subscriptionDone,
 * nextActivity) or counters and posts to messageHandler, whose callback runs checkLoginComplete to
 * test them all. Push registration runs alongside the data chain. Profile and device-list failures
 * dismiss the progress dialog and show a message, while most later failures still let the flow
 * reach navigation.
 */
package gallatro.mihome;

import app.ui.MessageDialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.common.GooglePlayServicesUtil;

import util.ChangeNotifier;
import http.RequestParams;

import com.google.android.gms.iid.InstanceID;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import network.ApiRequests.ApiRequest;
import network.ApiResponse;
import network.AppPrefs;
import network.DeviceAPIService;
import network.VolleyApplication;

import org.json.JSONObject;

import com.android.volley.VolleyError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.DefaultRetryPolicy;

import app.device.AlertTrigger;
import app.device.Device2;
import app.device.DeviceDao;
import app.device.Gateway;
import app.device.GatewayDao;
import app.device.Group2;
import app.device.GroupDao;
import app.device.NestDao;
import app.device.Thermostat;
import app.device.Timer2;
import app.device.User;

import session.SessionHelper;

import com.google.android.gms.analytics.GoogleAnalytics;

public class Login extends AppCompatActivity implements Handler.Callback, ChangeNotifier.ChangeListener {

    /**
     * Id of the done item, which onCreateOptionsMenu adds only while formValid is true;
     * onOptionsItemSelected matches it to start sign-in.
     */
    private final int doneMenuId = 97;
    private EditText emailField;
    private EditText passwordField;
    private TextView emailLabel;
    private TextView passwordLabel;
    /**
     * Set by FormTextWatcher: true only when the password is non-empty and the trimmed email
     * matches Patterns.EMAIL_ADDRESS.
     */
    private boolean formValid = false;
    /**
     * One of the conditions checkLoginComplete needs; set when the data chain reaches an end,
     * either by success or by a failure that still lets the user in.
     */
    private boolean navigationReady;
    private Context appContext;

    /**
     * Shown by fetchProfile and dismissed either before an error dialog or by checkLoginComplete
     * just before leaving.
     */
    ProgressDialog progressDialog;

    /**
     * Passed to DeviceAPIService in startDeviceSync so the service's result reaches
     * onReceiveResult; this activity is its listener only between onStart and onStop.
     */
    private ChangeNotifier resultReceiver;
    /**
     * Built in onCreate with this activity as callback. Every sendEmptyMessage(1) in the file
     * lands in handleMessage, which ignores the message and reruns checkLoginComplete. Posting
     * defers the check until the current callback has returned.
     */
    private static Handler messageHandler;

    /**
     * Outstanding timer requests. onReceiveResult raises it for each etrv or fourgang device, and
     * each timer callback lowers it, as does fetchTimers when the device isn't stored locally.
     * Navigation waits for it to reach zero.
     */
    private int pendingTimerRequests;
    /**
     * Same bookkeeping as pendingTimerRequests, for open and motion devices and their trigger
     * requests.
     */
    private int pendingTriggerRequests;
    private boolean registrationError;
    /**
     * Must be true for checkLoginComplete to navigate. It is set at the end of onProfileResponse's
     * push step, by either unsubscribe callback, or when push registration throws.
     */
    private boolean subscriptionDone;
    /**
     * Makes checkLoginComplete open the next screen and call finish() only once, even if several
     * posted messages arrive after the conditions hold.
     */
    private boolean finished;
    /**
     * Screen opened on completion: Welcome when the account has no devices, otherwise Dashboard.
     * openNextScreen falls back to Dashboard while it is null.
     */
    private Class nextActivity;

    // push notifications

    /**
     * Sender ID used to obtain the push registration token.
     */
    String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Obtained in onProfileResponse from appContext and handed to registerForPush.
     */
    GoogleCloudMessaging registrationHelper;
    AtomicInteger counter = new AtomicInteger();
    /**
     * Device key read from preferences; empty means no push registration has been stored yet.
     */
    String registrationId;

    /**
     * One instance is shared by both input fields; it tells them apart by view id.
     */
    View.OnFocusChangeListener focusListener = new FocusListener();

    /**
     * Returns true only when isGooglePlayServicesAvailable reports 0 (ConnectionResult.SUCCESS).
     * On a user-recoverable error it shows the Play Services error dialog; otherwise it finishes
     * this activity. On false, onProfileResponse skips all of its profile handling and sends no
     * further requests.
     */
    private boolean checkPlayServices(){

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Asks the server to drop an earlier push key. Both outcomes mark the push step done and post
     * a completion check, so a failed unsubscribe does not block sign-in.
     */
    private void unsubscribeDevice(String subId) {
        ApiRequest request = new ApiRequest("https://api.example/api/v1/notifications/unsubscribe",
                new RequestParams().put("device_type", "android").put("device_key", subId),
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        onUnsubscribeResponse(response);
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onUnsubscribeError(error);

            }
        });
        // Volley policy with a 60 s timeout, zero retries and a backoff multiplier of 1, so a slow
        // server produces one error callback instead of repeated sends.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * First step of the data chain, started from onProfileResponse; the result goes to
     * onDevicesResponse or onDevicesError.
     */
    private void fetchDevices() {
        ApiRequest request = new ApiRequest("https://api.example/api/v1/devices/list",
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        onDevicesResponse(response);
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onDevicesError(error);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private void fetchNestThermostats() {
        // Sends the stored auth token as the auth parameter; the answer continues the chain in
        // onThermostatsResponse.
        ApiRequest request = new ApiRequest("https://api.example/api/v1/nest_thermostats/list",
                new RequestParams().put("auth", VolleyApplication.getHelper().getAuthToken()),
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        onThermostatsResponse(response);
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onThermostatsError(error);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private void onUnsubscribeResponse(String response) {
        subscriptionDone = true;
        messageHandler.sendEmptyMessage(1);
    }

    private void onUnsubscribeError(VolleyError error) {
        subscriptionDone = true;
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * A successful empty list means the account has no gateways. nextActivity becomes Welcome and
     * the flow is marked ready without fetching thermostats or groups. Otherwise each entry is
     * matched by its integer id to a stored gateway, which is updated or created, and the chain
     * moves on to loadThermostats. Any exception while parsing ends the flow on this screen with a
     * generic error dialog.
     */
    private void onDevicesResponse(String response) {
        // Runs on both the success and error paths, before the response is examined.
        Gateway.refreshNow();

        ApiResponse resp = new ApiResponse(response);

        if (resp.hasError()) {
            progressDialog.dismiss();
            new MessageDialog(this, resp.message).show();

        } else {
            try {
                DeviceDao.getAllItemsCursor();
                if (resp.dataArray.length() == 0) {
                    nextActivity = Welcome.class;
                    navigationReady = true;
                    messageHandler.sendEmptyMessage(1);

                } else {
                    JSONObject data;
                    Gateway gateway;
                    for (int i = 0; i < resp.dataArray.length(); i++) {
                        data = resp.dataArray.getJSONObject(i);
                        // The JSON id is read as an int and boxed to Long for the lookup.
                        gateway = GatewayDao.findByDeviceId(new Long(data.getInt("id")));
                        if (gateway == null) {
                            gateway = new Gateway();
                            gateway.readFromJson(data);

                        } else {

                            gateway.updateFromJson(data);
                        }

                    }
                    loadThermostats();
                }

            } catch (Exception ex) {
                progressDialog.dismiss();
                new MessageDialog(this, "Error when fetching the data").show();
            }

        }
    }

    /**
     * A network failure stops sign-in here: the dialog is dismissed, the server error is shown and
     * no flags are set, so checkLoginComplete never navigates.
     */
    private void onDevicesError(VolleyError error) {
        Gateway.refreshNow();
        progressDialog.dismiss();
        new MessageDialog(this, getString(R.string.server_error)).show();
    }

    /**
     * Applies the device's alert triggers only when the response has no error; a parse exception
     * is swallowed, so one bad device does not hold up sign-in. The counter is lowered in every
     * case, and the callback that brings it to zero picks Dashboard and posts a completion check.
     */
    private void onTriggersResponse(Device2 device, String response) {

        ApiResponse resp = new ApiResponse(response);

        if (!resp.hasError()) {
            try {
                AlertTrigger.applyAlerts(device, resp.dataArray);

            } catch (Exception ex) {
            }

        }

        pendingTriggerRequests--;
        if (pendingTriggerRequests == 0) {
            nextActivity = Dashboard.class;
            messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * A failure counts the same as a response, so the counter still reaches zero.
     */
    private void onTriggersError(VolleyError error) {
        pendingTriggerRequests--;
        if (pendingTriggerRequests == 0) {
            nextActivity = Dashboard.class;
            messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * For each server group, adds it if missing locally (marked favourite) or else updates its
     * name. Local groups whose id is absent from the response are then deleted, and
     * startDeviceSync continues the chain. An error response or any exception sets navigationReady
     * instead, so sign-in proceeds without the sync.
     */
    private void onDeviceGroupsResponse(String response) {
        ApiResponse resp = new ApiResponse(response);
        if (!resp.hasError()) {
            try {
                // An empty list leaves navigationReady to the device sync started below. Local
                // groups are not pruned in this case.
                if (resp.dataArray.length() == 0) {
                    messageHandler.sendEmptyMessage(1);
                } else {
                    JSONObject data;
                    Group2 group;
                    for (int i = 0; i < resp.dataArray.length(); i++) {
                        data = resp.dataArray.getJSONObject(i);
                        group = GroupDao.findByGroupId(data.getInt("id"));
                        if (group == null) {
                            group = new Group2();
                            group.groupId = data.getInt("id");
                            group.userId = data.getInt("user_id");
                            group.name = data.getString("name");
                            group.favourite = true;
                            group.save();

                        } else {
                            group.updateNameFromJson(data);
                        }
                    }
                    // remove local groups that are not present on server:
                    Group2 localGroup;
                    // Example: with server ids 4 and 7 and local groups 4, 5 and 7, only group 5
                    // is deleted.
                    for (Iterator<Group2> iterator = GroupDao.loadAll().iterator(); iterator.hasNext();) {
                        localGroup = iterator.next();
                        boolean onServer = false;
                        for (int j = 0; j < resp.dataArray.length(); j++) {
                            if (resp.dataArray.getJSONObject(j).getInt("id") == localGroup.groupId) {
                                onServer = true;
                                break;
                            }
                        }
                        // group does not exist on server, so delete locally:
                        if (!onServer)
                            localGroup.delete();
                    }
                }
                // Reached for both empty and non-empty lists; navigationReady is then left to
                // onReceiveResult.
                startDeviceSync();

            } catch (Exception ex) {
                navigationReady = true;
                messageHandler.sendEmptyMessage(1);
            }

        } else {
            navigationReady = true;
            messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Group failure still lets the user in, but no sync runs, so no timers or triggers are
     * fetched.
     */
    private void onDeviceGroupsError(VolleyError error) {
        navigationReady = true;
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * An error response still continues to device groups, and the session is expired first if the
     * raw text contains "unauthorized" in any letter case. On success the session is renewed and
     * thermostats are added or refreshed by thermostat_id. Local ones missing from the response
     * are deleted, except when the list is empty, in which case nothing is pruned. An exception
     * sets navigationReady and skips the groups and the sync.
     */
    private void onThermostatsResponse(String response) {
        ApiResponse resp = new ApiResponse(response);

        if (resp.hasError()) {
            if (response.toLowerCase().contains("unauthorized".toLowerCase())) {
                SessionHelper.expireSession();
            }
            fetchDeviceGroups();
        } else {
            try {
                SessionHelper.renewSession();
                if (resp.dataArray.length() != 0) {
                    JSONObject data;
                    Thermostat thermostat;
                    for (int i = 0; i < resp.dataArray.length(); i++) {
                        data = resp.dataArray.getJSONObject(i);
                        thermostat = NestDao.findDeviceByNestId(data.getString("thermostat_id"));
                        if (thermostat == null) {
                            thermostat = new Thermostat();
                            thermostat.thermostatId = data.getString("thermostat_id");
                            thermostat.nestThermostatId = data.getInt("nest_thermostat_id");
                            thermostat.name = data.getString("name");
                            thermostat.structureId = data.getString("structure_id");
                            thermostat.structureName = data.getString("structure_name");
                            thermostat.structureStatus = data.getString("structure_status");
                            // getString and getDouble throw when a key is absent, sending the
                            // whole response to the catch. The mode and lock fields use opt* calls
                            // and fall back to defaults instead; optDouble gives NaN.
                            thermostat.targetTemperature = data.getDouble("target_temperature_c");
                            thermostat.ambientTemperature = data.getDouble("ambient_temperature_c");
                            thermostat.hvacMode = data.optString("hvac_mode");
                            thermostat.isLocked = data.optBoolean("is_locked");
                            thermostat.lockedTempMin = data.optDouble("locked_temp_min_c");
                            thermostat.lockedTempMax = data.optDouble("locked_temp_max_c");
                            thermostat.loaded = true;
                            thermostat.save();

                        } else {
                            thermostat.loadFromJson(data);
                        }
                    }
                    // remove local thermostats that are not present on server:
                    Thermostat localDevice;
                    for (Iterator<Thermostat> iterator = NestDao.getAllDevices().iterator(); iterator.hasNext();) {
                        localDevice = iterator.next();
                        boolean onServer = false;
                        for (int j = 0; j < resp.dataArray.length(); j++) {
                            if (resp.dataArray.getJSONObject(j).getString("thermostat_id").equals(localDevice.thermostatId)) {
                                onServer = true;
                                break;
                            }
                        }
                        // thermostat does not exist on server, so delete locally:
                        if (!onServer)
                            localDevice.delete();
                    }
                }
                fetchDeviceGroups();

            } catch (Exception ex) {
                navigationReady = true;
                messageHandler.sendEmptyMessage(1);
            }

        }
    }

    /**
     * A network failure ends the chain here but still allows navigation.
     */
    private void onThermostatsError(VolleyError error) {
        navigationReady = true;
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * Same pattern as onTriggersResponse, applying timer actions instead of alerts.
     */
    private void onTimersResponse(Device2 device, String response) {

        ApiResponse resp = new ApiResponse(response);

        if (!resp.hasError()) {
            try {
                Timer2.applyActions(device, resp.dataArray);

            } catch (Exception ex) {
            }

        }
        // Example: two etrv devices raise the counter to 2. The first callback leaves 1, and the
        // second reaches 0 and posts the check.
        pendingTimerRequests--;
        if (pendingTimerRequests == 0) {
            nextActivity = Dashboard.class;
            messageHandler.sendEmptyMessage(1);
        }
    }

    private void onTimersError(VolleyError error) {
        pendingTimerRequests--;
        if (pendingTimerRequests == 0) {
            nextActivity = Dashboard.class;
            messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs as a Volley response callback. It checks Play Services, stores the user if new, records
     * email, API key and id in preferences, and keeps a Nest token when one is present. It then
     * starts the device chain and handles push registration.
     */
    private void onProfileResponse(String response) {

        // a null token is turned into an empty string before parsing
        if (response.contains("\"nest_auth_token\":" + null)) {
            // Example: "nest_auth_token":null becomes "nest_auth_token":"", because concatenating
            // null yields the text null.
            response = response.replace("\"nest_auth_token\":" + null,
                    "\"nest_auth_token\":" + "\"\"");
        }

        ApiResponse resp = new ApiResponse(response);

        if (resp.hasError()) {
            progressDialog.dismiss();
            new MessageDialog(this, resp.message).show();
        } else {
            try {
                AppPrefs appPreferences = VolleyApplication.getHelper();

                if (checkPlayServices()) {
                    long id = resp.dataObject.getLong("id");
                    // An existing user row is left unchanged; only a missing user is created from
                    // the response fields.
                    User user = User.findById(id);
                    if (user == null) {
                        user = new User();
                        user.emailAddress = resp.dataObject.getString("email_address");
                        user.apiKey = resp.dataObject.getString("api_key");
                        user.firstName = resp.dataObject.getString("first_name");
                        user.lastName = resp.dataObject.getString("last_name");
                        user.unitPrice = resp.dataObject.getString("unit_price");
                        user.passwordHash = resp.dataObject.getString("password_hash");
                        user.id = resp.dataObject.getInt("id");
                        user.save();
                    }

                    Gateway.listByUser(id);

                    // The equals("null") test covers a token that arrives as the literal string
                    // "null".
                    if (!resp.dataObject.getString("nest_auth_token").isEmpty()
                            && !resp.dataObject.getString("nest_auth_token").equals("null")) {

                        String nest_auth_token = resp.dataObject
                                .optString("nest_auth_token");

                        VolleyApplication.getHelper().setNestAuthToken(
                                nest_auth_token);
                    }
                    appPreferences.setEmail(resp.dataObject.getString("email_address"));
                    appPreferences.setApiKey(resp.dataObject.getString("api_key"));
                    appPreferences.setUserId(id);
                    fetchDevices();

                    // Handled after this method returns, by which point subscriptionDone may
                    // already be set below; navigationReady still depends on the device chain.
                    messageHandler.sendEmptyMessage(1);

                    registrationHelper = GoogleCloudMessaging.getInstance(appContext);
                    registrationId = appPreferences.getDeviceKey();
                    // Registration is attempted only when no device key is stored. A stored key
                    // skips it and only sets registrationError.
                    if (registrationId.isEmpty()) {

                        registerForPush(registrationHelper);

                        // Read again after registerForPush, whose work runs on a background
                        // thread. A non-empty key here sends an unsubscribe and returns, leaving
                        // subscriptionDone to that request's callbacks.
                        String oldKey = appPreferences.getDeviceKey();
                        if (!oldKey.isEmpty()) {
                            unsubscribeDevice(oldKey);
                            return;
                        }
                    } else {
                        registrationError = true;

                    }
                    // Reached when no unsubscribe was sent; from here the push step no longer
                    // holds back navigation.
                    subscriptionDone = true;

                }
            } catch (Exception ex) {
                progressDialog.dismiss();
                new MessageDialog(this, "Error when fetching the data").show();
            }
        }

    }


    private void onProfileError(VolleyError error) {
        progressDialog.dismiss();
        new MessageDialog(this, getString(R.string.server_error)).show();
    }

    /**
     * Both subscribe outcomes only set registrationError and post a check; subscriptionDone is not
     * touched here.
     */
    private void onSubscribeResponse(String json) {
        System.out.println("ROWAN " + json);
        registrationError = true;
        messageHandler.sendEmptyMessage(1);
    }

    private void onSubscribeError(VolleyError error) {
        System.out.println("ROWAN " + error.getMessage());
        registrationError = true;
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * Starts DeviceAPIService with an ACTION_SYNC intent carrying resultReceiver and the command
     * string. Its answer arrives in onReceiveResult with code 100 or 101.
     */
    private void startDeviceSync() {
        Intent intent;

        intent = new Intent(Intent.ACTION_SYNC, null, this,
                DeviceAPIService.class);
        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("command", "COMMAND_GET_DEVICE_LIST");
        startService(intent);
    }

    private void fetchTriggers(String deviceId) {
        // deviceId is parsed as a long for the local lookup and as an int for the subdevice_id
        // parameter. The device found here, possibly null, is passed as it stands to
        // onTriggersResponse.
        final Device2 device = DeviceDao.getDeviceByDeviceId(Long.parseLong(deviceId));

        ApiRequest request = new ApiRequest("https://api.example/api/v1/triggers/list",
                new RequestParams().put("subdevice_id", Integer.parseInt(deviceId)),
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        onTriggersResponse(device, response);
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onTriggersError(error);

            }
        });

        VolleyApplication.getInstance().getRequestQueue().add(request);

    }

    /**
     * Only delegates; this is the thermostat step that follows the gateway upserts.
     */
    private void loadThermostats() {
        fetchNestThermostats();
    }

    /**
     * Third step of the chain. Unlike the earlier requests, it sets no explicit retry policy.
     */
    private void fetchDeviceGroups() {
        ApiRequest request = new ApiRequest("https://api.example/api/v1/device_groups/list",
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        onDeviceGroupsResponse(response);
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onDeviceGroupsError(error);
            }
        });
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    private void fetchTimers(String deviceID) {
        // Mirrors fetchTriggers, but checks for a missing local device first, because the endpoint
        // depends on the device type.
        final Device2 device = DeviceDao.getDeviceByDeviceId(Long.parseLong(deviceID));
        // Returns without sending a request, so no timer callback runs for this device and its
        // count is taken back here.
        if (device == null) {
            pendingTimerRequests--;
            return;
        }

        String path = device.deviceType.equals("fourgang")? "/multisocket_timers/list" : "/timers/list";

        ApiRequest request = new ApiRequest("https://api.example/api/v1" + path,
                new RequestParams().put("subdevice_id", Integer.parseInt(deviceID)),
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        onTimersResponse(device, response);
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onTimersError(error);

            }
        });

        VolleyApplication.getInstance().getRequestQueue().add(request);

    }

    /**
     * Entry point for sign-in, called from the done item. The progress dialog is skipped when the
     * activity is finishing.
     */
    private void fetchProfile() {
        if (!isFinishing())
            progressDialog = ProgressDialog.show(this, "Please wait...", "Loading", true);

        ApiRequest request = new ApiRequest(ApiResponse.getBaseUrl() + "/users/profile",
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        onProfileResponse(response);
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onProfileError(error);
            }
        }) {

            // Builds HTTP Basic credentials from the fields' text when Volley asks for headers.
            // The string "email:password" is Base64-encoded with NO_WRAP, so no line break enters
            // the header value.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                String auth = "Basic "
                        + Base64.encodeToString(
                        String.format("%s:%s",
                                emailField.getText().toString(),
                                passwordField.getText().toString())
                                .getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }


    /**
     * Revalidates after any edit in either field and invalidates the options menu, so
     * onCreateOptionsMenu adds or drops the done item.
     */
    private class FormTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!passwordField.getText().toString().isEmpty() &&
                    Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString().trim()).matches()) {
                formValid = true;
            }
            else {
                formValid = false;
            }
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows a field's label while the field has focus. When focus leaves, the label is hidden only
     * if the field is empty, so a filled field keeps its label. Views other than the two fields
     * are ignored when focus leaves.
     */
    private class FocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int id = v.getId();
            TextView label = null;
            final int visible = TextView.VISIBLE;
            final int invisible = TextView.INVISIBLE;

            if (hasFocus) {
                if (id == R.id.editEmail) {
                    label = emailLabel;
                }
                else if (id == R.id.editPassword) {
                    label = passwordLabel;
                }
                label.setVisibility(visible);
            }
            else {
                if (id == R.id.editEmail) {
                    if (!emailField.getText().toString().isEmpty())
                        return;
                    else
                        label = emailLabel;
                }
                else if (id == R.id.editPassword) {
                    if (!passwordField.getText().toString().isEmpty())
                        return;
                    else
                        label = passwordLabel;
                }
                else
                    return;
                label.setVisibility(invisible);

            }
        }
    }

    // leaves the screen once every pending request has finished
    private synchronized void checkLoginComplete() {
        // synchronized, with all conditions required: navigationReady, subscriptionDone and both
        // counters at zero. finished makes the navigation run once.
        if (navigationReady && subscriptionDone && pendingTimerRequests == 0
                && pendingTriggerRequests == 0 && !finished) {
            finished = true;
            progressDialog.dismiss();

            openNextScreen(nextActivity);
            finish();
        }
    }

    private void registerForPush(GoogleCloudMessaging registrationHelper) {

        // The token fetch blocks, so it runs in an AsyncTask's background thread. On failure,
        // subscriptionDone and registrationError are written from that thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {

                    String regid = InstanceID.getInstance(appContext)
                            .getToken(SENDER_ID, "GCM");
                    msg = "Device registered, registration ID=" + regid;
                    Log.e("ROWAN", "doInBackground: Device registered");

                    // Send the registration ID to the server so it can
                    // push messages to this device.
                    subscribeNotifications(regid);

                    // Stored only after getToken and the queuing of the subscribe request succeed.
                    // Any exception skips this and leaves the key empty for the next sign-in.
                    VolleyApplication.getHelper().setDeviceKey(regid);

                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                    // Failure releases the push step, so checkLoginComplete can still navigate
                    // without push.
                    subscriptionDone = true;
                    registrationError = true;
                    messageHandler.sendEmptyMessage(1);
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Registers the push token with the server, using the same 60 s, no-retry policy as the other
     * push requests.
     */
    private void subscribeNotifications(final String regid) {
        ApiRequest request = new ApiRequest(
                "https://api.example/api/v1/notifications/subscribe",
                new RequestParams().put("device_type", "android").put(
                        "device_key", regid), new Listener<String>() {

            @Override
            public void onResponse(String response) {
                onSubscribeResponse(response);
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onSubscribeError(error);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));

        VolleyApplication.getInstance().getRequestQueue().add(request);

    }

    /**
     * A null class falls back to Dashboard. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of
     * the target forward and clears activities above it. checkLoginComplete finishes this activity
     * right after.
     */
    public void openNextScreen(Class thisClass) {
        Class nextClass = thisClass;

        if (nextClass == null)
            nextClass = Dashboard.class;

        Intent intent = new Intent(this, nextClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Returning false lets the Handler also run its own handleMessage, which does nothing by
     * default.
     */
    @Override
    public boolean handleMessage(Message msg) {

        checkLoginComplete();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The field is static, so every creation of this activity rebinds it to the newest
        // instance.
        messageHandler = new Handler(this);
        resultReceiver = new ChangeNotifier(new Handler());
        emailField = (EditText)findViewById(R.id.editEmail);
        passwordField = (EditText)findViewById(R.id.editPassword);

        // Labels
        emailLabel = (TextView)findViewById(R.id.textEmail);
        passwordLabel = (TextView) findViewById(R.id.textPassword);

        // TextWatcher
        emailField.addTextChangedListener(new FormTextWatcher());
        passwordField.addTextChangedListener(new FormTextWatcher());

        // Focus changes
        emailField.setOnFocusChangeListener(focusListener);
        passwordField.setOnFocusChangeListener(focusListener);

        // Later read by GoogleCloudMessaging.getInstance and InstanceID.getInstance.
        appContext = this;

    }

    /**
     * The done item is added in code after inflation, and only when formValid is true.
     * FormTextWatcher's menu invalidation makes this method rerun.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);

        if (formValid) {
            MenuItem item = menu.add(0, doneMenuId, Menu.NONE, getString(R.string.done)).
                    setIcon(R.drawable.ic_done);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == doneMenuId) {
            fetchProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Attached here and cleared in onStop, so only a started activity is the receiver's
        // listener.
        resultReceiver.setListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        resultReceiver.setListener(null);
    }

    // 100: device list loaded, 101: device list failed
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // For 100, each etrv or fourgang device raises the timer counter and each open or motion
        // device raises the trigger counter, then Dashboard is chosen. A null device list instead
        // deletes every local thermostat. For 101, codes 1 and 3 proceed to Dashboard, and a null
        // bundle does the same. Code 2 shows the message (or server_error) and leaves
        // navigationReady false, so the user stays on this screen.
        switch (resultCode) {
            case 100:
                if (resultData != null) {
                    List<Device2> devices = resultData
                            .getParcelableArrayList("devices");
                    if (devices != null) {

                        Device2 device;
                        for (Iterator<Device2> iterator = devices.iterator(); iterator
                                .hasNext(); ) {
                            device = iterator.next();

                            if (device.deviceType.equals("etrv") || device.deviceType.equals("fourgang")) {
                                // Counted before fetchTimers runs, because fetchTimers lowers it
                                // again when the device isn't stored locally.
                                pendingTimerRequests++;
                                fetchTimers(String.valueOf(device.deviceId));
                            }
                            if (device.deviceType.equals("open") || device.deviceType.equals("motion")) {
                                pendingTriggerRequests++;
                                fetchTriggers(String.valueOf(device.deviceId));
                            }
                        }
                    }
                    else {
                        ArrayList<Thermostat> thermostats = NestDao.getAllDevices();
                        for (int i = 0; i < thermostats.size(); i++)
                            thermostats.get(i).delete();
                    }
                }
                // Set even while timer or trigger requests are pending; checkLoginComplete still
                // waits for both counters.
                navigationReady = true;
                nextActivity = Dashboard.class;
                break;
            case 101:
                if (resultData != null) {
                    final int errorCode = resultData.getInt("code");
                    if (errorCode == 1 || errorCode == 3) {
                        navigationReady = true;
                        nextActivity = Dashboard.class;
                    } else if (errorCode == 2) {
                        {
                            progressDialog.dismiss();
                            String errorMsg = resultData.getString("message");
                            if (errorMsg == null){
                                errorMsg = getResources().getString(R.string.server_error);
                            }
                            new MessageDialog(this, errorMsg).show();
                        }
                    }
                }
                else {
                    navigationReady = true;
                    nextActivity = Dashboard.class;
                }
                break;
            default:

                break;
        }
        // Called directly rather than posted. If counters are still non-zero, the last timer or
        // trigger callback makes the final check.
        checkLoginComplete();

    }


}
