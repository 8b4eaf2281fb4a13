package com.ixdanix.TopLeagueManager.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store: an RSA signature (SHA1withRSA, base64) over the
 * purchase JSON, checked with the app's base64 X.509 public key.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";

    /** True only when all three are given and the signature matches the data under the key. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.e(TAG, "Signature verification failed.");
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Signature verification failed: " + e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Base64 decoding failed: " + e);
        } catch (java.io.UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }
}
