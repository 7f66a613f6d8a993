// Stand-in for AgentWeb (com.just.agentweb): how links to other apps are opened; not the real library.
package com.just.agentweb;

public final class DefaultWebClient {

    /** ASK: the user is asked before a link leaves for another app (see WebViewClient). */
    public enum OpenOtherPageWays {
        ASK
    }

    private DefaultWebClient() {
    }
}
