/*
 * Keeps one manager per application context. start opens a single connection to BillingService;
 * its callback records ownership and price, commits them to preferences and tells the listener.
 * purchase asks the service to buy a SKU and stores ownership for remove-ads only. The static
 * isAdsRemoved and getSavedPrice read those preferences without a connection, so screens can use
 * the last known state before billing answers.
 */
package com.zenrarix.virtualbeer.billing;

import android.content.Context;
import android.content.SharedPreferences;

import billingservice.BillingService;

/**
 * The app's side of billing: connects once to the store's billing service, keeps the remove-ads
 * state and price in SharedPreferences and tells the listener.
 */
public class BillingManager {

    public static final String SKU_REMOVE_ADS = "com.zenrarix.virtualbeer.purchase.removeads";

    private static final String PREFS = "SHARED_VIRTUAL_BEER";
    private static final String KEY_ADS_REMOVED = "virtualbeer.billing.adsRemoved";
    private static final String KEY_PRICE = "virtualbeer.billing.removeAdsPrice";

    private static BillingManager instance;

    private final Context context;
    private BillingService service;
    private BillingListener listener;
    private boolean ready;
    private String price;

    private BillingManager(Context context) {
        this.context = context;
    }

    /**
     * One instance for the application.
     */
    public static synchronized BillingManager getInstance(Context c) {
        Context app = c.getApplicationContext();
        // A different application context, as when a new Application is created, replaces the
        // instance. That drops its service, listener and cached ready flag and price.
        if (instance == null || instance.context != app) {
            instance = new BillingManager(app);
        }
        return instance;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAdsRemoved(Context c) {
        return prefs(c).getBoolean(KEY_ADS_REMOVED, false);
    }

    /**
     * Returns null if no price was saved yet.
     */
    public static String getSavedPrice(Context c) {
        return prefs(c).getString(KEY_PRICE, null);
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Connects to the billing service; later calls do nothing.
     */
    public void start() {
        // service is assigned before connect is called, so a second start while a connection is
        // pending also returns here.
        if (service != null) {
            return;
        }
        service = new BillingService(context);
        service.connect(new BillingService.Callback() {
            @Override
            public void onResult(boolean ok) {
                if (!ok) {
                    // Clearing service lets a later start try to connect again.
                    service = null;
                    listener.onBillingFailed();
                    return;
                }
                ready = true;
                boolean owned = service.isOwned(SKU_REMOVE_ADS);
                price = service.getPrice(SKU_REMOVE_ADS);
                // commit writes synchronously, so isAdsRemoved and getSavedPrice already see the
                // new values when the listener is told.
                prefs(context).edit().putBoolean(KEY_ADS_REMOVED, owned)
                        .putString(KEY_PRICE, price).commit();
                listener.onPrizeUpdate(price);
                if (owned) {
                    listener.hideAdButtons();
                } else {
                    listener.showConsentButton();
                }
            }
        });
    }

    /**
     * Needs the service connected by start. Only the remove-ads SKU changes stored state; a
     * successful purchase of any other SKU calls no listener.
     */
    public void purchase(final String sku) {
        service.purchase(sku, new BillingService.Callback() {
            @Override
            public void onResult(boolean ok) {
                if (!ok) {
                    listener.onBillingFailed();
                    return;
                }
                if (SKU_REMOVE_ADS.equals(sku)) {
                    prefs(context).edit().putBoolean(KEY_ADS_REMOVED, true).commit();
                    listener.onAdsRemoved();
                }
            }
        });
    }
}
