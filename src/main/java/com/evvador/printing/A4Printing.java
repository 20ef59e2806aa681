/*
 * Fetches one ticket record from the API by id, takes the URL and ticket label from its first list
 * entry, and loads that URL into an off-screen WebView. When the page finishes loading, the
 * WebView's print adapter is handed to the system PrintManager with attributes built from stored
 * preferences: color mode, media size, orientation, duplex and margins. Control runs from
 * doWebViewPrint through the async task's success callback into execute, and then to
 * onPageFinished, which submits the job. The static WebView field keeps the view reachable between
 * the load and the print call.
 */
package com.evvador.printing;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.preferences.PrintAttributesConstant;
import com.evvador.utility.AnalyticsManager;
import com.evvador.utility.Debug;

import java.text.NumberFormat;

import org.json.JSONObject;

/**
 * Bound to one activity and one ticket id for its whole life.
 */
public class A4Printing {

    public static final String TAG = "A4Printing";

    private final Activity activity;

    private final long idTicket;

    // Callers drop this object at once, so the off-screen WebView is held here until it prints.
    private static WebView printWebView;

    public A4Printing(Activity activity, long idTicket) {
        this.activity = activity;
        this.idTicket = idTicket;
    }

    public void doWebViewPrint() {
        // Zero or negative ids return at once, with no request and no toast.
        if (idTicket <=0) {
            return;
        }

        new ApiFulleAppsAsyncTask(activity) {
            @Override
            public void onSuccess(JSONObject resultat) {
                try {
                    // The response must hold a non-empty "list" array whose first object has both
                    // "url" and "r_ticket". A missing key or an empty array throws, and the catch
                    // shows the sync error toast.
                    JSONObject o = resultat.getJSONArray("list").getJSONObject(0);
                    String mUrl = o.getString("url");
                    String title = o.getString("r_ticket");
                    A4Printing.this.execute(mUrl, title);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_synchronize,
                            Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError() {
                Toast.makeText(activity.getApplicationContext(), R.string.error_synchronize,
                        Toast.LENGTH_SHORT).show();
            }
        }.executeRoutine(new ApiFulleApps(activity).getTicketByID(idTicket),
                new ProgressDialog(activity, activity.getString(R.string.is_handling)));
    }

    public void execute(final String mUrl, final String title) {
        Debug.d(TAG, "doWebViewPrint() is called");
        AnalyticsManager.INSTANCE.addCustomAnalytic(activity, title, "print_a4");
        WebView webView = new WebView(activity);
        // Each call replaces the static reference, so only the most recent WebView is held.
        printWebView = webView;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Get a PrintManager instance
                PrintManager printManager = (PrintManager) activity
                        .getSystemService(Context.PRINT_SERVICE);

                // Get a print adapter instance
                PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(title);

                // Create a print job with name and adapter instance
                if (printManager != null) {

                    PrintAttributes.Builder builder = new PrintAttributes.Builder();
                    // Falls back to monochrome when no color preference is stored.
                    builder.setColorMode(LocalPreferenceManager.getInstance(activity).getInteger("GoogleCloudPrintColor",PrintAttributes.COLOR_MODE_MONOCHROME));

                    // The stored preference is an index into listGoogleCloudPrint, with index 4 as
                    // the default. The orientation is applied to this size below.
                    PrintAttributes.MediaSize mediaSize = PrintAttributesConstant.listGoogleCloudPrint[LocalPreferenceManager.getInstance(activity).getInteger(LocalPreferenceConstant.CLOUD_PRINT_MEDIA_SIZE,4)];

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        builder.setDuplexMode(LocalPreferenceManager.getInstance(activity).getInteger("GoogleCloudPrintDoubleFace",PrintAttributes.DUPLEX_MODE_NONE));
                    }

                    // Only the exact stored value "Paysage" selects landscape; any other value,
                    // including the default, forces portrait.
                    String myOrientation = LocalPreferenceManager.getInstance(activity).getString("GoogleCloudPrintOrientation","Portrait");
                    if(myOrientation.equals("Paysage")){
                        mediaSize = mediaSize.asLandscape();
                    }else{
                        mediaSize = mediaSize.asPortrait();
                    }

                    Debug.d(TAG, "mediaSize = "+mediaSize.getId());

                    String marginTopTmp = LocalPreferenceManager.getInstance(activity).getString("GoogleCloudPrintMarginTop","0");
                    String marginLeftTmp = LocalPreferenceManager.getInstance(activity).getString("GoogleCloudPrintMarginLeft","0");
                    String marginRightTmp = LocalPreferenceManager.getInstance(activity).getString("GoogleCloudPrintMarginRight","0");
                    String marginBottomTmp = LocalPreferenceManager.getInstance(activity).getString("GoogleCloudPrintMarginBottom","0");

                    // The no-margins path is taken only when all four strings are exactly "0", so
                    // a value such as "0.0" goes through the conversion instead.
                    if(marginTopTmp.equals("0") && marginLeftTmp.equals("0") && marginRightTmp.equals("0") && marginBottomTmp.equals("0")){
                        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
                    }else {
                        // The order left, top, right, bottom matches the argument order of the
                        // PrintAttributes.Margins constructor used below.
                        String[] marginsTmp = {marginLeftTmp, marginTopTmp, marginRightTmp,marginBottomTmp};
                        float[] margins = convertMarginsMillimeterToMils(marginsTmp);
                        // The rounding turns fractional mils into whole numbers. For example, 5 mm
                        // becomes 196.85 mils, which rounds to 197.
                        builder.setMinMargins(new PrintAttributes.Margins(Math.round(margins[0]),Math.round(margins[1]),Math.round(margins[2]),Math.round(margins[3])));
                    }

                    builder.setMediaSize(mediaSize);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        builder.setDuplexMode(LocalPreferenceManager.getInstance(activity).getInteger("GoogleCloudPrintDoubleFace",PrintAttributes.DUPLEX_MODE_NONE));
                    }

                    try {
                        // The job takes the ticket label as its name. An IllegalStateException
                        // from the print manager is only logged, so the user sees nothing.
                        printManager.print(title, printAdapter,
                                builder.build());
                    } catch (IllegalStateException e) {
                        Debug.e(TAG, e.getMessage());
                    }
            }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Loading the URL is what eventually fires onPageFinished above, which submits the print
        // job.
        webView.loadUrl(mUrl);
    }

    /**
     * Converts millimetre strings to mils by multiplying by 39.37, the number of thousandths of an
     * inch in one millimetre. An entry that is null, empty or unparseable stays 0 in the result.
     */
    private float[] convertMarginsMillimeterToMils(String margins[]){

        float tmpMargins[] = {0,0,0,0};
        float retMargins[] = {0,0,0,0};
        double facteurMillimeter = 39.37;
        // Results are written into fixed four-slot arrays, so the input must have at most four
        // entries.
        for(int i = 0; i < margins.length; i++){
            if(margins[i]!=null && !margins[i].isEmpty()) {
                try {
                    // Parsing uses the default locale's NumberFormat, so decimal and grouping
                    // separators follow the device locale. A parse failure prints the stack trace
                    // and leaves that slot at 0.
                    tmpMargins[i] = NumberFormat.getInstance().parse(margins[i]).floatValue();
                    retMargins[i] = (float) (tmpMargins[i] * facteurMillimeter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return retMargins;
    }
}
