/*
 * Builds short receipt-printer documents from bookings, advance payments, and JSON stock and
 * balance replies, using the layout commands inherited from PrinterManager. Each print method
 * writes in the same order: header(null), a centered title through title(), the body lines, then
 * endLineFeed() and cut(). openCashDrawer() instead calls initialization() and cashDrawer(), with
 * no header, title or cut. Bold, size and alignment are switched on and off around each text, so
 * later lines start again from standard text. Money is formatted by amount() from the ctx and the
 * inherited currencySymbol.
 */
package com.evvador.printing.manager.templates;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.bookings.Booking;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.Movement;
import com.evvador.printing.manager.PrinterManager;
import com.evvador.printing.tasks.PrintingTask;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prints the smaller documents of the ticket printer: bookings, advance payments, the stock
 * state, the account balance, and the bare cash drawer pulse.
 */
public class ReportManager extends PrinterManager {

    public static final String TAG = "ReportManager";

    public ReportManager(Context context, PrintingTask printingTask) {
        super(context, printingTask);
        // printer comes from PrinterManager; init() runs once per manager, after the superclass
        // constructor.
        printer.init();
    }

    /**
     * Only opens the cash drawer.
     */
    public void openCashDrawer() {
        initialization();
        cashDrawer();
    }

    /**
     * The bookings, one block each, as the /bookings API gives them.
     */
    public void printBookings(List<Booking> bookings) {
        header(null);
        title(ctx.getString(R.string.report_bookings));

        // Each booking becomes one block closed by a horizontal line. An empty list still prints
        // the header, the title and the cut.
        for (Booking booking : bookings) {
            alignLeft();
            boldOn();
            mediumSize();
            text(toAsciiText("#" + booking.optString("reference")));
            standardSize();
            boldOff();
            lineFeed();

            // Date and hour are converted separately from their API patterns to the short ones.
            // The service name is appended after " / " only when booking_service is an object.
            String date = Tools.datePatternToPattern(booking.optString("date_execution"), Tools.DATE_PATTERN, Tools.STRING_SHORT_DATE_PATTERN);
            String hour = Tools.datePatternToPattern(booking.optString("hour_execution"), Tools.HOUR_PATTERN, Tools.HOUR_PATTERN_SHORT);
            JSONObject service = booking.optJSONObject("booking_service");
            text(toAsciiText(date + " " + hour + (service != null ? " / " + service.optString("name") : "")));
            lineFeed();

            JSONObject client = booking.optJSONObject("client");
            if (client != null) {
                text(toAsciiText(client.optString("fullname")));
                lineFeed();
            }

            text(toAsciiText(booking.optString("n_people") + " " + ctx.getString(R.string.prepare_people)));
            lineFeed();

            JSONObject level = booking.optJSONObject("booking_level");
            if (level != null) {
                text(toAsciiText(level.optString("name")));
                lineFeed();
            }

            // already_payed defaults to 0 when it is missing, so the paid line appears only for a
            // positive deposit.
            float deposit = (float) booking.optDouble("already_payed", 0);
            if (deposit > 0) {
                text(toAsciiText(ctx.getString(R.string.order_already_payed) + " : " + amount(deposit)));
                lineFeed();
            }

            String comment = booking.optString("comment");
            // The check skips both an empty comment and one whose text is the literal "null".
            if (!comment.isEmpty() && !comment.equals("null")) {
                textTruncate(toAsciiText(comment), 0);
                lineFeed();
            }

            horizontalLine();
        }

        endLineFeed();
        cut();
    }

