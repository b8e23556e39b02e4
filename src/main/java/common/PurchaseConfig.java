/*
 * Immutable holder of three product id strings, set once in the constructor and read back through
 * getters. Nothing checks the values, so a null or empty id is kept and returned exactly as given.
 */
package common;

/**
 * The store product ids of the app: basic (removes ads), premium and its promotional variant.
 */
public class PurchaseConfig {
    private final String basicProductId;
    private final String premiumProductId;
    private final String promoProductId;

    public PurchaseConfig(String basicProductId, String premiumProductId, String promoProductId) {
        this.basicProductId = basicProductId;
        this.premiumProductId = premiumProductId;
        this.promoProductId = promoProductId;
    }

    public String getBasicProductId() {
        return basicProductId;
    }

    public String getPremiumProductId() {
        return premiumProductId;
    }

    public String getPromoProductId() {
        return promoProductId;
    }
}
