/*
 * Drives the echo extension's in-app billing methods the way the page would and checks the JSON
 * envelopes it sends back, with BillingServiceStandIn answering the billing bind intent. Each test
 * launches MainActivity through AppHarness, builds a fresh store, fills it with products and
 * purchases, then binds it before initIAPs so that setup can reach it. Purchases are signed with
 * one of two RSA pairs made once per class; only the public half of pair is given to initIAPs, so
 * anything signed with other must fail verification. buy() plays the purchase screen's part: it
 * takes the pending intent the extension started, lets the store build the result and feeds it
 * back through onActivityResult.
 */
package com.ixdanix.TopLeagueManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.ixdanix.TopLeagueManager.util.Inventory;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/** In-app billing through the echo extension, with the billing service stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Signs the purchases that should verify; its public key, encoded into key, is the one
     * initIAPs receives.
     */
    private static KeyPair pair;
    /**
     * Signs the purchases whose signatures must not match key.
     */
    private static KeyPair other;
    private static String key;

    private MainActivity activity;
    /**
     * Built anew on each launch, so products and purchases never carry from one test to the next.
     */
    private BillingServiceStandIn store;

    /**
     * Runs once for the class, so every test shares key and both pairs.
     */
    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        pair = generator.generateKeyPair();
        other = generator.generateKeyPair();
        // The X.509-encoded public key in standard Base64, the form passed as "key" to initIAPs.
        key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    private void launch() throws Exception {
        activity = AppHarness.launch().get();
        // Created after AppHarness.launch, which has already cleared the SDK singletons and reset
        // the backend.
        store = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
    }

    /**
     * Makes Robolectric answer a bind of this action, aimed at package com.android.vending, with
     * store. It must run before initIAPs: the first test shows init answering 51 while nothing is
     * bound.
     */
    private void bindStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), store);
    }

    /**
     * Each call uses its own instance id, so the reply read back belongs to this call alone.
     */
    private JSONObject call(int id, String method, String param) throws Exception {
        AppHarness.send("echo", id, method, param);
        return reply(id);
    }

    private JSONObject reply(int id) throws Exception {
        // The reply's "msg" field is itself a JSON string, so it is parsed a second time here.
        return new JSONObject(AppHarness.lastReply("echo", id).getString("msg"));
    }

    /**
     * Both steps assert success, so later steps can take setup and the product query as done.
     */
    private void initAndQuery(String skus) throws Exception {
        bindStore();
        assertEquals("IAPs Init OK", call(1, "initIAPs", "{\"debug\":true,\"key\":\"" + key + "\"}").getString("data"));
        assertEquals("success", call(2, "queryProductsInfoIAPs", skus).getString("status"));
    }

    /** Starts purchaseIAPs and answers the purchase screen it opened with the store's result. */
    private JSONObject buy(int id, String sku, int state, boolean signWithPair) throws Exception {
        // No reply comes yet; the extension opens a purchase screen and waits. The payload is
        // "dev" plus the id, so id 3 gives "dev3".
        AppHarness.send("echo", id, "purchaseIAPs", "{\"productId\":\"" + sku + "\",\"payload\":\"dev" + id + "\"}");
        // The last IntentSenderRequest carries the request code the extension waits on and the
        // PendingIntent whose saved intent the store reads.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        PendingIntent screen = ((RoboIntentSender) request.intentSender).getPendingIntent();
        // The key is set just before pay, so it decides whether this one purchase's signature
        // verifies.
        store.setSigningKey(signWithPair ? pair.getPrivate() : other.getPrivate());
        // state becomes the purchase's purchaseState; the result reaches the extension only
        // through the activity.
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, store.pay(shadowOf(screen).getSavedIntent(), state));
        return reply(id);
    }

    private Inventory inventory() throws Exception {
        // mInv is private, so reflection is the only way to see which purchases the extension
        // keeps.
        Field field = SpilSDKEchoExtension.class.getDeclaredField("mInv");
        field.setAccessible(true);
        return (Inventory) field.get(org.xwalk.core.XWalkExtension.getExtension("echo"));
    }

    @Test
    public void initIAPsAnswersSetupAndParamErrorsAndOkWithTheServiceBound() throws Exception {
        launch();
        String buyGold = "{\"productId\":\"gold\",\"payload\":\"p\"}";
        assertEquals(50, call(1, "purchaseIAPs", buyGold).getInt("errorCode"));
        assertEquals(52, call(2, "initIAPs", "{\"key\":\"" + key + "\"}").getInt("errorCode"));
        assertEquals(52, call(3, "initIAPs", "{\"debug\":true}").getInt("errorCode"));
        assertEquals(51, call(4, "initIAPs", "{\"debug\":false,\"key\":\"" + key + "\"}").getInt("errorCode"));
        // the helper exists but was never set up
        assertEquals(65, call(5, "purchaseIAPs", buyGold).getInt("errorCode"));
        bindStore();
        JSONObject ok = call(6, "initIAPs", "{\"debug\":false,\"key\":\"" + key + "\"}");
        assertEquals("success", ok.getString("status"));
        assertEquals("IAPs Init OK", ok.getString("data"));
    }

    @Test
    public void queryListsAskedProductsInOrderAndOnlyVerifiedOwnedPurchases() throws Exception {
        launch();
        store.addProduct("inapp", "gold", "Gold Pack (Top League)", "Much gold", "1,99 €", "EUR", 1990000);
        store.addProduct("inapp", "silver", "Silver", "Some silver", "0,99 €", "EUR", 990000);
        store.setSigningKey(pair.getPrivate());
        store.addPurchase("inapp", "gold", "owned1", 0);
        store.setSigningKey(other.getPrivate());
        store.addPurchase("inapp", "silver", "forged", 0);
        bindStore();
        call(1, "initIAPs", "{\"debug\":true,\"key\":\"" + key + "\"}");
        JSONObject answer = call(2, "queryProductsInfoIAPs", "[\"silver\",\"unknown\",\"gold\"]");
        JSONArray data = answer.getJSONArray("data");
        assertEquals(2, data.length());
        assertEquals("silver", data.getJSONObject(0).getString("productId"));
        JSONObject gold = data.getJSONObject(1);
        assertEquals("Gold Pack", gold.getString("title"));
        assertEquals("Much gold", gold.getString("description"));
        assertEquals("1,99 €", gold.getString("price"));
        assertEquals("EUR", gold.getString("currency"));
        assertEquals(1.99, gold.getDouble("amount"), 1e-9);
        JSONArray owned = answer.getJSONArray("owned");
        assertEquals(1, owned.length());
        assertEquals("gold", owned.getJSONObject(0).getString("productId"));
        assertEquals("owned1", owned.getJSONObject(0).getString("payload"));
        assertEquals("order.1", owned.getJSONObject(0).getString("orderID"));
    }

    @Test
    public void signedPurchaseJoinsInventoryAndConsumeErasesIt() throws Exception {
        launch();
        store.addProduct("inapp", "gold", "Gold", "Much gold", "1,99 €", "EUR", 1990000);
        initAndQuery("[\"gold\"]");
        JSONObject bought = buy(3, "gold", 0, true).getJSONObject("data");
        assertEquals("gold", bought.getString("productId"));
        assertEquals("dev3", bought.getString("payload"));
        assertEquals("inapp", bought.getString("itemType"));
        assertEquals(0, bought.getInt("purchaseState"));
        assertEquals("token.1", bought.getString("token"));
        String orderId = bought.getString("orderID");
        assertTrue(inventory().hasPurchase("gold", orderId));

        JSONObject consumed = call(4, "consumeIAPs", "{\"productId\":\"gold\",\"orderID\":\"" + orderId + "\"}");
        assertEquals("success", consumed.getString("status"));
        assertEquals(orderId, consumed.getJSONObject("data").getString("orderID"));
        assertFalse(inventory().hasPurchase("gold", orderId));
        // Asks the store directly, with API version 3, type inapp and no continuation token; an
        // empty data list shows that the consume reached the store.
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void refusedPurchasesAnswerTheirErrors() throws Exception {
        launch();
        store.addProduct("inapp", "gold", "Gold", "Much gold", "1,99 €", "EUR", 1990000);
        store.addProduct("subs", "club", "Club", "Monthly", "4,99 €", "EUR", 4990000);
        initAndQuery("[\"gold\",\"club\"]");

        // a second purchase while the first screen is open, then the first one cancelled
        AppHarness.send("echo", 3, "purchaseIAPs", "{\"productId\":\"gold\",\"payload\":\"p\"}");
        // A second purchaseIAPs while the first screen is still open is answered 65 at once.
        assertEquals(65, call(4, "purchaseIAPs", "{\"productId\":\"gold\",\"payload\":\"p\"}").getInt("errorCode"));
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // Cancelling with RESPONSE_CODE 1 answers the waiting instance 3 with 60.
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(60, reply(3).getInt("errorCode"));

        // Signed with other, so verification against key fails: 60, with the reason in data.
        JSONObject forged = buy(5, "gold", 0, false);
        assertEquals(60, forged.getInt("errorCode"));
        assertTrue(forged.getString("data").contains("Signature verification failed"));
        // purchaseState 1 is answered 63, and club, a subs product bought through purchaseIAPs, is
        // answered 61.
        assertEquals(63, buy(6, "gold", 1, true).getInt("errorCode"));
        assertEquals(61, buy(7, "club", 0, true).getInt("errorCode"));
        assertTrue(inventory().getAllPurchases().isEmpty());
    }
}
