package com.pelrovik.autonext4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
    public void notificationActionSwitchesLive() {
        AccService service = connectService().get();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("pref_live", false));

        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("pref_live", true));
        assertEquals(List.of(), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void recentsOpensRecentApps() {
        AccService service = connectService().get();
        command("recents");
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());
    }
}
