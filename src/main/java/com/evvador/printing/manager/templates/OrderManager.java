/*
 * Turns a webshop order, held as an Order JSON object, into printer commands through formatting
 * calls inherited from PrinterManager, with one public method per document. The order ticket and
 * the kitchen ticket share informations() for their header block. The ticket and the detail report
 * share the recursive details() for line listings, so a change there shows on several documents.
 * Size, bold and alignment are set before a block and put back afterwards, because each setting
 * stays in effect for everything written later. Each document ends with a cut, and stickers cut
 * after every label.
 */
package com.evvador.printing.manager.templates;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.Order;
import com.evvador.datas.clients.Client;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.manager.PrinterManager;
import com.evvador.printing.tasks.PrintingTask;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prints webshop orders: the order ticket with prices, the kitchen ticket, stickers (one label
 * per unit ordered) and the order detail report. Order lines are read from the order's
 * "details": name, quantity, total_ttc, comment and their own "details" (options).
 */
public class OrderManager extends PrinterManager {

    public static final String TAG = "OrderManager";

    private static final int PAD_QTY = 4;

    public OrderManager(Context context, PrintingTask printingTask) {
        super(context, printingTask);
        // Runs DevicePrinter.init() before any command is written; on some terminals with an
        // ESC/POS printer this attaches a WintecPrintManager.
        printer.init();
    }

    /**
     * The order ticket.
     */
    public void print(Order order) {
        Debug.d(TAG, "print order " + order.getReference());

        header(null);

        alignCenter();
        bigSize();
        text(order.getPrefixedReference());
        lineFeed();
        standardSize();

        informations(order);
        horizontalLine();

        monoSpace();
        // Monospaced type keeps the padded quantity column and the right-hand totals lined up. The
        // true flag adds each line's price.
        details(order.optJSONArray("details"), "", true);
        standardSize();
        horizontalLine();

        alignRight();
        // Shipping and delivery lines appear only when the amount is not zero, and negative
        // amounts print too.
        if (order.getShippingPrice() != 0) {
            text(toAsciiText(ctx.getString(R.string.order_shipping) + " : " + amount(order.getShippingPrice())));
            lineFeed();
        }
        if (order.getDeliveryPrice() != 0) {
            text(toAsciiText(ctx.getString(R.string.order_delivery) + " : " + amount(order.getDeliveryPrice())));
            lineFeed();
        }

        mediumSize();
        boldOn();
        text(toAsciiText(ctx.getString(R.string.total) + " " + amount(order.getTotal())));
        boldOff();
        lineFeed();
        standardSize();

        // Example: a total of 30 with 10 already paid prints the already-paid line with 10 and the
        // left-to-pay line with 20 after the total. With nothing paid, both lines are left out.
        if (order.getAlreadyPayed() > 0) {
            text(toAsciiText(ctx.getString(R.string.order_already_payed) + " : " + amount(order.getAlreadyPayed())));
            lineFeed();
            text(toAsciiText(ctx.getString(R.string.order_left_to_pay) + " : " + amount(order.getTotal() - order.getAlreadyPayed())));
            lineFeed();
        }
        alignLeft();

        endLineFeed();
        cut();
    }

    /**
     * The kitchen ticket of the order: lines without prices, in large type.
     */
    public void printPrepare(Order order) {
        Debug.d(TAG, "printPrepare order " + order.getReference());

        // Starts with initialization() instead of the header(null) call used by the order ticket.
        initialization();

        alignCenter();
        bigSize();
        text(toAsciiText(ctx.getString(R.string.prepare) + " " + order.getPrefixedReference()));
        lineFeed();
        standardSize();

        informations(order);
        horizontalLine();

        JSONArray details = order.optJSONArray("details");
        if (details != null) {
            for (int i = 0; i < details.length(); i++) {
                JSONObject detail = details.optJSONObject(i);
                mediumSize();
                boldOn();
                // A missing quantity counts as 1. Each line prints in medium bold, followed by its
                // comment and then its options, indented three spaces and without prices.
                text(toAsciiText(detail.optInt("quantity", 1) + " " + detail.optString("name")));
                boldOff();
                lineFeed();
                standardSize();
                comment(detail);
                details(detail.optJSONArray("details"), "   ", false);
            }
        }
        horizontalLine();

        endLineFeed();
        // The buzzer command is added only for printers with the buzzer option, and never on the
        // SUNMI_Printer connection.
        if (printer.device.isBuzzer() && !printer.device.connection.equals(DevicePrinter.ConnectionMode.SUNMI_Printer.toString())) {
            buzzer();
        }
        cut();
    }

