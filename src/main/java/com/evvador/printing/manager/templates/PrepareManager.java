/*
 * Builds kitchen preparation tickets on the printer using the inherited PrinterManager output
 * calls (text, lineFeed, horizontalLine, cut and the size and style switches). The constructor
 * loads a PrepareTemplate, whose sections render the title, the header, the footer and every
 * orderable line. print, message and reprint all reach setDatas with the ticket before the
 * template renders anything. print first emits any cancellation copies, then, when something is to
 * be sent, m_bNb preparation copies in which items are grouped by kitchen level. The prepare field
 * keeps the ticket being printed so that row can filter attributes by its rubrics.
 */
package com.evvador.printing.manager.templates;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.NoteDetailPrepare;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.PrintingItemTask;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.printing.DevicePrinter;
import com.evvador.printing.manager.PrinterManager;
import com.evvador.printing.model.Prepare;
import com.evvador.printing.model.PrepareTemplate;
import com.evvador.printing.tasks.PrintingTask;
import com.evvador.printing.utility.Command;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//this class manages the various printing tasks when we send orders in the kitchen
//it also sends the commands to cut the paper and make it beep when the buzzer is enabled
public class PrepareManager extends PrinterManager {

    public static final String TAG = "PrepareManager";
    public PrintingItemTask task = null;

    public boolean reclamMode;
    /**
     * Set by print to the ticket in progress; row reads its rubrics, so row can only run after
     * print has stored it.
     */
    public Prepare prepare;
    public PrepareTemplate prepareTemplate;

    /**
     * The printer is initialised and the template loaded here, so every print method below relies
     * on prepareTemplate being set. The default template is used when the account stores no
     * template object or the stored one cannot be parsed.
     */
    public PrepareManager(Context context, PrintingTask printingTask, boolean reclamMode){
        super(context, printingTask);
        Debug.d(TAG, "PrepareManager");
        this.reclamMode = reclamMode;

        printer.init();

        JSONObject obj = MerchantAccount.Companion.getInstance().getPrepareTemplate();
        if(obj == null) {
            Debug.d(TAG, "getPrepareTemplate == null");
            prepareTemplate = PrepareTemplate.getDefault(context);
        }
        else {
            try {
                prepareTemplate = new PrepareTemplate(ctx, obj);
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
                prepareTemplate = PrepareTemplate.getDefault(context);
            }
        }

    }

    /**
     * Prints one preparation line, then its suffix and, for items to send, its comment and
     * attribute rows. The template section is chosen by sent state first, then by type. A type
     * that is neither reclam nor information prints no main line but can still print the suffix.
     */
    public void printItem(NoteDetailPrepare detail, int type){
        float quantity = detail.getOrder().getQuantity();
        // The decimal quantity wins whenever it is not exactly 1, so quantity 3 with decimal 1
        // prints 3, while decimal 0.5 prints 0.5.
        if(detail.getOrder().getQuantityDecimal() != 1f) quantity = detail.getOrder().getQuantityDecimal();
        int intQuantity = (int) quantity;
        // Whole values use %d so that 2.0 prints as "2"; other values use %s, so 1.5 prints as
        // "1.5".
        String orderable = ((quantity == intQuantity)? String.format(Locale.getDefault(),"%d", intQuantity) : String.format(Locale.getDefault(),"%s", quantity)) +" "+ detail.getOrder().getShortName();

        // An item already sent always uses the sent style, whatever its type.
        if(detail.isAlreadySended())
            prepareTemplate.getOrderableSended().handle(this, orderable);
        else if(type == NoteDetailPrepare.TYPE_RECLAM)
            prepareTemplate.getOrderable().handle(this, orderable);
        else if(type == NoteDetailPrepare.TYPE_INFORMATION)
            prepareTemplate.getOrderableInformation().handle(this, orderable);

        if(!detail.getOrder().getKitchenSuffix().isEmpty()){
            prepareTemplate.getOrderableSuffix().handle(this,  "   [" + detail.getOrder().getKitchenSuffix() + "]");
        }

        // Comments and attributes are printed only for items being sent to prepare, never for
        // information lines.
        if(type == NoteDetailPrepare.TYPE_RECLAM){

            if(!detail.getOrder().getComment().isEmpty()) {
                prepareTemplate.getOrderableComment().handle(this, " " + toAsciiText(detail.getOrder().getComment()));
            }

            // Attributes are skipped when the order has a kitchen level and is of type 2.
            // Otherwise each attribute group prints as rows with a line between groups but not
            // after the last, so three groups give two lines.
            if(!detail.getOrder().getArrayAttributes().isEmpty()
                    && (!(detail.getOrder().getKitchenLevel() != null && detail.getOrder().getType() == 2))) {
                for (int y = 0; y < detail.getOrder().getArrayAttributes().size(); y++) {
                    for (OrderDetail item : detail.getOrder().getArrayAttributes().get(y))
                        row("   ", item, detail.isAlreadySended());
                    if (y < detail.getOrder().getArrayAttributes().size() - 1)
                        horizontalLine();
                }
            }
        }
    }

