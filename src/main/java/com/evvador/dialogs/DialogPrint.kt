/*
 * Shows a text in a dialog and, when the positive button is pressed, closes and hands that text to
 * the application's print service as a receipt. getInstance stores the text together with the
 * layout and button label resource ids in the arguments, and onViewCreated fills the text view and
 * wires the buttons.
 */
package com.evvador.dialogs

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.evvador.R
import com.evvador.utility.MyApplication

class DialogPrint : MyDialogFragment() {
    private val TAG = "DialogPrint"
    // Read from the arguments, so a dialog the system re-creates keeps its text.
    val textToPrint: String get() = requireArguments().getString("text", "")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val text = view.findViewById<TextView>(R.id.text)
        text.text = textToPrint
        setTitle(R.string.dialog_to_print)
        setNegativeVisibility(View.VISIBLE)
        setNegativeListener { dismiss() }
        setNeutralVisibility(View.GONE)
        // The dialog is dismissed first and onPrint then reads the text again from the arguments,
        // which the dismissal leaves in place.
        positiveButton.setOnClickListener {
            dismiss()
            onPrint(it)
        }
    }

    private fun onPrint(view: View) {
        MyApplication.getInstance().printService.launchCBReceipt(textToPrint)
    }

    companion object {
        /**
         * Create the dialog through this factory rather than the constructor, because textToPrint
         * requires arguments to be set.
         */
        fun getInstance(textToPrint: String): DialogPrint {
            val dialogPrint = DialogPrint()
            val bundle = Bundle()
            bundle.putString("text", textToPrint)
            bundle.putInt("layout", R.layout.textview_body_large)
            bundle.putInt("positive", R.string.print)
            bundle.putInt("negative", R.string.action_cancel)
            dialogPrint.setArguments(bundle)
            return dialogPrint
        }
    }
}
