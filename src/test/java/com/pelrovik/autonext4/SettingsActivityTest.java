package com.pelrovik.autonext4;

import static com.pelrovik.autonext4.AccServiceTest.answers;
import static com.pelrovik.autonext4.AccServiceTest.connectService;
import static com.pelrovik.autonext4.AccServiceTest.prefs;
import static com.pelrovik.autonext4.AccServiceTest.swipesAfter;
import static com.pelrovik.autonext4.MainActivityTest.click;
import static com.pelrovik.autonext4.MainActivityTest.launchEnabled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription.StrokeDescription;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrovik.autoscrollshorts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String SETTINGS_ANSWER = "com.pelrovik.autonext4.SETTINGS_LISTENER_SERVICE";

    /** Opens SettingsActivity as the main screen's entry with the given key or index does. */
    private static SettingsActivity openFromMain(int menu) {
        MainActivity main = launchEnabled().get();
        if (menu == 4) {
            click(main, "pref_settings");
        } else {
            main.getPreferenceScreen().getPreference(menu - 4).performClick(main.getPreferenceScreen());
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String[] entries(int arrayId) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(arrayId);
    }

    private static void choose(SettingsActivity activity, String key, String value) {
        ((ListPreference) activity.findPreference(key)).setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void behaviourChangeUpdatesSummaryAndTellsService() {
        connectService();
        SettingsActivity activity = openFromMain(4);
        assertEquals(entries(R.array.pref_swipe_speed_entries)[2], activity.findPreference("pref_swipe_speed").getSummary());
        assertEquals(entries(R.array.pref_swipe_len_entries)[5], activity.findPreference("pref_swipe_len").getSummary());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pref_behavior),
                activity.getActionBar().getTitle());

        choose(activity, "pref_swipe_speed", "4");
        assertEquals(entries(R.array.pref_swipe_speed_entries)[4], activity.findPreference("pref_swipe_speed").getSummary());
        assertEquals(List.of("values_ready"), answers(SETTINGS_ANSWER));
    }

    @Test
    public void behaviourChangesTakeEffectInTheService() {
        prefs().edit().putBoolean("pref_live", true).commit();
        AccService service = connectService().get();
        SettingsActivity activity = openFromMain(4);
        choose(activity, "pref_swipe_timeout", "0");
        assertEquals(entries(R.array.pref_swipe_timeout_entries)[0], activity.findPreference("pref_swipe_timeout").getSummary());
        assertEquals(1, swipesAfter(service, 5).size());

        choose(activity, "pref_swipe_speed", "4");
        List<StrokeDescription> swipes = swipesAfter(service, 5);
        assertEquals(2, swipes.size());
        assertTrue(swipes.get(1).getDuration() < swipes.get(0).getDuration());
    }

    @Test
    public void landscapeSwipesOnlyWhileEnabled() {
        RuntimeEnvironment.setQualifiers("+land");
        prefs().edit().putBoolean("pref_live", true).commit();
        AccService service = connectService().get();
        SettingsActivity activity = openFromMain(4);
        assertEquals(0, swipesAfter(service, 15).size());

        ((SwitchPreference) activity.findPreference("pref_landscape_enabled")).setChecked(true);
        assertEquals(1, swipesAfter(service, 15).size());
        ((SwitchPreference) activity.findPreference("pref_landscape_enabled")).setChecked(false);
        assertEquals(1, swipesAfter(service, 15).size());

        // A reload rereads the stored choice
        prefs().edit().putBoolean("pref_landscape_enabled", true).commit();
        AccServiceTest.command("refresh_values");
        assertEquals(2, swipesAfter(service, 15).size());
    }

    @Test
    public void unpaidSwipeLengthIsPinnedAndPaidIsNot() {
        connectService();
        SettingsActivity activity = openFromMain(4);
        choose(activity, "pref_swipe_len", "-1");
        assertEquals("4", prefs().getString("pref_swipe_len", ""));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upgrade_popup_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(List.of(), answers(SETTINGS_ANSWER));

        ShadowAlertDialog.reset();
        prefs().edit().putBoolean("paid", true).commit();
        SettingsActivity paid = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("menu", 4)).setup().get();
        choose(paid, "pref_swipe_len", "-1");
        assertEquals("-1", prefs().getString("pref_swipe_len", ""));
        assertEquals(entries(R.array.pref_swipe_len_entries)[0], paid.findPreference("pref_swipe_len").getSummary());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("values_ready"), answers(SETTINGS_ANSWER));
    }

    @Test
    public void howToUseAndInfoOpenWithTheirTheme() {
        for (int menu = 7; menu <= 8; menu++) {
            SettingsActivity activity = openFromMain(menu);
            TypedValue theme = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.windowBackground, theme, true);
            Resources.Theme appTheme1 = activity.getResources().newTheme();
            appTheme1.applyStyle(R.style.AppTheme1, true);
            TypedValue expected = new TypedValue();
            appTheme1.resolveAttribute(android.R.attr.windowBackground, expected, true);
            assertEquals(expected.data, theme.data);
            assertEquals(3, activity.getPreferenceScreen().getPreferenceCount());
        }
    }

    @Test
    public void infoEntriesOpenBatteryRecentsAndHelp() {
        AccService service = connectService().get();
        SettingsActivity activity = openFromMain(8);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pref_lock),
                activity.getActionBar().getTitle());

        click(activity, "pref_battery_1");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, "pref_battery_3");
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());
        click(activity, "pref_battery_4");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https", web.getData().getScheme());
    }

    @Test
    public void previewScreensOpenAndShowPreviewsWhenValuesReady() {
        connectService();
        for (int menu = 0; menu <= 2; menu++) {
            ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                    new Intent().putExtra("menu", menu)).setup();
            AccServiceTest.command("refresh_values");
            ViewGroup content = controller.get().findViewById(android.R.id.content);
            ViewGroup previews = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
            assertNotNull(((ImageView) previews.getChildAt(0)).getDrawable());
            assertNotNull(((ImageView) previews.getChildAt(1)).getDrawable());
            controller.pause();
        }
    }
}
