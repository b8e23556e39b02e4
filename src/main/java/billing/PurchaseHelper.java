/*
 * Built through Builder with the application context, the helper is driven by queryPurchases. The
 * first call only connects; when setup succeeds the callback calls queryPurchases again, which
 * reports ownership of the three configured products, then chains queryProductDetails to report
 * prices. A purchase request from showBasicPurchase or showPremiumPurchase is only recorded in
 * flowActivity and flowProductId. It launches when the next product-details result for that
 * product arrives, so callers must follow the request with queryPurchases. The client, ready and
 * the pending flow are shared state across these asynchronous callbacks.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import common.PurchaseConfig;
import support.ProductInfo;

/**
 * The app's in-app products through Play Billing: connects, reports which products are owned
 * and their prices, and runs the purchase flow of the product asked for.
 */
public class PurchaseHelper implements PurchasesUpdatedListener {
    private static final String TAG = "PurchaseHelper";

    /**
     * Every path calls these methods without a null check, so a listener must be set before build.
     * onSetupStarted fires when a purchase is requested, not when connecting.
     */
    public interface Listener {
        void onSetupStarted();

        void onSetupFinished(boolean success);

        void onPurchaseUpdated(String productId, boolean purchased);

        void onProductDetails(ProductInfo info);
    }

    public static class Builder {
        private final Activity activity;
        private final PurchaseConfig config;
        private Listener listener;

        public Builder(Activity activity, PurchaseConfig config) {
            this.activity = activity;
            this.config = config;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseHelper build() {
            // The helper keeps only the application context; the activity a purchase needs is
            // passed with each request.
            return new PurchaseHelper(activity.getApplicationContext(), config, listener);
        }
    }

    private final Context context;
    private final PurchaseConfig config;
    private final Listener listener;
    /**
     * Null while there is no connection; connect creates it, and disconnect or a service
     * disconnect clears it.
     */
    private BillingClient client;
    /**
     * True only after a setup reported OK, and reset to false by both disconnect paths.
     */
    private boolean ready;
    /**
     * The pending purchase: set by startPurchase, and cleared when its flow launches or when the
     * product turns out to be owned already.
     */
    private Activity flowActivity;
    private String flowProductId;

    private PurchaseHelper(Context context, PurchaseConfig config, Listener listener) {
        this.context = context;
        this.config = config;
        this.listener = listener;
    }

    /**
     * Reports each product's owned state, then its price; runs a requested purchase flow after.
     * Connects first when needed.
     */
    public void queryPurchases() {
        // While a client is still connecting, connect returns at once, so repeated calls then do
        // nothing until setup finishes.
        if (!ready) {
            connect();
            return;
        }
        client.queryPurchasesAsync(ProductParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    // A failed query reports nothing, skips the price query and leaves any pending
                    // flow waiting.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    List<String> owned = new ArrayList<>();
                    for (com.android.billingclient.api.Purchase purchase : purchases) {
                        // Purchases in any other state, such as pending ones, are neither
                        // acknowledged nor counted as owned.
                        if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                            acknowledge(purchase);
                            owned.addAll(purchase.getProducts());
                        }
                    }
                    // Every configured id is reported, so a product missing from the result is
                    // reported as not owned.
                    for (String productId : productIds()) {
                        listener.onPurchaseUpdated(productId, owned.contains(productId));
                    }
                    // A requested purchase of a product already owned is dropped, so no flow
                    // starts for it.
                    if (owned.contains(flowProductId)) flowProductId = null;
                    queryProductDetails();
                });
    }

    public void showBasicPurchase(Activity activity) {
        startPurchase(activity, config.getBasicProductId());
    }

    public void showPremiumPurchase(Activity activity) {
        startPurchase(activity, config.getPremiumProductId());
    }

    /** Ends a connection that is still being set up. */
    public void stopSetup() {
        // A connection that is already ready is left open.
        if (client != null && !ready) {
            disconnect();
        }
    }

    public void disconnect() {
        if (client != null) {
            client.endConnection();
        }
        // Cleared even when there was no client, so the next queryPurchases builds a new one.
        client = null;
        ready = false;
    }

    /** Play Billing reports its results through the listeners, never through activity results. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        // A cancelled or failed flow is only logged; the listener hears nothing and the stored
        // owned states stay as they were.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.i(TAG, "Purchase flow ended without a purchase: " + result.getResponseCode());
            return;
        }
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            // This path only ever reports true; products turn false only through queryPurchases.
            if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                acknowledge(purchase);
                for (String productId : purchase.getProducts()) {
                    listener.onPurchaseUpdated(productId, true);
                }
            }
        }
    }

    /**
     * The billing client is not touched here. A second request before the next details result
     * overwrites the first.
     */
    private void startPurchase(Activity activity, String productId) {
        flowActivity = activity;
        flowProductId = productId;
        listener.onSetupStarted();
    }

    private void connect() {
        // Any existing client, ready or still connecting, prevents a second connection.
        if (client != null) return;
        client = BillingClient.newBuilder(context).setListener(this).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                ready = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                listener.onSetupFinished(ready);
                if (ready) {
                    queryPurchases();
                } else {
                    // After a failed setup the client is dropped, so a later queryPurchases tries
                    // again from scratch.
                    disconnect();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The client is dropped without endConnection; a pending purchase request survives
                // and waits for the next successful query.
                client = null;
                ready = false;
            }
        });
    }

    private void queryProductDetails() {
        // The connection may have dropped between the ownership and details callbacks.
        if (!ready) return;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds()) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, detailsList) -> {
                    // Ids the store does not return are simply not reported.
                    for (ProductDetails details : detailsList) {
                        listener.onProductDetails(new ProductInfo(details.getProductId(),
                                details.getOneTimePurchaseOfferDetails().getFormattedPrice()));
                        // The ready check keeps a flow from launching on a connection that has
                        // just dropped.
                        if (details.getProductId().equals(flowProductId) && ready) {
                            launchFlow(details);
                        }
                    }
                });
    }

    private void launchFlow(ProductDetails details) {
        Activity activity = flowActivity;
        // The pending request is cleared before the flow starts, so a later details result cannot
        // launch it a second time.
        flowProductId = null;
        flowActivity = null;
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())).build();
        BillingResult result = client.launchBillingFlow(activity, params);
        // A failure to start is only logged; the listener is not told.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Purchase flow not started: " + result.getResponseCode());
        }
    }

    private void acknowledge(com.android.billingclient.api.Purchase purchase) {
        // Purchases already acknowledged are skipped; the result of an acknowledgement is only
        // logged.
        if (purchase.isAcknowledged()) return;
        client.acknowledgePurchase(Purchase.newBuilder().setToken(purchase.getPurchaseToken()).build(),
                result -> Log.i(TAG, "Purchase acknowledged: " + result.getResponseCode()));
    }

    private List<String> productIds() {
        // Fixed order: basic, premium, promo.
        return Arrays.asList(config.getBasicProductId(), config.getPremiumProductId(), config.getPromoProductId());
    }
}
