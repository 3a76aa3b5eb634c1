/*
 * Schedules the periodic wake-up that drives location trigger checks: when a broadcast arrives, it
 * registers a repeating alarm whose PendingIntent broadcasts to SchedulerEventReceiver.
 */
package network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent) {
		 AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 Intent schedulerIntent = new Intent(context, SchedulerEventReceiver.class);
		 PendingIntent pi = PendingIntent.getBroadcast(context, 0, schedulerIntent, PendingIntent.FLAG_IMMUTABLE);

         Calendar calendar=Calendar.getInstance();
              // The first alarm fires 420 seconds from now, which matches the repeat interval
              // below of 60000 * 7 = 420000 ms.
              calendar.add(Calendar.SECOND, 60 * 7);
             // startRepeating every 7 minutes.
             am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60000 * 7, pi);

	}

}