    /**
     * One label per unit of each line, numbered over the whole order ("2/5").
     */
    public void printSticker(Order order) {
        // An order without "details" prints no label at all.
        JSONArray details = order.optJSONArray("details");
        if (details == null) {
            return;
        }

        // A first pass sums the units so each label can show its rank out of the total. Example:
        // lines of quantity 2 and 3 give a count of 5 and labels 1/5 to 5/5, the first line taking
        // 1/5 and 2/5. A quantity of 0 adds nothing and gets no label.
        int count = 0;
        for (int i = 0; i < details.length(); i++) {
            count += details.optJSONObject(i).optInt("quantity", 1);
        }

        Client client = order.getClient();
        int number = 0;
        for (int i = 0; i < details.length(); i++) {
            JSONObject detail = details.optJSONObject(i);
            for (int q = 0; q < detail.optInt("quantity", 1); q++) {
                number++;
                // The inner loop runs once per unit, not once per line; every label starts with
                // initialization() and ends with cut().
                initialization();
                alignCenter();

                boldOn();
                text(order.getPrefixedReference() + "  " + number + "/" + count);
                boldOff();
                lineFeed();

                mediumSize();
                text(toAsciiText(detail.optString("name")));
                lineFeed();
                standardSize();

                // Option names print one per line, without quantity or price.
                JSONArray options = detail.optJSONArray("details");
                if (options != null) {
                    for (int o = 0; o < options.length(); o++) {
                        text(toAsciiText(options.optJSONObject(o).optString("name")));
                        lineFeed();
                    }
                }
                comment(detail);

                alignCenter();
                if (client != null) {
                    text(toAsciiText(client.getFullName()));
                    lineFeed();
                }
                // The client name, when there is one, and the execution date close every label.
                text(toAsciiText(executionText(order)));
                lineFeed();

                lineFeed();
                cut();
            }
        }
    }

