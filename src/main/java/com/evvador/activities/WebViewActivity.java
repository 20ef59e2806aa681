/*
 * Shows the page of the URL extra, or finishes at once when that extra is missing or empty. Unless
 * force_webview is set, it first hands the URL to another app and finishes. It falls back to its
 * own WebView only when no app can open it. The WebView runs JavaScript and shows the page title
 * in the toolbar and the host as the subtitle. Its state survives recreation, and back walks its
 * history. webView stays null whenever onCreate returns early, which is why the later callbacks
 * check it.
 */
package com.evvador.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evvador.R;
import com.evvador.utility.Debug;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Opens the page of the URL extra. Without the force_webview extra the page goes to the
 * device's browser when there is one; otherwise, and with force_webview, it shows here in a
 * WebView that keeps the navigation inside it.
 */
public class WebViewActivity extends MyAppCompatActivity {

    public static final String TAG = "WebViewActivity";

    private WebView webView;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("URL");
        boolean forceWebView = getIntent().getBooleanExtra("force_webview", false);
        Debug.d(TAG, "url = " + url + " / force_webview = " + forceWebView);

        // Nothing can be shown, so the screen closes before any layout is set.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }

        if (!forceWebView) {
            try {
                // The intent is handed to another app and this screen closes at once.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
                return;
            } catch (ActivityNotFoundException e) {
                // No app can open the URL, so execution falls through to the in-app WebView.
                Debug.e(TAG, "ActivityNotFoundException " + e.getMessage());
            }
        }

        setContentView(R.layout.activity_web_view);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The host is shown until the page title arrives through onReceivedTitle.
            getSupportActionBar().setSubtitle(Uri.parse(url).getHost());
        }

        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (getSupportActionBar() != null && title != null)
                    getSupportActionBar().setTitle(title);
            }
        });
        // With a WebViewClient set, links are loaded inside this WebView instead of being sent to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        // After recreation the saved history and page are restored instead of loading the URL
        // again.
        if (savedInstanceState == null)
            webView.loadUrl(url);
        else
            webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the pages visited before leaving the screen.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Unlike back, the up arrow closes the screen without walking the page history.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }
}
