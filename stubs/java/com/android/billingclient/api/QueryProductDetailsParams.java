// Stand-in for Play Billing's QueryProductDetailsParams: the products whose details are asked for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsParams {
    private List<Product> productList = new ArrayList<Product>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<Product> getProductList() {
        return productList;
    }

    public static class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            params.productList = new ArrayList<Product>(productList);
            return this;
        }

        /**
         * Accepts an empty list or products of mixed types, whereas Play Billing's build throws.
         */
        public QueryProductDetailsParams build() {
            return params;
        }
    }

    public static class Product {
        private String productId;
        private String productType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getProductId() {
            return productId;
        }

        public String getProductType() {
            return productType;
        }

        public static class Builder {
            private final Product product = new Product();

            public Builder setProductId(String productId) {
                product.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                product.productType = productType;
                return this;
            }

            /**
             * Accepts a missing id or type, whereas Play Billing throws.
             */
            public Product build() {
                return product;
            }
        }
    }
}
