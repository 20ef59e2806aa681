/*
 * Form for creating or editing a payment mean: its name, a list of values, a conversion rate and a
 * cash-drawer flag. The constructor fills the fields from the given payment mean, if there is one,
 * and routes both the validate button and the keyboard's done action to valid(). valid() builds a
 * new PaymentMean from the fields, keeping the existing id when editing and using -1 otherwise. It
 * then closes the form and passes the result to handleEdit, which subclasses implement.
 */
package com.evvador.dialogs.datas

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import com.evvador.R
import com.evvador.datas.payment.PaymentMean
import com.evvador.dialogs.MyDialog
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import java.util.Locale

/**
 * Dialog d'edition d'un mode de reglement
 */
abstract class PaymentMeanFormDialog(ctx: Context, paymentMean: PaymentMean?) :
    MyDialog(ctx, View.inflate(ctx, R.layout.payment_mean_dialog, null)) {
    protected var dialog: AlertDialog? = null

    /**
     * mode de paiement lié à ce
     * formulaire
     */
    protected var paymentMean = paymentMean

    /**
     * variable d'etat permettant de gerer les actions à faire lors du clique sur valider
     */
    protected var isEditing = false

    protected var name: EditText
    protected var valuesEditText: EditText
    protected var conversionEditText: EditText
    protected var check: CheckBox
    /**
     * Payment mean formulaire Constructor
     *
     * @param ctx
     * @param paymentMean the payment mean to edit (or null in case of new payment mean form)
     */
    init {
        // isEditing is fixed here, and valid() then reads this.paymentMean!!.id, so paymentMean
        // must stay non-null while editing.
        if (paymentMean != null) {
            isEditing = true
        }

        name = view.findViewById(R.id.editText1)
        valuesEditText = view.findViewById(R.id.valuesEditText)
        conversionEditText = view.findViewById(R.id.conversionEditText)
        check = view.findViewById(R.id.checkBox1)

        setNegativeListener { this.dismiss() }
        this.setPositiveListener(View.OnClickListener { valid() })

        // validation depuis le clavier
        valuesEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog?.dismiss()  // close window
                valid()
                // Returning true consumes the done action; any other action is left to the default
                // handling.
                true
            } else false
        }
    }

    /**
     * This block runs after the first init, so the views are already bound when they are filled.
     */
    init {
        if (this.paymentMean != null) {
            conversionEditText.setText(this.paymentMean!!.conversion.toString() + "")
            name.setText(this.paymentMean!!.name)
            valuesEditText.setText(Tools.implodeFloat(";", this.paymentMean!!.values))
            check.isChecked = this.paymentMean!!.canTriggerCashDrawer()
        }
    }

    /**
     * Action de valider
     */
    fun valid() {
        // Any exception is only logged. If it is thrown before the dismiss call, the form stays
        // open.
        try {
            val temp = name.text.toString()
            var len = temp.length - 1
            var st = 0
            var count = 0
            // Strips leading, then trailing characters whose code is at most a space. For "  cb ",
            // st moves 0→2 and len moves 4→3, giving subSequence(2,4) = "cb". An empty or
            // all-blank name ends with st = len+1, which gives an empty string.
            while (st <= len) {
                val first = if (count == 0) st else len
                val isWhiteSpace = temp.get(first).code <= ' '.code
                if (count == 0) {
                    if (isWhiteSpace) {
                        st++
                    } else {
                        count = 1
                    }
                } else {
                    if (!isWhiteSpace) {
                        break
                    }
                    len--
                }
            }
            var name = temp.subSequence(st, len + 1).toString()
            // The name is uppercased using the device's default locale.
            name = name.uppercase(Locale.getDefault())
            var editedPayment: PaymentMean?

            if (isEditing) { // we edit a payment mean only
                editedPayment = PaymentMean(this.paymentMean!!.id, name)
            } else {
                // A new payment mean gets id -1.
                editedPayment = PaymentMean(-1, name)
            }
            editedPayment.values = Tools.explodeFloat(valuesEditText.text.toString())
            try {
                // An empty or non-numeric entry throws here; the error is logged, and conversion
                // keeps whatever value the new PaymentMean starts with.
                editedPayment.conversion = java.lang.Float.parseFloat(conversionEditText.text.toString())
            } catch (ex: NumberFormatException) {
                Debug.e(TAG, "NumberFormatException " + ex.message)
            }

            editedPayment.setTriggerCashDrawer(check.isChecked)

            // The form is closed before handleEdit runs.
            this.dismiss()

            handleEdit(editedPayment)
        } catch (e: Exception) {
            Debug.e(TAG, "Exception " + e.message)
        }
    }

    abstract fun handleEdit(pm: PaymentMean)
}
