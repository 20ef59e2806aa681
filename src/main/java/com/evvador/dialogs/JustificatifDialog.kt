/*
 * Splits what is left to justify on a ticket into one or more receipts, inserts them and prints
 * them. On construction it fetches, in the background, the amount already justified for the
 * ticket. Only on success does properInit subtract that amount from totalTTC, fill the fields,
 * wire the buttons and reach show(). print then reads the count, label and unit amount and checks
 * them against the remaining total. It builds the receipt list, with the last receipt taking the
 * remainder, and hands it to InsertJustificatifTask, which prints and closes the dialog on
 * success.
 */
package com.evvador.dialogs

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import com.evvador.R
import com.evvador.asynctask.multipos.GetCumulJustificatifTask
import com.evvador.asynctask.multipos.InsertJustificatifTask
import com.evvador.datas.NoteTicket
import com.evvador.datas.account.MerchantAccount
import com.evvador.multipos.MultiPosClientService
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.printing.model.Justificatif
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication

class JustificatifDialog(private val ctx : Activity, private val ticket: NoteTicket) : MyDialog(ctx, View.inflate(ctx, R.layout.justificatif_dialog, null)) {

    companion object {
        var TAG = "JustificatifDialog"
    }

    private val numberPickerService: NumberPicker = view.findViewById(R.id.numberPicker1)

    private val libelle : EditText = view.findViewById(R.id.editText1)
    private val amount : EditText = view.findViewById(R.id.editText2)
    private val lessBtn : Button = view.findViewById(R.id.lessBtn)
    private val moreBtn : Button = view.findViewById(R.id.moreBtn)
    private val nb : EditText = view.findViewById(R.id.numberPicker2)

    /**
     * Starts as the ticket total; properInit lowers it by the cumul, so print and the +/- buttons
     * work on the amount still to justify.
     */
    private var totalTTC = ticket.totalTTC

    init {
        // In multipos client mode the label cannot be edited, but it is still filled with the
        // saved or default label.
        if (MultiPosClientService.isMultiposClientActive(ctx)) {
            libelle.isEnabled = false
        }
        getCumulForTicket()
    }

    override fun cancel() {
        dismiss()
    }

    fun print() {
        try {
            // toInt and toFloat throw on empty or non-numeric text, which the catch at the end
            // turns into the retry error.
            val nbChosen = nb.text.toString().toInt()

            val libelleValue = libelle.text.toString().trim { it <= ' ' }
            if (libelleValue.isEmpty()) {
                AlertView.showError(R.string.error_retry, ctx)
                return
            }
            // The label is saved before the amount is checked, so properInit offers it again next
            // time even if this attempt is rejected.
            LocalPreferenceManager.getInstance(ctx)
                .putString(LocalPreferenceConstant.JUSTIFICATIF_LIBELLE, libelleValue)

            val amountTemp = amount.text.toString().toFloat()

            // Accepted when amount × count fits in the total, or when the amount is at most the
            // rounded share and the first count-1 stay below the total. Example: 10.00 over 3
            // gives 3.33 and 9.99 ≤ 10, so it passes the first test. 10.01 over 3 gives 3.34 and
            // 10.02 > 10.01, so it fails the first test but passes the second because 6.68 <
            // 10.01.
            if (amountTemp <= 0) {
                AlertView.showError(R.string.justificatif_error_1, ctx)
                return
            } else if (((amountTemp * nbChosen) <= totalTTC) ||
                (amountTemp <= Tools.round(totalTTC / nbChosen, 2) && amountTemp * (nbChosen - 1) < totalTTC)) {
                val justificatifs = ArrayList<Justificatif>()
                for (i in 0 until nbChosen) {

                    // when there is more than 1 justificatif, the last one takes the remainder
                    // to make sure rounding errors don't get accumulated.
                    var amountNewTemp = amountTemp
                    if (nbChosen > 1) {
                        if (i == nbChosen - 1) {
                            // Example: total 10.01 with 3 × 3.34 gives a last receipt of 10.01 −
                            // 6.68 = 3.33; total 10.00 with 3.33 gives 3.34.
                            amountNewTemp = totalTTC - (amountTemp * (nbChosen - 1))
                        }
                    }
                    val justificatif = Justificatif(
                        ticket, numberPickerService.value,
                        Tools.round(amountNewTemp, 2),
                        libelleValue
                    )
                    justificatifs.add(justificatif)
                }

                val message = ctx.getString(R.string.is_handling)
                val dialog = ProgressDialog(ctx, message)
                // The receipts printed are those returned to onSuccess. onError only logs, so the
                // dialog stays open for another try.
                object : InsertJustificatifTask(dialog) {
                    override fun onSuccess(justificatifs: ArrayList<Justificatif>) {
                        Debug.d("MovementActivity", "InsertNoteTask onSuccess")
                        MyApplication.getInstance().printService.justificatif(justificatifs)
                        this@JustificatifDialog.cancel()
                    }

                    override fun onError() {
                        Debug.d("MovementActivity", "InsertJustificatifTask onError")
                    }
                }.launch(ctx, ticket, justificatifs)

            } else {
                AlertView.showError(R.string.justificatif_error_1, ctx)
            }
        } catch (e: Exception) {
            AlertView.showError(R.string.error_retry, ctx)
        }
    }

