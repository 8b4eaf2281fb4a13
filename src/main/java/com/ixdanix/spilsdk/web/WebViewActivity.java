package com.ixdanix.spilsdk.web;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.response.OverlayResponseEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Shows an overlay page (extra webViewUrl) over the game. The page closes it by calling
 * SpilSdk.close(data) with its data as JSON text; a back press closes it without data. Either way
 * the SDK gets an overlay response with action "close" for the listener whose id is the
 * actionListener extra.
 */
public class WebViewActivity extends Activity {

    private static final String TAG = "SpilSDK";

    private String listenerId;
    private boolean closed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listenerId = getIntent().getStringExtra("actionListener");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PageInterface(), "SpilSdk");
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("webViewUrl"));
    }

    @Override
    public void onBackPressed() {
        close(null);
    }

    private void close(String data) {
        if (closed) {
            return;
        }
        closed = true;
        OverlayResponseEvent responseEvent = new OverlayResponseEvent();
        responseEvent.setName("overlay");
        responseEvent.setAction("close");
        if (data != null && !data.isEmpty()) {
            try {
                JSONObject json = new JSONObject(data);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    responseEvent.addData(key, json.get(key));
                }
            } catch (JSONException e) {
                Log.e(TAG, "overlay data is not JSON: " + data);
            }
        }
        finish();
        SpilSdk.getInstance(this).processResponseEvent(responseEvent, listenerId);
    }

    /**
     * What the page's JavaScript sees as SpilSdk.
     */
    public class PageInterface {
        @JavascriptInterface
        public void close(final String data) {
            runOnUiThread(new Runnable() {
                public void run() {
                    WebViewActivity.this.close(data);
                }
            });
        }
    }
}
