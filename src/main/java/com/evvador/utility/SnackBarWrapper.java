/*
 * After a payment is saved, offers a snackbar whose Print action fetches the ticket and lets the
 * user choose how to output it. SNACKBAR_INVOICE is shared static state: other code stores a
 * ticket id in it, and showPrintTicket consumes it once and resets it. The fetched NoteTicket
 * flows from GetTicketTask to showSelection, which assembles the options allowed by receipts,
 * licence, multi-POS mode and sync state. onItemClick then dispatches the chosen option to the
 * print service, a dialog or mail.
 */
package com.evvador.utility;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.asynctask.multipos.GetTicketTask;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.country.CountrySpecification;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.datas.payment.CBReceipt;
import com.evvador.dialogs.JustificatifDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.manager.InvoiceMailManagement;
import com.evvador.manager.InvoiceManagement;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.A4Printing;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.drawer_utility.MyIcons;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class SnackBarWrapper {
    public static final String TAG = "SnackBarWrapper";
    /**
     * Id of the ticket awaiting a print offer; -99, or any value not above zero, means nothing is
     * pending.
     */
    public static long SNACKBAR_INVOICE = -99;

    /**
     * Duration presets for callers to pass to showPrintTicket, which hands them straight to
     * Snackbar.make.
     */
    public static int SNACKBAR_LONG_DURATION = 8000;
    public static int SNACKBAR_STANDARD_DURATION = 4000;


    public static void showPrintTicket(View view, Activity ctx, int duration) {
        if (view != null) {
            // A null view or no pending id leaves SNACKBAR_INVOICE untouched, so a later call with
            // a view can still show the offer.
            if (SNACKBAR_INVOICE > 0) {
                // The id is copied into a final local because the static field is reset right
                // after show, before the user can tap Print.
                final long idTicket = SNACKBAR_INVOICE;
                Snackbar snackbar = Snackbar.make(view, R.string.saved_payment, duration);
                snackbar.setAction(R.string.print, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The ticket is loaded through GetTicketTask. Success switches to the UI
                        // thread to open the option dialog, and failure shows a connection-error
                        // toast.
                        new GetTicketTask() {
                            @Override
                            public void onSuccess(NoteTicket noteTicket) {
                                ctx.runOnUiThread(() -> SnackBarWrapper.showSelection(ctx, noteTicket));
                            }

                            @Override
                            public void onError() {
                                Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.error_multipos_connect), Toast.LENGTH_SHORT).show();
                            }
                        }.launch(ctx, idTicket);
                    }
                });

                snackbar.getView().setOnClickListener(v -> snackbar.dismiss());
                // Click on the snackbar => dismiss

                snackbar.show();

                /**
                 * Reset the id
                 */
                SNACKBAR_INVOICE = -99;
            }
        }
    }

    /**
     * @param noteTicket noteTicket to print
     */
    private static void showSelection(final Activity ctx, final NoteTicket noteTicket) {

        // The ticket and justificatif options are added first and unconditionally, so array always
        // holds at least two entries.
        ArrayList<MyListDialog.MyListOption> array = new ArrayList<>();
        array.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_TICKET, ctx.getString(R.string.ticket), null, MyIcons.Companion.getPrint()));
        array.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_JUSTIFICATIF, ctx.getString(R.string.justificatif), null, MyIcons.Companion.getPrint()));

        // Card receipts are looked up only for tickets with a positive note id.
        if (noteTicket.getIdNote() > 0) {
            // verify if ticket have CB receipt
            ArrayList<CBReceipt> rcts = MyApplication.getInstance().getDatabase().cbReceiptHelper.get(noteTicket.getIdNote());
            if (!rcts.isEmpty()) {
                // The flags keep each receipt option to a single entry: with three receipts that
                // all hold customer data, the customer option is still added once.
                boolean doAddCustomerButton = false;
                boolean doAddMerchantButton = false;
                for (CBReceipt r : rcts) {
                    if (! r.getDataCustomer().isEmpty() && !doAddCustomerButton) {
                        doAddCustomerButton = true;

                        // Add the item CUST RECEIPT
                        array.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_CB_RECEIPT, ctx.getString(R.string.cb_customer_receipt), null, MyIcons.Companion.getPrint()));
                    }
                    if (!r.getDataMerchant().isEmpty() && !doAddMerchantButton) {
                        doAddMerchantButton = true;

                        // Add the item MERCHANT RECEIPT
                        array.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_CB_MERCHANT, ctx.getString(R.string.cb_merchant_receipt), null, MyIcons.Companion.getPrint()));
                    }
                }
            }
        }

        // Gift-ticket and invoice options appear only when this device is not acting as a
        // multi-POS client. The gift option shows the stored gift title as its subtitle, and the
        // invoice option also needs a client on the ticket and country support.
        if (!MultiPosClientService.isMultiposClientActive(ctx)) {
            array.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_NO_PRICE, ctx.getString(R.string.ticket_no_price), LocalPreferenceManager.getInstance(ctx).getTicketGiftTitle(), MyIcons.Companion.getPrint()));

            if (noteTicket.getClient() != null && CountrySpecification.canInvoice()) {
                array.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_INVOICE, ctx.getString(R.string.invoice), null, MyIcons.Companion.getPrint()));
            }

        }
        // A4 printing is offered only when the cloud id is greater than 1.
        if (noteTicket.getCloudId() > 1) {
            array.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_A4, ctx.getString(R.string.print_a4), null, MyIcons.Companion.getPrint()));
        }

        // Mail sending is offered only for tickets at the SYNCHRONIZED level.
        if (noteTicket.getLevel() == NoteTicket.SYNCHRONIZED) {
            array.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_SEND_MAIL, ctx.getString(R.string.send_by_mail), "", MyIcons.Companion.getEnvelope()));
        }

        // print ticket
        if (array.size() > 1) {
            // Only the ListDialogItem callback acts; the int-id callback is left empty.
            MyListDialog listDialog = new MyListDialog(ctx, array) {
                @Override
                public void onListItemClick(ListDialogItem idItem) {
                    SnackBarWrapper.onItemClick(ctx, noteTicket, idItem);
                }

                @Override
                public void onListItemClick(int id) {

                }
            };
            listDialog.show();
        } else {
            onItemClick(ctx, noteTicket, array.get(0).idItem);
        }
    }

    private static void onItemClick(Activity ctx, NoteTicket noteTicket, ListDialogItem idItem) {
        // Each branch handles one of the ListDialogItem values that showSelection can add.
        if (idItem.equals(ListDialogItem.HISTORY_PRINT_TICKET)) {
            MyApplication.getInstance().getPrintService().noteOrTicket(noteTicket);
        } else if (idItem.equals(ListDialogItem.HISTORY_PRINT_CB_RECEIPT)) {
            // verify if ticket have CB receipt
            ArrayList<CBReceipt> rcts = MyApplication.getInstance().getDatabase().cbReceiptHelper.get(noteTicket.getIdNote());
            // Receipts are reloaded at click time, and every receipt with non-empty customer data
            // is printed, so several receipts produce several prints.
            if (!rcts.isEmpty()) {
                for (CBReceipt r : rcts)
                    if (r.getDataCustomer() != null && !r.getDataCustomer().isEmpty())
                        MyApplication.getInstance().getPrintService().launchCBReceipt(r.getDataCustomer());
            }
        } else if (idItem.equals(ListDialogItem.HISTORY_PRINT_CB_MERCHANT)) {
            // verify if ticket have CB receipt
            ArrayList<CBReceipt> rcts = MyApplication.getInstance().getDatabase().cbReceiptHelper.get(noteTicket.getIdNote());
            // Same as the customer branch, but prints the merchant copy of each receipt.
            if (!rcts.isEmpty()) {
                for (CBReceipt r : rcts)
                    if (r.getDataMerchant() != null && !r.getDataMerchant().isEmpty())
                        MyApplication.getInstance().getPrintService().launchCBReceipt(r.getDataMerchant());
            }
        } else if (idItem.equals(ListDialogItem.HISTORY_PRINT_NO_PRICE)) {
            // CHECK LICENCE
            if (LicenceManager.hasTicketNoPriceMangement(ctx)) {
                // The prompt is prefilled with the saved gift title. A non-empty entry is stored
                // as the new title before the priceless ticket prints, while empty input returns
                // false and neither saves nor prints.
                new PromptDialog(ctx, R.string.ticket_no_price, LocalPreferenceManager.getInstance(ctx).getTicketGiftTitle(), 1, 0) {
                    @Override
                    public boolean onOkClicked(String input, boolean switchState) {
                        if (!input.isEmpty()) {
                            LocalPreferenceManager.getInstance(ctx).putTicketGiftTitle(input);
                            MyApplication.getInstance().getPrintService().ticketWithoutPrice(noteTicket);
                            return true;
                        } else {
                            return false;
                        }
                    }
                }.show();
            } else
                new LicenceRestrictedDialog(ctx, R.string.restricted_ticket_no_price, true).show();
        } else if (idItem.equals(ListDialogItem.HISTORY_PRINT_INVOICE)) {
            // no client information yet => create the invoice
            if (noteTicket.getNoteClientInformation() == null) {
                // Without client information the invoice is first created through
                // InvoiceManagement. Its onSuccess is empty, so nothing prints in this branch.
                new InvoiceManagement(ctx, noteTicket) {
                    @Override
                    public void onSuccess() {
                    }
                }.preCreateInvoice();
            } else {
                // check if printer is configured, print invoice
                if (MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Ticket)) {
                    // Reached only when a ticket-type printer is configured; without one, choosing
                    // the invoice does nothing.
                    MyApplication.getInstance().getPrintService().invoice(noteTicket);
                }
            }
        } else if (idItem.equals(ListDialogItem.HISTORY_PRINT_JUSTIFICATIF)) {
            new JustificatifDialog(ctx, noteTicket);
        } else if (idItem.equals(ListDialogItem.HISTORY_PRINT_A4)) {
            // A4 printing works from the cloud id, which showSelection required to be above 1.
            new A4Printing(ctx, noteTicket.getCloudId()).doWebViewPrint();
        } else if (idItem.equals(ListDialogItem.MENU_ACTION_SEND_MAIL)) {
            // Mail sending is gated by licence; without it a restriction dialog is shown instead.
            if (LicenceManager.hasMailTicketsAccess(ctx))
                new InvoiceMailManagement(ctx).sendMail(noteTicket);
            else
                new LicenceRestrictedDialog(ctx, R.string.restricted_send_mail, true).show();
        }
    }

}