    /**
     * properInit runs only from onSuccess, so a failed fetch leaves the dialog unconfigured and
     * never shown.
     */
    private fun getCumulForTicket() {

        val message = ctx.getString(R.string.is_handling)
        val dialog = ProgressDialog(ctx, message)
        object : GetCumulJustificatifTask(dialog) {
            override fun onSuccess(cumul: Float) {
                Debug.d("MovementActivity", "InsertNoteTask onSuccess")
                properInit(cumul)
            }

            override fun onError() {
                Debug.d("MovementActivity", "InsertJustificatifTask onError")
            }
        }.launch(ctx, ticket.ticketReference)

    }

    private fun properInit(cumul: Float) {
        setTitle(R.string.justificatifs)
        setSubTitle(ticket.identification + " / " + Tools.roundDecimals(ctx, ticket.totalTTC) + MerchantAccount.getInstance().currency.symbol)

        // Rounded to 2 decimals so float leftovers from the subtraction do not reach the checks.
        // If nothing remains, the error is shown and setup stops before show().
        totalTTC -= cumul
        totalTTC = Tools.round(totalTTC, 2)
        if (totalTTC <= 0) {
            AlertView.showError(R.string.justificatif_error_2, ctx)
            return
        } else {
            Debug.d(TAG, "JustificatifDialog note $totalTTC")
        }

        val infoNote = ticket.getPeopleInformation(ctx)
        // The wheel's upper bound comes from the ticket's people info, defaults to 99 and is kept
        // non-negative; the lower bound is 1.
        numberPickerService.maxValue = maxOf(infoNote?.firstIntValue ?: 99, 0)
        numberPickerService.minValue = 1
        numberPickerService.wrapSelectorWheel = false

        nb.setText("1")
        // Defaults to a single receipt covering the whole remaining amount.
        amount.setText(totalTTC.toString() + "")

        // libellé enregistré précédemment, sinon libellé par défaut
        libelle.setText(
            LocalPreferenceManager.getInstance(ctx)
                .getString(LocalPreferenceConstant.JUSTIFICATIF_LIBELLE, ctx.getString(R.string.prestations))
        )

        lessBtn.setOnClickListener {
            // un justificatif de moins, montant recalculé
            var nbChosen = nb.text.toString().toInt()
            // Count stays at least 1; at 1 a tap does nothing.
            if (nbChosen > 1) {
                nbChosen--
                nb.setText(nbChosen.toString())
                amount.setText(Tools.round(totalTTC / nbChosen, 2).toString() + "")
            }
        }

        moreBtn.setOnClickListener {
            // un justificatif de plus, montant recalculé
            var nbChosen = nb.text.toString().toInt()
            // This button stops at 30 receipts.
            if (nbChosen < 30) {
                nbChosen++
                nb.setText(nbChosen.toString())
                amount.setText(Tools.round(totalTTC / nbChosen, 2).toString() + "")
            }
        }

        setNegativeListener {
            cancel()
        }

        setPositiveListener {
            print()
        }

        // Runs print for an IME action (null event) or on key down only, so a key release does not
        // print a second time. Returning false leaves default handling in place.
        amount.setOnEditorActionListener { v, actionId, event ->
            if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                print()
            }
            false
        }

        get().window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        show()
    }

}
