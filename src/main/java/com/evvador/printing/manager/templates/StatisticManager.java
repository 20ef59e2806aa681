/*
 * Prints sales statistics received as JSON on the receipt printer, using PrinterManager's text,
 * style and cut calls. printTopProduct prints the date range, each rubric with its products and
 * their amounts right-aligned to the device width, rubric totals and a grand total. printOverview
 * takes three objects in a fixed order (statistics, turnover, taxes) and prints invoice counts,
 * totals, payment means, sale methods and tax rates. Each method stops reading at the first
 * JSONException, logs it, and still feeds five lines and cuts, so a partial ticket is printed.
 */
package com.evvador.printing.manager.templates;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.printing.manager.PrinterManager;
import com.evvador.printing.tasks.PrintingTask;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticManager extends PrinterManager {

    public static final String TAG = "StatisticManager";

    public StatisticManager(Context context, PrintingTask printingTask){
        super(context, printingTask);

        // The printer is initialised once here; both print methods rely on that.
        printingTask.getPrinter().init();
    }

    /**
     * Expects request.from_date and request.to_date, a rubrics array whose entries hold name,
     * products (each with quantity, name and amount), quantity, percent and amount, and a
     * top-level total_ttc.
     */
    public void printTopProduct(JSONObject json){

        header(null);

        try {
            boldOn();

            alignCenter();
            // Both dates are converted from DATE_PATTERN to STRING_FULL_DATE_PATTERN and joined
            // with " / " on one centred line.
            text(Tools.datePatternToPattern(json.getJSONObject("request").getString("from_date"), Tools.DATE_PATTERN, Tools.STRING_FULL_DATE_PATTERN) + " / " + Tools.datePatternToPattern(json.getJSONObject("request").getString("to_date"), Tools.DATE_PATTERN, Tools.STRING_FULL_DATE_PATTERN));

            lineFeed();
            lineFeed();

            boldOff();
            alignLeft();

            JSONArray rubrics = json.getJSONArray("rubrics");
            for (int i = 0; i < rubrics.length(); i++) {

                JSONObject rubric = rubrics.getJSONObject(i);

                JSONArray products = rubric.getJSONArray("products");

                boldOn();
                alignLeft();

                text(rubric.getString("name"));
                standardSize();
                boldOff();
                lineFeed();

                horizontalLine();

                for (int y = 0; y < products.length(); y++) {

                    JSONObject product = products.getJSONObject(y);

                    String left = product.getString("quantity") + " " + product.getString("name");
                    String right = Tools.roundDecimals(ctx, Float.parseFloat(product.getString("amount")));

                    // padRight gets the device width minus the amount's length. With 32 columns
                    // and a five-character amount, the left text is given 27 columns so that the
                    // amount ends at the line's edge.
                    text(Tools.padRight(left, printingTask.getPrinter().device.getWidth() - right.length()) + right);
                    lineFeed();
                }

                boldOn();

                String quantity = rubric.getString("quantity");
                // The rubric total reads "(percent%) amount", with both values rounded through
                // roundDecimals, and is right-aligned against the rubric quantity in the same way
                // as product lines.
                String total = "(" + Tools.roundDecimals(ctx, Float.parseFloat(rubric.getString("percent"))) + "%) " + Tools.roundDecimals(ctx, Float.parseFloat(rubric.getString("amount")));

                text(Tools.padRight(quantity, printingTask.getPrinter().device.getWidth() - total.length()) + total);
                lineFeed();

                boldOff();

                lineFeed();
                lineFeed();

                alignLeft();

            }

            lineFeed();
            mediumSize();
            alignRight();
            // The grand total uses the currency code, while printOverview uses symbols.
            text(Tools.roundDecimals(ctx, Float.valueOf(json.getString("total_ttc"))) + " " + MerchantAccount.Companion.getInstance().currency.getCode());


        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }

        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();

        cut();

    }

    /**
     * Appends the account's currency symbol straight after the rounded amount, with no space
     * between them.
     */
    private String formatAmount(float amount) {
        return Tools.roundDecimals(ctx, amount) + MerchantAccount.Companion.getInstance().currency.getSymbol();
    }

    /**
     * Parses the JSON string with Float.parseFloat before formatting.
     */
    private String formatAmount(String amount){
        return formatAmount(Float.parseFloat(amount));
    }

    /**
     * The list must hold at least three objects, read by position; a shorter list throws before
     * the header prints.
     */
    public void printOverview(ArrayList<JSONObject> jsonObjectArrayList){
        JSONObject statistics = jsonObjectArrayList.get(0);
        JSONObject turnover = jsonObjectArrayList.get(1);
        JSONObject taxes = jsonObjectArrayList.get(2);

        header(null);

        try {

            boldOn();
            alignCenter();
            mediumSize();

            //DATES
            String from_date = statistics.getJSONObject("request").getString("from_date");
            String to_date = statistics.getJSONObject("request").getString("to_date");

            // A single-day range prints one date; otherwise the start and end dates go on separate
            // lines.
            if(from_date.equals(to_date)) {
               text(Tools.datePatternToPattern(from_date, Tools.DATE_PATTERN, Tools.STRING_DATE_PATTERN));
            } else {
                text(Tools.datePatternToPattern(from_date, Tools.DATE_PATTERN, Tools.STRING_DATE_PATTERN));
                lineFeed();
                text(Tools.datePatternToPattern(to_date, Tools.DATE_PATTERN, Tools.STRING_DATE_PATTERN));
            }

            lineFeed();
            lineFeed();

            alignLeft();

            boldOff();

            //nbr invoices
            alignLeft();
            text(statistics.getString("n_tickets")+" "+ ctx.getString(R.string.invoices));

            standardSize();
            boldOn();
            lineFeed();
            //TOTAL TTC
            text(ctx.getString(R.string.total_ttc)+" "+formatAmount(statistics.getString("total_ttc")));
            lineFeed();

            //TOTAL HT
            text(ctx.getString(R.string.total_ht)+" "+formatAmount(statistics.getString("total_ht")));
            lineFeed();

            //AVERAGE
            text(ctx.getString(R.string.average)+" : "+formatAmount(statistics.getString("average"))+" / "+ctx.getString(R.string.invoice));
            lineFeed();
            lineFeed();

            boldOff();

            //PAYMENT
            boldOn();
            text(ctx.getString(R.string.payment_means));
            standardSize();
            boldOff();
            lineFeed();

            // The turnover object supplies a cash entry with its subs, then payments and
            // credit_payments arrays, each row holding quantity, name and total.
            JSONArray payments = turnover.getJSONArray("payments");
            JSONArray credits = turnover.getJSONArray("credit_payments");

            //cash
            text(getDetailLine(
                    turnover.getJSONObject("cash").getString("quantity") +" "+ ctx.getString(R.string.payment_mean_cash).toUpperCase(),
                    Tools.roundDecimals(ctx, Float.parseFloat(turnover.getJSONObject("cash").getString("total"))) + currencySymbol));
            lineFeed();

            //cash details
            for(int y = 0 ; y < turnover.getJSONObject("cash").getJSONArray("subs").length() ; y ++) {
                JSONObject sub_payment = turnover.getJSONObject("cash").getJSONArray("subs").getJSONObject(y);
                text(getDetailLine(
                        "  " +
                                ctx.getString(R.string.whose).toUpperCase()+" "+
                                sub_payment.getString("name"),
                        Tools.roundDecimals(ctx, Float.parseFloat(sub_payment.getString("total"))) + currencySymbol));
                lineFeed();
            }

            //PAYMENTS
            for(int i = 0 ; i < payments.length() ; i ++){
                JSONObject payment = payments.getJSONObject(i);
                text(getDetailLine(
                        payment.getString("quantity") +" "+ payment.getString("name"),
                        Tools.roundDecimals(ctx, Float.parseFloat(payment.getString("total"))) + currencySymbol));
                        lineFeed();
            }

            //CREDITS
            for(int i = 0 ; i < credits.length() ; i ++){
                JSONObject credit = credits.getJSONObject(i);
                text(getDetailLine(
                        credit.getString("quantity") +" "+ credit.getString("name"),
                        Tools.roundDecimals(ctx, Float.parseFloat(credit.getString("total"))) + currencySymbol));
                lineFeed();
            }

            boldOn();
            mediumSize();
            alignRight();
            // The payment section closes with turnover's own total, not a sum of the rows above
            // it.
            text(Tools.roundDecimals(ctx, Float.parseFloat(turnover.getString("total"))) + currencySymbol);
            lineFeed();

            alignLeft();
            standardSize();
            boldOff();

            horizontalLine();

            //SALE METHOD
            boldOn();
            alignLeft();
            text(ctx.getString(R.string.sale_methods));
            standardSize();
            boldOff();
            lineFeed();

            JSONArray sale_methods = statistics.getJSONArray("sale_methods");

            for(int i = 0 ; i < sale_methods.length() ; i ++){
                JSONObject sale_method = sale_methods.getJSONObject(i);
                text(getDetailLine(
                        sale_method.getString("name"),
                        formatAmount(sale_method.getString("total_ttc"))));
                lineFeed();
            }

            boldOn();
            mediumSize();
            alignRight();
            // The sale-method total reprints the statistics total_ttc rather than adding up the
            // sale-method rows.
            text(formatAmount(statistics.getString("total_ttc")));
            lineFeed();

            alignLeft();
            standardSize();
            boldOff();

            horizontalLine();

            //TVA
            boldOn();
            alignLeft();
            // The section title inserts the country tax name read from the point-of-sale database.
            text(ctx.getString(R.string.tva_rates, MyApplication.getInstance().getDatabase().pointOfSaleHelper.getCountryTaxName()));
            standardSize();
            boldOff();
            lineFeed();

            JSONArray tvas = taxes.getJSONArray("taxes");
            for(int i = 0 ; i < tvas.length() ; i++){
                JSONObject tva = tvas.getJSONObject(i);
                boldOn();
                // toAsciiText is applied to the whole assembled line, tax name and amounts
                // included.
                text(toAsciiText(tva.getString("tax_name") + " : " + Tools.roundDecimals(ctx, Float.valueOf(tva.getString("total_tax"))) + currencySymbol));
                boldOff();
                lineFeed();
                text(toAsciiText(ctx.getString(R.string.ht) + " = " + Tools.roundDecimals(ctx, Float.valueOf(tva.getString("total_ht"))) + currencySymbol + " / " + ctx.getString(R.string.ttc) + " = " + Tools.roundDecimals(ctx, Float.valueOf(tva.getString("total_ttc"))) + currencySymbol));
                lineFeed();
            }
            lineFeed();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Five feeds move the last printed line past the cutter before the paper is cut.
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();

        cut();
    }
}
