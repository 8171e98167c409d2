/*
 * Starts MyNotificationService for two broadcasts. Boot completed sends SERVICE_START_FROM_INIT so
 * the service reloads stored notifications, and GameActivity's destroy action sends
 * SERVICE_DESTORY_ACTIVITY so it enters background mode.
 */
package com.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null action throws inside the try and is only logged, so that broadcast is ignored.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Intent startIntent = new Intent();
                startIntent.setClass(context, MyNotificationService.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra(GameActivity.SERVICE_START_TYPE, GameActivity.SERVICE_START_FROM_INIT);
                context.startService(startIntent);
            } else if (intent.getAction().equals("com.gzzhongw.action.destroy")) {
                Intent startIntent = new Intent();
                startIntent.setClass(context, MyNotificationService.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra(GameActivity.SERVICE_START_TYPE, GameActivity.SERVICE_DESTORY_ACTIVITY);
                context.startService(startIntent);
            }
        } catch (Exception e)
        {
            Log.e("MyBootBroadcastReceiver", "could not start MyNotificationService", e);
        }
    }
}
