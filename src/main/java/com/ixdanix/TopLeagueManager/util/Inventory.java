package com.ixdanix.TopLeagueManager.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the products' details by SKU and the owned purchases by order ID.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String orderId) {
        return mPurchaseMap.get(orderId);
    }

    /** True when the purchase with this order ID is held and is one of this SKU. */
    public boolean hasPurchase(String sku, String orderId) {
        Purchase p = mPurchaseMap.get(orderId);
        return p != null && p.getSku().equals(sku);
    }

    public void erasePurchase(String orderId) {
        mPurchaseMap.remove(orderId);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getOrderId(), p);
    }
}
