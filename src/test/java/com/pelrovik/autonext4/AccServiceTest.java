package com.pelrovik.autonext4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription.StrokeDescription;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelrovik.autoscrollshorts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccServiceTest {
    /** Binds and connects AccService as the system does once the user enables it. */
    static ServiceController<AccService> connectService() {
        ServiceController<AccService> controller = Robolectric.buildService(AccService.class).create();
        controller.get().onServiceConnected();
        return controller;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void command(String command) {
        Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.putExtra("command", command);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given seconds pass and returns the swipes the service has made so far. */
    static List<StrokeDescription> swipesAfter(AccService service, double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        List<StrokeDescription> strokes = new ArrayList<>();
        shadowOf(service).getGesturesDispatched().forEach(g -> strokes.add(g.description().getStroke(0)));
        return strokes;
    }

    /** The "message" extras broadcast on the given action so far. */
    static List<String> answers(String action) {
        List<String> messages = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                messages.add(intent.getStringExtra("message"));
            }
        }
        return messages;
    }

    @Test
    public void reportsReadyOnlyWhenAskedAndRecordsRunning() {
        ServiceController<AccService> controller = connectService();
        assertTrue(prefs().getBoolean("service_running", false));

        command("refresh_values");
        command("switch");
        assertEquals(List.of(), answers("com.pelrovik.autonext4.ACT_LISTENER_SERVICE"));
        command("report");
        assertEquals(List.of("ready"), answers("com.pelrovik.autonext4.ACT_LISTENER_SERVICE"));

        controller.unbind();
        assertFalse(prefs().getBoolean("service_running", true));
        assertEquals(List.of(), swipesAfter(controller.get(), 60));
        command("report");
        assertEquals(1, answers("com.pelrovik.autonext4.ACT_LISTENER_SERVICE").size());
    }

    @Test
    public void refreshCommandsAnswerValuesReady() {
        connectService();
        command("refresh_values");
        command("refresh_graphics");
        assertEquals(List.of("values_ready", "values_ready"),
                answers("com.pelrovik.autonext4.SETTINGS_LISTENER_SERVICE"));
    }

    @Test
    public void notificationSwitchesLiveAndOpensMain() throws Exception {
        ServiceController<AccService> controller = connectService();
        AccService service = controller.get();
        assertEquals(List.of(), swipesAfter(service, 60));
        Application app = RuntimeEnvironment.getApplication();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertTrue(notification.actions[0].actionIntent.isImmutable());

        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("pref_live", false));
        assertEquals(1, swipesAfter(service, 15).size());
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("pref_live", true));
        assertEquals(1, swipesAfter(service, 60).size());

        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("popup", false));
        controller.unbind();
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void swipeTimingSpeedAndLengthFollowTheEntries() {
        prefs().edit().putBoolean("pref_live", true).commit();
        AccService service = connectService().get();
        String[] timeouts = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.pref_swipe_timeout_entries);
        long previousDuration = Long.MAX_VALUE;
        float previousLength = 0;
        for (int value = -1; value <= 4; value++) {
            int index = Math.max(value, 0);
            prefs().edit().putString("pref_swipe_timeout", "" + index)
                    .putString("pref_swipe_speed", "" + index).putString("pref_swipe_len", "" + value).commit();
            command("refresh_values");
            int seconds = Integer.parseInt(timeouts[index].split(" ")[0]);
            int before = swipesAfter(service, seconds - 0.001).size();
            List<StrokeDescription> strokes = swipesAfter(service, 0.001);
            assertEquals(before + 1, strokes.size());

            StrokeDescription stroke = strokes.get(before);
            RectF bounds = new RectF();
            stroke.getPath().computeBounds(bounds, true);
            assertEquals(160, bounds.centerX(), 0.5);
            assertEquals(235, bounds.centerY(), 0.5);
            assertTrue(bounds.height() > previousLength && bounds.height() <= 470);
            previousLength = bounds.height();
            if (value >= 1) {
                assertTrue(stroke.getDuration() < previousDuration);
            }
            previousDuration = stroke.getDuration();
        }
    }
}
