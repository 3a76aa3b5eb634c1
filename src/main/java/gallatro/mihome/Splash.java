/*
 * Shows a splash screen while startup work finishes, then opens onboarding or Home. With Play
 * Services available, onCreate posts a 9-second timeout message. For a stored login it starts
 * DeviceAPIService commands, and their result codes in onReceiveResult chain further fetches while
 * device-key registration and notification requests run alongside. Without a login, onboarding is
 * decided from prefs and the app version. Four boolean flags record progress, and handler
 * messages, service results and request callbacks each lead to onSyncStepDone, which opens the
 * next screen only once all four hold. mainHandler is static, so queued callbacks reach the live
 * instance's handler.
 */
package gallatro.mihome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import gallatro.mihome.onboarding.OnboardingActivity;

import util.ChangeNotifier;
import http.RequestParams;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.device.Device2;
import network.ApiRequests;
import network.AppPrefs;
import network.DeviceAPIService;
import network.VolleyApplication;

import session.SessionHelper;

public class Splash extends Activity implements Handler.Callback, ChangeNotifier.ChangeListener {


    /**
     * Passed to DeviceAPIService with each command, and its results reach onReceiveResult while
     * this activity is set as its listener.
     */
    private ChangeNotifier syncReceiver;
    /**
     * The four completion flags checked by onSyncStepDone. onCreate, handler messages, service
     * results and request callbacks set them.
     */
    public boolean timedOut = false;
    public boolean deviceListLoaded = false;
    public boolean subscribed = false;
    public boolean unsubscribed = false;
    AppPrefs sessionManager;

    String senderId = "YOUR_GCM_SENDER_ID";
    AtomicInteger requestCounter = new AtomicInteger();
    Context appContext;
    String savedKey;
    boolean needsOnboarding = false;
    ImageView houseImage1, houseImage2, houseImage3, signal1, signal2, signal3, phone1, phone2;
    /**
     * Counts of the timer and trigger requests started for the devices in a code 100 result.
     */
    int timerRequestCount = 0, triggerRequestCount = 0;
    private Handler uiHandler = new Handler();
    /**
     * Guards onSyncStepDone so the next screen opens only once, even when further messages or
     * results arrive.
     */
    private boolean started = false;

    // Cycles through the signal icons every 300 ms
    private Runnable signalAnimation = new Runnable() {
        @Override
        public void run() {
            // The sequence runs from no icons, to signal1, to signal1 and 2, to all three, and
            // back to none. Each pass reposts itself 300 ms later, so a single post keeps it
            // running.
            if (signal3.getVisibility() == View.VISIBLE) {
                signal1.setVisibility(View.GONE);
                signal2.setVisibility(View.GONE);
                signal3.setVisibility(View.GONE);
            } else if (signal2.getVisibility() == View.VISIBLE) {
                signal3.setVisibility(View.VISIBLE);
            } else if (signal1.getVisibility() == View.VISIBLE) {
                signal2.setVisibility(View.VISIBLE);
            } else if (signal1.getVisibility() == View.GONE) {
                signal1.setVisibility(View.VISIBLE);
            }
            uiHandler.postDelayed(this, 300L);
        }
    };

    /**
     * When Play Services are missing, it returns false and either shows the library's recovery
     * dialog or finishes the activity. Both onCreate and onResume depend on this side effect.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // 0 means Play Services are available
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000);
                dialog.show();
            } else {
                finish();
            }

            return false;
        }
        return true;
    }

    private void unsubscribeNotifications(String key) {

        String url = "https://service.example/api/v1/notifications/unsubscribe";

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url, new RequestParams()
                .put("device_type", "android")
                .put("device_key", key), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Success and failure both count as done, so a failed request cannot hold up the
                // splash. Message 1 only triggers a completion check.
                unsubscribed = true;
                mainHandler.sendEmptyMessage(1);
            }
        },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        unsubscribed = true;
                        mainHandler.sendEmptyMessage(1);
                    }
                });


        VolleyApplication.getInstance().getRequestQueue().add(request);
    }


    /**
     * Each fetch starts DeviceAPIService with an ACTION_SYNC intent carrying syncReceiver and a
     * command string, and the reply arrives as a result code in onReceiveResult.
     */
    private void fetchGatewayList() {
        setProgressBarIndeterminateVisibility(true);
        final Intent refresh = new Intent(Intent.ACTION_SYNC, null, Splash.this, DeviceAPIService.class);
        refresh.putExtra("receiver", syncReceiver);
        refresh.putExtra("command", "COMMAND_GET_GATEWAY_LIST");


        startService(refresh);
    }

