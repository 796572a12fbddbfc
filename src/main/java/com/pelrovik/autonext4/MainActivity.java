package com.pelrovik.autonext4;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.pelrovik.autoscrollshorts.R;

import java.util.List;

/**
 * Settings screen for the app, plus the first-run welcome overlays and the Play Billing upgrade
 * for the single in-app product "premium". It is its own listener for every billing callback, so
 * each billing call passes this.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, PurchasesUpdatedListener,
        BillingClientStateListener, ProductDetailsResponseListener,
        AcknowledgePurchaseResponseListener, PurchasesResponseListener {
    private static final String TAG = "MotionScroll";

    private MessageReceiver messageReceiver;
    private boolean accessibilityEnabled = false;
    private SharedPreferences prefs;
    /**
     * State goes from 1 to 2 on the first button and from 2 to 3 or 4 when the service reports
     * ready. The disable dialog sets it back to 1, and only showSuccessPopup sets it to 0.
     * onResume acts on 2 and 4, and the query path holds back the purchase popup while it is not
     * 0.
     */
    private int state = 0;  // 0=no welcome screen, 1-4=welcome screen 1-4 shown
    private View welcomeView;
    private View welcomeView2;
    private View welcomeView3;
    private View welcomeView4;
    private View welcomeView5;
    /**
     * Created with the activity on the main thread. It is used only for the service-check timeout.
     */
    private Handler handler = new Handler();
    private Runnable timeoutRunnable;

    private boolean paid = false;
    SharedPreferences.Editor editor;
    BillingClient billingClient = null;
    ProductDetails productDetails;
    /**
     * Set once onPurchasesUpdated has sent an acknowledgement, and cleared only by an OK
     * acknowledge response. While it is set, onQueryPurchasesResponse neither acknowledges again
     * nor shows a second popup.
     */
    private boolean acknowledgePending = false;
    /**
     * Set when a query finds a purchase while a welcome screen is up. showSuccessPopup shows the
     * popup and clears it.
     */
    private boolean pendingSuccessPopup = false;
    /**
     * Set on disconnect. onResume reconnects once and then clears it.
     */
    private boolean billingDisconnected = false;

    private void showSuccessPopup() {
        // Leave the welcome flow and show a success popup deferred during it
        state = 0;
        // Nothing is shown unless a purchase arrived during the welcome flow. Clearing the flag
        // afterwards keeps it to one popup.
        if (pendingSuccessPopup) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getString(R.string.upgrade_popup_title);
            String message = getString(R.string.upgrade_success_popup_text);
            String okText = getString(R.string.upgrade_popup_ok);

            builder.setTitle(title);
            builder.setCancelable(true);
            builder.setMessage(message);
            builder.setPositiveButton(okText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            pendingSuccessPopup = false;
        }
    }

    /**
     * Starts the purchase of "premium". productDetails stays null until onProductDetailsResponse
     * gets a non-empty list, for example before billing setup has finished. Until then only the
     * error popup appears.
     */
    private void launchBillingFlow() {
        if (productDetails == null) {
            Log.e(TAG, "launchBillingFlow: productDetails not set");
            // Popup
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getString(R.string.upgrade_popup_error_title);
            String message = getString(R.string.upgrade_popup_error);
            String okText = getString(R.string.upgrade_popup_ok);

            builder.setTitle(title);
            builder.setCancelable(true);
            builder.setMessage(message);
            builder.setPositiveButton(okText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder();
        productDetailsParamsBuilder.setProductDetails(productDetails);
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(productDetailsParamsBuilder.build()
        );
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);

        Log.d(TAG, "launchBillingFlow: BillingResponse "
                + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    //<editor-fold desc="BILLING">
    @Override
    public void onProductDetailsResponse(BillingResult billingResult,
                                  List<ProductDetails> productDetailsList) {
        // Process the result
        if (!productDetailsList.isEmpty()) {
            // Only the first entry is kept, since the query asks for "premium" alone. An empty
            // list leaves any earlier value in place.
            productDetails = productDetailsList.get(0);
        }
        Log.d(TAG, "productDetails set: "
                + productDetailsList.size());
    }

    /**
     * Result of the purchase query made after setup and on each resume while unpaid. Only the
     * first purchase counts. Any state other than PURCHASED, such as pending, leaves everything
     * unchanged.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult,
                                    List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK
                && list != null) {
            Log.d(TAG, "onQueryPurchasesResponse: OK");
            if (list.size() != 0)
            {
                // Get the first result from the list
                Purchase purchase = list.get(0);
                // Get PurchaseState
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    return;
                }
                Log.d(TAG, "User has purchase");
                // Once paid is set, onResume stops querying. The disabled upgrade entry can no
                // longer be clicked to launch the flow.
                paid = true;
                editor = prefs.edit();
                editor.putBoolean("paid", paid);
                editor.apply();
                Preference pref = findPreference("pref_upgrade");
                pref.setEnabled(!paid);

                // Skip the popup and the acknowledgement when the purchase is already acknowledged
                // or onPurchasesUpdated has one in flight, so the user is told only once.
                if (purchase.isAcknowledged() || acknowledgePending) {
                    return;
                }

                if (state == 0) {
                    // MainActivity is active, inform user
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    String title = getString(R.string.upgrade_popup_title);
                    String message = getString(R.string.upgrade_success_popup_text);
                    String okText = getString(R.string.upgrade_popup_ok);

                    builder.setTitle(title);
                    builder.setCancelable(true);
                    builder.setMessage(message);
                    builder.setPositiveButton(okText,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Welcome screens are active, so inform user later (display in showSuccessPopup())
                    pendingSuccessPopup = true;
                }
                // Acknowledge if the purchase hasn't been already
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder =
                        AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        acknowledgePurchaseParamsBuilder.build()
                        ;
                billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        this);

                Log.d(TAG, "acknowledgePurchase");

            } else {
                Log.d(TAG, "No purchase made");
            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.d(TAG, "acknowledgePurchase: "
                + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // Only an OK result clears acknowledgePending; any other code leaves it set.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            Log.d(TAG, "purchase acknowledged");
            acknowledgePending = false;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Needs to be reconnected
        Log.e(TAG, "onBillingServiceDisconnected");
        // Nothing reconnects here. onResume reconnects on the next resume.
        billingDisconnected = true;
    }

    /**
     * On OK, this fetches the "premium" details that launchBillingFlow needs and the existing
     * purchases that restore paid. Any other code does nothing further.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " "
                + billingResult.getDebugMessage());
        if (responseCode == BillingResponseCode.OK) {
            // A client that is not ready is only logged; both queries are still sent.
            if (!billingClient.isReady()) {
                Log.e(TAG, "BillingClient is not ready");
            }
            Log.d(TAG, "queryProductDetails");
            QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder =
                    QueryProductDetailsParams.newBuilder();
            QueryProductDetailsParams.Product.Builder productBuilder =
                    QueryProductDetailsParams.Product.newBuilder();
            productBuilder.setProductId("premium");
            productBuilder.setProductType(BillingClient.ProductType.INAPP);
            queryProductDetailsParamsBuilder.setProductList(ImmutableList.of(
                    productBuilder.build()
            ));
            QueryProductDetailsParams queryProductDetailsParams =
                    queryProductDetailsParamsBuilder.build();
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    this
            );
            Log.d(TAG, "queryPurchasesAsync");
            QueryPurchasesParams.Builder queryPurchasesParamsBuilder =
                    QueryPurchasesParams.newBuilder();
            queryPurchasesParamsBuilder.setProductType(BillingClient.ProductType.INAPP);
            QueryPurchasesParams queryPurchaseParams = queryPurchasesParamsBuilder.build();
            billingClient.queryPurchasesAsync(
                    queryPurchaseParams, this
            );
        }
    }

    /**
     * Result of launchBillingFlow. Unlike the query path, the success popup shows at once, even
     * during the welcome flow. Canceling shows the failed popup; other codes are only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                         List<Purchase> list) {
        AlertDialog.Builder builder;
        String title;
        String message;
        String okText;

        if (billingResult.getResponseCode() == BillingResponseCode.OK
                && list != null && list.size() != 0) {
            Log.d(TAG, "onPurchasesUpdated: OK");
            Purchase purchase = list.get(0);
            // Pending purchases return here. While unpaid, the query in onResume can pick them up
            // once they are PURCHASED.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                return;
            }
            Log.d(TAG, "PurchaseState.PURCHASED");
            paid = true;
            editor = prefs.edit();
            editor.putBoolean("paid", paid);
            editor.apply();
            Preference pref = findPreference("pref_upgrade");
            pref.setEnabled(!paid);

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder =
                        AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        acknowledgePurchaseParamsBuilder.build()
                        ;
                billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        this);
                Log.d(TAG, "acknowledgePurchase");
                // Marks the acknowledgement as in flight, so a query response arriving meanwhile
                // does not acknowledge or announce the purchase again.
                acknowledgePending = true;
            }

                builder = new AlertDialog.Builder(this);
                title = getString(R.string.upgrade_popup_title);
                message = getString(R.string.upgrade_success_popup_text);
                okText = getString(R.string.upgrade_popup_ok);

                builder.setTitle(title);
                builder.setCancelable(true);
                builder.setMessage(message);
                builder.setPositiveButton(okText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            Log.d(TAG,"onPurchasesUpdated: USER_CANCELED");
            builder = new AlertDialog.Builder(this);
            title = getString(R.string.upgrade_popup_title);
            message = getString(R.string.upgrade_failed_popup_text);
            okText = getString(R.string.upgrade_popup_ok);

            builder.setTitle(title);
            builder.setCancelable(true);
            builder.setMessage(message);
            builder.setPositiveButton(okText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Log.e(TAG,
                    "onPurchasesUpdated: ERROR");
        }
    }

    //</editor-fold>

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. Preferences must be loaded before findPreference, and each overlay
        // must be added before findViewById looks up its views.
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Remove divider
        ListView listView = getListView();
        ColorDrawable divider = new ColorDrawable(Color.TRANSPARENT);
        listView.setDivider(divider);
        listView.setDividerHeight(0);

        // Check if launched from notification
        Intent intent = getIntent();
        if (intent != null) {
            // Get the extra data from the intent
            intent.getBooleanExtra("popup", false);
        }


        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Both files share one "defaults set" flag in the default preferences. The first call sets
        // it, so this call needs readAgain true to apply its defaults. Values already stored are
        // not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_behavior, true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String settingValue = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is a colon-separated list of "package/class" names, or null when no service
        // is enabled. A substring match finds this app's AccService.
        accessibilityEnabled = settingValue != null && settingValue.contains(getPackageName()
                + "/" + AccService.class.getName());

        editor = prefs.edit();
        // Written as true on every launch, replacing any stored value.
        editor.putBoolean("pref_ad_timeout_paid", true);
        editor.apply();

        Preference upgrade = findPreference("pref_upgrade");
        upgrade.setOnPreferenceClickListener
                (new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // The purchase dialog box
                        launchBillingFlow();
                        // Returning false leaves the click unhandled, so the default preference
                        // handling still runs.
                        return false;
                    }
                });

        Preference settings = findPreference("pref_settings");
        settings.setOnPreferenceClickListener
                (new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent launchIntent = new Intent(MainActivity.this, SettingsActivity.class);
                        launchIntent.putExtra("menu", 4);
                        startActivity(launchIntent);
                        return false;
                    }
                });

        Preference about = findPreference("pref_about");
        about.setOnPreferenceClickListener
                (new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent launchIntent = new Intent(MainActivity.this, InfoActivity.class);
                        startActivity(launchIntent);
                        return false;
                    }
                });

        Preference disable = findPreference("pref_disable");
        disable.setOnPreferenceClickListener
                (new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // Popup
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        String title = getString(R.string.disable_popup_title);
                        String message = getString(R.string.disable_popup_text);
                        String okText = getString(R.string.popup_ok);
                        String cancelText = getString(R.string.popup_cancel);

                        builder.setTitle(title);
                        builder.setCancelable(true);
                        builder.setMessage(message);
                        builder.setPositiveButton(okText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Send intent to disable service
                                        Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
                                        // setPackage limits delivery to this app's own receivers.
                                        intent.setPackage(getPackageName());
                                        intent.putExtra("command", "disable");
                                        sendBroadcast(intent);
                                        accessibilityEnabled = false;
                                        editor = prefs.edit();
                                        editor.putBoolean("service_running", accessibilityEnabled);
                                        editor.putBoolean("inventory_granted", false);
                                        editor.apply();
                                        // Back to welcome screen 1, as on a launch without the
                                        // service enabled.
                                        welcomeView.setVisibility(View.VISIBLE);
                                        getActionBar().hide();
                                        state = 1;
                                        getListView().setSelection(0);
                                    }
                                });
                        builder.setNegativeButton(cancelText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return false;
                    }
                });

        //create receiver for messages from service
        messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Replies from the service come on ACT_LISTENER_SERVICE, which differs from the
        // ACC_LISTENER_SERVICE commands sent from here. So this receiver never gets its own
        // commands.
        filter.addAction("com.pelrovik.autonext4.ACT_LISTENER_SERVICE");
        // TODO: Exported flag needed???
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The RECEIVER_NOT_EXPORTED flag exists from Android 13 and admits only broadcasts
            // from this app.
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter);
        }

        BillingClient.Builder billingClientBuilder =
                BillingClient.newBuilder(getApplicationContext());
        billingClientBuilder.setListener(this);
        // The billing library requires this before build(). Pending purchases then arrive with
        // state PENDING, which both purchase callbacks skip.
        billingClientBuilder.enablePendingPurchases();
        billingClient = billingClientBuilder.build();

        // A client that was just built is not ready, so this connects. The result arrives in
        // onBillingSetupFinished.
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }

        // Overlay welcome mat screen(s)
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        LayoutInflater inflater = getLayoutInflater();
        // Each overlay fills the screen above the preference list and starts hidden. Only the one
        // for the current state is made visible.
        welcomeView = inflater.inflate(R.layout.activity_welcome, null);
        addContentView(welcomeView, params);
        welcomeView.setVisibility(View.INVISIBLE);

        welcomeView2 = inflater.inflate(R.layout.activity_welcome2, null);
        addContentView(welcomeView2, params);

        // Check if the Samsung accessibility settings exist, change text if so
        Intent samsungIntent = new Intent("com.samsung.accessibility.installed_service");
        PackageManager packageManager = getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(samsungIntent, 0);
        if (resolveInfo != null) {
            // This lookup finds text2 only because welcomeView2 was added just above.
            TextView textView = findViewById(R.id.text2);
            textView.setText(R.string.welcome_text2a);
        }

        welcomeView2.setVisibility(View.INVISIBLE);

        welcomeView3 = inflater.inflate(R.layout.activity_welcome3, null);
        addContentView(welcomeView3, params);
        welcomeView3.setVisibility(View.INVISIBLE);

        welcomeView4 = inflater.inflate(R.layout.activity_welcome4, null);
        addContentView(welcomeView4, params);
        welcomeView4.setVisibility(View.INVISIBLE);

        welcomeView5 = inflater.inflate(R.layout.activity_welcome5, null);
        addContentView(welcomeView5, params);
        welcomeView5.setVisibility(View.INVISIBLE);

        // These button lookups need every overlay added first. Ids must be unique across the
        // overlays, since findViewById returns a single match.
        Button next1 = findViewById(R.id.button);
        next1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                welcomeView.setVisibility(View.INVISIBLE);
                welcomeView2.setVisibility(View.VISIBLE);
                state = 2;
            }
        });

        Button next1a = findViewById(R.id.button1a);
        next1a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends this activity. The welcome flow starts again on the next launch while the
                // service is off.
                finish();
            }
        });

        Button next2 = findViewById(R.id.button2);
        next2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open accessibility settings
                // Check if samsung accessibility service exists
                Intent settingsIntent = new Intent("com.samsung.accessibility.installed_service");
                PackageManager packageManager = getPackageManager();
                ResolveInfo resolveInfo = packageManager.resolveActivity(settingsIntent, 0);
                if (resolveInfo == null) {
                    // Open the accessibility settings page
                    settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                } else {
                    // Samsung direct link to this service's settings
                    Bundle bundle = new Bundle();
                    String serviceName = getPackageName() + "/" + AccService.class.getName();
                    bundle.putString(":settings:fragment_args_key", serviceName);
                    // The component name goes both as a top-level extra and inside the bundle.
                    settingsIntent.putExtra(":settings:fragment_args_key", serviceName);
                    settingsIntent.putExtra(":settings:show_fragment_args", bundle);
                }
                // State stays 2, so onResume after the return asks the service whether it now
                // runs.
                startActivity(settingsIntent);
            }
        });

        Button next3 = findViewById(R.id.button3);
        next3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                welcomeView3.setVisibility(View.INVISIBLE);
                getActionBar().show();
                // showSuccessPopup also resets state to 0, which ends the welcome flow.
                showSuccessPopup();
            }
        });

        // Get system power management
        Button next4 = findViewById(R.id.button4);
        next4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exclude battery optimizations for this app
                Intent batteryIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                batteryIntent.setData(Uri.parse("package:" + getPackageName()));
                // onResume handles the return in state 4 and closes screen 4 whatever the user
                // chose.
                startActivity(batteryIntent);

            }
        });

        // The welcome flow starts only when AccService is not among the enabled services at
        // creation.
        if (!accessibilityEnabled) {
            welcomeView.setVisibility(View.VISIBLE);
            getActionBar().hide();
            // State 1 = welcome screen 1
            state = 1;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);
        // endConnection is called only on a connected client.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, pref_live changes, such as from the tile, do not reach
        // onSharedPreferenceChanged. onResume re-reads the value to catch up.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        int titleId;
        boolean live = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_live", false);
        SwitchPreference pref = (SwitchPreference) findPreference("pref_live");
        pref.setChecked(live);
        if (!pref.isChecked()) {
            pref.setIcon(R.drawable.on);
            titleId = R.string.pref_live_on;
        } else {
            pref.setIcon(R.drawable.off);
            titleId = R.string.pref_live_off;
        }
        pref.setTitle(titleId);

        // State 2 means the user is back from the accessibility settings. A "ready" reply cancels
        // the toast; without one within 100 ms, the service-not-running toast shows.
        if (state == 2 && !accessibilityEnabled) {
            // Request current state (check running)
            Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
            intent.setPackage(getPackageName());
            intent.putExtra("command", "report");
            this.sendBroadcast(intent);
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!accessibilityEnabled) {
                        Toast.makeText(getApplicationContext(), R.string.toast_service_not_running2, Toast.LENGTH_LONG).show();
                    }
                }
            };
            handler.postDelayed(timeoutRunnable, 100);
        }

        // Returning from the battery optimization screen
        if (state == 4) {
            welcomeView4.setVisibility(View.INVISIBLE);
            getActionBar().show();
            showSuccessPopup();
        }

        // Re-check purchases on every resume until paid, so a pending purchase that has since
        // completed is picked up.
        if (!paid && billingClient != null && billingClient.isReady()) {
            // Refresh purchase information
            Log.d(TAG, "queryPurchasesAsync");
            QueryPurchasesParams.Builder queryPurchasesParamsBuilder =
                    QueryPurchasesParams.newBuilder();
            queryPurchasesParamsBuilder.setProductType(BillingClient.ProductType.INAPP);
            QueryPurchasesParams queryPurchaseParams = queryPurchasesParamsBuilder.build();
            billingClient.queryPurchasesAsync(
                    queryPurchaseParams, this
            );
        }

        // Reconnection waits for the next resume. The flag is cleared even when the client is
        // already ready again.
        if (billingDisconnected) {
            if (billingClient != null && !billingClient.isReady()) {
                // Reconnect it then
                billingClient.startConnection(this);
            }
            billingDisconnected = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // Always call superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // This runs only while the screen is resumed. It rebuilds the switch label as in onResume
        // and asks the service to reload its values.
        if (key.equals("pref_live")) {
            // Changed the "live"-state
            int titleId;
            SwitchPreference pref = (SwitchPreference) findPreference(key);
            if (!pref.isChecked()) {
                pref.setIcon(R.drawable.on);
                titleId = R.string.pref_live_on;
            } else {
                pref.setIcon(R.drawable.off);
                titleId = R.string.pref_live_off;
            }
            pref.setTitle(titleId);
            // Send intent to change "live" state
            Intent intent = new Intent("com.pelrovik.autonext4.ACC_LISTENER_SERVICE");
            intent.setPackage(getPackageName());
            intent.putExtra("command", "refresh_values");
            sendBroadcast(intent);
        }
    }

    /**
     * Handles replies from the service. "ready" means the service is running: it is recorded, the
     * pending toast is canceled, and screen 2 gives way to screen 4 while battery optimization
     * still applies, otherwise to screen 3. "launch_purchase" starts the purchase flow.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            if ("ready".equals(message)) {
                accessibilityEnabled = true;
                editor = prefs.edit();
                editor.putBoolean("service_running", accessibilityEnabled);
                editor.apply();
                handler.removeCallbacks(timeoutRunnable);
                // Intro stuff
                // Check if battery optimization exception is required
                welcomeView2.setVisibility(View.INVISIBLE);
                String packageName = getPackageName();
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    // State 4 = welcome screen 4 (battery optimization)
                    welcomeView4.setVisibility(View.VISIBLE);
                    state = 4;
                } else {
                    // State 3 = welcome screen 3
                    welcomeView3.setVisibility(View.VISIBLE);
                    state = 3;
                }
            } else if ("launch_purchase".equals(message)) {
                launchBillingFlow();
            }
        }
    }
}
