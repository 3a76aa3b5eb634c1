// Stand-in for Firebase Cloud Messaging's service, an outside service that can't be had here: a
// message delivered to the app's service (an intent with the MESSAGING_EVENT action whose extras
// are the message's data, as the library delivers it) reaches onMessageReceived on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private HandlerThread worker;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new HandlerThread("Firebase-Messaging-Intent-Handle");
        worker.start();
        handler = new Handler(worker.getLooper());
    }

    /** Handles the intents one after another off the main thread, then stops once each is done. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.post(() -> {
            if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public void onDestroy() {
        worker.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
