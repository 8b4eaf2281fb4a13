/*
 * Wraps the bound billing service so that setup, inventory queries, purchases and consumption
 * report back through listener callbacks that carry IabResult codes. Inventory queries fill an
 * Inventory on a worker thread. They also record each returned SKU's item type in mSkuItemTypes,
 * which launchPurchaseFlow later reads to pick the type of the buy intent. A purchase spans two
 * calls: launchPurchaseFlow saves the request code, listener and item type, and
 * handleActivityResult reads them back when the store's screen returns. The
 * one-operation-at-a-time guard is a flag that is set and cleared under the object's lock, and
 * each operation clears it before its listener is called.
 */
package com.ixdanix.TopLeagueManager.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3). startSetup binds the service; the other
 * calls need a finished setup and run one at a time: an operation started while another runs, or
 * before setup, throws IllegalStateException. Every purchase is checked against the public key given
 * to the constructor, and one whose signature fails is refused.
 */
public class IabHelper {
    /**
     * Codes the billing service itself returns; 0 is also the value read when a bundle or intent
     * carries no code.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Negative codes made by the helper rather than by the service, for failures it detects on its
     * own side.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item type strings sent with every service call; they are also stored in each Purchase and
     * SkuDetails and in the SKU type map.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Billing API version passed on every service call.
     */
    private static final int API_VERSION = 3;

    /**
     * The application context from the constructor, used for the package name and for binding and
     * unbinding.
     */
    private final Context mContext;
    /**
     * The key handed to Security.verifyPurchase for every purchase, both queried and newly bought.
     */
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    private final String mDebugTag = "IabHelper";

    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only if bindService accepted the connection; dispose unbinds only in that case.
     */
    private boolean mBound = false;
    /**
     * Set only after the in-app support check passes; checkSetupDone gates every operation on it.
     */
    private boolean mSetupDone = false;
    /**
     * Comes from the second isBillingSupported check and decides whether inventory queries also
     * read subscriptions.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Volatile because worker threads read it before posting their results back.
     */
    private volatile boolean mDisposed = false;

    /**
     * Both are guarded by the synchronized flagStartAsync and flagEndAsync; the operation name
     * only feeds the error message and the debug log.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /** The item type of each SKU as the last query found it; a SKU not found is bought as in-app. */
    private final Map<String, String> mSkuItemTypes = new HashMap<String, String>();