    private void fetchDeviceList() {
        final Intent refresh = new Intent(Intent.ACTION_SYNC, null, Splash.this, DeviceAPIService.class);
        refresh.putExtra("receiver", syncReceiver);
        refresh.putExtra("command", "COMMAND_GET_DEVICE_LIST");


        startService(refresh);
    }

    /**
     * Timer and trigger requests also carry the device id as a string.
     */
    private void fetchTriggerList(String deviceId) {
        final Intent refresh = new Intent(Intent.ACTION_SYNC, null, Splash.this, DeviceAPIService.class);
        refresh.putExtra("receiver", syncReceiver);
        refresh.putExtra("command", "COMMAND_GET_TRIGGER_LIST");
        refresh.putExtra("deviceId", deviceId);

        startService(refresh);
    }

    private void refreshThermostats() {
        fetchNestThermostats();
    }

    private void fetchGroupList() {
        setProgressBarIndeterminateVisibility(true);
        final Intent refresh = new Intent(Intent.ACTION_SYNC, null, Splash.this, DeviceAPIService.class);
        refresh.putExtra("receiver", syncReceiver);
        refresh.putExtra("command", "COMMAND_GET_GROUP_LIST");


        startService(refresh);
    }

    private void fetchNestThermostats() {
        setProgressBarIndeterminateVisibility(true);
        final Intent refresh = new Intent(Intent.ACTION_SYNC, null, Splash.this, DeviceAPIService.class);
        refresh.putExtra("receiver", syncReceiver);
        refresh.putExtra("command", "COMMAND_GET_NEST_THERMOSTAT_LIST");


        startService(refresh);
    }

    private void fetchTimerList(String deviceId) {
        setProgressBarIndeterminateVisibility(true);
        final Intent refresh = new Intent(Intent.ACTION_SYNC, null, Splash.this, DeviceAPIService.class);
        refresh.putExtra("receiver", syncReceiver);
        refresh.putExtra("command", "COMMAND_GET_TIMER_LIST");
        refresh.putExtra("deviceId", deviceId);

        startService(refresh);
    }


    /**
     * finish removes the splash from the back stack, so pressing back on the next screen does not
     * return here.
     */
    private void openNextScreen() {

        Intent startIntent = null;
        if (needsOnboarding)
            startIntent = new Intent(Splash.this, OnboardingActivity.class);
        else
            startIntent = new Intent(Splash.this, Home.class);

        startActivity(startIntent);
        finish();
    }

    private void registerGcm() {
        // getToken blocks, so registration runs in doInBackground. On success the token is
        // subscribed and stored as the device key. On any exception, subscription is marked done
        // and a completion check is posted.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... objects) {
                String msg = "";
                try {

                    InstanceID gcm = InstanceID.getInstance(appContext);
                    String regId = gcm.getToken(senderId, "GCM");

                    msg = "Device registered, registration ID=" + regId;

                    Log.e("ALDER", "doInBackground: Device registered");

                    // This only queues the request, and its callbacks set subscribed later.
                    subscribeNotifications(regId);
                    VolleyApplication.getHelper().setDeviceKey(regId);


                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();

                    subscribed = true;
                    mainHandler.sendEmptyMessage(1);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);
    }


