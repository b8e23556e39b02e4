/*
 * Callback that delivers a BillingResult with a list of purchases.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesResult(BillingResult billingResult,
                           List<Purchase> purchases);
}
