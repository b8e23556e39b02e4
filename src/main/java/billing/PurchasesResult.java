package billing;

import com.android.billingclient.api.d_2;

import java.util.List;

/**
 * Holder pairing a result with its purchases; both are stored as given, without checks or copying.
 */
public final class PurchasesResult {

    private final List purchases;
    private final d_2 result;

    public PurchasesResult(d_2 result,
                            List purchases) {
        this.purchases = purchases;
        this.result = result;
    }

    public final d_2 getResult() {

        return result;
    }

    public final List getPurchases() {
        return purchases;
    }
}