    /**
     * m_bNb is the copy count, and cancellations get that many copies of their own before the
     * preparation copies. The template data and the prepare field are set first because header,
     * footer and row read them.
     */
    public void print(int m_bNb, Prepare ticket){
        Debug.d(TAG, "print() is called");

        prepareTemplate.setDatas(ticket.getTicket());

        prepare = ticket;

        // header calls initialization again at the start of each copy.
        initialization();

        if(!ticket.getCancellations().isEmpty()) {
            cancellation(m_bNb, ticket);
        }

        // With nothing to send, only the cancellation copies (if any) come out.
        if(ticket.hasPreparationsToReclam()) {
            for (int count = 0; count < m_bNb; count++) {
                this.header(ticket, false);

                // Insertion order is kept, so level blocks print in the order in which each
                // level's first item appears.
                LinkedHashMap<String, ArrayList<NoteDetailPrepare>> hashmap = new LinkedHashMap<>(); // hashmap for the levels
                String levelText = "";

                // Items without a kitchen level print at once, before any level block, directly
                // under the header.
                for (NoteDetailPrepare item : ticket.getPreparations()) {
                    if (item.getOrder().getKitchenLevel() != null) {
                        String tempLevel = item.getOrder().getKitchenLevel().getName();
                        // A new list starts the first time a level name is met. Later items of
                        // that level join its existing list even when not consecutive.
                        if (!levelText.equals(tempLevel)) {
                            levelText = tempLevel;
                            Debug.d(TAG, "level = " + levelText);
                            if (!hashmap.containsKey(levelText)) hashmap.put(levelText, new ArrayList<>());
                        }
                        if (hashmap.containsKey(levelText)) {
                            Debug.d(TAG, "add = " + item.getOrder().getShortName());
                            hashmap.get(levelText).add(item);
                        }
                    } else{
                        printItem(item, item.getPrintType());
                    }

                }

                if (!hashmap.isEmpty()) {
                    Debug.d(TAG, "hashmap != null");
                    // A level block prints only if at least one of its items is to be sent; a
                    // level holding only information items prints nothing at all.
                    for (Map.Entry<String, ArrayList<NoteDetailPrepare>> entry : hashmap.entrySet()) {
                        Debug.d(TAG, "getKey " +entry.getKey());
                        boolean foundToReclam = false;
                        for(NoteDetailPrepare item : entry.getValue()) {
                            if (item.getPrintType() == NoteDetailPrepare.TYPE_RECLAM) {
                                foundToReclam = true;
                                break;
                            }
                        }
                        Debug.d(TAG, "foundToReclam "+foundToReclam);
                        if (foundToReclam) {

                            //if entry with level name
                            lineFeed();

                            // The block title takes its sending text from the resource id of the
                            // block's first item.
                            prepareTemplate.getKitchenLevel()
                                    .handle(this, "   " + ctx.getString(entry.getValue().get(0).getSendingText()) + " " + entry.getKey() +"   ");

                            // trys gates only the items to send; information items of the block
                            // print either way.
                            boolean trys = true;

                            // in light reclam mode, items are printed only if the level holds one of base level 0
                            if(ticket.isReclamLight()){
                                trys = false;
                                for (NoteDetailPrepare item : entry.getValue()) {
                                    if (item.getBaseLevel() == 0) {
                                        trys = true;
                                        break;
                                    }
                                }
                            }

                            // Within a block, the items to send print before the information
                            // items.
                            for(NoteDetailPrepare item : entry.getValue()) {
                                if(item.getPrintType() == NoteDetailPrepare.TYPE_RECLAM && trys)
                                    printItem(item, item.getPrintType());
                            }

                            for(NoteDetailPrepare item : entry.getValue()) {
                                if(item.getPrintType() == NoteDetailPrepare.TYPE_INFORMATION)
                                    printItem(item, item.getPrintType());
                            }

                        }
                    }
                }

                this.footer();

                for (int i = 0; i < prepareTemplate.getPaddingBottom(); i++) {
                    lineFeed();
                }

                // OnOff buzzer
                if (printer.device.isBuzzer() && !printer.device.connection.equals(DevicePrinter.ConnectionMode.SUNMI_Printer.toString())) buzzer();
                cut();
            }
        }
    }

    /**
     * The footer always follows a horizontal line.
     */
    private void footer(){
        horizontalLine();

        prepareTemplate.handle(PrepareTemplate.PrepareTemplateSections.FOOTER, this);
    }

    /**
     * cancel switches the title from the preparation string to the cancellation string; both
     * append the printer name. Top padding feeds come first, and the template's header section
     * sits between two horizontal lines.
     */
    private void header(Prepare prepare, boolean cancel){
        Debug.d(TAG, "header() is called");
        Debug.d(TAG, "cancel = " + cancel);

        initialization();

        for(int i = 0; i < prepareTemplate.getPaddingTop(); i ++){
            lineFeed();
        }

        if(cancel)
            prepareTemplate.getTitle().handle(this, ctx.getString(R.string.cancel_1)+" "+prepare.getPrinterName());
        else
            prepareTemplate.getTitle().handle(this, ctx.getString(R.string.prepare)+" "+prepare.getPrinterName());

        horizontalLine();

        prepareTemplate.handle(PrepareTemplate.PrepareTemplateSections.HEADER, this);

        horizontalLine();
    }

