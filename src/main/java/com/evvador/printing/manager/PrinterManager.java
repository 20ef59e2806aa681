/*
 * Builds one receipt in up to three parallel forms: an HTML string for on-screen display, a Star
 * or ESC/POS command stream through ICommandBuilder, and direct PosApiHelper calls when the
 * printer uses the CiontekCS20 connection mode. All of these live in the DocumentManager created
 * by the constructor. Style methods (size, alignment, bold) change the native stream and the
 * static HTML class and alignment that text() reads when it wraps each line in a div. Section
 * methods such as header, ticketTop and footer build receipt blocks from these primitives using
 * NoteTicket, point-of-sale and preference data. header() calls initialization() to start the
 * native document, and finish() ends it, sends it and reports the outcome back to the printer.
 */
package com.evvador.printing.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.PrintHistory;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Client;
import com.evvador.datas.country.Country;
import com.evvador.datas.country.CountrySpecification;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.model.Justificatif;
import com.evvador.printing.tasks.PrintingTask;
import com.evvador.printing.utility.Command;
import com.evvador.tools.Tools;
import com.evvador.utility.BarCodeGenerator;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.ctk.sdk.PosApiHelper;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance works on a single DocumentManager, built once in the constructor, for one
 * PrintingTask. Subclasses reach the document, printer and point-of-sale data through the
 * protected fields.
 */
public class PrinterManager {

    /**
     * text() swaps this for &nbsp; in the HTML copy so that space padding keeps its width.
     */
    public static final String SPACE = " ";
    public static final String TAG = "PrinterManager";

    /**
     * Holds the HTML builder, the native command builder and the optional PosApiHelper. Every
     * output method appends to it, and finish() hands it to the printer.
     */
    protected final DocumentManager documentManager;

    // Globals
    private  static String TAGHTML ="";
    /**
     * Both fields are static, so all PrinterManager instances share them and they keep their
     * values between documents. The size methods set TAGHTML and the align methods set ALIGNMENT,
     * and text() writes them into the class and align attributes of every HTML div.
     */
    private  static String ALIGNMENT ="";

    // local vars
    protected Context ctx;
    /**
     * Counts feeds since the last text() or horizontalLine(). lineFeed() emits an HTML or
     * PosApiHelper break on every second feed and then resets it to 0.
     */
    private int       lineFeeded = 0;
    protected DevicePrinter printer;
    protected PrintingTask  printingTask;
    /**
     * Captured once at construction. header() does nothing when it is null, and hasLogo() reads
     * it.
     */
    protected PointOfSale   userInfo;

    /**
     * Read at construction and appended after the amounts printed in ticketTop.
     */
    protected String currencySymbol = "";


    /**
     * Takes printer, point-of-sale info and currency from the task and the application singletons
     * at construction time. Later changes to them do not reach this instance.
     */
    public PrinterManager(Context ctx, PrintingTask printingTask) {

        this.ctx = ctx;
        this.printingTask = printingTask;

        // Init variables
        this.printer = printingTask.getPrinter();
        this.userInfo = MyApplication.getPointOfSaleInfos();
        this.currencySymbol = MerchantAccount.Companion.getInstance().currency.getSymbol();

        // Default emulation
        StarIoExt.Emulation emulation = StarIoExt.Emulation.None;
        // The emulation follows the device's command set: StarPRNT for Star, EscPos for ESC/POS,
        // and None for any other device.
        if (printer.device.isStarCommand()) {
            emulation = StarIoExt.Emulation.StarPRNT;
        } else if (printer.device.isEscPosCommand()) {
            emulation = StarIoExt.Emulation.EscPos;
        }

        // Datas
        PosApiHelper posApiHelper        = null;

        // A PosApiHelper exists only for this connection mode. Its non-null presence is the test
        // that text(), lineFeed(), horizontalLine() and the image methods use to route output to
        // it. The PrintInit result is only logged.
        if (printer.device.connection.equals(DevicePrinter.ConnectionMode.CiontekCS20.toString())) {
            posApiHelper = PosApiHelper.getInstance();
            Debug.d(TAG,"PrintInit = "+posApiHelper.PrintInit());
        }

        // On cree un builder
        ICommandBuilder iCommandBuilder = StarIoExt.createCommandBuilder(emulation);

        // on cree un document
        this.documentManager = new DocumentManager(ctx, iCommandBuilder, posApiHelper);
    }

