package billing;

import com.android.billingclient.api.d_2;

/**
 * Single-method interface, so a lambda or method reference can implement it.
 */
public interface ConsumeListener {

    void onResult(d_2 billingResult);
}
