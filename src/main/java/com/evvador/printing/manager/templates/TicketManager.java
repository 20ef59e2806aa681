/*
 * Turns a note (NoteTicket) into receipt printouts using the formatting calls inherited from
 * PrinterManager, such as bold, size, alignment, text, line feeds and cuts, which are sent in the
 * order they are called. print(note, copies) calls printTicket once per copy. printTicket updates
 * the note's print counters and may store a reprint history record. It then prints the header,
 * item lines (one routine for open notes, another for closed ones, both recursing into
 * attributes), totals, taxes, payments, loyalty points, footers, QR code and signature, then
 * counter-coupon slips and product barcodes, and cuts. After the cut it prints per-payer
 * justificatifs or credit (asset) slips. printingTask.isFirstLaunch() decides whether most
 * counters and database rows are written; cbReceipt and print(list) print card receipts and
 * stand-alone justificatifs.
 */
package com.evvador.printing.manager.templates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvador.R;
import com.evvador.datas.DetailTVACursor;
import com.evvador.datas.InfoNote;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.PrintHistory;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.country.Country;
import com.evvador.datas.country.CountrySpecification;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.manager.ServiceManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.manager.PrinterManager;
import com.evvador.printing.model.Justificatif;
import com.evvador.printing.tasks.PrintingTask;
import com.evvador.tools.Tools;
import com.evvador.utility.BarCodeGenerator;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.PaymentArrayList;
import com.google.zxing.BarcodeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TicketManager extends PrinterManager {

    /**
     * Tag passed to every Debug call here; its value is "PrinterManager", not this class's name,
     * so log filters on that tag show these lines too.
     */
    private static final String TAG = "PrinterManager";

    /**
     * Set once at construction. When true, closed notes count under NbPrintF rather than NbPrintT,
     * each ticket line gets an extra unit-HT line, and the signature comes from the note's client
     * information; it is also passed to ticketTop and footer.
     */
    private final boolean invoice;

    /**
     * Width the line total is left-padded to, so totals form a right-hand column next to the unit
     * price.
     */
    final private int PAD_PRICE = 8;
    /**
     * Width the quantity is right-padded to before the item name; a quantity of 3 becomes "3"
     * followed by padding up to four characters.
     */
    final private int PAD_QTY = 4;

    public TicketManager(Context context, PrintingTask printingTask, boolean invoice) {
        super(context, printingTask);

        Debug.d(TAG, "TicketManager is called");
        // printer is set up by the super constructor, so init() must come after it; every later
        // formatting call relies on this initialised printer.
        this.printer.init();
        this.invoice = invoice;
    }

    public TicketManager(Context context, PrintingTask printingTask) {
        // Plain ticket mode: invoice is false, so closed notes increment NbPrintT.
        this(context, printingTask, false);
    }

    /**
     * Prints item lines of a note that is still open. Top-level calls pass offert=false; the
     * recursive call for attributes passes true, so zero-priced attributes are hidden unless
     * PRINT_ZERO_PRODUCTS is set.
     */
    private void printDetailsNote(List<OrderDetail> details, boolean offert) {
        Debug.d(TAG, "printDetailsNote() is called");
        Debug.d(TAG, "getDetails size " + details.size());

        for (OrderDetail orderDetail : details) {

            // Lines whose orderable id is -5 are skipped, together with their attributes, when
            // hasSameParticipation finds a matching entry in the same list.
            if(orderDetail.getOrderable().getId()==-5 && orderDetail.hasSameParticipation(details, orderDetail.getUuid())) {
                continue;
            }

            // Printed when any holds: the zero-products preference is on, this is a top-level
            // line, its total is non-zero, or it is free. A skipped line still has its attributes
            // printed by the recursive call below.
            if (LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PRINT_ZERO_PRODUCTS,false) ||  !offert || orderDetail.getTotalLineAmount(true) != 0 || orderDetail.isFree()) {
                // One-space prefix that separates the unit price from the item name in the
                // right-hand part of the line.
                String price = " ";

                boldOn();
                String prices;
                if (orderDetail.isFree()) {
                    prices = ctx.getString(R.string.free);
                } else {
                    // Right part is the prefix, the rounded unit amount, then the rounded line
                    // total padded to PAD_PRICE, giving a unit column followed by a total column.
                    prices = price +
                            Tools.roundDecimals(ctx, orderDetail.getUnitLineAmount()) +
                            Tools.padLeft(Tools.roundDecimals(ctx, orderDetail.getTotalLineAmount(false)), PAD_PRICE);
                }
                // Left part is the quantity padded to PAD_QTY, an extra space when idLine is
                // positive (a sub-line), then the name converted by toAsciiText; getDetailLine
                // joins it with the price part.
                String header = Tools.padRight(String.format(Locale.getDefault(), "%d", orderDetail.getQuantity()), PAD_QTY) + (orderDetail.getIdLine() > 0 ? " " : "") + toAsciiText(orderDetail.getOrderable().getName());
                monoSpace();
                text(getDetailLine(header, prices));
                standardSize();
                lineFeed();

                // A quantity factor other than 1 (for example a weight of 0.5) is printed on its
                // own indented line under the item.
                if (orderDetail.getQuantityDecimal() != 1) {
                    text("    "+orderDetail.getQuantityDecimal());
                    lineFeed();
                }

                if (orderDetail.getDiscount() != 0) {
                    text(ctx.getString(R.string.discount) + " " + orderDetail.getDiscount() + "%");
                    lineFeed();
                }
                // Line comments appear only when the PRINT_COMMENTS preference is on and the
                // comment is non-null and non-empty.
                if (LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PRINT_COMMENTS,false) && orderDetail.getComment() != null && !orderDetail.getComment().isEmpty()) {
                    text(orderDetail.getComment());
                    lineFeed();
                }
            }

            // Attributes are printed with the same rules but offert=true, so recursion goes as
            // deep as the attribute tree.
            printDetailsNote(orderDetail.getAttributes(), true);
        }
    }

    /**
     * Prints item lines of a closed note. prices=false (gift ticket) leaves the right part empty;
     * offert plays the same role as in printDetailsNote, being true only on recursive calls.
     */
    private void printDetailsTicket(NoteTicket noteTicket, List<OrderDetail> details, boolean prices, boolean offert) {
        Debug.d(TAG, "printDetailsTicket() is called");
        Debug.d(TAG, "getDetails size " + details.size());

        // Reused buffer for the tax codes of the current line; it is cleared at the start of each
        // line so codes never carry over.
        ArrayList<String> lstCode = new ArrayList<>();
        for (OrderDetail orderDetail : details) {
            lstCode.clear();

            // Same two skip rules as for open notes, in one test: an id -5 line matched by
            // hasSameParticipation, or a zero-total non-free attribute while the zero-products
            // preference is off. Either way the attributes are skipped too.
            if((orderDetail.getOrderable().getId() == -5 && orderDetail.hasSameParticipation(details, orderDetail.getUuid())) ||
                    (!LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PRINT_ZERO_PRODUCTS, false)
                            && offert && orderDetail.getTotalLineAmount(true) == 0 && !orderDetail.isFree())) {
                continue;
            }

            String code = "";
            // In France and DOM-TOM each line is tagged with the codes of the note taxes whose
            // percent equals one of the line's tax rates. The inner break adds each note tax's
            // code at most once, and the codes are joined with no separator.
            if(Country.Companion.isFranceAndDomTom()) {

                for (NoteTaxe noteTaxe : noteTicket.getTaxes()) {
                    for (DetailTVACursor detailTVACursor : orderDetail.getTaxes()) {
                        if (noteTaxe.getTvaRate().getPercent() == detailTVACursor.rate) {
                            lstCode.add(noteTaxe.getCode());
                            break;
                        }
                    }
                }

                code = Tools.implode("", lstCode);
            }
            String price = " ";

            boldOn();
            String prix = "";

            if (prices) {
                // Here "free" means getFree() is at least 1; such lines show the free label
                // instead of amounts.
                if (orderDetail.getFree() >= 1) {
                    prix = ctx.getString(R.string.free);
                } else {

                    // With a quantity factor the unit column shows the product's base price, not
                    // the unit line amount. The tax code is appended only when the note level is
                    // above PAYABLE.
                    if (orderDetail.getQuantityDecimal() != 1) {
                        prix = price + Tools.roundDecimals(ctx, orderDetail.getOrderable().getBasePrice()) + Tools.padLeft(Tools.roundDecimals(ctx, orderDetail.getTotalLineAmount(false)), PAD_PRICE) + (noteTicket.getLevel() <= NoteTicket.PAYABLE ? "" : code);

                    } else {
                        prix = price + Tools.roundDecimals(ctx, orderDetail.getUnitLineAmount()) + Tools.padLeft(Tools.roundDecimals(ctx, orderDetail.getTotalLineAmount(false)), PAD_PRICE) + (noteTicket.getLevel() <= NoteTicket.PAYABLE ? "" : code);

                    }
                }
            }
            String header = Tools.padRight(String.format("%d", orderDetail.getQuantity()), PAD_QTY) + (orderDetail.getIdLine() > 0 ? " " : "") + toAsciiText(orderDetail.getOrderable().getName());

            monoSpace();
            text(getDetailLine(header, prix));
            standardSize();
            lineFeed();

            // Invoices add the unit price excluding tax under each line.
            if (invoice) {
                text(ctx.getString(R.string.pu_ht) + " : " + Tools.roundDecimals(ctx, orderDetail.getUnitHT()));
                lineFeed();
            }

            if (orderDetail.getQuantityDecimal() != 1) {
                text("    "+orderDetail.getQuantityDecimal());
                lineFeed();
            }

            // Bold was switched on for the item line; what follows (points, discount, comment) is
            // printed normally.
            boldOff();
            if (prices) {
                // Loyalty points are shown only for top-level lines (idLine 0) with non-zero
                // product points that did not use points, are not free and carry no discount.
                if ((orderDetail.getOrderable().getPoints() != 0) && (orderDetail.getIdLine() == 0) && (!orderDetail.getUsedFidelityPoints()) && (orderDetail.getFree() == 0) && (orderDetail.getDiscount() == 0)) {
                    text(ctx.getResources().getString(R.string.fidelity_points)+ " : " + orderDetail.getOrderable().getPoints());
                    lineFeed();
                }
                if (orderDetail.getDiscount() != 0) {
                    // The original price appears only when the line has exactly one tax: base
                    // price × quantity × quantity factor, for example 4 × 2 × 1.5 = 12.
                    if (orderDetail.getTaxes().size() == 1) {
                        text(ctx.getString(R.string.price_initial) + " : " + Tools.roundDecimals(ctx, orderDetail.getOrderable().getBasePrice() * orderDetail.getQuantity() * orderDetail.getQuantityDecimal()));
                        lineFeed();
                    }
                    // Discount line shows the percentage and the discount total of the line.
                    text(ctx.getString(R.string.discount) + " " + orderDetail.getDiscount() + "% / " + Tools.roundDecimals(ctx, orderDetail.getDiscountTotal()));
                    lineFeed();
                }
            }
            if (LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PRINT_COMMENTS,false) && orderDetail.getComment() != null && !orderDetail.getComment().isEmpty()) {
                text(orderDetail.getComment());
                lineFeed();
            }

            // Attributes recurse with offert=true and inherit the prices flag, so a gift ticket
            // hides prices at every level.
            printDetailsTicket(noteTicket, orderDetail.getAttributes(), prices, true);
        }

        Debug.d(TAG, "printDetailsTicket() is finished");
    }

    /*******************************************************************************************
     * Imprime le ticket avec les prix en nbExemplaires exemplaires
     *******************************************************************************************/
    public void print(NoteTicket noteTicket, int nbExemplaires) {
        Debug.d(TAG, "print() is called");
        Debug.d(TAG, "quantity = " + nbExemplaires);
        Debug.d(TAG, "note = " + noteTicket.getIdentification());

        //if note is closed
        if (noteTicket.getLevel() >= NoteTicket.CLOSED) {

            // For closed notes a request for a single copy is replaced by the NB_PRINT_TICKET
            // preference (default "1"). A closed note asked for 1 copy with the preference at "2"
            // prints 2, while an explicit 3 stays 3. parseInt throws NumberFormatException if the
            // stored value is not an integer.
            if (nbExemplaires == 1) {
                // appel du paramètre de l'application
                nbExemplaires = Integer.parseInt(LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.NB_PRINT_TICKET,"1"));
            }
        }

        // One full printTicket per copy; a count of zero or less prints nothing. Each copy repeats
        // the counter and history logic, which isFirstLaunch controls.
        for (int i = 1; i <= nbExemplaires; i++) {
            printTicket(noteTicket, true);
        }
    }

    /*******************************************************************************************
     * Imprime le ticket sans les prix (ticket cadeau)
     *******************************************************************************************/
    public void printWithoutPrice(NoteTicket noteTicket) {
        // Gift ticket: prix=false hides prices and totals and bumps the NbPrintG counter instead
        // of the priced counters.
        printTicket(noteTicket, false);
    }

    private void printTicket(NoteTicket noteTicket, boolean prix) {
        // Stays null unless a priced print on first launch creates a reprint history record. A
        // non-null value later selects the duplicata signature and is passed to footerTicket.
        PrintHistory duplicata = null;

        //if are printing original ticket (I don't want see GTicket in History)
        if (prix) {
            // Number of priced prints of this kind; after a first-launch increment it is at least
            // 1 when the stored counter started at 0 or above.
            int nbImpressionTicket = 0;
            //if the note is opened
            if (noteTicket.getLevel() < NoteTicket.CLOSED) {
                //is the original print
                if (printingTask.isFirstLaunch()) {
                    // Open notes count under NbPrintN, saved through sharedNoteHelper. Increments
                    // and saves happen only on first launch, so relaunching the same printing task
                    // does not count twice.
                    noteTicket.setNbPrintN(noteTicket.getNbPrintN() + 1);
                    Debug.d(TAG, "note.getNbPrintN() = " + noteTicket.getNbPrintN());
                }
                nbImpressionTicket = noteTicket.getNbPrintN();
                if (printingTask.isFirstLaunch()) {
                    MyApplication.getInstance().getDatabase().sharedNoteHelper.updateNbPrintN(ctx, noteTicket);
                }
            } else if (invoice) {
                if (printingTask.isFirstLaunch()) {
                    noteTicket.setNbPrintF(noteTicket.getNbPrintF() + 1);
                    Debug.d(TAG, "note.getNbPrintF() = " + noteTicket.getNbPrintF());
                }
                nbImpressionTicket = noteTicket.getNbPrintF();
                if (printingTask.isFirstLaunch()) {
                    MyApplication.getInstance().getDatabase().noteHelper.updateNbPrintF(noteTicket);
                }

            } else {

                // Closed note printed as a plain ticket: counter NbPrintT.
                if (printingTask.isFirstLaunch()) {
                    noteTicket.setNbPrintT(noteTicket.getNbPrintT() + 1);
                    Debug.d(TAG, "note.getNbPrintT() = " + noteTicket.getNbPrintT());

                }
                nbImpressionTicket = noteTicket.getNbPrintT();
                if (printingTask.isFirstLaunch()) {
                    MyApplication.getInstance().getDatabase().noteHelper.updateNbPrintT(noteTicket);
                }
            }

            if (printingTask.isFirstLaunch()) {
                // Each first-launch priced print with a positive count is stored as a "reprint"
                // record. It uses the ticket id when the level is above PAYABLE and the note id
                // otherwise. Its date is the current service's date when a service is open, else
                // the note's service date.
                if (nbImpressionTicket > 0) {
                    String sdate = noteTicket.getServiceDate();
                    if(ServiceManager.getInstance().getCurrent()!=null)
                        sdate = ServiceManager.getInstance().getCurrent().getDate();
                    duplicata = new PrintHistory(-99, (noteTicket.getLevel() > NoteTicket.PAYABLE) ? noteTicket.getIdTicket() : noteTicket.getIdNote(), noteTicket.getIdentification(), sdate, nbImpressionTicket, noteTicket.getDetails().size(), MyApplication.getInstance().getUserLogManager().getLoggedOperatorName(), noteTicket.getTypeDocument(), ctx.getString(R.string.reprint), Calendar.getInstance(Locale.getDefault()).getTime(), MyApplication.getInstance().getAppName());
                    // The record is stored before anything is printed; its signature and software
                    // version are reused for the footer below.
                    MyApplication.getInstance().getDatabase().duplicataHelper.insert(duplicata);
                }
            }
        } else {
            //GTicket
            if (printingTask.isFirstLaunch()) {
                // Gift prints have their own counter and never create a history record, so
                // duplicata stays null for them.
                noteTicket.setNbPrintG(noteTicket.getNbPrintG() + 1);
            }

            int nbImpressionGTicket = noteTicket.getNbPrintG();
            if (printingTask.isFirstLaunch()) {
                MyApplication.getInstance().getDatabase().noteHelper.updateNbPrintG(noteTicket);
            }
        }

        // The top block is printed in the same order for every ticket: header, then the gift title
        // and gift code on gift tickets, then ticketTop.
        header(noteTicket);

        if (!prix) {
            alignCenter();
            mediumSize();
            text(LocalPreferenceManager.getInstance(ctx).getTicketGiftTitle());
            lineFeed();
            text(noteTicket.generateGTicket());
            lineFeed();
            alignLeft();
            standardSize();
        }

        // null means no justificatif; printItem passes one here for per-payer receipts.
        ticketTop(noteTicket, invoice, null);
        alignLeft();
        monoSpace();
        if (prix) {
            // Column titles; priced tickets add unit price and total on the right to match the
            // item lines.
            text(getDetailLine(ctx.getString(R.string.qty) + " " + ctx.getString(R.string.designation), ctx.getString(R.string.pu) + "   " + ctx.getString(R.string.total_s) + "  "));
        } else {
            text(getDetailLine(ctx.getString(R.string.qty) + " " + ctx.getString(R.string.designation), ""));
        }
        standardSize();
        lineFeed();

        // The note level selects the line routine: below CLOSED uses printDetailsNote, CLOSED and
        // above uses printDetailsTicket.
        if (noteTicket.getLevel() < NoteTicket.CLOSED) {
            printDetailsNote(noteTicket.getDetails(), false);
        } else {
            printDetailsTicket(noteTicket, noteTicket.getDetails(), prix, false);
        }

        if(prix) {

            horizontalLine();

            fontB();
            mediumSize();

            alignRight();


            float discount = 0;
            // Closed notes with a discount print the undiscounted subtotal, then the difference
            // between the dynamic total and that subtotal, so a total lower than the subtotal
            // gives a negative value. The percentage shown is taken from the first detail line.
            if (noteTicket.getLevel() >= NoteTicket.CLOSED) {

                if(noteTicket.hasDiscount()) {
                    discount = noteTicket.getDynamicTotalTTC();
                    float sum = noteTicket.getAmountWithoutDiscount();

                    String val = toAsciiText(Tools.roundDecimals(ctx, sum));
                    // The label is right-padded to (width − value length) / 2 using integer
                    // division; with a width of 48 and a value of 5 characters it is padded to 21.
                    String amount = Tools.padRight(ctx.getString(R.string.subtotal)+" : ", (printer.device.getWidth() - val.length()) / 2);
                    text(amount + val);
                    lineFeed();
                    val = Tools.roundDecimals(ctx, (discount - sum));
                    amount = Tools.padRight(toAsciiText(ctx.getString(R.string.discount)+" " + noteTicket.getDetails().get(0).getDiscount() +"% : "), (printer.device.getWidth() - val.length()) / 2);
                    text(amount + val);
                    lineFeed();
                }

            }

            boldOn();

            // Some countries show a subtotal before the total.
            if(CountrySpecification.haveSubTotal()) {
                standardSize();
                text(ctx.getString(R.string.subtotal) + " : " + toAsciiText(Tools.roundDecimals(ctx, noteTicket.getSubTotal()) + currencySymbol));
                lineFeed();
            }

            // Price type 1 prints the taxes above the total; price type 0 prints the HT amount
            // after the total and the taxes after the payments.
            if(MyApplication.getPointOfSaleInfos().getCountry().getDefault_price_type()==1) {
                printTaxes(noteTicket);
            }

            bigSize();
            text(ctx.getString(R.string.total) + " " + toAsciiText(Tools.roundDecimals(ctx,noteTicket.getTotalTTC()) + currencySymbol));

            lineFeed();

            if (noteTicket.getLevel() >= NoteTicket.CLOSED) {

                if(MyApplication.getPointOfSaleInfos().getCountry().getDefault_price_type()==0) {
                    standardSize();
                    lineFeed();
                    mediumSize();
                    text(ctx.getString(R.string.ht) + " : " + toAsciiText(Tools.roundDecimals(ctx,noteTicket.getTotalHT()) + currencySymbol));
                    lineFeed();
                }
            } else {
                // Open notes show what is still to be collected: total minus payments so far, for
                // example 30 − 10 = 20. The line is omitted while nothing has been paid.
                float encaissement = noteTicket.getPayments().getTotal();
                if (encaissement != 0) {
                    mediumSize();
                    text(ctx.getString(R.string.stay_to_cash)+" : " + toAsciiText(Tools.roundDecimals(ctx, noteTicket.getTotalTTC() - encaissement) + currencySymbol));
                    lineFeed();
                }
            }

            // Tips are shown only when positive.
            float totalTip = noteTicket.getTips();
            if(totalTip>0) {
                standardSize();
                text(toAsciiText(ctx.getResources().getString(R.string.total_tips)+" : "+Tools.roundDecimals(ctx,totalTip)+currencySymbol));
                lineFeed();
            }

            boldOff();
            fontA();
            alignLeft();
            standardSize();

            if (noteTicket.getLevel() >= NoteTicket.CLOSED) {
                // Payments of a closed note are listed. n holds the last payer number printed,
                // starting at -1, so a header appears each time a positive payer number differs
                // from the previous one. Payers 1, 1, 2 give headers before the first and third
                // rows; payer 0 never gets one.
                if (!noteTicket.getPayments().isEmpty()) {

                    horizontalLine();

                    boldOn();
                    String modPaiment;
                    int n = -1;
                    for (Movement payment : noteTicket.getPayments()) {

                        if (payment.getnPayer() > 0 && (n < 0 || payment.getnPayer() != n)) {
                            n = payment.getnPayer();
                            alignLeft();
                            boldOff();
                            text(toAsciiText(MyApplication.getInstance().getString(R.string.payer) + " " + n));
                            lineFeed();
                            boldOn();
                        }

                        // Each row shows quantity, payment mean name, rounded sum and the
                        // movement's currency.
                        modPaiment = payment.getQuantity() + "   " + payment.getPaymentMean().getName() + " : " + Tools.roundDecimals(ctx, payment.getSum()) + payment.getnCurrency();
                        text(toAsciiText(modPaiment));

                        // A payment with tips adds an indented, non-bold line giving the amount
                        // from getSumForTips.
                        if(payment.getTips()>0) {
                            lineFeed();
                            alignLeft();
                            modPaiment = ctx.getResources().getString(R.string.payment_tips, Tools.roundDecimals(ctx,payment.getSumForTips()))+payment.getnCurrency();
                            boldOff();
                            text("    "+toAsciiText(modPaiment));
                            boldOn();
                        }

                        lineFeed();

                    }
                    boldOff();
                }

                if (MyApplication.getPointOfSaleInfos().getCountry().getDefault_price_type()==0) {
                    horizontalLine();
                    printTaxes(noteTicket);
                }

                // Loyalty block, only with the FIDELITY_GESTION option. Index 0 holds points
                // earned and index 1 points used. The balance after is current + earned − used,
                // for example 100 + 5 − 20 = 85.
                if(MerchantAccount.Companion.getInstance().hasOption("FIDELITY_GESTION")) {
                    float[] fidelityPoints = noteTicket.getTotalPointsArray();
                    if(noteTicket.getClient() != null) {
                        if ((fidelityPoints[0] != 0) || (fidelityPoints[1] != 0)) {
                            horizontalLine();
                            text(ctx.getString(R.string.fidelity_points_before) + " : " + Tools.round(noteTicket.getCurrentFidelityPoints(), 2));
                            lineFeed();
                            if (fidelityPoints[1] != 0) {
                                text(ctx.getResources().getString(R.string.fidelity_points_used) + " : " + Tools.round(fidelityPoints[1], 2));
                                lineFeed();
                            }
                            if (fidelityPoints[0] != 0) {
                                text(ctx.getString(R.string.fidelity_points_earn) + " : " + Tools.round(fidelityPoints[0], 2));
                                lineFeed();
                            }
                            text(ctx.getString(R.string.fidelity_points_after) + " : " + Tools.round(noteTicket.getCurrentFidelityPoints() + fidelityPoints[0] - fidelityPoints[1], 2));
                            lineFeed();
                        }
                    } else if (fidelityPoints[0] != 0) {
                        horizontalLine();
                        boldOn();
                        textTruncate(String.format(ctx.getString(R.string.you_could_have_fidelity),String.valueOf(Tools.round(fidelityPoints[0], 2))),0);
                        boldOff();
                        lineFeed();
                    }
                }
            }
        }

        horizontalLine();
        lineFeed();
        fontB();
        mediumSize();
        alignCenter();
        // Custom closing message, defaulting to the built-in end-of-ticket text.
        text(LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.printCstmMsg, ctx.getString(R.string.default_end_ticket)));
        lineFeed();
        standardSize();

        //PROMOTIONS FOOTER ESC/POS
        String text;
        text = LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.printPromoMsg,"");
        // The promotional message is optional; an empty preference prints nothing.
        if(!text.isEmpty()) {
            lineFeed();
            textTruncate(text,0);
            lineFeed();
        }

        //CODE QR
        if (noteTicket.getLevel() >= NoteTicket.CLOSED) {

            // QR code only for closed notes with PRINT_TICKET_QRCODE on and a non-empty reference.
            // barcodeHTML runs before the bitmap is built, so it is called even if generation
            // returns null.
            if(LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PRINT_TICKET_QRCODE,false)) {

                String ref = noteTicket.getFulleQRCODE();

                if(!ref.isEmpty()) {
                    barcodeHTML(ref, BarcodeFormat.QR_CODE);

                    Bitmap bitmap = null;

                    // PAX command devices use the raw width field, others getWidth(); the height
                    // is 200 in both cases.
                    if (printer.device.isPaxCommand()) {
                        bitmap = BarCodeGenerator.generate(ref, BarcodeFormat.QR_CODE, printer.device.width, 200);
                    } else {
                        bitmap = BarCodeGenerator.generate(ref, BarcodeFormat.QR_CODE, printer.device.getWidth(), 200);
                    }

                    if (bitmap != null) {
                        lineFeed();
                        textTruncate(ctx.getString(R.string.scan_ticket_qrcode_client),0);
                        lineFeed();
                        lineFeed();
                        bitmap(bitmap);
                        lineFeed();
                    }
                }
            }
        }

        alignCenter();



        // The website block is printed only when the account has a website; the online-order
        // wording needs both the ONLINE_ORDER_GESTION option and ordering enabled.
        if (!userInfo.getWebsite().isEmpty()) {
            boldOn();
            if (MerchantAccount.Companion.getInstance().hasOption("ONLINE_ORDER_GESTION") && userInfo.isEnableOrder()) {
                text(ctx.getString(R.string.order_online_footer));
            } else {
                text(ctx.getString(R.string.website_footer));
            }
            boldOff();
            lineFeed();
            text(userInfo.getWebsite());
            lineFeed();
            lineFeed();
        }

        footerTicket(noteTicket, duplicata);

        String shortSignature;
        // signature footer ESC/POS
        if (duplicata != null) {
            Debug.d(TAG, "shortSignature / duplicata");
            shortSignature = duplicata.getRestitutionSignature(ctx);
            String systemShort = duplicata.getSoftwareVersion();
            footer(noteTicket, shortSignature, systemShort, invoice);
        }else if(invoice) {
            Debug.d(TAG, "shortSignature / invoice");
            shortSignature = noteTicket.getNoteClientInformation().getRestitutionSignature(ctx);
            footer(noteTicket, shortSignature, MyApplication.getInstance().getAppName(), invoice);
        } else {
            Debug.d(TAG, "shortSignature / ticket");
            shortSignature = noteTicket.getRestitutionSignature(ctx);
            footer(noteTicket, shortSignature, MyApplication.getInstance().getAppName(), invoice);
        }

        //CODE-BARE
        if (noteTicket.getLevel() > NoteTicket.PAYABLE) {
            printContremarque(noteTicket, noteTicket.getDetails());
        }
        // Barcodes for top-level lines without a prestation quantity; attributes are not scanned
        // here. Lines with a prestation quantity get their barcode on their counter-coupon
        // instead.
        for (OrderDetail orderDetail : noteTicket.getDetails()) {
            if (orderDetail.getOrderable().getPrestationQuantity()<=0) {
                printProductRef(orderDetail, true);
            }
        }

        // Ends the main ticket, or the last counter-coupon, before the payer receipts or credit
        // slips.
        endLineFeed();
        cut();


        // impression des justificatifs par payeur s'il y a des payeurs
        //--------------------------------------------------
        int nbPayeur = noteTicket.getLastIdPayer();
        // With payers, each gets a justificatif followed by their own credit slips. Otherwise -99
        // makes printAsset accept credit movements of every payer.
        if(nbPayeur > 0) {
            printJustificatifForPayers(noteTicket, nbPayeur);
        }
        //--------------------------------------------------
        else {
            lineFeed();
            lineFeed();
            printAsset(noteTicket, -99);
        }


    }

    /**
     * Needs a non-null product ref, but the CODE_128 barcode and the printed text are built from
     * the line comment. nom=true adds spacing and the product name above; counter-coupons pass
     * false because they already show the name.
     */
    private void printProductRef(OrderDetail orderDetail, boolean nom) {
        if (orderDetail.getOrderable().getProductRef() != null) {

            if(nom) {
                lineFeed();
                lineFeed();
            }

            Bitmap bitmap = BarCodeGenerator.generate(orderDetail.getComment(), BarcodeFormat.CODE_128, printer.device.getWidth(), 100);
            if (bitmap != null) {
                alignCenter();
                boldOn();
                if(nom) {
                    text(orderDetail.getOrderable().getName());
                    lineFeed();
                }
                text(orderDetail.getComment());
                boldOff();
                lineFeed();
                // initialization() before and after the bitmap resets printer state around the
                // image, which is why bold and alignment are not relied upon after it.
                initialization();
                bitmap(bitmap);
                initialization();
                lineFeed();
            }
        }
    }

    /**
     * One block per note tax, in the note's tax order.
     */
    private void printTaxes(NoteTicket noteTicket) {
        if (!noteTicket.getTaxes().isEmpty()) {
            for (NoteTaxe noteTaxe : noteTicket.getTaxes()) {
                printTaxe(noteTaxe);
            }
        }
    }

    private void printTaxe(NoteTaxe noteTaxe) {

        boldOn();
        // France and DOM-TOM prefix the tax code (the same code appended to item lines) and add
        // HT/TTC totals and any discount. Other countries get only the rate and tax amount line.
        if(Country.Companion.isFranceAndDomTom()) {
            text(noteTaxe.getCode() + " " + toAsciiText(noteTaxe.getTvaRate().getName() + " " + noteTaxe.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, noteTaxe.getTotalTVA()) + currencySymbol));
        } else {
            text(toAsciiText(noteTaxe.getTvaRate().getName() + " " + noteTaxe.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, noteTaxe.getTotalTVA()) + currencySymbol));
        }
        boldOff();
        lineFeed();
        if(Country.Companion.isFranceAndDomTom()) {
            text(ctx.getString(R.string.ht) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalHT()) + currencySymbol + " / " + ctx.getString(R.string.ttc) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalTTC()) + currencySymbol);
            lineFeed();

            if (noteTaxe.getTotalDiscount() != 0) {
                text(ctx.getString(R.string.discount) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalDiscount()) + currencySymbol);
                lineFeed();
            }
        }
    }

    /**
     * For each line with a prestation quantity q > 0, one slip is printed per unit of the line's
     * quantity. Each slip has note info, short name, fiscal reference, date, the line barcode and
     * q check boxes. The method recurses into attributes.
     */
    private void printContremarque(NoteTicket noteTicket, List<OrderDetail> details) {
        for (OrderDetail orderDetail : details) {

            if (orderDetail.getOrderable().getPrestationQuantity()>0) {
                int display = orderDetail.getOrderable().getPrestationDisplay();
                int q = orderDetail.getOrderable().getPrestationQuantity();
                // Boxes are laid out two per row: x full rows plus y single-box rows. q = 5 gives
                // x = 2 and y = 1, so two double rows and one single.
                int x = q / 2;
                int y = q % 2;

                // Seven feeds then a cut separate this slip from whatever was printed before it.
                for (int i = 0; i < orderDetail.getQuantity(); i++) {
                    lineFeed();
                    lineFeed();
                    lineFeed();
                    lineFeed();
                    lineFeed();
                    lineFeed();
                    lineFeed();

                    //coupe ticket
                    cut();

                    //header
                    header(noteTicket);

                    bigSize();
                    alignCenter();
                    text(ctx.getString(R.string.contremarque));
                    lineFeed();
                    mediumSize();
                    //informations de la note
                    ArrayList<String> lines = new ArrayList<>();

                    // Only info notes whose first value is non-blank after trimming are listed.
                    for (InfoNote infoNote : noteTicket.getInfoNotes()) {
                        if (!infoNote.getFirstValue().trim().isEmpty()) {
                            String line = toAsciiText(infoNote.getName()) + " : " + toAsciiText(infoNote.getFirstValue());
                            lines.add(line);
                        }
                    }

                    for (String line : lines) {
                        text(toAsciiText(line));
                        lineFeed();
                    }


                    lineFeed();

                    //nom du produit
                    text(orderDetail.getOrderable().getShortName());
                    standardSize();
                    lineFeed();

                    // numéro de la note
                    text(CountrySpecification.getFiscalTicketTerm(ctx)+" " +noteTicket.getTicketReference());
                    lineFeed();


                    text(toAsciiText(noteTicket.formatDateText()));
                    lineFeed();

                    lineFeed();

                    printProductRef(orderDetail, false);

                    // No boxes when q is 1. Display mode 1 draws squares built by Tools.overlay
                    // from the square image; mode 2 draws one square_line image per unit; any
                    // other mode draws none.
                    if (q > 1) {
                        if (display == 1) {
                            Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.square);
                            Bitmap bitmap2 = Tools.overlay(bitmap, 2);
                            for (int j = 0; j < x; j++) {
                                initialization();
                                bitmapWidth(bitmap2);
                                initialization();
                                lineFeed();
                            }
                            if (y > 0) {
                                Bitmap bitmap3 = Tools.overlay(bitmap, y);
                                initialization();
                                bitmapWidth(bitmap3);
                                initialization();
                                lineFeed();
                            }
                        } else if (display == 2) {
                            Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.square_line);
                            for (int j = 0; j < q; j++) {
                                initialization();
                                bitmapWidth(bitmap);
                                initialization();
                                lineFeed();
                            }
                        }
                    }
                }
            }

            printContremarque(noteTicket, orderDetail.getAttributes());
        }
    }

    /**
     * Prints a card payment receipt quantity times. The text is split on CRLF, LF or CR, so a
     * "\r\n" pair counts as one break and each piece becomes its own printed line.
     */
    public void cbReceipt(String receipt, int quantity) {
        Debug.d(TAG, "cbReceipt quantity = " + quantity);

        String[] lines = receipt.split("\r?\n|\r");

        for (int i = 1; i <= quantity; i++) {
            alignLeft();
            standardSize();

            lineFeed();
            lineFeed();

            for (String s : lines) {
                Debug.d(TAG, "line = " + s);
                text(s);
                lineFeed();
            }

            endLineFeed();

            // lignes supplémentaires si le protocole CCV n'est pas activé
            if (!MyApplication.getInstance().isProtocolCCVActivated()) {
                lineFeed();
                lineFeed();
                lineFeed();
            }

            cut();
        }

    }

    /**
     * Prints a slip for every credit movement (payment mean id -20) with a negative sum. payer < 0
     * takes all payers, a positive payer only its own movements, and 0 takes none.
     */
    private void printAsset(NoteTicket noteTicket, int payer) {
        Debug.d(TAG, "printAsset() is called");

        for (Movement movement : noteTicket.getPayments()) {

            if (movement.getPaymentMean().getId() == -20) {
                // on imprime les tickets associés aux avoirs qu'on a saisies
                if (movement.getSum() < 0 && (payer < 0 || (payer > 0 && movement.getnPayer() == payer))) {
                    alignCenter();
                    bigSize();
                    text(ctx.getString(R.string.asset));
                    lineFeed();

                    mediumSize();
                    boldOn();
                    text(noteTicket.getSociety());
                    boldOff();
                    standardSize();
                    lineFeed();
                    try {
                        Debug.d(TAG, "parse date");
                        // The note date is read as "yyyy-MM-dd HH:mm:ss" and reprinted day-first.
                        // If parsing fails the date line is left out and the slip continues.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = formatter.parse(noteTicket.getDate());
                        formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                        text("" + toAsciiText(formatter.format(date)));
                        lineFeed();
                    } catch (ParseException e) {
                        Debug.e(TAG, "ParseException", e);
                    }


                    text(noteTicket.getTicketReference());
                    lineFeed();
                    lineFeed();

                    mediumSize();
                    text(ctx.getString(R.string.expiration_date));
                    lineFeed();

                    try {
                        // The expiry comes from "20" plus the first six characters of the movement
                        // comment, read as yyyyMMdd; a comment starting "251231" gives 31 Dec
                        // 2025. Any failure (short or null comment, bad digits) is caught and only
                        // the expiry line is dropped.
                        String mmyyyy = "20" + movement.getComment().substring(0, 6);

                        Debug.d(TAG, "parse expiration = " + mmyyyy);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        Date date = formatter.parse(mmyyyy);
                        formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                        text(toAsciiText(formatter.format(date)));
                        lineFeed();

                    } catch (Exception e) {
                        Debug.e(TAG, "Exception expiration ", e);
                    }

                    lineFeed();
                    bigSize();

                    // Credit movements are negative, so the absolute amount is printed.
                    text(toAsciiText(Tools.roundDecimals(ctx, Math.abs(movement.getAmount())) + currencySymbol));

                    mediumSize();
                    lineFeed();

                    lineFeed();

                    text(movement.getComment());
                    standardSize();
                    lineFeed();

                    Bitmap bitmap = null;

                    // Barcode of the comment: PAX devices use the raw width field and a height of
                    // 100, others getWidth() and 60. barcodeHTML is called only when a bitmap was
                    // produced.
                    if(printer.device.isPaxCommand()) {
                        bitmap = BarCodeGenerator.generate(movement.getComment(), BarcodeFormat.CODE_128, printer.device.width, 100);
                    } else {
                        bitmap = BarCodeGenerator.generate(movement.getComment(), BarcodeFormat.CODE_128, printer.device.getWidth(), 60);
                    }

                    if (bitmap != null) {
                        barcodeHTML(movement.getComment(), BarcodeFormat.CODE_128);
                        bitmap(bitmap);
                    }

                    lineFeed();
                    lineFeed();
                    initialization();


                    horizontalLine();


                    alignCenter();

                    fontA();

                    text(ctx.getString(R.string.name_operator)+" : " + MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
                    lineFeed();
                    text(ctx.getString(R.string.code_operator)+ " : " + MyApplication.getInstance().getUserLogManager().getLoggedOperatorID());
                    lineFeed();

                    lineFeed();

                    try {
                        // Version name of the installed package; a lookup failure only skips the
                        // "printed by" line.
                        PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                        standardSize();
                        text(String.format(ctx.getString(R.string.printed_by), ctx.getString(R.string.app_name) + " " + pInfo.versionName));
                    } catch (PackageManager.NameNotFoundException e) {
                        Debug.e(TAG, "NameNotFoundException", e);
                    }

                    // Each credit slip is cut on its own.
                    endLineFeed();
                    cut();

                }
            }

        } // fin de la boucle sur les modes de paiement
        Debug.d(TAG, "printAsset() end is called");
    } // fin de printAsset

    private void printJustificatifForPayers(NoteTicket noteTicket, int nbPayeur) {
        if(nbPayeur>0) {
            // Incremented in memory once per call, whether or not this is the first launch;
            // printItem then saves the counter for each payer printed.
            noteTicket.setNbPrintJ(noteTicket.getNbPrintJ() + 1);

            for (int i = 1; i <= nbPayeur; i++) {
                //we check that the user paid something
                PaymentArrayList payments = noteTicket.getPayments().getByPayerIndex(i);
                // Payers with no payments are skipped, so indexes with no movements print nothing.
                if(payments==null)
                    continue;
                if(payments.isEmpty())
                    continue;
                int people = 1;
                float amount = (payments.getTotal());
                // People count = payer amount ÷ per-part price, where per-part price is the total
                // divided by the parts and rounded to 2 decimals. The result is rounded, then
                // truncated by the int cast. Total 100 over 4 parts gives 25.00; paying 60 gives
                // 2.4, printed as 2 people.
                people = (int)Tools.round(amount / Tools.round(noteTicket.getTotalTTC() / noteTicket.getnParts(), 2), 2);
                Justificatif justificatif = new Justificatif(noteTicket, people, amount, LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.JUSTIFICATIF_LIBELLE, ctx.getString(R.string.prestations)));
                if(printingTask.isFirstLaunch()) {
                    // The signature row is stored only on first launch, but the receipt is printed
                    // every time.
                    MyApplication.getInstance().getDatabase().justificatifSignatureHelper.insert(ctx, justificatif);
                }
                printItem(justificatif);

                // Each payer's credit slips follow their own receipt.
                printAsset(noteTicket, i);
            }
        }
    }

    /**
     * Prints one justificatif: header, people count with label, total, the justificatif's taxes,
     * closing mention, messages, footers and signature, then a cut. It saves NbPrintJ on every
     * call, including repeat launches and print(list).
     */
    private void printItem(Justificatif justificatif) {
        header(justificatif.getTicket());
        ticketTop(justificatif.getTicket(), false, justificatif);
        alignLeft();
        lineFeed();
        mediumSize();
        alignRight();
        // The people count is right-padded to 3 characters before the label.
        text(Tools.padRight(String.format("%s", justificatif.getPeople()), 3) + justificatif.getLibelle());
        lineFeed();
        lineFeed();

        horizontalLine();
        bigSize();
        alignRight();
        text(ctx.getString(R.string.total) + " " + toAsciiText(Tools.roundDecimals(ctx, justificatif.getAmount()) + currencySymbol));
        alignLeft();
        standardSize();
        lineFeed();

        horizontalLine();

        for(NoteTaxe noteTaxe : justificatif.getTaxes()) {
            boldOn();
            // Unlike printTaxe, the HT/TTC line is printed for every country; only the code prefix
            // depends on France and DOM-TOM.
            if(Country.Companion.isFranceAndDomTom()) {
                text(noteTaxe.getCode() + " " + toAsciiText(noteTaxe.getTvaRate().getName() + " " + noteTaxe.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, noteTaxe.getTotalTVA()) + currencySymbol));
            } else {
                text(toAsciiText(noteTaxe.getTvaRate().getName() + " " + noteTaxe.getTvaRate().getPercent() + "% : " + Tools.roundDecimals(ctx, noteTaxe.getTotalTVA()) + currencySymbol));
            }
            boldOff();
            lineFeed();
            text(ctx.getString(R.string.ht) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalHT()) + currencySymbol + " / " + ctx.getString(R.string.ttc) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalTTC()) + currencySymbol);
            lineFeed();

            if (noteTaxe.getTotalDiscount() != 0) {
                text(ctx.getString(R.string.discount) + " = " + Tools.roundDecimals(ctx, noteTaxe.getTotalDiscount()) + currencySymbol);
                lineFeed();
            }
        }

        horizontalLine();
        alignCenter();
        boldOn();
        text(ctx.getString(R.string.justificatif_mention_end));
        boldOff();
        lineFeed();
        lineFeed();

        fontB();
        mediumSize();
        text(LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.printCstmMsg, ctx.getString(R.string.default_end_ticket)));
        lineFeed();
        standardSize();


        //PROMOTIONS FOOTER ESC/POS
        String text;
        text = LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.printPromoMsg,"");
        // Here the promotional message goes through text() without truncation, unlike the main
        // ticket.
        if(!text.isEmpty()) {
            lineFeed();
            text(text);
            lineFeed();
        }

        lineFeed();

        footerTicket(justificatif.getTicket(), null);

        // Uses the note's own signature; justificatifs get no duplicata record.
        footer(justificatif.getTicket(), justificatif.getTicket().getRestitutionSignature(ctx), MyApplication.getInstance().getAppName(), false);

        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();
        lineFeed();

        //coupe ticket
        cut();

        // Persists the ticket's NbPrintJ; in the per-payer path this value was raised once in
        // printJustificatifForPayers.
        MyApplication.getInstance().getDatabase().noteHelper.updateNbPrintJ(justificatif.getTicket());
    }

    public void print(ArrayList<Justificatif> justificatifInfos) {

        // An empty list prints nothing; otherwise each justificatif is printed in list order,
        // without the per-payer credit slips.
        if (justificatifInfos.isEmpty())
            return;
        for (Justificatif justificatif : justificatifInfos) {
            this.printItem(justificatif);
        }
    }

}
