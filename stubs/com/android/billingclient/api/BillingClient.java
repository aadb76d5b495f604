// Stand-in for Play Billing 2.x's BillingClient: a local billing service. It connects at once, knows two subscriptions
// (sub.anual "€29.99", sub.mensual "€2.99", listed in that order), and a purchase flow ends with the user having bought
// nothing (USER_CANCELED). Only a test can make a purchase, through deliverTestPurchase. Google Play is not
// available here. All answers arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class BillingClient {
    private static final List<SkuDetails> SUBSCRIPTIONS = Arrays.asList(
            new SkuDetails("sub.anual", "€29.99"),
            new SkuDetails("sub.mensual", "€2.99"));
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static final List<String> LAUNCHED = new ArrayList<>();
    private static BillingClient lastConnected;
    private static int orders;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The library binds to Google Play's billing service and may later call
     * onBillingServiceDisconnected; this stub never calls it and never resets ready.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            synchronized (BillingClient.class) {
                lastConnected = this;
            }
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        main.post(() -> {
            if (!ready) {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
                return;
            }
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails details : SUBSCRIPTIONS) {
                // The library asks Google Play for products of any SKU type, while here only
                // SkuType.SUBS and the two built-in ids can be found.
                if (SkuType.SUBS.equals(params.type) && params.skus.contains(details.getSku())) found.add(details);
            }
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
        });
    }

    /** The flow opens and the user leaves without buying: the listener hears USER_CANCELED with no purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown, whereas the library opens
        // Google Play's purchase UI over it.
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        synchronized (BillingClient.class) {
            LAUNCHED.add(params.skuDetails.getSku());
        }
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        main.post(() -> {
            if (!ready) {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED));
                return;
            }
            Purchase owned = null;
            synchronized (BillingClient.class) {
                for (Purchase purchase : PURCHASES) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken)) owned = purchase;
                }
            }
            if (owned == null) {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED));
                return;
            }
            owned.acknowledge();
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
        });
    }

    /** Test hook: the SKUs of the purchase flows launched so far, oldest first. */
    public static synchronized List<String> getLaunchedFlows() {
        return new ArrayList<>(LAUNCHED);
    }

    /**
     * Test hook, for tests only (the app never calls it): buys sku, which must be one of the stand-in's subscriptions,
     * and tells the last connected client's listener (OK, [the purchase]) on the main thread.
     */
    public static Purchase deliverTestPurchase(String sku) {
        final BillingClient client;
        final Purchase purchase;
        synchronized (BillingClient.class) {
            client = lastConnected;
            if (client == null) throw new IllegalStateException("no BillingClient has connected");
            boolean known = false;
            for (SkuDetails details : SUBSCRIPTIONS) known |= details.getSku().equals(sku);
            if (!known) throw new IllegalArgumentException("unknown sku " + sku);
            String token = UUID.randomUUID().toString();
            String signature = Base64.encodeToString(("signed:" + token).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            purchase = new Purchase(sku, token, String.format("GPA.0000-0000-0000-%05d", ++orders),
                    System.currentTimeMillis(), signature);
            PURCHASES.add(purchase);
        }
        client.main.post(() -> client.listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.OK), new ArrayList<>(Collections.singletonList(purchase))));
        return purchase;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        /**
         * The library's build also throws IllegalArgumentException when no Context was given, but
         * newBuilder drops its Context here, so this stub has no such check.
         */
        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchasesEnabled) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }
}
