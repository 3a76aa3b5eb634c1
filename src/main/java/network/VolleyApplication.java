/*
 * Sets up process-wide services when the app starts: it installs MultiDex, initialises Joda-Time,
 * sends one broadcast to BootBroadcastReceiver, schedules a repeating alarm for
 * SchedulerEventReceiver and creates the Volley request queue that the network services reach
 * through getInstance. The analytics Tracker is built lazily on first use.
 */
package network;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import gallatro.mihome.R;

import java.util.Calendar;

import androidx.multidex.MultiDex;

import net.danlew.android.joda.JodaTimeAndroid;

public class VolleyApplication extends Application {

    /**
     * ThreadEnforcer.ANY lets events be posted and handlers registered from any thread, not only
     * the main thread.
     */
    public static Bus sharedHelper = new Bus(ThreadEnforcer.ANY);
    private static VolleyApplication instance;
    private RequestQueue requestQueue;
    private Tracker tracker;

    /**
     * Returns null until onCreate has finished, since instance is assigned as its last step.
     */
    public static synchronized VolleyApplication getInstance() {
        return instance;
    }

    public static AppPrefs getHelper() {
        return AppPrefs.getInstance();
    }

    public synchronized Tracker getTracker() {
        // Because the method is synchronized, concurrent first callers still create only one
        // Tracker.
        if (tracker == null) {
            GoogleAnalytics builder = GoogleAnalytics.getInstance(this);
            builder.setLocalDispatchPeriod(20);
            tracker = builder.newTracker(R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }

        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);

        sendBroadcast(new Intent(this, BootBroadcastReceiver.class));

        // Fire the scheduler receiver roughly every minute, starting a minute from now
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, SchedulerEventReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 60);

        // Cancelling the same PendingIntent before scheduling leaves exactly one repeating alarm,
        // however many times onCreate has run.
        alarmMgr.cancel(alarmIntent);
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 60000, alarmIntent);

        // The queue is created before instance is assigned, so getInstance().getRequestQueue()
        // returns a queue once getInstance is non-null.
        requestQueue = Volley.newRequestQueue(this);

        instance = this;
    }
}