    /**
     * The receipt of an advance payment put on a client account.
     */
    public void printAdvancePayment(AdvancePayment advancePayment) {
        header(null);
        title(ctx.getString(R.string.report_advance_payment));

        alignCenter();
        text(toAsciiText(Tools.datePatternToPattern(advancePayment.getDate(), Tools.DEFAULT_DATE_PATTERN, Tools.STRING_SHORT_DATE_HOUR_PATTERN)));
        lineFeed();

        // The client is looked up in the local database by its cloud id. When no client is found,
        // the name line is left out.
        Client client = MyApplication.getInstance().getDatabase().clientHelper.getByCloudID(advancePayment.getIdClient());
        if (client != null) {
            boldOn();
            text(toAsciiText(client.getFullName()));
            boldOff();
            lineFeed();
        }
        horizontalLine();

        // The payment lines are written in monoSpace(), and standardSize() after the loop ends
        // that mode.
        monoSpace();
        for (Movement movement : advancePayment.getPayments()) {
            // The amount gets a leading space so that it stays apart from the payment mean's name
            // in the detail line.
            text(getDetailLine(toAsciiText(movement.getPaymentMean().getName()), " " + toAsciiText(amount(movement.getSum()))));
            lineFeed();
        }
        standardSize();
        horizontalLine();

        alignRight();
        mediumSize();
        boldOn();
        // The total is the payment's own amount, not a sum computed from the printed movements.
        text(toAsciiText(ctx.getString(R.string.total) + " " + amount(advancePayment.getAmount())));
        boldOff();
        lineFeed();
        standardSize();
        alignLeft();

        endLineFeed();
        cut();
    }

    /**
     * The stock state list (GET /stocks): product, stock; products at or under their minimum
     * stock are printed in bold.
     */
    public void printStateStock(JSONArray states) {
        header(null);
        title(ctx.getString(R.string.report_state_stock));

        alignCenter();
        // The stock and balance data carry no date, so the print time is shown instead.
        text(toAsciiText(Tools.millisToString(System.currentTimeMillis(), Tools.STRING_SHORT_DATE_HOUR_PATTERN)));
        lineFeed();
        horizontalLine();

        monoSpace();
        for (int i = 0; i < states.length(); i++) {
            JSONObject state = states.optJSONObject(i);
            // A product is bold when its stock is at or under its minimum. For example, stock 3
            // with minimum 5 is bold, 5 with 5 is bold, and 6 with 5 is not. Both keys default to
            // 0, so a row with neither key is bold.
            boolean alert = state.optDouble("stock", 0) <= state.optDouble("minimum_stock", 0);
            if (alert) boldOn();
            // Stock is printed as the raw JSON text, not formatted through amount().
            text(getDetailLine(toAsciiText(state.optString("n_product")), " " + state.optString("stock")));
            if (alert) boldOff();
            lineFeed();
        }
        standardSize();

        endLineFeed();
        cut();
    }

    /**
     * The account balance (GET /account_balance): one line per client of "list" (fullname,
     * amount), then "total".
     */
    public void printAccountBalance(JSONObject balance) {
        header(null);
        title(ctx.getString(R.string.report_account_balance));

        alignCenter();
        text(toAsciiText(Tools.millisToString(System.currentTimeMillis(), Tools.STRING_SHORT_DATE_HOUR_PATTERN)));
        lineFeed();
        horizontalLine();

        monoSpace();
        // Without a "list" array, no client lines are printed.
        JSONArray list = balance.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.optJSONObject(i);
                text(getDetailLine(toAsciiText(row.optString("fullname")), " " + toAsciiText(amount((float) row.optDouble("amount", 0)))));
                lineFeed();
            }
        }
        standardSize();

        // The total block appears only when the key exists. A value that is not a number prints as
        // 0.
        if (balance.has("total")) {
            horizontalLine();
            alignRight();
            mediumSize();
            boldOn();
            text(toAsciiText(ctx.getString(R.string.total) + " " + amount((float) balance.optDouble("total", 0))));
            boldOff();
            lineFeed();
            standardSize();
            alignLeft();
        }

        endLineFeed();
        cut();
    }

    /**
     * Centered, medium, bold title, then back to standard size. The alignment stays centered, so
     * callers set it again themselves.
     */
    private void title(String title) {
        alignCenter();
        mediumSize();
        boldOn();
        text(toAsciiText(title));
        boldOff();
        lineFeed();
        standardSize();
    }

    /**
     * The text from Tools.roundDecimals, directly followed by currencySymbol with no space between
     * them.
     */
    private String amount(float value) {
        return Tools.roundDecimals(ctx, value) + currencySymbol;
    }
}
