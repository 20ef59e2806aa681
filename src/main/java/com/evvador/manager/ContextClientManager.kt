/*
 * Shows a pop-up menu of actions for the client attached to a ticket and carries out the one the
 * user picks. `_contextClientMenu` builds the option list, adding two options only when their
 * conditions hold, and sets the dialog's title and subtitle from the client. The dialog sends the
 * picked id to `listItemClick`, which calls one `_launch*` method. Unlinking changes the ticket in
 * place and then runs `runnable`. Changing, editing and advance payment start activities for a
 * result, so their outcome comes back to `ctx`.
 */
package com.evvador.manager

import android.content.Intent
import android.app.Activity
import android.widget.Toast
import com.evvador.R
import com.evvador.activities.AdvancePaymentActivity
import com.evvador.activities.datas.ClientActivity
import com.evvador.activities.datas.EditClientActivity
import com.evvador.asynctask.clients.ResendSMSMyFulleTask
import com.evvador.datas.NoteTicket
import com.evvador.datas.account.MerchantAccount
import com.evvador.datas.clients.Client
import com.evvador.datas.list.ListDialogItem
import com.evvador.dialogs.MyListDialog
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.drawer_utility.MyIcons
import java.io.Serializable

/**
 * `ctx` must be an `Activity` because the same object formats strings, shows toasts and receives
 * the `startActivityForResult` replies. `runnable` is called only after a successful unlink.
 */
