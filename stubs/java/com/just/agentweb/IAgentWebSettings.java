// Stand-in for AgentWeb (com.just.agentweb): settings applied to the WebView it makes; not the real library.
package com.just.agentweb;

import android.webkit.WebView;

public interface IAgentWebSettings {
    IAgentWebSettings toSetting(WebView webView);
}
