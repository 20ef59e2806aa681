/*
 * Auto-confirms a PromptDialog once the typed number has exactly `decimals` digits after its first
 * dot. It submits the dialog's own edit text and checkbox state through onOkClicked, and dismisses
 * the dialog only when that call returns true.
 */
package com.evvador.dialogs

import android.text.Editable
import android.text.TextWatcher
import com.evvador.utility.Debug

class DecimalTextWatcher(private val decimals: Int, private val dialog: PromptDialog) : TextWatcher {

    override fun afterTextChanged(s: Editable) {
        try {
            val ss = s.toString().split(".")
            // With decimals = 2, "12.5" does nothing and "12.50" submits; "12.505" never matches.
            // Text with no dot gives one part, so it never submits.
            if (ss.size > 1 && ss[1].length == decimals) {
                val result = dialog.onOkClicked(dialog.editText.text.toString(), dialog.checkBox1.isChecked)
                if (result) dialog.dismiss()
            }
        } catch (e: Exception) {
            // A failure in onOkClicked or dismiss is only logged, so the dialog stays open.
            Debug.e("MyDialog","Exception " + e.message)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