    /**
     * Start the document
     */
    protected void initialization(){
        // Star devices get an initialization command followed by beginDocument. ESC/POS devices
        // get the raw INITIALIZATION bytes. Other devices get nothing. header() calls this at its
        // start and again after the logo block.
        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendInitialization(ICommandBuilder.InitializationType.Command);
            documentManager.getICommandBuilder().beginDocument();

        } else if (printer.device.isEscPosCommand()) {
            documentManager.getICommandBuilder().append(Command.INITIALIZATION);
        }
    }

    /**
     * End the document
     */
    public void finish() {

        Debug.d(TAG, "finish is called");

        // endDocument is appended whatever the device type, before the document is sent.
        documentManager.getICommandBuilder().endDocument();

        // Send the document
        int sended = printingTask.getPrinter().sendDocument(printingTask, documentManager);

        Debug.d(TAG, "sended = "+sended);

        if (sended == 1) {
            printingTask.getPrinter().onEndPrintingTask(printingTask);

        } else if (sended == 0) {
            printingTask.getPrinter().onConnectFailed(printingTask, "onPrintingTask");
        }

        if (sended != -1 ) {
            printer.disconnect(printingTask, false);
        }
    }

    /**
     * Style A
     */
    public void fontA(){

        // As in most style methods, only Star or ESC/POS devices receive a command here. Other
        // device types, and the HTML copy, are left unchanged.
        if (printer.device.isStarCommand()) {
            documentManager.getICommandBuilder().appendFontStyle(ICommandBuilder.FontStyleType.A);

        } else if (printer.device.isEscPosCommand()) {
            documentManager.getICommandBuilder().appendFontStyle(ICommandBuilder.FontStyleType.A);
        }
    }

    /**
     * Style B
     */
    public void fontB(){

        if (printer.device.isStarCommand()) {
            documentManager.getICommandBuilder().appendFontStyle(ICommandBuilder.FontStyleType.B);

        } else if (printer.device.isEscPosCommand()) {
            documentManager.getICommandBuilder().appendFontStyle(ICommandBuilder.FontStyleType.B);
        }

    }

    /**
     * Strong ON
     */
    public void boldOn(){

        // The HTML tag is added for every device, so the HTML copy is bolded even when no native
        // command follows. Star uses builder emphasis, and ESC/POS uses raw BOLD_ON bytes.
        documentManager.getHtmlStringbuilder().append("<b>");

        if (printer.device.isStarCommand()) {
            documentManager.getICommandBuilder().appendEmphasis(true);
        } else if (printer.device.isEscPosCommand()) {
            documentManager.getICommandBuilder().append(Command.BOLD_ON);
        }

    }

    /**
     * Strong OFF
     */
    public void boldOff(){

        // Calls should be paired with boldOn(). Otherwise an unbalanced <b> stays open in the HTML
        // copy.
        documentManager.getHtmlStringbuilder().append("</b>");

        if (printer.device.isStarCommand()) {
            documentManager.getICommandBuilder().appendEmphasis(false);
        } else if (printer.device.isEscPosCommand()) {
            documentManager.getICommandBuilder().append(Command.BOLD_OFF);
        }

    }

    /**
     * Open Cash Drawer
     */
    public void cashDrawer(){

        // Both command sets use the builder's peripheral channel 1. No HTML or PosApiHelper output
        // is produced.
        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendPeripheral(ICommandBuilder.PeripheralChannel.No1);

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().appendPeripheral(ICommandBuilder.PeripheralChannel.No1);

        }

    }

    /**
     * Line feed :
     * - one html / PosApiHelper line break every two consecutive feeds
     * - every feed to native printing
     */
    public void lineFeed(){

        // Trace: text() resets the counter to 0. The first feed raises it to 1 and adds no <br/>,
        // because the div already ends the line. A second feed raises it to 2, adds one <br/> and
        // resets it, which shows a blank line in HTML.
        lineFeeded++;

        if (lineFeeded >= 2) {
            documentManager.getHtmlStringbuilder().append("<br/>");
            lineFeeded = 0;

            // PosApiHelper receives a newline at the same pace as the HTML breaks, not on every
            // feed.
            if (documentManager.getPosApiHelper() != null) {
                documentManager.getPosApiHelper().PrintStr("\n");
            }
        }

        // The native stream receives a line feed on every call, whatever the counter.
        if (printer.device.isStarCommand()) {
            documentManager.getICommandBuilder().appendLineFeed();
        } else if (printer.device.isEscPosCommand()) {
            documentManager.getICommandBuilder().appendLineFeed();
        }
    }

    /**
     * Native printing only
     */
    protected void lineSpacing0(){
        // Star devices get nothing here. ESC/POS gets line spacing 0 followed by a feed, and that
        // feed also advances lineFeeded.
        if (printer.device.isStarCommand()) {

        } else if (printer.device.isEscPosCommand()) {
            documentManager.getICommandBuilder().append(Command.SET_LINE_SPACING_0);
            lineFeed();
        }
    }

    /**
     * Generate a barcode in html on bitmaptodisplay
     * @param text
     * @param barcodeFormat
     */
    protected void barcodeHTML(String text, BarcodeFormat barcodeFormat) {

        /**
         * PosApiHelper
         */
        if(documentManager.getPosApiHelper() != null) {

            // PosApiHelper receives the barcode with fixed 360 and 120 size arguments and the
            // format as its enum name string.
            Debug.d(TAG,"barcodeFormat = "+barcodeFormat.name());

            documentManager.getPosApiHelper().PrintBarcode(
                    text,
                    360,
                    120,
                    barcodeFormat.name()
            );
        }

        /*
            HTML
         */
        try {
            // The HTML image is generated whether or not PosApiHelper printed the barcode, and the
            // native builder gets no barcode here. Any exception is only logged, so the document
            // carries on without the image.
            Bitmap bitmap = BarCodeGenerator.generate(text, barcodeFormat, 10, 40);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            byte[] byteArray = outputStream.toByteArray();

            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
            documentManager.getHtmlStringbuilder().append("<div style='text-align:center;'><img width='400px' src='data:image/jpeg;base64,");
            documentManager.getHtmlStringbuilder().append(encoded).append("'/></div>");

        } catch (Exception ex){
            Debug.e(TAG,"Exception",ex);
        }
    }

    /**
     * Resize a bitmap with an width
     * @param bitmap
     */
    protected void bitmapWidth(Bitmap bitmap) {
        // With PosApiHelper the bitmap goes only there. Otherwise the builder gets it centred with
        // diffusion on and a width argument of 400. No HTML copy is produced.
        if(documentManager.getPosApiHelper() != null) {

            documentManager.getPosApiHelper().PrintBmp(bitmap);

        } else {

            if (printer.device.isStarCommand()) {

                documentManager.getICommandBuilder().appendBitmapWithAlignment(
                        bitmap,
                        true,
                        400,
                        true,
                        ICommandBuilder.AlignmentPosition.Center
                );

            } else if (printer.device.isEscPosCommand()) {

                documentManager.getICommandBuilder().appendBitmapWithAlignment(
                        bitmap,
                        true,
                        400,
                        true,
                        ICommandBuilder.AlignmentPosition.Center
                );
            }
        }
    }

    /**
     * Send a bitmap html and native
     * @param bitmap
     */
    protected void bitmap(Bitmap bitmap) {

        // The native bitmap is centred without diffusion at its own size. PosApiHelper gets
        // nothing from this method.
        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendBitmapWithAlignment(
                    bitmap,
                    false,
                    ICommandBuilder.AlignmentPosition.Center
            );

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().appendBitmapWithAlignment(
                    bitmap,
                    false,
                    ICommandBuilder.AlignmentPosition.Center
            );
        }

        // The HTML copy is added only for a non-null bitmap, as a PNG base64 data image shown
        // 200px wide.
        if (bitmap != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            byte[] byteArray = outputStream.toByteArray();

            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
            documentManager.getHtmlStringbuilder().append("<div style='text-align:center;'><img width='200px' src='data:image/jpeg;base64,");
            documentManager.getHtmlStringbuilder().append(encoded).append("'/></div>");
        }

    }

    /**
     * Sonner le buzzer
     */
    protected void buzzer(){

        Debug.d(TAG, "buzzer() is called");

        // Star uses the builder's sound channel 1, and ESC/POS uses raw BUZZER bytes.
        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendSound(ICommandBuilder.SoundChannel.No1);

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().append(Command.BUZZER);
        }
    }

    /**
     * Native Printing
     * @param data
     */
    protected void push(byte[] data){

        // Raw bytes go only into the native builder. The HTML copy and PosApiHelper get nothing.
        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().append(data);

        } else if (printer.device.isEscPosCommand()) {
            documentManager.getICommandBuilder().append(data);
        }
    }

    /////////////////////////
    /////// Combines ////////
    /////////////////////////

    /**
     * Retourne l'index à laquelle il est possible de couper la chaine pour qu'elle s'imprime
     * dans la limite width
     * @param s
     * @param width
     * @return
     */
    private int indexToTruncate(String s, int width) {

        // Finds the last space among the first min(length, width) characters and cuts there, or at
        // width when there is none. Example: "Rue de la Paix" with width 10 has spaces at 3, 6 and
        // 9, so it returns 9. A word with no space in range is split at width. The result never
        // exceeds width.
        int spaceIndex = -1;

        for (int i=0; i < Math.min(s.length(), width); i++) {

            if (s.charAt(i) == ' ') {
                spaceIndex = i;
            }
        }

        // a space at index 0 would give an empty cut and never shorten the string
        return Math.min(width, (spaceIndex > 0) ? spaceIndex : width);
    }

    /**
     * Print a string to not exceed width
     * @param text
     * @param withPadRightSpaces
     */
    protected void textTruncate(String text, int withPadRightSpaces) {

        // The width is counted in characters for the current device. Each chunk longer than the
        // width is printed trimmed and followed by a feed. The last remainder is printed without a
        // feed, so the caller adds one. Example: width 10 and "Rue de la Paix" print "Rue de la",
        // a feed, then "Paix".
        int width = printingTask.getPrinter().device.getWidth();

        if (text.length() > width) {

            while (text.length() > width) {

                int finalIndex = indexToTruncate(text, width);
                String truncate = text.substring(0, finalIndex);
                text = text.substring(finalIndex);

                text(truncate.trim());
                lineFeed();
            }
        }

        text(text.trim());
    }

    /**
     * Send a text to  html and native printing
     * @param text
     */
    public void text(String text){

        // Spaces become &nbsp; so column padding built with spaces stays aligned in HTML.
        // PosApiHelper receives the text unchanged, while the native builder gets e(text), which
        // is plain ASCII and so one byte per character. No newline is added; the caller feeds.
        String htmlText = text.replace(SPACE,"&nbsp;");
        // Each call becomes its own div, so an HTML line always matches one text() call, whatever
        // the native line breaks.
        documentManager.getHtmlStringbuilder().append("<div class=\"").append(TAGHTML).append("\" align=\"").append(ALIGNMENT).append("\">").append(htmlText).append("</div>");

        // PosApiHelper gets the text exactly as passed and is used instead of the native builder,
        // never as well as it.
        if(documentManager.getPosApiHelper() != null) {

            documentManager.getPosApiHelper().PrintStr(text);

        } else {

            if (printer.device.isStarCommand()) {

                documentManager.getICommandBuilder().append(e(text).getBytes());

            } else if (printer.device.isEscPosCommand()) {

                documentManager.getICommandBuilder().append(e(text).getBytes());
            }
        }
        // Reset so that the first lineFeed() after this text only ends the line and does not add
        // an HTML blank line.
        lineFeeded = 0;
    }

    /**
     * Native cut paper
     */
    protected void cut(){
        // Both command sets request a partial cut. No HTML output is produced.
        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendCutPaper(ICommandBuilder.CutPaperAction.PartialCut);

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().appendCutPaper(ICommandBuilder.CutPaperAction.PartialCut);
        }
    }

    /**
     * Native Small size printing
     */
    public void standardSize(){

        // Clears the HTML class, so a monoSpace(), h1 or h2 class set earlier stops applying to
        // the following divs.
        TAGHTML = "";

        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendMultiple(1,1);

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().appendMultiple(1,1);
        }
    }

    /**
     * Native Underline
     * @param on
     */
    public void underline(boolean on) {

        // Star uses builder underline. ESC/POS uses raw bytes for a one-dot underline, or for
        // underline off. The HTML copy is unaffected.
        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendUnderLine(on);

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().append(on ? Command.UNDERLINE_1DOT_THICK : Command.UNDERLINE_OFF);
        }

    }

    /**
     * Native reverse On
     */
    public void reverseOn() {

        // Inverted printing is native only, and the HTML copy is unaffected.
        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendInvert(true);

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().appendInvert(true);
        }
    }

    /**
     * Native reverse Off
     */
    public void reverseOff() {

        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendInvert(false);

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().appendInvert(false);
        }

    }

    /**
     * Monospace html class
     */
    public void monoSpace(){
        // Changes only the HTML class. It stays in force until a size method overwrites TAGHTML.
        TAGHTML="monospace";
    }

    /**
     * Native Medium Size for little note
     */
    public void mediumSize(){

        // Star prints double width and double height. ESC/POS prints double width at normal
        // height. HTML uses the h2 class.
        TAGHTML= "h2";

        if (printer.device.isStarCommand()) {
            documentManager.getICommandBuilder().appendMultiple(2,2);
        } else if (printer.device.isEscPosCommand()) {
            documentManager.getICommandBuilder().appendMultiple(2,1);
        }
    }

    /**
     * Native large size
     */
    public void bigSize(){

        // Both command sets print double width and double height. HTML uses the h1 class.
        TAGHTML= "h1";

        if (printer.device.isStarCommand()) {

            if (printer.device.getWidth() < 80) {
                documentManager.getICommandBuilder().appendMultiple(2,2);
            } else {
                documentManager.getICommandBuilder().appendMultiple(2,2);
            }

        } else if (printer.device.isEscPosCommand()) {
            documentManager.getICommandBuilder().appendMultiple(2,2);
        }
    }

    /////////////////////////
    /////// Footers /////////
    /////////////////////////

    /**
     * Footers for duplicate
     * @param note
     */
    public void footerTicket(final NoteTicket note, PrintHistory printHistory) {

        // Internal accounts get a medium-size demo banner first, and the size is then returned to
        // standard.
        if (MerchantAccount.Companion.getInstance().isInternal()){
            mediumSize();
            text(ctx.getString(R.string.demo_only));
            lineFeed();
            standardSize();
        }

        // counters
        if (printHistory != null) {
            // A reprint shows the duplicate label, its print count and its date. A note still
            // below CLOSED also records an AUDIT_DUPLICATA tracing operation, with the note number
            // as data_1.
            text(ctx.getString(R.string.duplicata) + " " + printHistory.getNbPrint() + " - " + PrintHistory.Companion.getDateFormat().format(printHistory.getDate()));

            if (note.getLevel() < NoteTicket.CLOSED) {
                HashMap<String, String> infos = new HashMap<>();
                infos.put("data_1", note.getrNote());
                MyApplication.getInstance().getTracing().addNF525Operation(ctx, NF525_Events.AUDIT_DUPLICATA, TracingDatabaseManager.getJsonLine(ctx, NF525_Events.AUDIT_DUPLICATA, infos).toString());
            }

        } else {
            // A first print always shows a count of 1.
            text(ctx.getString(R.string.print_count) + " : 1");
        }
        lineFeed();

        // For France and overseas territories, the device code and the note's line count are
        // printed. Elsewhere the DEVICE_NAME preference is printed, or an empty line when it is
        // not set.
        if (Country.Companion.isFranceAndDomTom()) {
            text(ctx.getString(R.string.code_pos) + " " + note.getCodeDevice() + " / " + note.getNLines() + " "+ctx.getString(R.string.lines));
        } else {
            text(LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.DEVICE_NAME,""));
        }
        lineFeed();
    }

    /**
     * The V line appears only when a vendor is given and differs from the logged operator. Example
     * with vendor 12 and operator 3: full mode prints "V12 / <vendor name>" and then "O3 /
     * <operator name>". Compact mode prints the single line "V12 / O3". When the vendor id equals
     * 3, only the operator part is printed.
     */
    public void printOperatorVendor(UserLog vendor) {

        if (LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PRINT_TICKET_OPERATOR, false)) {

            if (vendor != null && MyApplication.getInstance().getUserLogManager().getLoggedOperatorID() != vendor.getId()) {
                text("V" + vendor.getId() + " / " + vendor.getFullName());
                lineFeed();
            }

            text("O" + MyApplication.getInstance().getUserLogManager().getLoggedOperatorID() + " / " + MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
            lineFeed();

        } else {
            String l = "";
            if (vendor != null && MyApplication.getInstance().getUserLogManager().getLoggedOperatorID() != vendor.getId()) {

                l += "V" + vendor.getId() + " / ";
            }

            l += "O" + MyApplication.getInstance().getUserLogManager().getLoggedOperatorID();
            text(l);
            lineFeed();
        }
    }

    /**
     * Finish a document with thx message
     */
    public void footer(NoteTicket note, String mess, String hr2, boolean printFooterOfNote){

        Debug.d(TAG, "footer() is called");

        // use font A
        fontA();
        // Resets font, size and alignment, so the footer looks the same whatever state the items
        // left behind.
        standardSize();
        alignCenter();

        // The point-of-sale description appears only for a note that asks for its footer, and only
        // when the description is not empty.
        if (note != null && printFooterOfNote && !userInfo.getDescription().isEmpty()) {
            text(userInfo.getDescription());
            lineFeed();
        }

        // Invoicing terms are printed only when the note footer is not requested. Each term must
        // be a JSON object with string "name" and "value" entries.
        if (note != null && !printFooterOfNote)
        {
            for (int i = 0; i < note.getInvoicingTerms().size(); i++) {
                JsonObject invoicingTerm = note.getInvoicingTerms().get(i).getAsJsonObject();
                text(invoicingTerm.get("name").getAsString() + " : " + invoicingTerm.get("value").getAsString());
                lineFeed();
            }
        }

        printOperatorVendor(note != null ? note.getLog() : null);

        ArrayList<String> list = new ArrayList<>();

        // Both strings must be non-null. Empty ones are skipped, so "Merci" and "" give "Merci".
        // When both are empty, an empty div is still written. No feed follows.
        if (!mess.isEmpty())  list.add(mess);
        if (!hr2.isEmpty())    list.add(hr2);

        text(Tools.implode(" - ", list));
    }

    //////////////////////////
    /// General functions ////
    //////////////////////////

    /**
     * To order a line
     * @param label
     * @param qty
     * @return
     */
    protected String getDetailLine(String label, String qty) {
        // Pads or cuts the label so that label plus qty fill the device width exactly. Example
        // with width 32 and qty "x2": a 40-character label is cut to 29 characters and padded to
        // 30, giving 32 in total. A cut label therefore always keeps one space before qty. qty
        // must be shorter than the width.
        label = Tools.padRight(label.length() > printer.device.getWidth() - qty.length() ? label.substring(0, printer.device.getWidth() - qty.length() - 1) : label, printer.device.getWidth() - qty.length());
        return label+qty;
    }

    /**
     * All informations above items in main ticket
     * @param note
     */
    protected void ticketTop(NoteTicket note, boolean printNF525Informations, Justificatif justificatif) {

        Debug.d(TAG, "ticketTop() is called");

        // Everything from here through the order reference is centred and bold.
        alignCenter();

        boldOn();

        // if the ticket isn't closed / paid
        if (note.getLevel() < NoteTicket.CLOSED) {
            // Only notes below CLOSED reach this, and they get the end-of-note banner at medium
            // size.
            mediumSize();
            text(ctx.getString(R.string.note_mention_end));
            lineFeed();
            standardSize();
        }
        mediumSize();
        text(ctx.getString(R.string.service_note) + " " + note.getrServiceNote());
        lineFeed();
        standardSize();

        // Above PAYABLE, the fiscal references are added. The invoice reference appears only with
        // NF525 data. The justificatif line joins the ticket reference and the number, for example
        // "T100-2".
        if (note.getLevel() > NoteTicket.PAYABLE) {

            // Add notes references
            if (printNF525Informations) {
                text(ctx.getString(R.string.invoice) + " " + note.getInvoiceReference());
                lineFeed();
            }

            if (justificatif != null) {
                text(ctx.getString(R.string.justificatif) + " " + note.getTicketReference() + "-" + justificatif.getNumber() );
                lineFeed();
            }

            text(CountrySpecification.getFiscalTicketTerm(ctx) + " " + note.getTicketReference());
            lineFeed();

            // A note that is itself a reversal prints reverse_invoice. A normal note with a
            // positive reversal invoice id prints reverse_on instead.
            if (note.isReverse()) {

                String reverseLabelText = ctx.getString(R.string.reverse_invoice);
                text(reverseLabelText);
                lineFeed();

            } else if (!note.isReverse() && note.getReversalInvoiceId() > 0) {

                String reverseLabelText = ctx.getString(R.string.reverse_on);
                text(reverseLabelText);
                lineFeed();
            }
        }

        text(ctx.getString(R.string.note) + " " + note.getrNote());
        lineFeed();

        if (!note.getOrderReference().isEmpty()) {
            text(ctx.getString(R.string.order) + " " + note.getOrderReference());
            lineFeed();
        }

        boldOff();

        // Typing
        text(note.getTypeOperation() + " - " + note.getSaleMethod().getName());
        lineFeed();

        // Date & Time
        if (printNF525Informations) {
            // With NF525 data the date comes from the client information, otherwise from the note
            // itself.
            text(e(note.getNoteClientInformation().formatDateText()));
        } else {
            text(e(note.formatDateText()));
        }
        lineFeed();

        // Comments
        if (LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PRINT_COMMENTS, false) && !note.getComment().isEmpty()) {
            text(note.getComment());
            lineFeed();
        }

        // Tables & Couverts
        long id_PeopleAttribute = MerchantAccount.Companion.getInstance().getID_PeopleAttribute();
        // These two merchant attribute ids mark which info notes are tables and people. They are
        // printed here and excluded from the generic list below.
        long id_TableAttribute = MerchantAccount.Companion.getInstance().getID_TableAttribute();

        InfoNote infoNote_People = MyApplication.getInstance().getDatabase().infoNoteHelper.getInByID(id_PeopleAttribute);
        InfoNote infoNote_Tables = MyApplication.getInstance().getDatabase().infoNoteHelper.getInByID(id_TableAttribute);

        ArrayList<String> lineAttributesLarge = new ArrayList<>();
        // Table and people values share one line, for example "<table name> 5, 4 <people name>".
        // Each part appears only when its attribute exists and its count is above 0.
        if (infoNote_Tables != null && note.getnTable() > 0) {
            lineAttributesLarge.add(e(infoNote_Tables.getName()) + " " + note.getnTable());
        }

        if (infoNote_People != null && note.nPeople > 0) {
            lineAttributesLarge.add(note.nPeople + " " + e(infoNote_People.getName()));
        }

        if (lineAttributesLarge.size() > 0) {

            // if the ticket isn't closed yet
            if (note.getLevel() < NoteTicket.CLOSED) {
                mediumSize();
                boldOn();
            }
            text(e(Tools.implode(", ", lineAttributesLarge)));
            lineFeed();
            standardSize();
            boldOff();
        }

        // Average nPeople
        if (note.nPeople > 0 && LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PRINT_AVERAGE_PEOPLE, false)) {

            float averagePerPeople = note.getAmountPerPeople(ctx);

            // An average of exactly 0 is not printed.
            if (averagePerPeople != 0) {
                text(e(ctx.getString(R.string.average) + " : " + Tools.roundDecimals(ctx, averagePerPeople) + currencySymbol));
                lineFeed();
            }
        }

        // autres informations
        ArrayList<String> lines = new ArrayList<>();
        for (InfoNote infoNote : note.getInfoNotes()) {

            // Personnes & Table : déjà traitées au dessus
            if (!infoNote.getFirstValue().trim().isEmpty() && ((id_PeopleAttribute != infoNote.getId()) && (id_TableAttribute != infoNote.getId()))) {
                lines.add(e(infoNote.getName()) + " : " + e(infoNote.getFirstValue()));
            }
        }

        if (lines.size() > 0) {
            text(e(Tools.implode(", ", lines)));
            lineFeed();
        }

        horizontalLine();

        // Transmitter and customer informations of the invoice
        if (printNF525Informations) {

            // Transmitter informations
            ArrayList<String> subTitleInvoiceRows = note.getNoteClientInformation().getTransmitterRows();
            // The transmitter heading and its divider appear only when there are transmitter rows.
            // Empty rows inside the list are skipped.
            if (!subTitleInvoiceRows.isEmpty()) {

                boldOn();
                text(e(ctx.getString(R.string.transmitter_informations)));
                lineFeed();
                boldOff();

                for (int x=0; x<subTitleInvoiceRows.size(); x++)
                {
                    if (!subTitleInvoiceRows.get(x).isEmpty()) {
                        text(e(subTitleInvoiceRows.get(x)));
                        lineFeed();
                    }
                }

                horizontalLine();
            }

            // Customer
            boldOn();
            // The heading depends on whether the customer is a company or a person.
            if (note.getNoteClientInformation().isSocietyCustomer()) {
                text(e(ctx.getString(R.string.society_client_informations)));
            } else {
                text(e(ctx.getString(R.string.physical_client_informations)));
            }
            lineFeed();
            boldOff();

            // Name of the person or of the society
            text(e(note.getNoteClientInformation().getFullName()));
            lineFeed();
            text(e(note.getNoteClientInformation().getAddress()));
            lineFeed();
            text(e(note.getNoteClientInformation().getPostal() + ", " + note.getNoteClientInformation().getCity()));
            lineFeed();

            ArrayList<String> customerInvoiceRows = note.getNoteClientInformation().getCustomerRows();
            for (int x=0; x<customerInvoiceRows.size(); x++)
            {
                if (!customerInvoiceRows.get(x).isEmpty()) {
                    text(e(customerInvoiceRows.get(x)));
                    lineFeed();
                }
            }

            if (!note.getClient().getPhones().isEmpty()) {
                text(e(note.getClient().getPhones()));
                lineFeed();
            }

            if (LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PRINT_CLIENT_DESCRIPTION, false) && !note.getClient().getDescription().isEmpty()) {
                text(e(note.getClient().getDescription()));
                lineFeed();
            }

            horizontalLine();

            alignLeft();



        } else if (note.getClient() != null) {

            // Customer Information
            alignCenter();
            // For a person, the full name is printed, then the company when there is one. For any
            // other category, only the company is printed.
            if (note.getClient().getCategory() == Client.CATEGORY_PERSON) {
                text(e(note.getClient().getFullName()));
                lineFeed();
                if (!note.getClient().getSociety().isEmpty()) {
                    text(e(note.getClient().getSociety()));
                    lineFeed();
                }
            } else {
                text(e(note.getClient().getSociety()));
                lineFeed();
            }
            if (!note.getClient().getAddress().isEmpty()) {
                text(e(note.getClient().getAddress()));
                lineFeed();
            }
            text(e(note.getClient().getPostalCode() + ", " + note.getClient().getCity()));
            lineFeed();

            if (!note.getClient().getPhones().isEmpty()) {
                text(e(note.getClient().getPhones()));
                lineFeed();
            }

            if (LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PRINT_CLIENT_DESCRIPTION, false)) {
                Debug.d(TAG, "PRINT_CLIENT_DESCRIPTION is true : "+note.getClient().getDescription());

                if (!note.getClient().getDescription().isEmpty()) {
                    text(e(note.getClient().getDescription()));
                    lineFeed();
                }
            }

            horizontalLine();

            alignLeft();
        }

        // Crédit client
        if (note.getCreditHistory() != null) {

            String oldCredit = e(ctx.getString(R.string.cashflow_old) + " : " + Tools.roundDecimals(ctx, note.getCreditHistory().getOldCredit()) + currencySymbol);
            String newCredit = e(ctx.getString(R.string.cashflow_new) + " : " + Tools.roundDecimals(ctx, note.getCreditHistory().getNewCredit()) + currencySymbol);

            boldOn();
            text(ctx.getString(R.string.client_account));
            boldOff();
            lineFeed();

            text(oldCredit);
            lineFeed();

            text(newCredit);
            lineFeed();

            horizontalLine();
        }

        Debug.d(TAG, "ticketTop() is finished");
    }

    /////////////////////////////
    ////// Generate methods /////
    /////////////////////////////

    /**
     * Header : society logo and informations
     * @param note - NoteTicket
     */
    public void header(NoteTicket note) {

        // Without point-of-sale info nothing is printed, not even the native initialization.
        if (userInfo == null) {
            return;
        }

        // Keep variables
        String thisSociety    = note != null ? note.getSociety() : userInfo.getName();
        String thisAddress    = note != null ? note.getAddress() : userInfo.getAddress();
        String thisPostalCode = note != null ? note.getPostalCode() : userInfo.getPostalCode();
        String thisCity       = note != null ? note.getCity() : userInfo.getCity();
        String thisCountry    = note != null ? note.getCodeCountry() : userInfo.getCountry().getCode();

        // initialization of document
        initialization();

        standardSize();
        fontA();
        alignCenter();

        // LOGO_LAYOUT is stored as a string and parsed with parseInt, with 1 as the default. A
        // non-numeric value throws. 2 prints the logo then the name, 3 prints the name then the
        // logo, and any other value uses the default.
        switch (Integer.parseInt(LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.LOGO_LAYOUT, String.valueOf(1)))) {

            case 2: // Logo then Text

                // When no logo is printed, a feed takes its place.
                if(!logo()) {
                    lineFeed();
                }

                alignCenter();

                // The name is split with half the device width as the limit, because bigSize
                // doubles the character width. A width of 48 gives 24. Size is set again before
                // each piece.
                for (String line : Tools.cutString(thisSociety, (printingTask.getPrinter().device.getWidth() / 2))) {
                    bigSize();
                    text(line);
                    lineFeed();
                }
                standardSize();

                break;

            case 3: // Text then Logo

                alignCenter();

                for (String line : Tools.cutString(thisSociety, (printingTask.getPrinter().device.getWidth() / 2))) {
                    bigSize();
                    text(line);
                    lineFeed();
                }
                standardSize();

                if(!logo()) {
                    lineFeed();
                }

                break;

            default: // Logo, or Text when there is no logo
                // Default layout prints the name only when there is no logo. Alrotro printers make
                // logo() return true, so they get neither.
                if(!logo()) {
                    alignCenter();

                    for (String line : Tools.cutString(thisSociety, (printingTask.getPrinter().device.getWidth() / 2))) {
                        bigSize();
                        text(line);
                        lineFeed();
                    }
                    standardSize();
                }
                break;
        }

        // initialization of document
        initialization();
        // Initialization is repeated after the logo block, and size and alignment are set again
        // before the address lines.
        standardSize();
        alignCenter();

        // The address may be longer than one line, so textTruncate breaks it at spaces within the
        // device width.
        textTruncate(thisAddress, 0);
        lineFeed();

        // This gives a line such as "75001 Paris, FR", with the code taken from the note or from
        // the point of sale.
        textTruncate(thisPostalCode+" "+thisCity + ", " + thisCountry, 0);
        lineFeed();

        if (!userInfo.getPhones().isEmpty()) {
            text(userInfo.getPhones());
            lineFeed();
        }

        if (MerchantAccount.Companion.getInstance().isInternal()) {
            mediumSize();
            text(ctx.getString(R.string.demo_only));
            lineFeed();
            standardSize();
        }


        // finish the block
        horizontalLine();
    }

    /**
     * Feed paper at the end of the document, except on Alrotro printers
     */
    public void endLineFeed(){
        // Eight native feeds push the receipt past the cutter, which adds four <br/> to HTML.
        // Alrotro printers get none.
        if (!printer.device.connection.equals(DevicePrinter.ConnectionMode.Alrotro_Printer.toString())) {
            lineFeed();
            lineFeed();
            lineFeed();
            lineFeed();
            lineFeed();
            lineFeed();
            lineFeed();
            lineFeed();
        }
    }

    /**
     * Print the point of sale logo (html and native)
     * @return true if a logo is handled
     */
    public boolean logo(){

        // Alrotro printers count as having a logo without printing anything.
        if (printer.device.connection.equals(DevicePrinter.ConnectionMode.Alrotro_Printer.toString())) {
            return true;
        }

        // The HTML logo depends only on the point of sale having a bitmap, not on the device type.
        if (MyApplication.getPointOfSaleInfos().getBitmapLogo() != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            MyApplication.getPointOfSaleInfos().getBitmapLogo().compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            byte[] byteArray = outputStream.toByteArray();

            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
            documentManager.getHtmlStringbuilder().append("<div style='text-align:center;'><img width='200px' src='data:image/jpeg;base64,");
            documentManager.getHtmlStringbuilder().append(encoded).append("'/></div>");
        }

        // PosApiHelper prints the logo as a bitmap as well, when one is present.
        if (documentManager.getPosApiHelper() != null &&
            MyApplication.getPointOfSaleInfos() != null &&
            MyApplication.getPointOfSaleInfos().getBitmapLogo() != null) {

            documentManager.getPosApiHelper().PrintBmp(
                    MyApplication.getPointOfSaleInfos().getBitmapLogo()
            );
        }

        // On ESC/POS this sets spacing 0 and feeds once before the logo. On Star it does nothing.
        lineSpacing0();

        if (printer.device.isStarCommand()) {

            // hasLogo() checks the userInfo captured at construction, while the print reads the
            // current point-of-sale info. true is returned even when the current info has no
            // bitmap.
            if (hasLogo()) {

                if (MyApplication.getPointOfSaleInfos() != null && MyApplication.getPointOfSaleInfos().getBitmapLogo() != null) {

                    documentManager.getICommandBuilder().appendBitmapWithAlignment(
                            MyApplication.getPointOfSaleInfos().getBitmapLogo(),
                            false,
                            ICommandBuilder.AlignmentPosition.Center
                    );

                    lineFeed();
                }
                return true;
            }

        } else if (printer.device.isEscPosCommand()) {

            // ESC/POS feeds and centres first. wintecPrintManager, when set, prints the logo
            // itself. Otherwise the builder gets the logo scaled to the device width. Any
            // exception is only logged, and true is still returned.
            if (hasLogo()) {
                lineFeed();
                alignCenter();

                if (printer.wintecPrintManager != null) {

                    printer.wintecPrintManager.print(MyApplication.getPointOfSaleInfos().getBitmapLogo(), null);

                } else {

                    try {
                        Debug.d(TAG,"getScaledBitmapLogo");
                        documentManager.getICommandBuilder().appendBitmapWithAlignment(
                                MyApplication.getPointOfSaleInfos().getScaledBitmapLogo(ctx, printingTask.getPrinter().device.width),
                                true,
                                ICommandBuilder.AlignmentPosition.Center
                        );
                        lineFeed();

                    } catch (Exception ex){
                        Debug.e(TAG, "Exception "+ex.getMessage());
                    }
                }
                return true;
            }
        }

        // false means no native logo was handled, although HTML and PosApiHelper logos may already
        // have been added. The default layout in header() then prints the name instead.
        return false;
    }

    /**
     * Print dashes to the width of string (native) and a block HTML
     */
    public void horizontalLine(){

        // Reset
        this.lineFeeded = 0;

        documentManager.getHtmlStringbuilder().append("<div style='padding:8px;'><div class='divider'></div></div>");

        StringBuilder dashes = new StringBuilder();
        // The dash count equals the device width, for example 32 dashes on a 32-character printer.
        // standardSize() runs before printing, so they fit on one line.
        for (int i=0; i < printingTask.getPrinter().device.getWidth(); i++) {
            dashes.append("-");
        }

        standardSize();
        alignCenter();

        if(documentManager.getPosApiHelper() != null) {

            documentManager.getPosApiHelper().PrintStr(dashes.toString());

        } else {

            if (printer.device.isStarCommand()) {

                documentManager.getICommandBuilder().append(dashes.toString().getBytes());

            } else if (printer.device.isEscPosCommand()) {

                documentManager.getICommandBuilder().append(dashes.toString().getBytes());
            }
        }

        lineFeed();
        // Callers continue at standard size, left-aligned, after the divider.
        alignLeft();
    }

    /**
     * Align Left
     */
    public void alignLeft(){

        // Sets the shared HTML alignment for the next divs, along with the native alignment.
        ALIGNMENT = "left";

        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendAlignment(ICommandBuilder.AlignmentPosition.Left);

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        }
    }

    /**
     * Align Center
     */
    public void alignCenter(){

        ALIGNMENT = "center";

        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendAlignment(ICommandBuilder.AlignmentPosition.Center);

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        }

    }

    /**
     * Align Right
     */
    public void alignRight(){

        ALIGNMENT = "right";

        if (printer.device.isStarCommand()) {

            documentManager.getICommandBuilder().appendAlignment(ICommandBuilder.AlignmentPosition.Right);

        } else if (printer.device.isEscPosCommand()) {

            documentManager.getICommandBuilder().appendAlignment(ICommandBuilder.AlignmentPosition.Right);
        }
    }

    /**
     * Converts a text to plain ASCII: euro sign to "E", accents removed
     */
    public static String e(String s){
        // The euro sign becomes "E". NFD then splits accented letters into a base letter and a
        // combining mark, and every non-ASCII character is removed. "Café 5€" becomes "Cafe 5E".
        // Characters with no decomposition, such as "ß" or "œ", disappear entirely.
        String n = s.replace("€","E");
        return Normalizer.normalize(n, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Plain ASCII text for the printer: see e(String)
     */
    public static String toAsciiText(String s){
        // Same result as e(s).
        return e(s);
    }

    /**
     * Whether the point of sale has a logo
     * @return bool
     */
    private boolean hasLogo() {
        // Reads the userInfo captured at construction, not the current point-of-sale info.
        return userInfo != null && userInfo.getBitmapLogo() != null;
    }
}