    /**
     * Saved by launchPurchaseFlow for handleActivityResult: the request code to match, the type
     * used to build the Purchase, and the listener, whose null value means no flow is waiting.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Info is null on every failure except a failed signature check, which still passes the parsed
     * purchase.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Receives the same Purchase object that was passed to consumeAsync.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Holding the application context rather than the given one lets the helper outlive the
     * caller's activity.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Controls only the logDebug messages; warnings and errors are logged either way.
     */
    public void enableDebugLogging(boolean enable) {
        checkNotDisposed();
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app purchases in version 3. The
     * listener hears the outcome on the UI thread; a device without the service gives a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // A second setup on a helper whose setup finished is refused; a setup that failed leaves
        // mSetupDone false, so it can be retried.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        // bindService only starts the binding, so the setup outcome is reported from these
        // callbacks.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the service reference is dropped; the setup flags stay as they were.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is never
                // called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required; any non-OK code is passed to the listener
                    // unchanged, and setup stays unfinished.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer only leaves the flag
                    // false, and setup still succeeds.
                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    logDebug("In-app billing version 3 supported, subscriptions: " + mSubscriptionsSupported);
                    // Set before the success callback so the listener can start a query straight
                    // away.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires from Android
        // 5.0 on.
        serviceIntent.setPackage("com.android.vending");
        mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        // A refused bind is reported at once, and no connection callback follows.
        if (!mBound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service; the helper cannot be used afterwards and pending listeners are not called. */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // Unbinds only when a bind actually succeeded, so calling dispose again or before
        // startSetup skips the unbind.
        if (mServiceConn != null && mBound) {
            mContext.unbindService(mServiceConn);
        }
        mBound = false;
        // From here, every method that calls checkNotDisposed throws, and worker threads skip
        // posting their results.
        mDisposed = true;
        mService = null;
        mServiceConn = null;
        // With the listener gone, handleActivityResult returns false for a purchase that was still
        // pending.
        mPurchaseListener = null;
    }

    /**
     * Reads the owned purchases and, if asked, the details of the given SKUs on a background thread,
     * then answers on the thread that called (the UI thread).
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // The Handler is bound to the calling thread's Looper, so that thread must have one; the
        // results are posted back to it.
        final Handler handler = new Handler();
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // The flag is set before the thread starts, so a second call made at once throws instead
        // of running alongside this one.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // The order is in-app purchases, in-app details, then subscription purchases
                    // and details only when supported; the first non-OK code stops the chain, for
                    // example a 6 from the in-app getPurchases skips the rest and ends up in the
                    // result.
                    int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(ITEM_TYPE_INAPP, inv, moreSkus);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(inv, ITEM_TYPE_SUBS);
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            response = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSkus);
                        }
                    }
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE,
                            "Error parsing JSON response while refreshing inventory.");
                }
                // The flag is cleared before the post, so the listener may start another
                // operation.
                flagEndAsync();
                final IabResult result_f = result;
                // After dispose, or with a null listener, the result is dropped, although the
                // queries have already run.
                if (!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(result_f, inv);
                        }
                    });
                }
            }
        }).start();
    }

    /** Adds the owned purchases of this type whose signature holds; others are refused. */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        // Purchases come in pages; each response may carry a continuation token that is sent back
        // to fetch the next page.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType,
                    continueToken);
            // A bundle with no response code counts as OK.
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + response);
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A missing list aborts the whole query, even if earlier pages were already added to
            // inv.
            if (purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            // The data and signature lists are paired by index.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    // Inventory keys purchases by order ID, so a later purchase with the same ID
                    // replaces an earlier one.
                    inv.addPurchase(new Purchase(itemType, purchaseData, signature));
                } else {
                    Log.w(mDebugTag, "Purchase signature verification FAILED, purchase refused: " + purchaseData);
                }
            }
            // A null or empty token ends the loop.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(String itemType, Inventory inv, List<String> skus)
            throws RemoteException, JSONException {
        // Without SKUs there is nothing to ask for, so the service is not called; both item types
        // receive the same list.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        // With no details list, a non-OK code is passed on; an OK or absent code becomes a bad
        // response, for example a bundle holding neither key reads as 0 and returns -1002.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            int response = getResponseCodeFromBundle(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            SkuDetails d = new SkuDetails(itemType, json);
            logDebug("Got sku details: " + d);
            inv.addSkuDetails(d);
            // Synchronized because this worker thread writes the map while launchPurchaseFlow
            // reads it on the caller's thread.
            synchronized (mSkuItemTypes) {
                // Subscription details are queried after in-app ones, so a SKU returned for both
                // types ends up mapped to subs.
                mSkuItemTypes.put(d.getSku(), itemType);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Starts the store's purchase screen for the SKU, bought as the item type the last query found
     * for it (in-app if none). The result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // On success the flag stays set until handleActivityResult clears it; only the failure
        // paths here clear it themselves.
        flagStartAsync("launchPurchaseFlow");
        String itemType;
        synchronized (mSkuItemTypes) {
            // For a SKU the last query returned as a subscription this gives "subs"; for a SKU
            // never queried it gives "inapp".
            itemType = mSkuItemTypes.containsKey(sku) ? mSkuItemTypes.get(sku) : ITEM_TYPE_INAPP;
        }
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType,
                    extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            // A non-OK buy-intent code reaches the listener unchanged, with no purchase, and no
            // state is saved.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved before the screen starts, because its result arrives later through
            // handleActivityResult, which needs all three.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The caller's activity receives the result under requestCode and must hand it to
            // handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return;
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        Log.e(mDebugTag, result.getMessage());
        // Clears the listener so that a stray activity result cannot reach it after this failure.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the purchase screen's result. Returns false when the request code is not the purchase
     * flow's; otherwise the flow's listener hears the verified purchase or the failure.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // An unrelated request code, or no waiting flow, returns false before the disposal and
        // setup checks run.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The listener is taken and cleared, and the flag is ended, before any outcome is
        // reported, so each flow answers once and a new operation may start from inside the
        // listener.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing response code extra reads as OK, so the store's activity result decides.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // RESULT_OK with code 0 goes on to verification; RESULT_OK with any other code reports
        // that code; RESULT_CANCELED gives -1005; any other activity result gives -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Purchase data: " + purchaseData);
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsing comes before verification so that the failure message can name the SKU.
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // The data is verified as the exact string received, not as re-serialized JSON.
            if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /** Consumes an in-app purchase on a background thread and answers on the calling (UI) thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The threading and flag handling follow queryInventoryAsync: the flag is set before the
        // thread starts, cleared before the post, and no result is posted after dispose.
        final Handler handler = new Handler();
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                final IabResult result = consume(purchase);
                flagEndAsync();
                if (!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onConsumeFinished(purchase, result);
                        }
                    });
                }
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        // Only in-app items can be consumed; a subscription is refused with -1010, and the service
        // is not called.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        // Purchase reads a missing token as an empty string, which ends up here as -1007.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: "
                    + purchase.getSku());
        }
        try {
            // A non-OK code from the service is returned with the SKU in the message.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: "
                    + purchase);
        }
        logDebug("Successfully consumed sku: " + purchase.getSku());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            Log.e(mDebugTag, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized so that the check and the set are one step and the flag stays consistent across
     * the caller and worker threads.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the flag unconditionally, even if no operation was running.
     */
    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private int getResponseCodeFromBundle(Bundle b) {
        // A missing key reads as 0, so a bundle without a code counts as success.
        return b.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    }

    private int getResponseCodeFromIntent(Intent i) {
        return i.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
