/*
 * Full-width dialog fragment that shows one order in a WebView loaded from a bundled HTML page.
 * Once the page finishes loading, the order is fetched by id with GetOrderTask. It is then
 * injected as JSON through a javascript: call to displayJson. The fetched Order is kept so the
 * neutral print button can send it to the order printer. A JavaScript bridge named Android lets
 * the page show toasts.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.asynctask.GetOrderTask;
import com.evvador.datas.Order;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

public class OverViewOrderDialog extends MyDialogFragment {

    public static final String TAG = "OverViewOrderDialog";

    private WebView webViewOrder;
    protected Activity activity;



    /**
     * Set both by newInstance and from the arguments in onCreateView. The arguments copy survives
     * fragment recreation, whereas a field set on the instance does not.
     */
    private long idOrder;
    /**
     * Null until the page has loaded and GetOrderTask has returned, so the print button does
     * nothing before then.
     */
    private Order order;



    /**
     * The layout, the back label, full width and idOrder go in the arguments Bundle. idOrder and
     * activity are also set directly as fields.
     */
    public static OverViewOrderDialog newInstance(Activity activity, long idOrder) {

        OverViewOrderDialog overViewDialog = new OverViewOrderDialog();

        Bundle args = new Bundle();
        args.putInt("layout", R.layout.fragment_order_overview);
        args.putInt("negative", R.string.back);
        args.putBoolean("full_width", true);
        args.putLong("idOrder", idOrder);
        overViewDialog.setArguments(args);

        // The field is also set directly so it holds the id even before onCreateView reads the
        // arguments.
        overViewDialog.idOrder = idOrder;

        overViewDialog.activity = activity;

        return overViewDialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.d(TAG, "onCreateView() is called");

        // The parent builds the view from the "layout", "negative" and "full_width" arguments put
        // in newInstance.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {
            // The current field value is the fallback when the bundle lacks the key.
            idOrder = getArguments().getLong("idOrder", idOrder);
        }
        // Taken from the host so it is set even when the fragment was not built through
        // newInstance.
        activity = getActivity();

        setPositiveVisibility(View.GONE);

        setNeutralButton(R.string.print);
        setNeutralListener(v-> {

            if (order != null) {
                MyApplication.getInstance().getPrintService().order(order);
            }

        });

        // If the printer lookup throws, the failure is logged and the neutral button's visibility
        // is left unchanged.
        try {
            setNeutralVisibility(MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Order) ? View.VISIBLE : View.GONE);
        }catch (Exception e){
            Debug.e(TAG,"Exception " + e.getMessage());
        }

        setNegativeVisibility(View.VISIBLE);

        setNegativeListener(v-> {
            dismiss();
        });

        webViewOrder = view.findViewById(R.id.webViewOrder);


        // JavaScript must be on for the displayJson call injected after the page loads.
        webViewOrder.getSettings().setJavaScriptEnabled(true);
        webViewOrder.setWebChromeClient(new WebChromeClient());
        webViewOrder.setWebViewClient(new WebViewClient());

        WebAppInterface wai = new WebAppInterface(activity);

        webViewOrder.addJavascriptInterface(wai, "Android");

        // This client replaces the plain WebViewClient set above, so only this one receives page
        // events.
        webViewOrder.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Debug.d(TAG, "onPageStarted url = " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Debug.d(TAG, "onPageFinished url = " + url);

                // The fetch starts only once the page has finished, so displayJson exists on the
                // page when it is called.
                new GetOrderTask(activity, idOrder) {
                    @Override
                    public void onPostRequest(Order o) {
                        OverViewOrderDialog.this.order = o;

                        // The order's toString output is spliced in as the literal argument of
                        // displayJson.
                        String url2 = "javascript:displayJson(" + OverViewOrderDialog.this.order.toString() + ")";
                        Debug.d("GetOrderTask", "loadUrl method " + url2);
                        OverViewOrderDialog.this.webViewOrder.loadUrl(url2);
                    }
                }.execute();
            }
        });
        webViewOrder.loadUrl("file:///android_asset/my-order/commande.html");

        return view;
    }

    private static class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a toast from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            // Uses the application context rather than the stored context.
            Toast.makeText(mContext.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
        }
    }
}
