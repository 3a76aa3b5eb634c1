/*
 * Turns push data messages into local device-store updates, server refreshes and system
 * notifications, choosing the work from the payload's "event" value. Power and delete events
 * change the stored device directly, while subdevice, timer, trigger and thermostat events queue
 * Volley requests whose callbacks apply the server response to the stored records. Sensor and
 * "commercial" events also build a notification, with a picture downloaded on the spot when the
 * payload has one. The thermostat path is a chain: the thermostat list is reconciled first, and
 * only if that succeeds is the subdevice list fetched. Nearly every callback, including several
 * error callbacks, ends by posting to VolleyApplication.sharedHelper, and notificationCount is the
 * only field, shared by both notification paths.
 */
package network.demo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gallatro.mihome.Dashboard;
import gallatro.mihome.R;

import http.RequestParams;
import model.SubdeviceEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import app.device.Alert;
import app.device.AlertTrigger;
import app.device.Device2;
import app.device.DeviceDao;
import app.device.NestDao;
import device.SubdeviceSync;
import app.device.Thermostat;
import app.device.Timer2;

import session.SessionHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Pre-incremented before each notification is built and passed to setNumber, so the first
     * notification shows 1 and the next shows 2; it lives as long as this service instance and is
     * never reset here.
     */
    private int notificationCount = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        remoteMessage.getNotification();

        // Every key read later (event, subdevice_id, picture, message, url) comes from this
        // string-to-string data map, not from the notification payload.
        Map<String, String> values = remoteMessage.getData();
        Log.d("MARTA",values.toString());

        // All the work, including any blocking picture download, runs inside this call before it
        // returns.
        handleNotification(values);
    }

    /**
     * Branches on the event string; a type that matches no branch falls through and does nothing.
     */
    private void handleNotification(Map<String, String> values) {

        // An empty payload, or one with no usable "event" key, is dropped silently.
        if (values.isEmpty()) {
            return;
        }

        String eventType = values.get("event");

        if (eventType == null || eventType.isEmpty()) {
            return;
        }

        // One event object carries the type into every branch; for "nest_change_detected" its
        // subdeviceId is never set and keeps its default.
        SubdeviceEvent subdeviceEvent = new SubdeviceEvent();
        subdeviceEvent.eventType = eventType;
        int sensorId;

        if (eventType.equals("power_off") || eventType.equals("power_on")) {
            // subdevice_id is required for these branches: a missing or non-numeric value makes
            // Integer.parseInt throw, and the exception leaves this method.
            subdeviceEvent.subdeviceId = Integer.parseInt(values.get("subdevice_id"));
            handlePowerChange(subdeviceEvent);
        }

        else if(eventType.equals("subdevice_change") || eventType.equals("subdevice_create")) {
            subdeviceEvent.subdeviceId = Integer.parseInt(values.get("subdevice_id"));
            refreshSubdevice(subdeviceEvent);
        }

        else if (eventType.equals("subdevice_destroy")) {
            subdeviceEvent.subdeviceId = Integer.parseInt(values.get("subdevice_id"));
            handleSubdeviceDestroy(subdeviceEvent);
        }

        else if (eventType.equals("timers_changed")) {
            subdeviceEvent.subdeviceId = Integer.parseInt(values.get("subdevice_id"));
            refreshTimers(subdeviceEvent);
        }

        else if(eventType.equals("motion_detected") || eventType.equals("opened") || eventType.equals("closed")) {
            // Unlike the branches above, subdevice_id is optional here: without it no local update
            // happens, but the notification is still shown.
            String subdeviceStr = values.get("subdevice_id");
            if (subdeviceStr != null) {
                System.out.println("//Got notification with deviceID");
                sensorId = Integer.parseInt(subdeviceStr);
                Device2 device = DeviceDao.getDeviceByDeviceId(sensorId);
                // A known id whose device is not stored locally returns before the notification is
                // built, so the user sees nothing for that event.
                if (device == null) {
                    return;
                }
                subdeviceEvent.subdeviceId = sensorId;
                // The sensor's Alert is stored as disarmed before the trigger list is fetched from
                // the server.
                Alert alert = new Alert(sensorId);
                alert.armed = false;
                alert.save();
                refreshTriggers(subdeviceEvent);
            }

            // Exactly one of the three checks below matches, because this branch is only entered
            // for these three event types.
            String message = "";

            if (eventType.equals("opened")) {
                message = "A sensor has opened";
            }

            if (eventType.equals("motion_detected")) {
                message = "Motion has been detected";
            }

            if (eventType.equals("closed")) {
                message = "A sensor has closed";
            }

            // Show notification
            Intent intent = new Intent(this, Dashboard.class);
            // Uses request code 0 with an equivalent intent each time, so repeated calls resolve
            // to the same PendingIntent that opens Dashboard.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.BigPictureStyle bigPictureStyle = null;

            String headline = "Casa Hub";

            // Channel id "push1" must match the channel created below on API 26 and later.
            // Priority 2 is NotificationCompat.PRIORITY_MAX. The counter is bumped here even if
            // the picture download later fails.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "push1")
                    .setContentTitle(headline)
                    .setContentText(message + "\n" + "Tap to view more detail")
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setContentInfo("Hello")
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                    .setColor(getResources().getColor(R.color.white))
                    .setLights(Color.RED, 1000, 300)
                    .setPriority(2)
                    .setNumber(++notificationCount)
                    .setSmallIcon(R.drawable.ic_launcher);

            // Attach the picture as a big picture style, if one was sent
            try {

                // The picture is optional; null or empty skips the big-picture style and leaves a
                // plain text notification.
                final String imageUrl = values.get("picture");

                if (imageUrl != null && !"".equals(imageUrl)) {

                    Bitmap bitmapImage;
                    // Downloads synchronously, and try-with-resources closes the stream even if
                    // decoding throws.
                    try (InputStream imageStream = new URL(imageUrl).openConnection().getInputStream()) {
                        bitmapImage = BitmapFactory.decodeStream(imageStream);
                    }

                    bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bitmapImage).setSummaryText("");
                    notificationBuilder.setStyle(bigPictureStyle);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Create the notification channel on Oreo and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel("push1", "my_channel1", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Firebase Cloud Messaging");
                notificationChannel.setShowBadge(true);
                notificationChannel.canShowBadge();
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Every notification here uses id 0, so each new one replaces the previous one, while
            // the badge number keeps rising.
            notificationManager.notify(0, notificationBuilder.build());
        }

        else if (eventType.equals("nest_change_detected")) {
            // Starts the thermostat-then-subdevice sync chain and shows no notification.
            refreshNestThermostats(subdeviceEvent);
        }

        else if(eventType.equals("commercial")) {
            int color = getResources().getColor(R.color.notification);
            String message = values.get("message");
            // The url is parsed into an ACTION_VIEW intent, so tapping this notification opens
            // whatever the payload points to.
            String url = values.get("url");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            String headline = "Casa Hub";
            message += "\n" + "Tap to view more detail";

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.BigPictureStyle bigPictureStyle = null;

            // Uses the separate "push" channel, so these messages and sensor alerts can be
            // configured apart, but both notify with id 0 and replace each other.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "push")
                    .setContentTitle(headline)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setContentInfo("Hello")
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                    .setColor(getResources().getColor(R.color.white))
                    .setLights(Color.RED, 1000, 300)
                    .setPriority(2)
                    .setNumber(++notificationCount)
                    .setSmallIcon(R.drawable.ic_launcher);

            // Attach the picture as a big picture style, if one was sent
            try {
                final String imageUrl = values.get("picture");

                if (imageUrl != null && !"".equals(imageUrl)) {

                    Bitmap bitmapImage;
                    try (InputStream imageStream = new URL(imageUrl).openConnection().getInputStream()) {
                        bitmapImage = BitmapFactory.decodeStream(imageStream);
                    }

                    bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bitmapImage).setSummaryText("");
                    notificationBuilder.setStyle(bigPictureStyle);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Create the notification channel on Oreo and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel("push", "my_channel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Firebase Cloud Messaging");
                notificationChannel.setShowBadge(true);
                notificationChannel.canShowBadge();
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

                notificationManager.createNotificationChannel(notificationChannel);
            }

            notificationManager.notify(0, notificationBuilder.build());
        }

    }

    /**
     * Sets the stored power flag from the event type, saves it, then announces the change; any
     * exception along the way is printed and swallowed.
     */
    private void handlePowerChange(SubdeviceEvent subdeviceEvent) {

        if (subdeviceEvent == null) {
            return;
        }

        try {
            Device2 device = DeviceDao.getDeviceByDeviceId(subdeviceEvent.subdeviceId);
            if (device == null) {
                return;
            }

            if (subdeviceEvent.eventType.equals("power_off")) {
                device.setPowerOn(false);
            }

            else if (subdeviceEvent.eventType.equals("power_on")) {
                device.setPowerOn(true);
            }

            device.saveToDatabase();
            // Posted to the main looper only after saveToDatabase, so whatever receives it reads
            // the saved power state.
            new Handler(Looper.getMainLooper()).post(() -> VolleyApplication.sharedHelper.post(subdeviceEvent));

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the device and its children locally without a server call, then posts an empty event
     * rather than the one it received.
     */
    private void handleSubdeviceDestroy(SubdeviceEvent subdeviceEvent) {
        Device2 device = DeviceDao.getDeviceByDeviceId(subdeviceEvent.subdeviceId);
        if (device == null) {
            return;
        }
        device.deleteWithChildren();
        new Handler(Looper.getMainLooper()).post(() -> VolleyApplication.sharedHelper.post(new SubdeviceEvent()));
    }

    private void refreshSubdevice(SubdeviceEvent subdeviceEvent) {
        int subdeviceId = subdeviceEvent.subdeviceId;
        refreshSubdevice(subdeviceId);
    }

    /**
     * Makes one attempt with a 60000 ms timeout, zero retries and a backoff multiplier of 1.0,
     * authenticated with the helper's current token.
     */
    private void refreshNestThermostats(SubdeviceEvent subdeviceEvent) {
        fetchNestThermostats(subdeviceEvent);
    }

    private void fetchNestThermostats(SubdeviceEvent subdeviceEvent) {

        String url = "https://devicecloud.example/api/v1/nest_thermostats/list";
        RequestParams params = new RequestParams();
        params.put("auth", VolleyApplication.getHelper().getAuthToken());

        Request<String> request = new ApiRequests.ApiRequest(url, params,
                response -> syncNestThermostats(subdeviceEvent, response), error -> ignoreNestListError(error));
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Reconciles stored thermostats with the server list, then continues the chain with
     * fetchSubdevices.
     */
    private void syncNestThermostats(SubdeviceEvent subdeviceEvent, String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.hasError()) {

            // Both sides are lower-cased, so "UNAUTHORIZED" or "unauthorized" anywhere in the body
            // expires the session; other errors return without posting and skip the subdevice
            // fetch.
            if (response.toLowerCase().contains("Unauthorized".toLowerCase())) {
                SessionHelper.expireSession();
                VolleyApplication.sharedHelper.post(subdeviceEvent);
            }

            return;
        }

        try {
            SessionHelper.renewSession();
            int count = apiResponse.dataArray.length();
            // An empty server list means every stored thermostat is deleted.
            if (count == 0) {
                ArrayList<Thermostat> allNestDevices = NestDao.getAllDevices();
                for (int i = 0; i < allNestDevices.size(); i++) {
                    Thermostat nestDevice = allNestDevices.get(i);
                    nestDevice.delete();
                }

            } else {

                for (int i = 0; i < apiResponse.dataArray.length(); i++) {
                    JSONObject jsonObject = apiResponse.dataArray.getJSONObject(i);
                    // thermostat_id is the string key that matches server entries to stored
                    // thermostats, both here and in the removal pass below.
                    String thermostatId = jsonObject.getString("thermostat_id");

                    Thermostat nestDevice = NestDao.findDeviceByNestId(thermostatId);
                    if (nestDevice == null) {
                        // If device is new
                        Thermostat newNestDevice = new Thermostat();
                        newNestDevice.thermostatId = thermostatId;
                        // Required fields use getX and throw when absent, and the outer catch then
                        // abandons the whole sync, fetchSubdevices included; optional fields fall
                        // back to "", false or NaN.
                        newNestDevice.nestThermostatId = jsonObject.getInt("nest_thermostat_id");
                        newNestDevice.name = jsonObject.getString("name");
                        newNestDevice.structureId = jsonObject.getString("structure_id");
                        newNestDevice.structureName = jsonObject.getString("structure_name");
                        newNestDevice.structureStatus = jsonObject.getString("structure_status");
                        newNestDevice.targetTemperature = jsonObject.getDouble("target_temperature_c");
                        newNestDevice.ambientTemperature = jsonObject.getDouble("ambient_temperature_c");
                        newNestDevice.hvacMode = jsonObject.optString("hvac_mode");
                        newNestDevice.isLocked = jsonObject.optBoolean("is_locked");
                        newNestDevice.lockedTempMin = jsonObject.optDouble("locked_temp_min_c");
                        newNestDevice.lockedTempMax = jsonObject.optDouble("locked_temp_max_c");
                        newNestDevice.loaded = true;
                        newNestDevice.save();
                    } else {

                        // If device is already added in db, then just update its info
                        nestDevice.loadFromJson(jsonObject);
                    }
                }

                // Now iterate and check if any nest devices have been removed
                ArrayList<Thermostat> allNestDevices = NestDao.getAllDevices();
                // Keeps a stored thermostat only if its thermostatId equals some server
                // thermostat_id. For example, stored A and B with server A and C: the loop above
                // adds C, and this pass deletes B.
                for (int i = 0; i < allNestDevices.size(); i++) {
                    Thermostat nestDevice = allNestDevices.get(i);

                    boolean isRemoved = true;

                    // Check with whole list from server
                    // if this nest device is present then dont delete from db
                    for (int j = 0; j < apiResponse.dataArray.length(); j++) {

                        JSONObject jsonObject = apiResponse.dataArray.getJSONObject(j);
                        String thermostatId = jsonObject.getString("thermostat_id");

                        if (thermostatId.equals(nestDevice.thermostatId)) {
                            isRemoved = false;
                            break;
                        }
                    }

                    if (isRemoved) {
                        nestDevice.delete();
                    }
                }
            }

            // Reached only when the whole reconciliation completes without an exception.
            fetchSubdevices(subdeviceEvent);

        } catch (Exception e) {

        }
    }

    /**
     * A failed thermostat request leaves stored thermostats untouched and posts nothing.
     */
    private static void ignoreNestListError(VolleyError error) {

    }

    private void refreshTriggers(SubdeviceEvent subdeviceEvent) {
        // The id is turned into a string here and parsed back to a number inside fetchTriggers.
        fetchTriggers(String.valueOf(subdeviceEvent.subdeviceId), subdeviceEvent);
    }

    /**
     * Fetches one subdevice by id; success and error both end in handleSubdeviceResponse or
     * onSubdeviceError.
     */
    private void refreshSubdevice(int subdeviceId)  {

        String url = "https://devicecloud.example/api/v1/subdevices/show";
        RequestParams params = new RequestParams()
                .put("id", subdeviceId);

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url, params,
                s -> handleSubdeviceResponse(s), error -> onSubdeviceError(error));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * A server error posts nothing. An unknown id posts the raw JSON object instead of storing a
     * device, while a known one is updated in place.
     */
    private static void handleSubdeviceResponse(String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.hasError()) {
            return;
        }

        try {

            Device2 device = DeviceDao.getDeviceByDeviceId(apiResponse.dataObject.getInt("id"));
            if (device == null) {
                VolleyApplication.sharedHelper.post(apiResponse.dataObject);
            } else {
                device.updateFromJson(apiResponse.dataObject);
            }

            // this for returning etrv in subdevice response
            if (apiResponse.dataObject.getString("device_type").equals("etrv")) {
                // For an etrv the posts are the target_temperature string, an empty event, and
                // then a second empty event.
                VolleyApplication.sharedHelper.post(apiResponse.dataObject.getString("target_temperature"));
                VolleyApplication.sharedHelper.post(new SubdeviceEvent());
            }

            // This is for returning thermostat in subdevice response
            if (apiResponse.dataObject.getString("device_type").equals("thermostat")) {

            	// A thermostat's JSON object is posted even if it was already posted above as an
            	// unknown device.
            	VolleyApplication.sharedHelper.post(apiResponse.dataObject);
            }
            
            VolleyApplication.sharedHelper.post(new SubdeviceEvent());

        } catch (Exception e) {
            // A parse failure still posts an empty event, as does a network error below.
            VolleyApplication.sharedHelper.post(new SubdeviceEvent());
        }
    }

    private static void onSubdeviceError(VolleyError error) {
        VolleyApplication.sharedHelper.post(new SubdeviceEvent());
    }

    /**
     * The device is looked up before the request is sent and captured by the callback, so the
     * triggers apply to that instance.
     */
    private void fetchTriggers(String subdeviceId, SubdeviceEvent subdeviceEvent) {

        Device2 device = DeviceDao.getDeviceByDeviceId(Long.parseLong(subdeviceId));
        String url = "https://devicecloud.example/api/v1/triggers/list";
        RequestParams params = new RequestParams()
                .put("subdevice_id", Integer.parseInt(subdeviceId));

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url, params,
                s -> applyTriggers(device, subdeviceEvent, s), error -> onTriggersError(subdeviceEvent, error));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Posts the caller's original event whether the response was an error, applied, or threw
     * inside applyAlerts.
     */
    private static void applyTriggers(Device2 device, SubdeviceEvent subdeviceEvent, String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (!apiResponse.hasError()) {
            try {
                AlertTrigger.applyAlerts(device, apiResponse.dataArray);
            } catch (Exception e) {
                // Do nothing
            }
        }

        VolleyApplication.sharedHelper.post(subdeviceEvent);
    }

    /**
     * A network failure posts the same event as a success would.
     */
    private static void onTriggersError(SubdeviceEvent subdeviceEvent, VolleyError error) {
        VolleyApplication.sharedHelper.post(subdeviceEvent);
    }

    private void fetchSubdevices(SubdeviceEvent subdeviceEvent) {
        String url = "https://devicecloud.example/api/v1/subdevices/list";
        // Sends no parameters; success goes to syncSubdevices.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url, s -> syncSubdevices(subdeviceEvent, s), error -> onSubdevicesError(error));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Stores only etrv entries, creating unknown ones and updating known ones; other device types
     * are ignored.
     */
    private static void syncSubdevices(SubdeviceEvent subdeviceEvent, String response) {
        // Called first here and in onSubdevicesError, so SubdeviceSync hears once per finished
        // request whatever the outcome.
        SubdeviceSync.onRequestFinished();
        // Exact text match only: "nest_thermostat_id":null becomes "nest_thermostat_id":0, but a
        // form with a space after the colon is left unchanged.
        if (response.contains("\"nest_thermostat_id\":null")) {
            response = response.replace("\"nest_thermostat_id\":null", "\"nest_thermostat_id\":0");
        }

        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.hasError()) {
            return;
        }

        try {
            // An empty list, like an error or an exception, ends without posting the event.
            if (apiResponse.dataArray.length() == 0) {
                return;
            }

            for (int i = 0; i < apiResponse.dataArray.length(); i++) {
                JSONObject jsonObject = apiResponse.dataArray.getJSONObject(i);
                Device2 device = DeviceDao.getDeviceByDeviceId(jsonObject.getInt("id"));

                if (jsonObject.getString("device_type").equals("etrv")) {
                    if (device == null) {
                        Device2.fromJson(jsonObject);
                    } else {
                        device.updateFromJson(jsonObject);
                    }
                }
            }

            VolleyApplication.sharedHelper.post(subdeviceEvent);

        } catch (Exception e){

        }
    }

    private static void onSubdevicesError(VolleyError error) {
        SubdeviceSync.onRequestFinished();
    }

    private void refreshTimers(SubdeviceEvent subdeviceEvent) {
        fetchTimers(String.valueOf(subdeviceEvent.subdeviceId));
    }

    /**
     * Nothing happens for an id with no stored device.
     */
    private void fetchTimers(String subdeviceId) {

        Device2 device = DeviceDao.getDeviceByDeviceId(Long.parseLong(subdeviceId));
        if (device == null) {
            return;
        }

        // A wifiplug gets a full subdevice refresh instead of a timer list.
        if (device.deviceType.equals("wifiplug")) {
            refreshSubdevice(device.deviceId);
            return;
        }

        // For example, "fourgang" requests "/multisocket_timers/list", and any other type requests
        // "/timers/list".
        String path = (device.deviceType.equals("fourgang"))
                ? "/multisocket_timers/list"
                : "/timers/list";
        
        String url = "https://devicecloud.example/api/v1" + path;
        RequestParams params = new RequestParams().put("subdevice_id", Integer.parseInt(subdeviceId));
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(url, params,
                response -> applyTimers(device, response), error -> onTimersError(error));
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Posts an empty event whether the timers were applied, the response was an error, or
     * applyActions threw.
     */
    private static void applyTimers(Device2 device, String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (!apiResponse.hasError()) {
            try {
                Timer2.applyActions(device, apiResponse.dataArray);
            } catch (Exception e) {
                // Do nothing
            }
        }

        VolleyApplication.sharedHelper.post(new SubdeviceEvent());
    }

    private static void onTimersError(VolleyError error) {
        VolleyApplication.sharedHelper.post(new SubdeviceEvent());
    }
}