    /**
     * Prints an attribute under the caller's indent, then its own attributes, recursively, with
     * five spaces. Only rubrics that are zero, negative or listed in prepare.rubrics print. A
     * filtered item also hides its sub-attributes, because the recursion lies inside the check.
     * Sent items use the sent style for both name and comment.
     */
    private void row(String space, OrderDetail item, boolean isSended){

        Debug.d(TAG, "device " + printingTask.getPrinter().device.name);
        Debug.d(TAG, "getOrderable " + item.getOrderable().getShortName());

        Debug.d(TAG, "hasRubric " + prepare.rubrics.contains(item.getOrderable().getRubric()));

        if ((item.getOrderable().getRubric() <= 0) || prepare.rubrics.contains(item.getOrderable().getRubric())) {

            if (isSended)
                prepareTemplate.getOrderableSended().handle(this, space + item.getQuantity() + " " + toAsciiText(item.getOrderable().getShortName()));
            else
                prepareTemplate.getOrderableAttribute().handle(this, space + item.getQuantity() + " " + toAsciiText(item.getOrderable().getShortName()));

            if (!item.getComment().isEmpty()) {
                if (isSended)
                    prepareTemplate.getOrderableSended().handle(this, " " + toAsciiText(item.getComment()));
                else
                    prepareTemplate.getOrderableAttribute().handle(this, " " + toAsciiText(item.getComment()));
            }

            for (OrderDetail attribute : item.getAttributes()) {
                row("     ", attribute, isSended);
            }

        }
    }

    /**
     * Prints nbr_cancellation copies. Each item shows a negative quantity, so quantity 2 prints
     * "-2 Burger", followed by its suffix and attribute rows. Unlike printItem, the styling comes
     * from fixed medium-size and reverse commands rather than template sections.
     */
    private void cancellation(int nbr_cancellation, Prepare ticket){
        Debug.d(TAG, "cancellation is called");

        prepareTemplate.setDatas(ticket.getTicket());

        for (int count = 0; count < nbr_cancellation; count++) {
            this.header(ticket, true);

            // we print the cancellations
            mediumSize();
            // Reverse printing stays on for every cancelled item and is switched off once, before
            // the footer.
            reverseOn();

            for(NoteDetailPrepare item : ticket.getCancellations()) {

                float quantity = item.getOrder().getQuantity();
                if(item.getOrder().getQuantityDecimal() != 1f) quantity = item.getOrder().getQuantityDecimal();
                int intQuantity = (int) quantity;
                String orderable = "-"+((quantity == intQuantity)? String.format(Locale.getDefault(),"%d", intQuantity) : String.format(Locale.getDefault(),"%s", quantity)) +" "+ item.getOrder().getShortName();

                text(orderable);
                lineFeed();

                if(!item.getOrder().getKitchenSuffix().isEmpty()){
                    text("   [" + item.getOrder().getKitchenSuffix() + "]");
                    lineFeed();
                }

                for (int y = 0; y < item.getOrder().getArrayAttributes().size(); y++) {
                    for (OrderDetail detail : item.getOrder().getArrayAttributes().get(y)) {
                        // Here the kitchen-level and type-2 test runs for each attribute, but the
                        // lines between groups are printed even when every row is skipped.
                        if (!(item.getOrder().getKitchenLevel() != null && item.getOrder().getType() == 2))
                            this.row("     ", detail, false);
                    }
                    if (y < item.getOrder().getArrayAttributes().size() - 1)
                        horizontalLine();
                }
            }

            reverseOff();

            this.footer();

            for(int i = 0; i < prepareTemplate.getPaddingBottom(); i ++){
                lineFeed();
            }

            // OnOff buzzer
            if(printer.device.isBuzzer() && !printer.device.connection.equals(DevicePrinter.ConnectionMode.SUNMI_Printer.toString())) push(Command.BUZZER);
            cut();
        }

    }

    //void to print messages
    public void message(Prepare ticket){
        Debug.d(TAG, "message is called");

        prepareTemplate.setDatas(ticket.getTicket());
        initialization();

        this.header(ticket, false);

        bigSize();
        text(ticket.getMessage());
        lineFeed();
        standardSize();

        this.footer();

        //one last skip then cutting
        for(int i = 0; i < prepareTemplate.getPaddingBottom(); i ++){
            lineFeed();
        }

        // OnOff buzzer
        if(printer.device.isBuzzer() && !printer.device.connection.equals(DevicePrinter.ConnectionMode.SUNMI_Printer.toString())) push(Command.BUZZER);
        cut();

    }

    /**
     * The centred, large, reversed reprint banner is written before print runs, so it comes ahead
     * of the ticket. print is given a count of 1, so only one copy comes out.
     */
    public void reprint(Prepare prepare) {
        alignCenter();
        bigSize();
        reverseOn();
        text("--" + ctx.getString(R.string.reprint) + "--");
        reverseOff();
        lineFeed();

        print(1, prepare);
    }

}
