// Stand-in for html2bitmap's WebViewContent (com.izettle.html2bitmap, not served here): what a
// WebView loads to be turned into a bitmap.
package com.izettle.html2bitmap.content;

import android.webkit.WebView;

public abstract class WebViewContent {

    public abstract void loadContent(WebView webView);

    /**
     * An HTML document; relative links resolve against the app's assets.
     */
    public static WebViewContent html(final String html) {
        return new WebViewContent() {
            @Override
            public void loadContent(WebView webView) {
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            }
        };
    }
}
