/*
 * Shows sales statistics for a chosen date range and scope. A date-range dialog and a
 * device/point-of-sale spinner save their choices to local preferences and then start a
 * StatisticRequestTask. That task reads the same preferences, calls four statistics endpoints
 * (general, payments, top products and taxes) and passes the four JSON results to display, which
 * rebuilds every summary, payment, sale-method, tax and top-product row. The last results stay in
 * fields so that print can send the data of the bottom-navigation tab currently selected to the
 * print service. The task takes its range from preferences and not from arguments, so setFromDate
 * must run before launch.
 */
package com.evvador.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.InfoNote;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.TimeRangeDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kotlin.Unit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticActivity extends MyAppCompatActivity {

    public final static String TAG = "StatisticActivity";

    /**
     * Refers to this same activity. The listeners and the row builders use it as their context.
     */
    private AppCompatActivity ctx;
    private Button dateFromFilter;
    private BottomNavigationView bottomNavigation;

    private TextView invoiceNumber, invoiceTotal, invoiceTotalHT, paymentMeanTotal,
    saleMethodTotal, peopleValue, averageValue;
    private LinearLayout paymentMeanLayout, tvaRateLayout, saleMethodLayout,
    linearLayoutStatistics, linearLayoutDiarySales, linearLayoutTopProducts, topProductLayout;
    private ProgressDialog progressDialog;
    /**
     * Hold the last responses given to display. They stay null until a request completes, and
     * print checks for null before sending anything.
     */
    private JSONObject pmObject, gObject, trObject, tpObject;
    /**
     * Looked up once from the merchant's people attribute. When it is null, display leaves the
     * people line empty.
     */
    private InfoNote defaultPeopleInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;

        this.setContentView(R.layout.activity_statistic);
        MaterialToolbar toolbar = (MaterialToolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        topProductLayout = findViewById(R.id.TopProductLayout);

        progressDialog = new ProgressDialog(this, getString(R.string.is_handling));

        bottomNavigation = findViewById(R.id.bottom_navigation);

        dateFromFilter = (Button) this.findViewById(R.id.dateFromFilter);
        Spinner posSpinner = (Spinner) this.findViewById(R.id.posSpinner);
        this.paymentMeanLayout = (LinearLayout) this.findViewById(R.id.PaymentMeanSummary);
        this.tvaRateLayout = (LinearLayout) this.findViewById(R.id.TvaRateSummary);
        this.saleMethodLayout = (LinearLayout) this.findViewById(R.id.SaleMethodSummary);

        TextView TvaRateTitle = findViewById(R.id.TvaRateTitle);
        // The title's format argument is the tax name of the point of sale's country.
        TvaRateTitle.setText(getString(R.string.tva_rates, MyApplication.getInstance().getDatabase().pointOfSaleHelper.getCountryTaxName()));


        this.paymentMeanTotal = (TextView) this.findViewById(R.id.PaymentMeanTotal);
        this.saleMethodTotal = (TextView) this.findViewById(R.id.SaleMethodTotal);


        this.invoiceNumber = (TextView) this.findViewById(R.id.InvoiceNumber);
        this.invoiceTotal = (TextView) this.findViewById(R.id.InvoiceTotal);
        this.invoiceTotalHT = (TextView) this.findViewById(R.id.InvoiceTotalHT);
        this.peopleValue = (TextView) this.findViewById(R.id.PeopleValue);
        this.averageValue = (TextView) this.findViewById(R.id.AverageValue);

        progressDialog = new ProgressDialog(this, getString(R.string.is_handling));
        // Holds whatever the local database returns for the merchant's people attribute id.
        // display treats null as having no people attribute.
        defaultPeopleInfo = MyApplication.getInstance().getDatabase().infoNoteHelper.getInByID(MerchantAccount.Companion.getInstance().getID_PeopleAttribute());

        linearLayoutStatistics = (LinearLayout) this.findViewById(R.id.linearLayoutStatistics);
        linearLayoutDiarySales = (LinearLayout) this.findViewById(R.id.linearLayoutDiarySales);
        linearLayoutTopProducts = (LinearLayout) this.findViewById(R.id.linearLayoutTopProducts);

        // The diary sales panel is the one visible at start. The statistics panel is never shown
        // by any code in this class.
        linearLayoutDiarySales.setVisibility(View.VISIBLE);
        linearLayoutTopProducts.setVisibility(View.GONE);
        linearLayoutStatistics.setVisibility(View.GONE);


        // The order of this list matters. Position 0 means this device only, and any other
        // position makes the requests add id_point_of_sale. The position is stored in preferences
        // as it is.
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.only_this_device));
        list.add(getString(R.string.only_this_point_of_sale));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        posSpinner.setAdapter(dataAdapter);

        // Restores the last saved scope. onCreate never calls launch itself, so a request only
        // starts from this listener or from the date dialog.
        posSpinner.setSelection(LocalPreferenceManager.getInstance(ctx).getInteger(LocalPreferenceConstant.STATISTIC_POS_FILTER, 0));
        posSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is saved before launch because StatisticRequestTask reads the
                // filter from preferences, not from this listener.
                LocalPreferenceManager.getInstance(ctx).putInt(LocalPreferenceConstant.STATISTIC_POS_FILTER, position);
                launch();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Hides all three panels and then shows only the one for the tapped item. The item is
        // checked by hand here, and the listener returns false.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            linearLayoutDiarySales.setVisibility(View.GONE);
            linearLayoutTopProducts.setVisibility(View.GONE);
            linearLayoutStatistics.setVisibility(View.GONE);

            item.setChecked(true);

            switch (item.getItemId()) {
                case R.id.action_diary_sales:
                    linearLayoutDiarySales.setVisibility(View.VISIBLE);
                    break;
                case R.id.action_top_products:
                    linearLayoutTopProducts.setVisibility(View.VISIBLE);
                    break;
            }
            return false;
        });


        // default date filter is today
        Calendar to_calendar = Calendar.getInstance();
        // Both calendars hold the current moment, so the first range runs from today to today.
        // setFromDate then shows a single date on the button and stores both bounds.
        Calendar from_calendar = Calendar.getInstance();
        setFromDate(from_calendar.getTime(), to_calendar.getTime());


        // When the dialog's onValid fires, the new range is stored first and the data is reloaded
        // after it, so the task reads the new dates.
        dateFromFilter.setOnClickListener(v -> new TimeRangeDialog(ctx)
        {
            @Override
            public void onValid(Date from, Date to)
            {
                setFromDate(from, to);
                launch();
            }
        }.show());

    }

    /**
     * Each call makes a new task. The task reads the dates and the scope from preferences when it
     * is built, so saving them later does not change a request already started.
     */
    private void launch()
    {
        new StatisticRequestTask(this, progressDialog).execute();
    }


    /**
     * Static, so it needs an explicit context. It builds a two-column row from the summary layout
     * and hides the quantity column. display uses it for payments, sale methods and taxes.
     */
    public static View getRow(Context ctx, String name, String value)
    {
        View v = View.inflate(ctx, R.layout.adapter_summary, null);
        TextView product_quantity = v.findViewById(R.id.adapter_payment_quantity);
        TextView product_name = v.findViewById(R.id.adapter_payment_name);
        TextView product_prix = v.findViewById(R.id.adapter_payment_total);

        product_quantity.setVisibility(View.GONE);

        product_name.setText(name);
        product_prix.setText(value);

        return v;
    }

    /**
     * Uses the same layout as getRow but fills the quantity column. The top-product sections use
     * it for each product line.
     */
    public View getProductRow(int quantity, String name, String value)
    {
        View v = View.inflate(ctx, R.layout.adapter_summary, null);
        TextView product_quantity = v.findViewById(R.id.adapter_payment_quantity);
        TextView product_name = v.findViewById(R.id.adapter_payment_name);
        TextView product_prix = v.findViewById(R.id.adapter_payment_total);

        product_quantity.setText(String.valueOf(quantity));
        product_name.setText(name);
        product_prix.setText(value);

        return v;
    }

    /**
     * Builds one rubric block: a header with the rubric name on a rounded background tinted with
     * the rubric colour, its quantity and its total, then one product row per entry of "products".
     * A missing key throws JSONException to display, which then stops adding the remaining
     * rubrics.
     */
    public View getSection(JSONObject jsonRubric) throws JSONException {
        View v = View.inflate(ctx, R.layout.top_product_rubric, null);
        TextView name = v.findViewById(R.id.RubricName);
        TextView amount = v.findViewById(R.id.RubricTotal);
        TextView quantity = v.findViewById(R.id.RubricQuantity);

        LinearLayout section = v.findViewById(R.id.RubricLayout);

        int color;

        // A missing or unparsable colour falls back to a fixed default, so a bad colour never
        // aborts the section.
        try {
            color = Color.parseColor(jsonRubric.getString("color"));
        } catch (Exception e) {
            color = Color.parseColor("#111111");
        }

        // SRC_ATOP paints the colour over the drawable's own pixels, so the rounded shape keeps
        // its outline and takes the rubric colour.
        Drawable drawable = getResources().getDrawable(R.drawable.round_corner);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        name.setBackground(drawable);
        name.setTextColor(0xFFFFFFFF);

        quantity.setText(jsonRubric.getString("quantity"));
        name.setText(jsonRubric.getString("name"));
        // The amount arrives as a string. It is parsed to a Float, passed through
        // Tools.roundDecimals, and the merchant currency symbol is appended. A non-numeric string
        // throws NumberFormatException, which display catches.
        amount.setText(Tools.roundDecimals(ctx, Float.valueOf(jsonRubric.getString("amount"))) + MerchantAccount.Companion.getInstance().currency.getSymbol());

        JSONArray productsArray = jsonRubric.getJSONArray("products");

        for (int p = 0; p < productsArray.length(); p++) {
            JSONObject rowProduct = productsArray.getJSONObject(p);
            section.addView(getProductRow(rowProduct.getInt("quantity"), rowProduct.getString("name"), Tools.roundDecimals(ctx, Float.valueOf(rowProduct.getString("amount"))) + MerchantAccount.Companion.getInstance().currency.getSymbol()));
        }

        return v;
    }

    /**
     * Affiche
     */
    private void display(JSONObject g, JSONObject pm, JSONObject tr, JSONObject tp)
    {

        // The responses are stored before any parsing, so print can use them even when some
        // display blocks fail below.
        this.gObject = g;
        this.pmObject = pm;
        this.trObject = tr;
        this.tpObject = tp;

        // All four containers are emptied first, so each new request replaces the rows instead of
        // appending to them.
        topProductLayout.removeAllViews();
        this.paymentMeanLayout.removeAllViews();
        this.tvaRateLayout.removeAllViews();
        this.saleMethodLayout.removeAllViews();

        // Each block has its own try, so a null or malformed response leaves only its own block
        // empty. For example, a null tp throws NullPointerException, which is caught here while
        // the payment, general and tax blocks still render.
        try {
            // affichage des top_products
            JSONArray rubricsArray = tp.getJSONArray("rubrics");
            for (int i = 0; i < rubricsArray.length(); i++) {
                JSONObject row = rubricsArray.getJSONObject(i);
                View v = getSection(row);
                topProductLayout.addView(v);
            }

        } catch (Exception e) {
            Debug.e(TAG, "Exception", e);
        }

        try {

            // affichage PaymentMean
            JSONArray pmArray = pmObject.getJSONArray("payments");
            // Both arrays are read before any row is added, so a response without credit_payments
            // leaves the whole payment list empty.
            JSONArray creditPmArray = pmObject.getJSONArray("credit_payments");


            // Cash paiement is fixed. No adaptation for customized paiement
            //The first register is reserved for cash
            this.paymentMeanLayout.addView(getRow(ctx, ctx.getString(R.string.payment_mean_cash).toUpperCase(), Tools.roundDecimals(ctx, Float.parseFloat(pmObject.getJSONObject("cash").getString("total"))) + MerchantAccount.Companion.getInstance().currency.getSymbol()));

            // Sub-entries of cash are listed under the cash row, indented with two spaces and
            // prefixed with the "whose" string. The length is read once when the loop starts.
            for(int i = 0, len = pmObject.getJSONObject("cash").getJSONArray("subs").length(); i<len; i++) {
                JSONObject payment = pmObject.getJSONObject("cash").getJSONArray("subs").getJSONObject(i);
                this.paymentMeanLayout.addView(getRow(ctx, "  " + ctx.getString(R.string.whose).toUpperCase() + " " + payment.getString("name"), Tools.roundDecimals(ctx, Float.parseFloat(payment.getString("total"))) + MerchantAccount.Companion.getInstance().currency.getSymbol()));
            }
            // Others paiements
            for (int i = 0; i < pmArray.length(); i++) {
                // Non-cash payment means follow the cash rows in the order the response gives.
                JSONObject payment = pmArray.getJSONObject(i);
                this.paymentMeanLayout.addView(getRow(ctx, payment.getString("name"), Tools.roundDecimals(ctx, Float.parseFloat(payment.getString("total"))) + MerchantAccount.Companion.getInstance().currency.getSymbol()));
            }
            // credit paiement
            for (int i = 0; i < creditPmArray.length(); i++) {
                JSONObject payment = creditPmArray.getJSONObject(i);
                this.paymentMeanLayout.addView(getRow(ctx, payment.getString("name"), Tools.roundDecimals(ctx, Float.parseFloat(payment.getString("total"))) + MerchantAccount.Companion.getInstance().currency.getSymbol()));
            }

            // The payment total comes from the response's own "total" field, not from a sum of the
            // rows above.
            this.paymentMeanTotal.setText(Tools.roundDecimals(ctx, Float.parseFloat(pmObject.getString("total"))) + MerchantAccount.Companion.getInstance().currency.getSymbol());
        } catch (Exception e) {
            Debug.e(TAG, "Exception", e);
        }

        try {
            // Affichage General
            invoiceNumber.setText(gObject.getInt("n_tickets") + " " + getString(R.string.invoices));
            // The TTC and HT totals are parsed as floats and rounded the same way as every other
            // amount on this screen.
            invoiceTotal.setText(getString(R.string.total_ttc) + " : " + Tools.roundDecimals(ctx, Float.parseFloat(gObject.getString("total_ttc"))) + MerchantAccount.Companion.getInstance().currency.getSymbol());
            invoiceTotalHT.setText(getString(R.string.total_ht) + " : " + Tools.roundDecimals(ctx, Float.parseFloat(gObject.getString("total_ht"))) + MerchantAccount.Companion.getInstance().currency.getSymbol());

            // The average is shown per invoice. The response supplies it and nothing here computes
            // it.
            this.averageValue.setText(getString(R.string.average) + " : " + Tools.roundDecimals(ctx, Float.parseFloat(gObject.getString("average"))) + MerchantAccount.Companion.getInstance().currency.getSymbol() + " / " + getString(R.string.invoice));
            // The people line is set only when a people attribute exists and n_people differs from
            // n_tickets. Otherwise peopleValue is cleared.
            if ((defaultPeopleInfo != null) && gObject.getInt("n_people") != gObject.getInt("n_tickets"))
                peopleValue.setText(gObject.getString("n_people") + " " + defaultPeopleInfo.getName() +
                        " / " + getString(R.string.average) + " : " +
                        Tools.roundDecimals(ctx, Float.parseFloat(gObject.getString("n_people_average"))) + MerchantAccount.Companion.getInstance().currency.getSymbol());
            else
                peopleValue.setText("");

            // The sale-method total reuses total_ttc from the general response, not a sum of the
            // sale-method rows.
            this.saleMethodTotal.setText(Tools.roundDecimals(ctx, Float.parseFloat(gObject.getString("total_ttc"))) + MerchantAccount.Companion.getInstance().currency.getSymbol());


            // g refers to the same object as gObject, so both names read the same general
            // response.
            JSONArray sMethodsArray = g.getJSONArray("sale_methods");
            for (int i = 0; i < sMethodsArray.length(); i++) {
                JSONObject sMethods = sMethodsArray.getJSONObject(i);
                this.saleMethodLayout.addView(getRow(ctx, sMethods.getString("name"), Tools.roundDecimals(ctx, Float.parseFloat(sMethods.getString("total_ttc"))) + MerchantAccount.Companion.getInstance().currency.getSymbol()));
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception", e);
        }

        try {
            //affichage TVA
            JSONArray taxesArray = tr.getJSONArray("taxes");
            // Adds one row per tax, using the tax_name label and the rounded total_tax.
            for (int i = 0; i < taxesArray.length(); i++) {
                JSONObject taxes = taxesArray.getJSONObject(i);
                this.tvaRateLayout.addView(getRow(ctx, taxes.getString("tax_name"), Tools.roundDecimals(ctx, Float.valueOf(taxes.getString("total_tax"))) + MerchantAccount.Companion.getInstance().currency.getSymbol()));
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception", e);
        }

    }

    /**
     * Both dates are formatted with the short pattern and compared. Two dates on the same day give
     * equal strings and show one line, while different days show "from" and "to" on two lines. The
     * full DATE_PATTERN strings are stored, and those are what the request sends.
     */
    private void setFromDate(Date from, Date to)
    {
        String fromStr = StringUtils.capitalize(Tools.millisToString(from.getTime(), Tools.STRING_SHORT_DATE_PATTERN));
        String toStr = StringUtils.capitalize(Tools.millisToString(to.getTime(), Tools.STRING_SHORT_DATE_PATTERN));
        if(fromStr.equals(toStr))
            this.dateFromFilter.setText(toStr);
        else
            this.dateFromFilter.setText(fromStr + "\n" + toStr);

        LocalPreferenceManager.getInstance(this).putString(LocalPreferenceConstant.STATISTIC_FROM, Tools.millisToString(from.getTime(), Tools.DATE_PATTERN));
        LocalPreferenceManager.getInstance(this).putString(LocalPreferenceConstant.STATISTIC_TO, Tools.millisToString(to.getTime(), Tools.DATE_PATTERN));
    }

    /**
     * Chooses what to print from the selected tab. Diary sales needs the general, payment and tax
     * responses, and top products needs only tpObject. If the required data is missing, nothing is
     * printed.
     */
    public void print() {
        switch (bottomNavigation.getSelectedItemId()) {
            case R.id.action_diary_sales:
                if (gObject != null && pmObject != null && trObject != null) {
                    Debug.d(TAG, "print action_diary_sales");
                    MyApplication.getInstance().getPrintService().statistic(gObject, pmObject, trObject);
                }
                break;
            case R.id.action_top_products:
                if (tpObject != null) {
                    Debug.d(TAG, "print action_top_products");
                    MyApplication.getInstance().getPrintService().statistic(tpObject);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button behaves like Back, and the print menu item prints the current tab.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_print:
                print();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Inflates menu_statistics through the base class's createResponsiveOptionsMenu, which
        // holds the print item.
        createResponsiveOptionsMenu(menu, R.menu.menu_statistics);
        return true;
    }



    /**
     * A static class with weak references, so a pending request does not keep the activity or its
     * dialog alive. The results travel through fields instead of the return value and are handed
     * to display in onPostExecute.
     */
    static class StatisticRequestTask {

        private final String fromDate, toDate;
        private final int posFilter;
        private final WeakReference<StatisticActivity> ctx;
        private final WeakReference<ProgressDialog> progressDialog;

        /**
         * Takes a snapshot of the range and scope from preferences. The top-product and tax
         * requests use this snapshot. The general and payment requests re-read preferences in
         * doInBackground, where the default "to" date is today rather than the start of the month.
         */
        StatisticRequestTask(StatisticActivity context, ProgressDialog progressD) {
            ctx = new WeakReference<>(context);
            progressDialog = new WeakReference<>(progressD);

            fromDate = LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.STATISTIC_FROM, Tools.beginningMonth());
            toDate = LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.STATISTIC_TO, Tools.beginningMonth());
            posFilter = LocalPreferenceManager.getInstance(context).getInteger(LocalPreferenceConstant.STATISTIC_POS_FILTER, 0);
        }

        // response
        private JSONObject dataRepartitionJSON;
        private JSONObject pmRepartitionJSON;
        private JSONObject trRepartitionJSON;
        private JSONObject topProductsJSON;

        /**
         * get() is called without a null check, so this relies on the dialog still being
         * referenced when execute runs. doInBackground always returns null because the four
         * results are kept in fields.
         */
        protected void execute() {
            progressDialog.get().show();
            Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute);
        }

        /**
         * Returns at once if the activity has been collected. Otherwise it sends the four requests
         * one after another on a single connection.
         */
        protected JSONObject doInBackground() {

            StatisticActivity activity = ctx.get();
            if (activity == null)
                return null;
            MyHttpConnection connection = new MyHttpConnection(activity);

            // The body for the general and payment requests. A JSONException while building it is
            // only printed, and the requests still go out.
            JSONObject j = new JSONObject();
            try {
                j.put("from_date", LocalPreferenceManager.getInstance(activity).getString(LocalPreferenceConstant.STATISTIC_FROM, Tools.beginningMonth()));
                j.put("to_date", LocalPreferenceManager.getInstance(activity).getString(LocalPreferenceConstant.STATISTIC_TO, Tools.today()));
                if(LocalPreferenceManager.getInstance(activity).getInteger(LocalPreferenceConstant.STATISTIC_POS_FILTER, 0)!=0)
                    j.put("id_point_of_sale", String.valueOf(MyApplication.getPointOfSaleInfos().getId()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The general and payment requests share the body j and are not wrapped in a try here.
            dataRepartitionJSON = connection.apiFulleApps(activity, new ApiFulleApps(activity).getStatisticGeneral(j));
            pmRepartitionJSON = connection.apiFulleApps(activity, new ApiFulleApps(activity).getStatisticPayments(j));

            // The top-product request has its own try. If it fails, topProductsJSON stays null and
            // display's matching block shows nothing.
            try {
                JSONObject j1 = new JSONObject();
                j1.put("from_date", fromDate);
                j1.put("to_date", toDate);
                if (posFilter != 0)
                    j1.put("id_point_of_sale", String.valueOf(MyApplication.getPointOfSaleInfos().getId()));
                topProductsJSON = connection.apiFulleApps(activity, "GET", "/top_products/statistics", j1);
                // If the call returns null, toString throws, the catch below logs it, and the
                // field stays null.
                Debug.d(TAG, "topProductsJSON = " + topProductsJSON.toString());
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }

            // The tax request uses the same fields and the same failure handling as the
            // top-product request, through the taxes statistics path.
            try {
                JSONObject j5 = new JSONObject();
                j5.put("from_date", fromDate);
                j5.put("to_date", toDate);
                if (posFilter != 0)
                    j5.put("id_point_of_sale", String.valueOf(MyApplication.getPointOfSaleInfos().getId()));
                trRepartitionJSON = connection.apiFulleApps(activity, "GET", "/taxes/statistics", j5);
                Debug.d(TAG, "trRepartitionJSON = " + trRepartitionJSON.toString());
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }

            return null;
        }

        /**
         * Hides the dialog if it is still referenced, and calls display only while the activity is
         * alive. It returns null to satisfy the Unit-returning callback type.
         */
        protected Unit onPostExecute(JSONObject response) {
            ProgressDialog dialog = progressDialog.get();
            if (dialog != null)
                dialog.hide();

            // post actions activity function
            StatisticActivity activity = ctx.get();
            if (activity != null)
                activity.display(dataRepartitionJSON, pmRepartitionJSON, trRepartitionJSON, topProductsJSON);
            return null;
        }
    }

}
