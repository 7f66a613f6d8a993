// Stand-in for AgentWeb (com.just.agentweb): its WebChromeClient base; not the real library.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
