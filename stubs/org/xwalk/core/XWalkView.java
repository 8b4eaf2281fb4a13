/*
 * Stand-in for Crosswalk's XWalkView (a web runtime and renderer that no registry serves). It renders
 * nothing: it keeps the page it was asked to load and the scripts it was asked to run.
 */
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.List;

public class XWalkView extends View {
    private String url;
    private String content;
    private final List<String> scripts = new ArrayList<String>();

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String url, String content) {
        this.url = url;
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    /** Keeps the script and answers the callback with null, as a script without a result does. */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    public List<String> getEvaluatedScripts() {
        return scripts;
    }
}