class ContextClientManager (
    var ctx: Activity,
    var ticketToEdit: NoteTicket,
    var runnable: Runnable) {

    /**
     * The first three options are always present, in this order: unlink, change, edit.
     */
    fun _contextClientMenu() {
        val options: ArrayList<MyListDialog.MyListOption> =
            ArrayList<MyListDialog.MyListOption>()

        options.add(
            MyListDialog.MyListOption(
                MyListDialog.MyListOption.Companion.CONTEXT_CLIENT_DESASSOCIATE,
                ctx.getString(R.string.desassociate_client),
                null,
                MyIcons.ban
            )
        )
        options.add(
            MyListDialog.MyListOption(
                MyListDialog.MyListOption.Companion.CONTEXT_CLIENT_CHANGE,
                ctx.getString(R.string.change_client),
                null,
                MyIcons.addressBook
            )
        )
        options.add(
            MyListDialog.MyListOption(
                MyListDialog.MyListOption.Companion.CONTEXT_CLIENT_EDIT,
                ctx.getString(R.string.edit_client),
                null,
                MyIcons.userEdit
            )
        )

        // Advance payment is offered only for a client with a positive id, and only when the local
        // boolean preference is set. The preference defaults to false, so a missing key hides the
        // option.
        if (ticketToEdit.getClient().getId() > 0 /* And avance sur facture*/
            && LocalPreferenceManager.getInstance(ctx).getBoolean(
                "enable_payment_-15",
                false
            )
        ) {
            options.add(
                MyListDialog.MyListOption(
                    MyListDialog.MyListOption.Companion.CONTEXT_CLIENT_ADVANCE_PAYMENT,
                    ctx.getString(R.string.client_do_advance_payment),
                    null,
                    MyIcons.moneyBill
                )
            )
        }

        // The SMS resend option needs the merchant option string and a client whose
        // `getIdClientAccount()` is exactly 0L. Its second text is shown under its label.
        if (MerchantAccount.Companion.getInstance().hasOption("FIDELITY_GESTION")
            && ticketToEdit.getClient().getIdClientAccount() == 0L
        ) {
            options.add(
                MyListDialog.MyListOption(
                    MyListDialog.MyListOption.Companion.CONTEXT_CLIENT_MYFULLE_SMS,
                    ctx.getString(R.string.resend_sms_fulle), ctx.getString(R.string.sms_must_pay),
                    MyIcons.SMS
                )
            )
        }


        // Only the `Int` overload acts. A click that arrives as a `ListDialogItem` is ignored.
        val myListDialog: MyListDialog = object : MyListDialog(ctx, options) {
            override fun onListItemClick(item: Int) {
                listItemClick(item)
            }

            override fun onListItemClick(item: ListDialogItem) {
            }
        }
        myListDialog.setTitle(ticketToEdit.getClient().toString())
        myListDialog.setSubTitle(this.subtitle)
        myListDialog.show()
    }

    /**
     * Each line is included only when its value is non-zero. For example, 12 points and a zero
     * account give the single line "<fidelity label> : 12.0". Non-zero values on both give two
     * lines separated by "\n", with the amount rounded by `Tools.roundDecimals` and followed by
     * the merchant's currency symbol.
     */
    private val subtitle: String
        /**
         * @return fidelity points and client account amount, one per line
         */
        get() {
            val textArray: MutableList<String?> = ArrayList<String?>()
            val hasTransaction: Boolean = ticketToEdit.getClient().getFidelityPoints() != 0f
            if (hasTransaction) {
                textArray.add(
                    ctx.getString(R.string.fidelity_points) + " : " + ticketToEdit.getClient()
                        .getFidelityPoints()
                )
            }
            val hasAccount: Boolean = ticketToEdit.getClient().getTotalCreditAmount() != 0f
            if (hasAccount) {
                textArray.add(
                    ctx.getString(R.string.client_account) + " : " + Tools.roundDecimals(
                        ctx,
                        ticketToEdit.getClient().getTotalCreditAmount()
                    ) + MerchantAccount.Companion.getInstance()
                        .currency.symbol
                )
            }

            return Tools.implode("\n", textArray)
        }

    /**
     * Matches the clicked id against the option constants. An id that matches none does nothing.
     */
    protected fun listItemClick(item: Int) {
        if (item == MyListDialog.MyListOption.Companion.CONTEXT_CLIENT_DESASSOCIATE) {
            _launchUnlinkClient(runnable)
        } else if (item == MyListDialog.MyListOption.Companion.CONTEXT_CLIENT_CHANGE) {
            _launchChooseClient()
        } else if (item == MyListDialog.MyListOption.Companion.CONTEXT_CLIENT_EDIT) {
            _launchEditClient()
        } else if (item == MyListDialog.MyListOption.Companion.CONTEXT_CLIENT_ADVANCE_PAYMENT) {
            _launchAdvancePayment()
        } else if (item == MyListDialog.MyListOption.Companion.CONTEXT_CLIENT_MYFULLE_SMS) {
            _launchSMSMyFulle()
        }
    }

    private fun _launchSMSMyFulle() {
        ResendSMSMyFulleTask(ctx, ticketToEdit.getClient().getId()).execute()
    }

    /**
     * Unlinking is refused with a toast while the ticket holds a client account or client credit
     * payment, because those payments depend on the client.
     */
    private fun _launchUnlinkClient(runnable: Runnable) {
        if (!ticketToEdit.getPayments().hasClientAccountPayment()
            && !ticketToEdit.getPayments().hasClientCreditPayment()
        ) {
            ticketToEdit.setClient(ctx, null, true)
            try {
                // Exceptions from the caller's callback are caught and logged, so they do not
                // escape the dialog's click handling after the client has already been removed.
                runnable.run()
            } catch (e: Exception) {
                Debug.e(TAG, "Exception = " + e.message)
            }
        } else {
            Toast.makeText(ctx, R.string.impossible_operation, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This has the same payment guard as unlinking, so the client cannot be swapped under account
     * or credit payments.
     */
    private fun _launchChooseClient() {
        if (!ticketToEdit.getPayments().hasClientAccountPayment()
            && !ticketToEdit.getPayments().hasClientCreditPayment()
        ) {
            val intent = Intent(ctx, ClientActivity::class.java)

            intent.putExtra("PICK_CLIENT", true)
            // The cast to `Serializable` makes the id go in through the `Serializable` overload of
            // `putExtra`. `Client.UNDEFINED_ID` is sent when the ticket has no client.
            intent.putExtra(
                "CLIENT",
                (if (ticketToEdit.getClient() == null) Client.UNDEFINED_ID else ticketToEdit.getClient()
                    .getId()) as Serializable
            )
            ctx.startActivityForResult(
                intent,
                9866
            )
        } else {
            Toast.makeText(ctx, R.string.impossible_operation, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Edit and advance payment pass only the client id. Their results return to `ctx` under the
     * `RequestCodeManager` request codes.
     */
    private fun _launchEditClient() {
        val client: Intent = Intent(ctx, EditClientActivity::class.java)
        client.putExtra("TICKET_MODE", true)

        client.putExtra("CLIENT", ticketToEdit.getClient().getId())
        ctx.startActivityForResult(client, RequestCodeManager.EDIT_CLIENT_REQUEST)
    }


    private fun _launchAdvancePayment() {
        val client: Intent = Intent(ctx, AdvancePaymentActivity::class.java)

        client.putExtra("CLIENT", ticketToEdit.getClient().getId())

        ctx.startActivityForResult(client, RequestCodeManager.ACCOUNT_CLIENT_REQUEST)
    }

    companion object {
        protected var TAG: String = "ContextClientManager"
    }
}
