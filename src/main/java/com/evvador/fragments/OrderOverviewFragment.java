package com.evvador.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvador.R;
import com.evvador.utility.Debug;

/**
 * Shows a bundled HTML page in a WebView, then loads the URL given to load() on top of it.
 */
public class OrderOverviewFragment extends Fragment {

    public static final String TAG = "OrderOverviewFragment";
    private boolean firstInit;
    private String method;
    private WebView webViewOrder;

    public OrderOverviewFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Debug.d(TAG, "onCreateView is called");
        final View thisView = inflater.inflate(R.layout.fragment_order_overview, container, false);

        // Stays true until the bundled page first finishes loading. Until then, load() only stores
        // the URL.
        this.firstInit = true;

        webViewOrder = thisView.findViewById(R.id.webViewOrder);
        webViewOrder.getSettings().setJavaScriptEnabled(true);
        webViewOrder.setWebChromeClient(new WebChromeClient());
        webViewOrder.setWebViewClient(new WebViewClient());

        WebAppInterface appInterface = new WebAppInterface(getActivity());
        // Page scripts reach WebAppInterface as "Android". Only its @JavascriptInterface methods
        // can be called.
        webViewOrder.addJavascriptInterface(appInterface, "Android");

        // Replaces the client set just above, so only this one is in effect.
        webViewOrder.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Debug.d(TAG, "onPageFinished is called");
                if (firstInit) {
                    firstInit = false;
                    // Loads the URL stored by load() once. Later page loads don't repeat it.
                    webViewOrder.loadUrl(method);
                }
            }
        });
        webViewOrder.loadUrl("file:///android_asset/my-order/commande.html");

        return thisView;
    }

    /**
     * Loads the given URL, or keeps it to be loaded once the first page has finished loading
     * @param method : URL to load
     */
    public void load(String method){
        Debug.d(TAG, "load() is called");
        Debug.d(TAG, "method = "+method);
        this.method = method;
        // Before onCreateView the flag is still false, so the URL is only stored until the view
        // exists.
        if(! firstInit && webViewOrder != null){
            webViewOrder.loadUrl(method);
        }
    }

    // Inteface de communication
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            // Uses the application context, so the toast does not depend on the activity.
            Toast.makeText(mContext.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
        }
    }

}
