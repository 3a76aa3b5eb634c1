package network;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import c3.j_2;

import gallatro.mihome.R;

import java.util.Calendar;

import util.SharedHelper;

import v1.n_2;

import w1.i_2;

public class VolleyApplication extends Application {

    public static SharedHelper sharedHelper = new SharedHelper();
    private static VolleyApplication instance;
    private n_2 requestQueue;
    private j_2 tracker;

    /**
     * Returns null until onCreate has finished, because instance is assigned last.
     */
    public static synchronized VolleyApplication getInstance() {
        return instance;
    }

    public static AppPrefs getHelper() {
        return AppPrefs.getInstance();
    }

    /**
     * The tracker is built once on first use; synchronized keeps two threads from each building
     * one.
     */
    public synchronized j_2 getTracker() {
        if (tracker == null) {
            c3.d_2 builder = c3.d_2.k(this);
            builder.q(20);
            tracker = builder.m(R.xml.global_tracker);
            tracker.S(true);
            tracker.C(true);
            tracker.J(true);
        }

        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        x0.a_2.l(this);
    }

    public n_2 getRequestQueue() {
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        h8.a_2.a(this);

        startService(new Intent(this, BootBroadcastReceiver.class));

        // Fire the scheduler receiver roughly every minute, starting a minute from now
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, SchedulerEventReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 60);

        // Removes any alarm already registered with an equal PendingIntent, so restarting the
        // process never leaves two schedules.
        alarmMgr.cancel(alarmIntent);
        // RTC_WAKEUP fires on wall-clock time and wakes the device. Being inexact, the system may
        // shift or batch deliveries around the 60000 ms interval.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 60000, alarmIntent);

        // The queue is created before instance is published, so any caller that gets a non-null
        // instance also gets a non-null request queue.
        requestQueue = i_2.a(this);

        // Keep this as the final step of onCreate, so no caller sees a partly set-up application.
        instance = this;
    }
}
