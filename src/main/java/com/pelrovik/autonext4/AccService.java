package com.pelrovik.autonext4;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service that the screens, the tile and the notification steer. Commands come
 * as broadcasts on ACC_LISTENER_SERVICE with a "command" extra; answers go out on
 * ACT_LISTENER_SERVICE (to MainActivity) and SETTINGS_LISTENER_SERVICE (to SettingsActivity).
 */
@SuppressWarnings("deprecation")
public class AccService extends AccessibilityService {
    private static final String TAG = "MotionScroll";

    private SharedPreferences prefs;
    private MessageReceiver receiver;
    private boolean live;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("service_running", true).apply();
        readValues();

        receiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
            prefs.edit().putBoolean("service_running", false).apply();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    private void readValues() {
        live = prefs.getBoolean("pref_live", false);
        Log.d(TAG, "AccService: live = " + live);
    }

    private void answer(String action, String message) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            Log.d(TAG, "AccService: command " + command);
            if ("report".equals(command)) {
                answer("com.pelrovik.autonext4.ACT_LISTENER_SERVICE", "ready");
            } else if ("disable".equals(command)) {
                disableSelf();
            } else if ("switch".equals(command)) {
                prefs.edit().putBoolean("pref_live", !prefs.getBoolean("pref_live", false)).apply();
                readValues();
            } else if ("refresh_values".equals(command) || "refresh_graphics".equals(command)) {
                readValues();
                answer("com.pelrovik.autonext4.SETTINGS_LISTENER_SERVICE", "values_ready");
            } else if ("recents".equals(command)) {
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            }
        }
    }
}
