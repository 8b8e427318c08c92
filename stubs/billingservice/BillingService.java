package billingservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid:
 * nothing is owned, and a purchase waits for the user to pay, which only a test's own call to
 * finishPurchase says. What was bought stays in the stand-in's own SharedPreferences.
 */
public class BillingService {

    public interface Callback {
        void onResult(boolean ok);
    }

    private static final Map<String, String> PRICES =
            Collections.singletonMap("com.zenrarix.virtualbeer.purchase.removeads", "€0.99");

    private static BillingService pendingService;
    private static String pendingSku;
    private static Callback pendingCallback;

    private final SharedPreferences owned;

    public BillingService(Context context) {
        owned = context.getSharedPreferences("billingservice.owned", Context.MODE_PRIVATE);
    }

    public void connect(Callback callback) {
        callback.onResult(true);
    }

    public boolean isOwned(String sku) {
        return owned.getBoolean(sku, false);
    }

    public String getPrice(String sku) {
        return PRICES.get(sku);
    }

    /**
     * Opens the store's purchase for sku; it waits until finishPurchase.
     */
    public void purchase(String sku, Callback callback) {
        pendingService = this;
        pendingSku = sku;
        pendingCallback = callback;
    }

    /**
     * For tests only: the user pays (true) or cancels (false) the waiting purchase.
     */
    public static void finishPurchase(boolean paid) {
        Callback callback = pendingCallback;
        if (paid) {
            pendingService.owned.edit().putBoolean(pendingSku, true).commit();
        }
        pendingService = null;
        pendingSku = null;
        pendingCallback = null;
        callback.onResult(paid);
    }
}
