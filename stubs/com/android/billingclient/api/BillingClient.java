// Stand-in for the Play Billing client: a store that lists every product at one price and holds no purchases;
// a purchase flow always ends cancelled, so nothing is ever paid. Answers arrive on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.ConsumeListener;
import billing.ProductParams;
import billing.PurchasesListener;

public final class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_DISCONNECTED = -1;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /** The price the stand-in store shows for every product. */
    public static final String PRICE = "$4.99";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // Ignores the context, which the Play Billing builder uses to reach the Play Store.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        // Always reports OK and never calls onBillingServiceDisconnected, whereas the Play Billing
        // client connects to the Play Store app and can fail or disconnect.
        handler.post(() -> {
            if (connected) stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            // Makes details for any requested id, where Play Billing returns only the products
            // configured for the app.
            details.add(new ProductDetails(product.productId, PRICE));
        }
        answer(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details),
                () -> responseListener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), Collections.emptyList()));
    }

    public void queryPurchasesAsync(ProductParams params, PurchasesListener responseListener) {
        answer(() -> responseListener.onPurchasesResult(result(BillingResponseCode.OK), Collections.emptyList()),
                () -> responseListener.onPurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), Collections.emptyList()));
    }

    public void acknowledgePurchase(billing.Purchase params, ConsumeListener responseListener) {
        answer(() -> responseListener.onResult(result(BillingResponseCode.OK)),
                () -> responseListener.onResult(result(BillingResponseCode.SERVICE_DISCONNECTED)));
    }

    /** Shows no store screen: the user is taken to have cancelled, so nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    private void answer(Runnable whenConnected, Runnable whenDisconnected) {
        handler.post(connected ? whenConnected : whenDisconnected);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }
}
