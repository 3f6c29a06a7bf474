// Stand-in for the in-app billing helper's Purchase: one owned item (order id, SKU, time, payload).
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;
    private final String token;

    /**
     * Takes each field directly, unlike the billing helper's Purchase, which parses them from the
     * purchase JSON and also keeps its signature.
     */
    public Purchase(String itemType, String orderId, String sku, long purchaseTime, String developerPayload, String token) {
        this.itemType = itemType;
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.token = token;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
