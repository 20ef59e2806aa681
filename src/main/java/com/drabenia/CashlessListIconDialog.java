/*
 * Builds and immediately shows a context menu of actions for one cashless client, with the options
 * chosen from the client's archive flag, phone number, credit and account id. The constructor
 * fills an option list, wraps it in an anonymous list dialog and shows it. A click is routed
 * either to one of the abstract hooks a subclass implements or, for removal and SMS resend,
 * handled here by starting a background task. The hooks run only from the click handler, never
 * during construction, and their boolean results are not read here.
 */
package com.drabenia;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.asynctask.clients.DeleteClientTask;
import com.evvador.asynctask.clients.ResendSMSMyFulleTask;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Client;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.tools.Tools;
import com.evvador.utility.drawer_utility.MyIcons;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.materialdrawer.iconics.IconicsImageHolder;

import java.util.ArrayList;

public abstract class CashlessListIconDialog {

    abstract public boolean onNewNote();
    abstract public boolean onAdvancePayment();
    abstract public boolean onModifyNumber();
    abstract public boolean onAddNumber();
    abstract public boolean onEditClient();
    abstract public boolean onBlockCard();
    abstract public boolean onDeblockCard();

    public CashlessListIconDialog(MyAppCompatActivity context, Client client) {

        // The amount is whatever roundDecimals returns followed by the merchant currency symbol,
        // so "12.50" and "€" give "12.50€", shown in parentheses on the advance-payment option.
        String totalCredit = Tools.roundDecimals(context, client.getTotalCreditAmount())
                + MerchantAccount.Companion.getInstance().currency.getSymbol();

        ArrayList<MyListDialog.MyListOption> itemsDialog = new ArrayList<>();

        // An archive value of 0 gets the full menu; any other value gets only the deblock option,
        // so archived clients cannot open a note or be removed from this menu.
        if (client.getArchive() == 0) {

            itemsDialog.add(new MyListDialog.MyListOption(ListDialogItem.CASHLESS_NEW_NOTE, context.getString(R.string.new_note), "", new IconicsImageHolder(FontAwesome.Icon.faw_shopping_basket)));
            itemsDialog.add(new MyListDialog.MyListOption(ListDialogItem.CASHLESS_ADVANCE_PAYMENT, context.getString(R.string.client_do_advance_payment) + " (" + totalCredit + ")", "", new IconicsImageHolder(FontAwesome.Icon.faw_money_bill)));

            // A null or empty mobile number offers "add number" instead of "modify number", so
            // exactly one of the two options appears.
            if (client.getMobile() != null && !client.getMobile().isEmpty())
                itemsDialog.add(new MyListDialog.MyListOption(ListDialogItem.CASHLESS_MODIFY_NUMBER, context.getString(R.string.modify_number), "", new IconicsImageHolder(FontAwesome.Icon.faw_user_edit)));
            else
                itemsDialog.add(new MyListDialog.MyListOption(ListDialogItem.CASHLESS_ADD_NUMBER, context.getString(R.string.add_number), "", new IconicsImageHolder(FontAwesome.Icon.faw_plus_square)));

            itemsDialog.add(new MyListDialog.MyListOption(ListDialogItem.CASHLESS_EDIT_CLIENT, context.getString(R.string.edit_client), "", new IconicsImageHolder(FontAwesome.Icon.faw_user_circle)));
            itemsDialog.add(new MyListDialog.MyListOption(ListDialogItem.CASHLESS_BLOCK_CLIENT, context.getString(R.string.block_card), "", new IconicsImageHolder(FontAwesome.Icon.faw_ban)));

            // Removal is offered only when the total credit is exactly zero, so a client with any
            // remaining balance, positive or negative, cannot be deleted here.
            if (client.getTotalCreditAmount() == 0) {

                itemsDialog.add(new MyListDialog.MyListOption(ListDialogItem.CASHLESS_REMOVE_CLIENT, context.getString(R.string.remove_client), "", MyIcons.Companion.getTrash()));
            }

            // The SMS resend option appears only for clients whose account id is 0.
            if (client.getIdClientAccount() == 0) {

                itemsDialog.add(new MyListDialog.MyListOption(ListDialogItem.CASHLESS_RESEND_SMS, context.getString(R.string.resend_sms_fulle), "", new IconicsImageHolder(FontAwesome.Icon.faw_sms)));
            }
        } else {
            itemsDialog.add(new MyListDialog.MyListOption(ListDialogItem.CASHLESS_DEBLOCK_CLIENT, context.getString(R.string.deblock_card), "", new IconicsImageHolder(FontAwesome.Icon.faw_ban)));
        }

        // The option list is built before the dialog, so the dialog shows options in the order
        // they were added above.
        MyListDialog myListDialog = getMyListDialog(context, client, itemsDialog);
        myListDialog.setTitle(client.toString());
        myListDialog.setCanceledOnTouchOutside(true);
        myListDialog.show();
    }

    /**
     * The anonymous subclass captures context and client as final so the click handler can start
     * tasks for this client after the constructor has returned.
     */
    private MyListDialog getMyListDialog(final MyAppCompatActivity context, final Client client, ArrayList<MyListDialog.MyListOption> itemsDialog) {
        return new MyListDialog(context, itemsDialog) {
            @Override
            public void onListItemClick(ListDialogItem value) {
                // Each branch compares against one ListDialogItem constant; an item matching none
                // of them only dismisses the dialog.
                if (value.equals(ListDialogItem.CASHLESS_NEW_NOTE)) {
                    onNewNote();
                } else if (value.equals(ListDialogItem.CASHLESS_ADVANCE_PAYMENT)) {
                    onAdvancePayment();
                } else if (value.equals(ListDialogItem.CASHLESS_MODIFY_NUMBER)) {
                    onModifyNumber();
                } else if (value.equals(ListDialogItem.CASHLESS_ADD_NUMBER)) {
                    onAddNumber();
                } else if (value.equals(ListDialogItem.CASHLESS_EDIT_CLIENT)) {
                    onEditClient();
                } else if (value.equals(ListDialogItem.CASHLESS_BLOCK_CLIENT)) {
                    onBlockCard();
                } else if (value.equals(ListDialogItem.CASHLESS_DEBLOCK_CLIENT)) {
                    onDeblockCard();
                } else if (value.equals(ListDialogItem.CASHLESS_REMOVE_CLIENT)) {

                    // Deletion needs a second confirmation; the delete task starts only from
                    // onValid, and cancelling does nothing.
                    new ConfirmDialog(R.string.ok, R.string.action_cancel, context.getString(R.string.delete), context.getString(R.string.confirm_delete), context) {
                        @Override
                        public void onValid() {

                            new DeleteClientTask(context, client.getId()).execute();
                        }

                        @Override
                        public void onCancel() {

                        }
                    }.show();
                } else if (value.equals(ListDialogItem.CASHLESS_RESEND_SMS)) {

                    // Unlike removal, the SMS resend starts at once without a confirmation step.
                    new ResendSMSMyFulleTask(context, client.getId()).execute();
                }
                // The list is dismissed after every click, including removal, where the
                // confirmation dialog stays open on its own after the list closes.
                this.dismiss();
            }

            // Integer clicks are ignored; this menu uses only the ListDialogItem callback.
            @Override
            public void onListItemClick(int value) {}
        };
    }
}
