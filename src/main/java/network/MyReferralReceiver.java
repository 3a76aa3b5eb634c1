package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import referral.ReferralReceiver;

public class MyReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReferralReceiver receiver = new ReferralReceiver();
        receiver.onReceive(context, intent);
    }

}
