/*
 * Holds one purchase token, set through a builder. build() throws IllegalArgumentException on a
 * null token. It then creates an instance through the private constructor and stores the token
 * with the package-level assignToken helper. Outside this package the token can only be read.
 */
package billing;

public final class Purchase {

    private String purchaseToken;

    @SuppressWarnings("UnusedReturnValue")
    public static final class Builder {

        private String token;


        public Builder setToken(String newToken) {
            token = newToken;
            return this;
        }

        public Purchase build() {
            // The field is read once into a local, so the null check and the assignment use the
            // same value.
            final String token = this.token;

            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            final Purchase purchase = new Purchase();
            assignToken(purchase, token);
            return purchase;
        }

        private Builder() {}
    }

    private Purchase() {}

    public static Builder newBuilder() {
        return new Builder();
    }

    static void assignToken(Purchase purchase,String token) {
        purchase.purchaseToken = token;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