    /**
     * The order detail report (GET /orders/details): its "list" holds either orders, each with
     * its reference and "details", or, grouped, product lines (name, quantity).
     */
    public void printDetails(JSONObject result) {
        header(null);

        alignCenter();
        mediumSize();
        text(toAsciiText(ctx.getString(R.string.order_details_title)));
        lineFeed();
        standardSize();
        // The printed date is the moment of printing, not a date taken from the result.
        text(toAsciiText(Tools.millisToString(System.currentTimeMillis(), Tools.STRING_SHORT_DATE_HOUR_PATTERN)));
        lineFeed();
        horizontalLine();

        JSONArray list = result.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.optJSONObject(i);
                // A row with a "details" key is treated as an order, shown by its reference after
                // Order.PREFIX and its execution hour. Any other row is treated as a grouped
                // product line.
                if (row.has("details")) {
                    boldOn();
                    text(toAsciiText(Order.PREFIX + row.optString("reference") + " " + row.optString("hour_execution")));
                    boldOff();
                    lineFeed();
                    details(row.optJSONArray("details"), "", false);
                    horizontalLine();
                } else {
                    // The quantity is read as text, so a missing one prints as blank padding
                    // before the name.
                    text(toAsciiText(Tools.padRight(row.optString("quantity"), PAD_QTY) + row.optString("name")));
                    lineFeed();
                }
            }
        }

        endLineFeed();
        cut();
    }

    /////////////////////////
    /////// Parts ///////////
    /////////////////////////

    private void informations(Order order) {
        // Each optional part prints only when it is present and non-empty, or, for table and
        // people, when it is above zero.
        alignCenter();

        if (order.getSaleMethod() != null) {
            boldOn();
            text(toAsciiText(order.getSaleMethod().getName()));
            boldOff();
            lineFeed();
        }

        // The execution line is always written, even when both date and hour are empty.
        mediumSize();
        text(toAsciiText(executionText(order)));
        lineFeed();
        standardSize();

        if (order.getTimeSlot() != null) {
            text(toAsciiText(order.getTimeSlot().getName()));
            lineFeed();
        }
        if (order.getOrderLevel() != null) {
            text(toAsciiText(order.getOrderLevel().getName()));
            lineFeed();
        }

        alignLeft();

        Client client = order.getClient();
        if (client != null) {
            text(toAsciiText(client.getFullName()));
            lineFeed();
            if (!client.getPhones().isEmpty()) {
                text(client.getPhones());
                lineFeed();
            }
        }

        // The receiver block does not depend on the client block; either can print without the
        // other.
        Client receiver = order.getClientReceiver();
        if (receiver != null) {
            text(toAsciiText(ctx.getString(R.string.order_receiver) + " : " + receiver.getFullName()));
            lineFeed();
            if (!order.getClientReceiverPhones().isEmpty()) {
                text(order.getClientReceiverPhones());
                lineFeed();
            }
        }

        if (!order.getDestinationAddress().isEmpty()) {
            textTruncate(toAsciiText(order.getDestinationAddress()), 0);
            lineFeed();
        }

        if (order.getnTable() > 0) {
            text(toAsciiText(ctx.getString(R.string.prepare_table) + " " + order.getnTable()));
            lineFeed();
        }
        if (order.getnPeople() > 0) {
            text(toAsciiText(order.getnPeople() + " " + ctx.getString(R.string.prepare_people)));
            lineFeed();
        }
        if (!order.getAttributesString().isEmpty()) {
            textTruncate(toAsciiText(order.getAttributesString()), 0);
            lineFeed();
        }
        if (order.getComment() != null && !order.getComment().isEmpty()) {
            boldOn();
            textTruncate(toAsciiText(order.getComment()), 0);
            boldOff();
            lineFeed();
        }
    }

    /**
     * Lines as "qty name", with the line total at the right margin when prices are asked.
     */
    private void details(JSONArray details, String indent, boolean prices) {
        // Returns quietly for a missing array, which is also what ends the recursion at lines that
        // have no options.
        if (details == null) {
            return;
        }
        for (int i = 0; i < details.length(); i++) {
            JSONObject detail = details.optJSONObject(i);
            // Example: quantity 2, name "Pizza" and an empty indent give "2" padded by
            // Tools.padRight to PAD_QTY, then "Pizza".
            String label = indent + Tools.padRight(String.valueOf(detail.optInt("quantity", 1)), PAD_QTY) + toAsciiText(detail.optString("name"));
            String price = "";
            if (prices) {
                try {
                    // total_ttc is read with getString and parsed as a float. A missing or
                    // non-numeric value is logged, and the line then prints without a price.
                    float total = Float.parseFloat(detail.getString("total_ttc"));
                    // A zero total leaves the price empty; any other total gets a leading space to
                    // keep it apart from the label.
                    price = total != 0 ? " " + toAsciiText(Tools.roundDecimals(ctx, total)) : "";
                } catch (JSONException | NumberFormatException e) {
                    Debug.e(TAG, "total_ttc " + e.getMessage());
                }
            }
            text(getDetailLine(label, price));
            lineFeed();
            comment(detail);
            // Options are nested "details" of the same shape. They are printed with the same
            // prices flag and three more spaces of indent per level, to any depth.
            details(detail.optJSONArray("details"), indent + "   ", prices);
        }
    }

    private void comment(JSONObject detail) {
        String comment = detail.optString("comment");
        // optString gives "" for a missing key and the text "null" for a JSON null, so both are
        // skipped.
        if (!comment.isEmpty() && !comment.equals("null")) {
            text(toAsciiText("  > " + comment));
            lineFeed();
        }
    }

    private String executionText(Order order) {
        String date = Tools.datePatternToPattern(order.getDateExecution(), Tools.DATE_PATTERN, Tools.STRING_SHORT_DATE_PATTERN);
        String hour = Tools.datePatternToPattern(order.getHourExecution(), Tools.HOUR_PATTERN, Tools.HOUR_PATTERN_SHORT);
        // trim removes the joining space when either formatted part comes back empty.
        return (date + " " + hour).trim();
    }

    private String amount(float value) {
        // currencySymbol comes from PrinterManager and is appended with no space.
        return Tools.roundDecimals(ctx, value) + currencySymbol;
    }
}
