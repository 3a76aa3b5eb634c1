// Stand-in for Google Analytics' install-referrer receiver (see GoogleAnalytics): keeps the
// campaign the store hands over on install in the app's file gaInstallData, as the library does.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) || referrer == null || referrer.isEmpty()) {
            return;
        }
        try (FileOutputStream out = context.openFileOutput("gaInstallData", Context.MODE_PRIVATE)) {
            out.write(referrer.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