    private void subscribeNotifications(String key) {

        String url = "https://service.example/api/v1/notifications/subscribe";

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url, new RequestParams()
                .put("device_type", "android")
                .put("device_key", key), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // As with unsubscribing, both outcomes mark subscription done and post a
                // completion check.
                subscribed = true;
                mainHandler.sendEmptyMessage(1);
            }
        },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        subscribed = true;
                        mainHandler.sendEmptyMessage(1);
                    }
                });


        VolleyApplication.getInstance().getRequestQueue().add(request);
    }


    /**
     * All four flags must hold, including timedOut, which only the 9-second message from onCreate
     * sets. Then every pending message on mainHandler is removed and the next screen opens once.
     */
    private void onSyncStepDone() {
        if (timedOut && deviceListLoaded && subscribed && unsubscribed) {
            // Example: if all syncing ends at 2 s, the screen opens when message 0 arrives at 9 s,
            // and if the last result arrives at 12 s, it opens then. Clearing the handler drops
            // any checks still queued.
            mainHandler.removeCallbacksAndMessages(null);
            if (!started) {
                started = true;
                openNextScreen();
            }
        }
    }

    /**
     * Static, so request callbacks reach the current instance's handler through the class.
     * ownHandler keeps this instance's own handler, so onDestroy can clear it even after
     * mainHandler has been replaced.
     */
    private static Handler mainHandler;
    private Handler ownHandler;

    @Override
    public boolean handleMessage(Message message) {

        // Message 0 is the delayed timeout from onCreate. Any other message, such as 1, only
        // triggers the completion check.
        if (message.what == 0) {
            timedOut = true;
        }
        onSyncStepDone();
        // Returning false lets the Handler's own handleMessage run as well, and a plain Handler
        // leaves that empty.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        // This activity is the handler's callback, so every message runs handleMessage on the main
        // thread.
        mainHandler = new Handler(this);
        ownHandler = mainHandler;
        syncReceiver = new ChangeNotifier(new Handler());
        appContext = getApplicationContext();

        houseImage1 = (ImageView) findViewById(R.id.houseImage);
        houseImage2 = (ImageView) findViewById(R.id.houseImage2);
        houseImage3 = (ImageView) findViewById(R.id.houseImage3);
        signal1 = (ImageView) findViewById(R.id.signal1);
        signal2 = (ImageView) findViewById(R.id.signal2);
        signal3 = (ImageView) findViewById(R.id.signal3);
        phone1 = (ImageView) findViewById(R.id.phone1);
        phone2 = (ImageView) findViewById(R.id.phone2);


        phone1.setVisibility(View.INVISIBLE);


        AppPrefs appPrefs = VolleyApplication.getHelper();
        String email = appPrefs.getEmail();
        String apiKey = appPrefs.getApiKey();

        if (checkPlayServices()) {
            // Starts the minimum 9-second wait. timedOut becomes true only when this message
            // arrives.
            mainHandler.sendEmptyMessageDelayed(0, 9000);

            // A non-empty email and API key mean a stored login, so syncing starts with the
            // gateway list. getEmail and getApiKey must not return null here.
            if (email.length() > 0 && apiKey.length() > 0) {
                fetchGatewayList();
                sessionManager = AppPrefs.getInstance();

                savedKey = appPrefs.getDeviceKey();

                // With no stored device key, onboarding is chosen and device registration starts
                // in the background.
                if (savedKey.isEmpty()) {
                    needsOnboarding = true;
                    registerGcm();

                    // The key is read again. If it is non-empty it is unsubscribed, otherwise
                    // unsubscription counts as done.
                    String key = appPrefs.getDeviceKey();

                    if (!key.isEmpty()) {

                        unsubscribeNotifications(key);
                    } else {
                        unsubscribed = true;
                    }
                } else {
                    // A stored key means subscription needs no work, so both flags start true.
                    subscribed = true;
                    unsubscribed = true;
                }


            } else {
                // Without a login, no sync runs. Onboarding is shown when prefs ask for it or when
                // the stored app version differs. Storing the current version means a later launch
                // of the same version skips the version-based onboarding.
                needsOnboarding = VolleyApplication.getHelper().shouldShowOnboarding();

                int appVersion = AppPrefs.getAppVersion();

                if (appPrefs.getStoredAppVersion() != appVersion) {
                    needsOnboarding = true;
                    appPrefs.storeAppVersion();
                }

                // Every flag except timedOut is set, so the message-1 check fails and the screen
                // opens when the 9-second message arrives.
                subscribed = true;
                unsubscribed = true;
                deviceListLoaded = true;
                mainHandler.sendEmptyMessage(1);
            }
        } else {
            // Without Play Services nothing is synced, so the next screen opens at once.
            openNextScreen();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_splash, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // The listener is set only between onResume and onPause.
        syncReceiver.setListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        syncReceiver.setListener(this);
        // The result is ignored here, but a recovery dialog or finish still happens on each
        // resume.
        checkPlayServices();


    }

    @Override
    protected void onDestroy() {
        // Clears this instance's pending timeout and checks. If mainHandler still points to this
        // instance's handler, it is replaced by a plain Handler with no callback, so late request
        // callbacks that send message 1 no longer reach this destroyed activity.
        ownHandler.removeCallbacksAndMessages(null);
        if (mainHandler == ownHandler) {
            mainHandler = new Handler();
        }
        super.onDestroy();
    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Result codes drive the sync chain. Cases that start another fetch or ignore the result
        // return early, and the others reach the completion check after the switch.
        switch (resultCode) {
            // 106: a missing or empty result marks the device list loaded at once, and the device
            // list is requested either way.
            case 106:
                setProgressBarIndeterminateVisibility(false);

                if (resultData == null || !resultData.getBoolean("isNotEmpty")) {
                    deviceListLoaded = true;
                    onSyncStepDone();
                }

                fetchDeviceList();
                return;
            // 100 marks the list loaded, then starts a counted timer request for each etrv,
            // fourgang or thermostat device and a counted trigger request for each open or motion
            // device.
            case 100:
                deviceListLoaded = true;
                setProgressBarIndeterminateVisibility(false);

                if (resultData != null) {

                    List<Device2> devices = resultData.getParcelableArrayList("devices");

                    if (null != devices) {


                        for (Device2 device : devices) {


                            if (device.deviceType.equals("etrv") || device.isThermostat() || device.deviceType.equals("fourgang")) {

                                timerRequestCount++;
                                fetchTimerList(String.valueOf(device.deviceId));

                            }
                            if (device.deviceType.equals("open") || device.deviceType.equals("motion")) {

                                triggerRequestCount++;
                                fetchTriggerList(String.valueOf(device.deviceId));

                            }

                        }
                    }
                }


                break;

            // 101 and 107 only mark the list loaded.
            case 101:
                deviceListLoaded = true;
                setProgressBarIndeterminateVisibility(false);
                break;
            case 107:
                deviceListLoaded = true;
                break;


            // 108 and 109 request Nest thermostats and skip the completion check.
            case 108:
            case 109:
                refreshThermostats();
                return;

            // 110: a non-empty result requests groups. A missing or empty one first marks the list
            // loaded and checks for completion, then requests groups as well.
            case 110:
                setProgressBarIndeterminateVisibility(false);
                if (resultData != null && resultData.getBoolean("isNotEmpty")) {
                    fetchGroupList();
                } else {
                    deviceListLoaded = true;
                    onSyncStepDone();
                    fetchGroupList();
                }
                return;
            // 111 reads an inner code from the bundle, and a missing bundle is ignored.
            case 111:

                if (resultData == null) {
                    return;
                }
                switch (resultData.getInt("code")) {
                    case 1:
                        deviceListLoaded = true;
                        break;
                    case 2:
                        String message = resultData.getString("message");
                        // The match ignores case, so "Unauthorized" or "UNAUTHORIZED" anywhere in
                        // the message ends the session before groups are requested again.
                        if (message != null && message.toLowerCase().contains("unauthorized".toLowerCase())) {
                            SessionHelper.expireSession();
                        }
                        fetchGroupList();
                        return;

                    case 3:
                        deviceListLoaded = true;
                        break;
                    // Unknown inner codes are ignored without a completion check.
                    default:
                        return;
                }

                break;
            default:
                return;
        }


        onSyncStepDone();
    }
}
