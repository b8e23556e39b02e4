/*
 * Immutable holder for one product-type string that is created only through newBuilder(). The
 * builder's setter returns the builder for chaining. build() throws IllegalArgumentException when
 * the type is null, so every built instance has a non-null type.
 */
package billing;

@SuppressWarnings("UnusedReturnValue")
public final class ProductParams {
    private final String productType;
    public static class Builder {
        private String productType;

        public Builder setProductType(String newProductType) {
            productType = newProductType;
            return this;
        }

        public ProductParams build() {
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            // The instance copies the builder's current value, so later setter calls on the
            // builder do not affect it.
            return new ProductParams(this);
        }

        private Builder() {}
    }

    private ProductParams(Builder builder) {
        productType = builder.productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    public final String getProductType() {
        return productType;
    }
}
