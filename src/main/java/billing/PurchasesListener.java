package billing;

import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;

import java.util.List;

/**
 * Single-method interface; the purchases list arrives together with its billingResult.
 */
public interface PurchasesListener {
    void onPurchasesResult(d_2 billingResult,
                           List<e_2> purchases);
}
