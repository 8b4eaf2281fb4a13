/*
 * Parses the purchase JSON once in the constructor into final fields and keeps the raw text for
 * toString. The signature parameter is not kept in any field.
 */
package com.ixdanix.TopLeagueManager.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it, read from its JSON; IabHelper checks the signature
 * that comes with it.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // The raw text is kept as received and shown by toString.
        mOriginalJson = jsonPurchaseInfo;
        // Only text that is not a JSON object throws; the opt getters give an empty string, or 0
        // for numbers, when a key is absent.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Inventory keys purchases by this ID, so purchases that lack one all share the empty key.
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        // The store's product ID becomes the SKU that Inventory and the consume messages use.
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // Consumption sends this token; when it is empty, consume returns -1007 without calling
        // the service.
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
