/*
 * Turns incoming push broadcasts into a notification that opens WebView at a URL carried in the
 * intent. Registration broadcasts and broadcasts with an empty message are ignored; any other
 * broadcast passes its message and url to showPushNotification.
 */
package network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import gallatro.mihome.R;
import gallatro.mihome.WebView;

public class MyPushReceiver extends BroadcastReceiver {

    private static final String PUSH_CHANNEL_ID = "legacy_push";

    private void showPushNotification(Context context, String msg, String url) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Lumo Hub")
                .setAutoCancel(true)
                .setContentText(msg);

        // WebView gets the url exactly as received, even if null, plus isFromPush set to true.
        Intent resultIntent = new Intent(context, WebView.class);
        resultIntent.putExtra("url", url);
        resultIntent.putExtra("isFromPush", true);

        // The stack builder places the parent activities declared for WebView beneath it, so Back
        // from the notification leads into the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(WebView.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a new push replace the extras of the
        // existing PendingIntent, so tapping an older notification opens the newest url.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyMgr.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID, "Lumo Hub", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed id 99 means each push replaces the previous notification.
        mNotifyMgr.notify(99, mBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			String message = intent.getStringExtra("message");
            if (TextUtils.isEmpty(message)) {
                return;
            }

            String url = intent.getStringExtra("url");
			showPushNotification(context, message, url);
		}
    }
}
