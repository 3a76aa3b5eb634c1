/*
 * Runs a foreground service that watches the device location and fires location triggers. onCreate
 * posts an ongoing notification and connects a GoogleApiClient; onConnected then registers for
 * fused location updates if location permission is granted. Each update that LocationComparator
 * rates better than the last one kept is checked against every stored Trigger, and each trigger
 * that fires produces a notification describing the switch. The service stops itself after each
 * update, and onDestroy disconnects the client, so one start gives about one round of checks.
 */
package network;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;

import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.common.ConnectionResult;

import gallatro.mihome.Home;
import gallatro.mihome.R;

import geo.LocationComparator;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.FusedLocationProviderApi;

import app.device.Device2;
import app.device.Group2;
import app.device.Trigger;

import helpers.RequestHelper;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private FusedLocationProviderApi fusedLocationApi;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Holds the last location accepted by LocationComparator. It starts null and lasts only as
     * long as this service instance, which stops after each update.
     */
    private Location lastLocation;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public void onCreate() {

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Service.NOTIFICATION_SERVICE);

        // On Android 8.0 and later the channel must exist before a notification can use it, so it
        // is created first. sendSwitchNotification reuses the same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel-02";
            String channelName = "Channel Name";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mNotificationManager.createNotificationChannel(mChannel);

            Notification serviceNotification = new NotificationCompat.Builder(this)
                    .setContentTitle("Lumo|Hub is on")
                    .setTicker("Lumo|Hub service on")
                    .setContentText("Lumo|Hub Process Started")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(
                            getResources(), R.drawable.ic_launcher))
                    .setOngoing(true)
                    .setChannelId(channelId)
                    .build();

            // status bar
            startForeground(1, serviceNotification);
        } else {
            Notification serviceNotification = new NotificationCompat.Builder(this)
                    .setContentTitle("Lumo|Hub is on")
                    .setTicker("Lumo|Hub service on")
                    .setContentText("Lumo|Hub Process Started")
                    .setOngoing(true)
                    .setLargeIcon(BitmapFactory.decodeResource(
                            getResources(), R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();
            // status bar
            startForeground(1, serviceNotification);
        }

        // The client connects after startForeground, so the service is already in the foreground
        // when location work begins.
        connectLocationClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if its process is killed while the
        // service is started.
        return Service.START_STICKY;
    }


    private void connectLocationClient() {
        // create the location request to start receiving updates
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(100);
        // The normal and fastest intervals are both 1 * 1000 = 1000 ms, so updates can arrive
        // about once a second while registered.
        locationRequest.setInterval(1 * 1000);
        locationRequest.setFastestInterval(1 * 1000);

        fusedLocationApi = LocationServices.FusedLocationApi;

        // build the API client and connect it
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        googleApiClient = builder.build();

        // connect is asynchronous. onConnected or onConnectionFailed is called later, and only
        // onConnected registers for updates.
        googleApiClient.connect();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle arg0) {
        // The early return happens only when both fine and coarse location are denied; either
        // permission alone lets the request go ahead. Any exception from the request is printed,
        // and the service keeps running without updates.
        try {
            // Make sure have permission
            if ((androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) &&
                    (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)) {
                return;
            }

            // Register listener for location updates
            fusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    @Override
    public void onLocationChanged(Location location) {
		// Fixes that are not better are skipped without touching triggers, but the service still
		// stops below.
		if(LocationComparator.isBetterLocation(this.lastLocation, location)){
            this.lastLocation = location;

            List<Trigger> triggerList = Trigger.listAll();

            for (Trigger trigger : triggerList) {
                // The result list is read this way: element 0 is a Boolean saying whether the
                // trigger fired, and element 2 is the Device2 or Group2 that the notification
                // describes.
                ArrayList<Object> response = trigger.evaluateLocation(location);

                if (!response.isEmpty() && (boolean) response.get(0)) {
                    sendSwitchNotification(trigger, response.get(2));
                }

            }
        }
        // Stopping after the first update makes each start a single check. onDestroy then
        // disconnects the client.
        stopSelf();
    }

    /**
     * The text says on or off. For a group it follows trigger.on. For a device or socket it is the
     * opposite of the current power state; for example, a socket that is now on reads "switched
     * off". An unknown triggerType returns with no notification.
     */
    private void sendSwitchNotification(Trigger trigger, Object data) {
        String deviceName = "";
        String intentName = "off";

        // trigger types: 0 device, 1 group, 2 socket
        switch (trigger.triggerType) {
            case 1:
                Group2 group = (Group2) data;
                deviceName = "Your group " + group.name;

                if (trigger.on) {
                    intentName = "on";
                }
                break;

            case 0:
                Device2 device = (Device2) data;
                deviceName = "Your device " + device.name;

                if (!device.isOn()) {
                    intentName = "on";
                }
                break;

            case 2:
                Device2 smartplug = (Device2) data;
                String socketName = smartplug.getSocketLabel(trigger.socketNumber);

                // A null or empty label falls back to the socket number; for example, socket 3
                // shows as "Socket 3".
                if (socketName == null || socketName.equals("")) {
                    socketName = "Socket " + trigger.socketNumber;
                }

                deviceName = "Your device " + smartplug.name + " (" + socketName + ")";

                if (!smartplug.getPowerState(trigger.socketNumber)) {
                    intentName = "on";
                }
                break;

            default:
                return;
        }

        int color = getResources().getColor(R.color.notification);
        Intent intent = new Intent(this, Home.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Tapping the notification opens Home in a fresh task, clearing any existing one, through
        // the flags set above.
        PendingIntent pIntent =
                PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification
        Notification noti = new NotificationCompat.Builder(this)
                .setContentTitle("Lumo Hub")
                .setColor(color)
                .setContentText(deviceName + " has been switched " + intentName)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setSmallIcon(RequestHelper.getNotificationIcon())
                .setPriority(Notification.PRIORITY_LOW)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setChannelId("channel-02")
                .build();

        // The fixed id 1234 makes each new trigger notification replace the previous one instead
        // of stacking.
        notificationManager.notify(1234, noti);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(googleApiClient != null) {
                googleApiClient.disconnect();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
