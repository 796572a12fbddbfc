package com.pelrovik.autonext4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Turns a notification action into a "switch" command for the service. setPackage keeps the
 * broadcast inside this app.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "MotionScroll";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "NOTIFICATION BROADCAST RECEIVED");
        // Send intent to switch the service state
        Intent receiverIntent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
        receiverIntent.setPackage(context.getPackageName());
        receiverIntent.putExtra("command", "switch");
        context.sendBroadcast(receiverIntent);

    }
}
