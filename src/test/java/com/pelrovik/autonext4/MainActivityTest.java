package com.pelrovik.autonext4;

import static com.pelrovik.autonext4.AccServiceTest.answers;
import static com.pelrovik.autonext4.AccServiceTest.connectService;
import static com.pelrovik.autonext4.AccServiceTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityInteractionClient;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pelrovik.autoscrollshorts.R;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PACKAGE = "com.pelrovik.autoscrollshorts";

    /** Launches the main screen with AccService already enabled, so no welcome screen shows. */
    static ActivityController<MainActivity> launchEnabled() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                PACKAGE + "/" + AccService.class.getName());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void click(android.preference.PreferenceActivity activity, String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickView(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A purchase as the library makes it from the store's JSON: state 0 is PURCHASED, 4 PENDING. */
    private static Purchase purchase(int state, String token) throws JSONException {
        return new Purchase("{\"purchaseState\":" + state + ",\"acknowledged\":false,\"purchaseToken\":\""
                + token + "\"}", "");
    }

    private static void returnTo(ActivityController<MainActivity> controller) {
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void welcomeFlowThroughBatteryScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.button).isShown());
        assertFalse(activity.getActionBar().isShowing());

        clickView(activity, R.id.button);
        assertTrue(activity.findViewById(R.id.button2).isShown());
        clickView(activity, R.id.button2);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        connectService();
        returnTo(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.findViewById(R.id.button4).isShown());
        assertFalse(activity.findViewById(R.id.button2).isShown());
        assertNull(ShadowToast.getLatestToast());

        clickView(activity, R.id.button4);
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + PACKAGE, battery.getDataString());
        returnTo(controller);
        assertFalse(activity.findViewById(R.id.button4).isShown());
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void welcomeFlowEndsOnScreenThreeAndAnnouncesPurchaseFoundMeanwhile() throws JSONException {
        PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        shadowOf(power).setIgnoringBatteryOptimizations(PACKAGE, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.onQueryPurchasesResponse(result(BillingResponseCode.OK),
                List.of(purchase(0, "token")));
        assertTrue(prefs().getBoolean("paid", false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        clickView(activity, R.id.button);
        connectService();
        returnTo(controller);
        assertTrue(activity.findViewById(R.id.button3).isShown());

        clickView(activity, R.id.button3);
        assertFalse(activity.findViewById(R.id.button3).isShown());
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(text(R.string.upgrade_success_popup_text), latestDialogMessage());
    }

    @Test
    public void notNowClosesAndNoAnswerShowsToast() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        clickView(activity, R.id.button);
        returnTo(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(text(R.string.toast_service_not_running2), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.button2).isShown());

        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickView(other, R.id.button1a);
        assertTrue(other.isFinishing());
    }

    @Test
    public void liveSwitchChangesIconTitleAndTellsService() {
        connectService();
        MainActivity activity = launchEnabled().get();
        SwitchPreference live = (SwitchPreference) activity.findPreference("pref_live");
        assertEquals(text(R.string.pref_live_on), live.getTitle());
        assertEquals(R.drawable.on, shadowOf(live.getIcon()).getCreatedFromResId());

        click(activity, "pref_live");
        assertTrue(prefs().getBoolean("pref_live", false));
        assertEquals(text(R.string.pref_live_off), live.getTitle());
        assertEquals(R.drawable.off, shadowOf(live.getIcon()).getCreatedFromResId());
        assertEquals(List.of("values_ready"),
                answers("com.pelrovik.autonext4.SETTINGS_LISTENER_SERVICE"));
    }

    @Test
    public void entriesOpenTheirScreens() {
        MainActivity activity = launchEnabled().get();
        click(activity, "pref_settings");
        Intent behaviour = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), behaviour.getComponent().getClassName());
        assertEquals(4, behaviour.getIntExtra("menu", 0));

        click(activity, "pref_about");
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), about.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, about).setup().get();
        ViewGroup content = info.findViewById(android.R.id.content);
        assertEquals(text(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());

        for (int menu = 7; menu <= 8; menu++) {
            activity.getPreferenceScreen().getPreference(menu - 4).performClick(activity.getPreferenceScreen());
            Intent screen = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals(menu, screen.getIntExtra("menu", 0));
        }
    }

    @Test
    public void disableTurnsServiceOffAndCancelKeepsIt() {
        prefs().edit().putBoolean("pref_live", true).commit();
        ServiceController<AccService> service = connectService();
        int[] disabled = {0};
        AccessibilityInteractionClient.addConnection(7, new IAccessibilityServiceConnection.Default() {
            @Override
            public void disableSelf() {
                disabled[0]++;
            }
        }, false);
        ReflectionHelpers.setField(service.get(), "mConnectionId", 7);
        MainActivity activity = launchEnabled().get();

        click(activity, "pref_disable");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, disabled[0]);
        assertFalse(activity.findViewById(R.id.button).isShown());

        click(activity, "pref_disable");
        assertEquals(text(R.string.disable_popup_text), latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, disabled[0]);
        assertEquals(List.of(), AccServiceTest.swipesAfter(service.get(), 60));
        service.unbind();
        assertFalse(prefs().getBoolean("service_running", true));
        assertTrue(activity.findViewById(R.id.button).isShown());
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void upgradeWithoutStoreShowsErrorAndCancelShowsFailed() {
        MainActivity activity = launchEnabled().get();
        // No Play Store here: setup answers BILLING_UNAVAILABLE, so no product details arrive
        click(activity, "pref_upgrade");
        assertEquals(text(R.string.upgrade_popup_error), latestDialogMessage());
        ShadowAlertDialog.reset();
        Intent launch = new Intent("com.pelrovik.autonext4.ACT_LISTENER_SERVICE");
        activity.sendBroadcast(launch.setPackage(PACKAGE).putExtra("message", "launch_purchase"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.upgrade_popup_error), latestDialogMessage());

        activity.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertEquals(text(R.string.upgrade_failed_popup_text), latestDialogMessage());
        assertFalse(prefs().getBoolean("paid", false));
    }

    @Test
    public void purchaseHandedInMakesPaidOnce() throws JSONException {
        MainActivity activity = launchEnabled().get();
        activity.onPurchasesUpdated(result(BillingResponseCode.OK),
                List.of(purchase(0, "token")));
        assertTrue(prefs().getBoolean("paid", false));
        assertFalse(activity.findPreference("pref_upgrade").isEnabled());
        assertEquals(text(R.string.upgrade_success_popup_text), latestDialogMessage());

        // A query answered while the acknowledgement is in flight tells the user nothing more
        ShadowAlertDialog.reset();
        activity.onQueryPurchasesResponse(result(BillingResponseCode.OK),
                List.of(purchase(0, "token")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once acknowledged, a new unacknowledged purchase is announced again
        activity.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        activity.onQueryPurchasesResponse(result(BillingResponseCode.OK),
                List.of(purchase(0, "token2")));
        assertEquals(text(R.string.upgrade_success_popup_text), latestDialogMessage());
    }

    @Test
    public void pendingPurchaseChangesNothing() throws JSONException {
        MainActivity activity = launchEnabled().get();
        activity.onPurchasesUpdated(result(BillingResponseCode.OK),
                List.of(purchase(4, "token")));
        activity.onQueryPurchasesResponse(result(BillingResponseCode.OK),
                List.of(purchase(4, "token")));
        assertFalse(prefs().getBoolean("paid", false));
        assertTrue(activity.findPreference("pref_upgrade").isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
