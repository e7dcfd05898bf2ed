/*
 * Retargets each received push intent, extras kept, at GCMIntentService and starts it holding a
 * wake lock, which the service must release when done.
 */
package aul.irm.ahoraCaigo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands each one, holding a wake lock, to GCMIntentService.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, GCMIntentService.class)));
    }
}
