/*
 * Stand-in for Google Play's in-app billing service: answers unpaid. It knows no product and owns no
 * purchase until a test's own call adds them, and it signs purchases only with a key the test sets.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** sku -> type and details JSON. */
    private final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
    /** purchase token -> type, purchase JSON and signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private PrivateKey signingKey;
    private int orders;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** Sets the key that signs purchases from now on; without one a purchase carries no signature. */
    public synchronized void setSigningKey(PrivateKey key) {
        signingKey = key;
    }

    /** Puts a product on sale ("inapp" or "subs"). */
    public synchronized void addProduct(String type, String sku, String title, String description, String price,
            String currency, long priceMicros) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("productId", sku);
        o.put("type", type);
        o.put("title", title);
        o.put("description", description);
        o.put("price", price);
        o.put("price_currency_code", currency);
        o.put("price_amount_micros", priceMicros);
        products.put(sku, new String[] {type, o.toString()});
    }

    /** Records a purchase of the sku as owned by the user and returns its purchase JSON and signature. */
    public synchronized String[] addPurchase(String type, String sku, String payload, int purchaseState)
            throws Exception {
        orders++;
        JSONObject o = new JSONObject();
        o.put("orderId", "order." + orders);
        o.put("packageName", context.getPackageName());
        o.put("productId", sku);
        o.put("purchaseTime", System.currentTimeMillis());
        o.put("purchaseState", purchaseState);
        o.put("developerPayload", payload);
        o.put("purchaseToken", "token." + orders);
        String data = o.toString();
        String signature = "";
        if (signingKey != null) {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.getBytes("UTF-8"));
            signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        }
        owned.put("token." + orders, new String[] {type, data, signature});
        return new String[] {data, signature};
    }

    /**
     * What the store's purchase screen, started with the buy intent, hands back when the user has paid:
     * the purchase is owned from then on.
     */
    public Intent pay(Intent buyIntent, int purchaseState) throws Exception {
        String[] purchase = addPurchase(buyIntent.getStringExtra("type"), buyIntent.getStringExtra("sku"),
                buyIntent.getStringExtra("developerPayload"), purchaseState);
        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
        result.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        return result;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only version 3 counts as supported here, while the Play service also accepts later
        // billing API versions.
        return apiVersion == 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = products.get(sku);
            if (product != null && product[0].equals(type)) {
                details.add(product[1]);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        // There is no ownership check, so an owned, unconsumed product gets a buy intent again,
        // whereas the Play service answers 7 (already owned).
        String[] product = products.get(sku);
        if (product == null || !product[0].equals(type)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        Intent buy = new Intent(ACTION_BUY);
        buy.putExtra("sku", sku);
        buy.putExtra("type", type);
        buy.putExtra("developerPayload", developerPayload);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // continuationToken is ignored and every matching purchase comes in one bundle, with no
        // continuation token, although the Play service can page long lists.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                try {
                    skus.add(new JSONObject(purchase[1]).getString("productId"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] purchase = owned.get(purchaseToken);
        if (purchase == null || !purchase[0].equals("inapp")) {
            return RESULT_ITEM_NOT_OWNED;
        }
        owned.remove(purchaseToken);
        return RESULT_OK;
    }
}
