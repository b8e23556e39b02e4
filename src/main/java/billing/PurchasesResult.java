/*
 * Immutable pairing of a BillingResult with an untyped purchase list. Both references are stored
 * as given, with no null check or copy.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class PurchasesResult {

    private final List purchases;
    private final BillingResult result;

    public PurchasesResult(BillingResult result,
                            List purchases) {
        this.purchases = purchases;
        this.result = result;
    }

    public final BillingResult getResult() {

        return result;
    }

    public final List getPurchases() {
        return purchases;
    }
}
