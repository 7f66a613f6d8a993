// Stand-in for AgentWeb (com.just.agentweb): a real android.webkit.WebView put in the given parent; not the real library.
package com.just.agentweb;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * AgentWeb.with(activity).setAgentWebParent(parent, params) ... createAgentWeb().ready().go(url):
 * a FrameLayout holding a WebView is added to the parent; the main frame error layout, when one
 * is given, covers the WebView after a main frame load error until a later page finishes without
 * one or the user taps it (which reloads).
 */
public final class AgentWeb {

    public enum SecurityType {
        STRICT_CHECK
    }

    private final Activity mActivity;
    private final FrameLayout mFrame;
    private final WebView mWebView;
    private final WebCreator mWebCreator;
    private final JsAccessEntrace mJsAccessEntrace;
    private final int mErrorLayout;
    private final int mErrorClickViewId;
    private View mErrorView;
    private boolean mMainFrameErrorInLoad = false;

    private AgentWeb(AgentBuilder builder) {
        mActivity = builder.mActivity;
        mErrorLayout = builder.mErrorLayout;
        mErrorClickViewId = builder.mErrorClickViewId;
        mWebView = new WebView(mActivity);
        mFrame = new FrameLayout(mActivity);
        mFrame.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        builder.mParent.addView(mFrame, builder.mLayoutParams);

        IAgentWebSettings settings = builder.mAgentWebSettings != null
                ? builder.mAgentWebSettings : AgentWebSettingsImpl.getInstance();
        settings.toSetting(mWebView);

        WebViewClient webViewClient = builder.mWebViewClient != null ? builder.mWebViewClient : new WebViewClient();
        webViewClient.mAgentWeb = this;
        webViewClient.mOpenOtherPageWays = builder.mOpenOtherPageWays;
        mWebView.setWebViewClient(webViewClient);
        // With no chrome client given, the WebView is left without one; AgentWeb always sets its
        // own default chrome client and wraps a given one inside it.
        if (builder.mWebChromeClient != null) {
            mWebView.setWebChromeClient(builder.mWebChromeClient);
        }
        mWebCreator = new WebCreator(mWebView);
        mJsAccessEntrace = new JsAccessEntrace(mWebView);
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    public WebCreator getWebCreator() {
        return mWebCreator;
    }

    public JsAccessEntrace getJsAccessEntrace() {
        return mJsAccessEntrace;
    }

    void onMainFrameError() {
        mMainFrameErrorInLoad = true;
        if (mErrorLayout == 0) {
            return;
        }
        if (mErrorView == null) {
            mErrorView = LayoutInflater.from(mActivity).inflate(mErrorLayout, mFrame, false);
            View clickView = mErrorClickViewId == -1 ? mErrorView : mErrorView.findViewById(mErrorClickViewId);
            if (clickView != null) {
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mErrorView.setVisibility(View.GONE);
                        mWebView.reload();
                    }
                });
            }
            mFrame.addView(mErrorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    void onPageFinished() {
        if (!mMainFrameErrorInLoad && mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
        mMainFrameErrorInLoad = false;
    }

    public static final class AgentBuilder {
        private final Activity mActivity;
        private ViewGroup mParent;
        private ViewGroup.LayoutParams mLayoutParams;
        private WebChromeClient mWebChromeClient;
        private WebViewClient mWebViewClient;
        private IAgentWebSettings mAgentWebSettings;
        private int mErrorLayout = 0;
        private int mErrorClickViewId = -1;
        private DefaultWebClient.OpenOtherPageWays mOpenOtherPageWays;

        private AgentBuilder(Activity activity) {
            mActivity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            mParent = parent;
            mLayoutParams = layoutParams;
            return this;
        }

        /** No progress indicator is shown over the page. */
        public AgentBuilder closeIndicator() {
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient webChromeClient) {
            mWebChromeClient = webChromeClient;
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient webViewClient) {
            mWebViewClient = webViewClient;
            return this;
        }

        /** layoutRes covers the page after a main frame error; a tap on clickViewId (-1: anywhere) reloads. */
        public AgentBuilder setMainFrameErrorView(int layoutRes, int clickViewId) {
            mErrorLayout = layoutRes;
            mErrorClickViewId = clickViewId;
            return this;
        }

        public AgentBuilder setAgentWebWebSettings(IAgentWebSettings agentWebSettings) {
            mAgentWebSettings = agentWebSettings;
            return this;
        }

        /** No JavaScript interfaces are added here, so the check has nothing to act on. */
        public AgentBuilder setSecurityType(SecurityType securityType) {
            return this;
        }

        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays openOtherPageWays) {
            mOpenOtherPageWays = openOtherPageWays;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(new AgentWeb(this));
        }
    }

    public static final class PreAgentWeb {
        private final AgentWeb mAgentWeb;

        private PreAgentWeb(AgentWeb agentWeb) {
            mAgentWeb = agentWeb;
        }

        public PreAgentWeb ready() {
            return this;
        }

        /** Loads url; null or empty loads nothing. */
        public AgentWeb go(String url) {
            if (url != null && !url.isEmpty()) {
                mAgentWeb.mWebView.loadUrl(url);
            }
            return mAgentWeb;
        }
    }
}
