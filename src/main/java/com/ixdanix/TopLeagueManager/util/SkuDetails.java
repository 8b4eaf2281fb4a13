/*
 * Parses a product's JSON once into final fields; IabHelper builds one for each entry of a details
 * query and files it in Inventory by SKU.
 */
package com.ixdanix.TopLeagueManager.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, read from the JSON that the billing service returns for it.
 */
public class SkuDetails {
    private final String mItemType;
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        // The SKU keys Inventory's details map and IabHelper's item type map, so a second entry
        // with the same ID replaces the first.
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // A display string as the service formats it; arithmetic should use the micros amount
        // instead.
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
        // Micros are millionths of the currency unit, so 990000 is 0.99; a missing key gives 0.
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + mItemType + "):" + mSku + " " + mTitle + " " + mPrice;
    }
}
