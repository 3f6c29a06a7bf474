// Stand-in for the in-app billing helper's Inventory: the purchases owned when it was queried.
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** SKUs of the owned items of the given type ("inapp" or "subs"). */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase p : purchases.values())
            if (p.getItemType().equals(itemType))
                skus.add(p.getSku());
        return skus;
    }
}
