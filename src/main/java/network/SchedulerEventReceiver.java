/*
 * Receives the repeating alarm and starts LocationService for one round of trigger checks, but
 * only when at least one Trigger is stored.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.device.Trigger;

public class SchedulerEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		 if (Trigger.listAll().isEmpty()) return;

        Intent service = new Intent(context, LocationService.class);

        // From API 26 the service is started as a foreground service. A start that throws is
        // dropped, and the next alarm tries again.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                context.startForegroundService(service);
            } catch (Exception ignored) {

            }
        } else {
            try {
                context.startService(service);
            } catch (Exception ignored) {

            }
        }
	}
}
