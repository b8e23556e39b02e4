/*
 * Immutable pair of a product id and its price text, kept exactly as given with no parsing of the
 * price.
 */
package support;

/**
 * A store product as the purchase helper reports it: its id and formatted price.
 */
public class ProductInfo {
    private final String productId;
    /**
     * The price is already formatted for display, so it cannot be used for arithmetic.
     */
    private final String price;

    public ProductInfo(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
