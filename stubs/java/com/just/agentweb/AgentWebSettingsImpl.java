// Stand-in for AgentWeb (com.just.agentweb): the default WebView settings; not the real library.
package com.just.agentweb;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class AgentWebSettingsImpl implements IAgentWebSettings {

    public static AgentWebSettingsImpl getInstance() {
        return new AgentWebSettingsImpl();
    }

    /** JavaScript and DOM storage on, the page laid out to its viewport and fitted to the view. */
    @Override
    public IAgentWebSettings toSetting(WebView webView) {
        // The real default also sets cache mode.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        return this;
    }
}
