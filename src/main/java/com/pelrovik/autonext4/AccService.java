package com.pelrovik.autonext4;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.pelrovik.autoscrollshorts.R;

/**
 * The accessibility service that the screens, the tile and the notification steer. Commands come
 * as broadcasts on ACC_LISTENER_SERVICE with a "command" extra; answers go out on
 * ACT_LISTENER_SERVICE (to MainActivity) and SETTINGS_LISTENER_SERVICE (to SettingsActivity).
 * While pref_live is on it swipes up along the middle of the screen once every swipe timeout.
 */
@SuppressWarnings("deprecation")
public class AccService extends AccessibilityService {
    private static final String TAG = "MotionScroll";
    private static final String CHANNEL_ID = "service";
    private static final int NOTIFICATION_ID = 1;

    // What each stored index stands for, matching the entries shown on the behaviour screen.
    // pref_swipe_len stores -1..4, so its share of the screen height is at value + 1.
    private static final long[] TIMEOUT_MS = {5000, 10000, 15000, 30000, 60000};
    private static final long[] SWIPE_DURATION_MS = {600, 450, 300, 200, 120};
    private static final float[] SWIPE_LENGTH = {0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f};

    private SharedPreferences prefs;
    private MessageReceiver receiver;
    private boolean landscapeEnabled;
    private long timeout;
    private long duration;
    private float length;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable swiper = new Runnable() {
        @Override
        public void run() {
            swipeNext();
            handler.postDelayed(this, timeout);
        }
    };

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
        showNotification();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
            handler.removeCallbacks(swiper);
            getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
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

    /** Reads the settings and starts the timing over; swiping runs only while live. */
    private void readValues() {
        boolean live = prefs.getBoolean("pref_live", false);
        landscapeEnabled = prefs.getBoolean("pref_landscape_enabled", false);
        timeout = TIMEOUT_MS[Integer.parseInt(prefs.getString("pref_swipe_timeout", "2"))];
        duration = SWIPE_DURATION_MS[Integer.parseInt(prefs.getString("pref_swipe_speed", "2"))];
        length = SWIPE_LENGTH[Integer.parseInt(prefs.getString("pref_swipe_len", "4")) + 1];
        Log.d(TAG, "AccService: live = " + live + ", every " + timeout + " ms");
        handler.removeCallbacks(swiper);
        if (live) {
            handler.postDelayed(swiper, timeout);
        }
    }

    /** One upward swipe along the middle of the screen; in landscape only if enabled there. */
    private void swipeNext() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        if (metrics.widthPixels >= metrics.heightPixels && !landscapeEnabled) {
            return;
        }
        float x = metrics.widthPixels / 2f;
        Path path = new Path();
        path.moveTo(x, metrics.heightPixels * (1 + length) / 2);
        path.lineTo(x, metrics.heightPixels * (1 - length) / 2);
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, duration)).build(), null, null);
    }

    private void showNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent open = new Intent(this, MainActivity.class).putExtra("popup", true);
        PendingIntent switchIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, NotificationReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.on)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.off, getString(R.string.notification_switch), switchIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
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
                handler.removeCallbacks(swiper);
                disableSelf();
            } else if ("switch".equals(command)) {
                prefs.edit().putBoolean("pref_live", !prefs.getBoolean("pref_live", false)).apply();
                readValues();
            } else if ("refresh_values".equals(command) || "refresh_graphics".equals(command)) {
                readValues();
                answer("com.pelrovik.autonext4.SETTINGS_LISTENER_SERVICE", "values_ready");
            } else if ("recents".equals(command)) {
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            } else if ("enable_landscape".equals(command) || "disable_landscape".equals(command)) {
                landscapeEnabled = "enable_landscape".equals(command);
            }
        }
    }
}
