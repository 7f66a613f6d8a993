// Stand-in for AgentWeb (com.just.agentweb): calls the page's JavaScript functions; not the real library.
package com.just.agentweb;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

public class JsAccessEntrace {
    private final WebView mWebView;

    JsAccessEntrace(WebView webView) {
        mWebView = webView;
    }

    /**
     * Evaluates method(params...) in the page, each param as a JavaScript string, and hands the
     * page's answer (JSON text, as evaluateJavascript gives it) to callback. Call on the UI thread.
     */
    public void quickCallJs(String method, ValueCallback<String> callback, String... params) {
        StringBuilder script = new StringBuilder(method).append('(');
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            // The real one passes JSON text unquoted, as objects.
            script.append(JSONObject.quote(params[i]));
        }
        script.append(')');
        mWebView.evaluateJavascript(script.toString(), callback);
    }
}
