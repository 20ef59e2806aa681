/*
 * A quantity picker combining less and more buttons with a text field. Every change goes through
 * setValue, which keeps the value between 1 and 99, capped further by maxQty when positive, and
 * returns false without changing anything when out of range; the listeners fire only on an
 * accepted change. Tapping the field opens a numeric prompt, and disabled blocks all three inputs.
 */
package com.evvador.utility

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.evvador.R
import com.evvador.dialogs.PromptDialog
import com.google.android.material.button.MaterialButton

class NumberPickerView : LinearLayout {
    /**
     * Zero or negative means no cap beyond 99; starts at -1.
     */
    private var maxQty: Int
    private var onMoreClickListener: OnClickListener? = null
    private var onLessClickListener: OnClickListener? = null
    private val editText: EditText

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.view_number_picker, this)
        val lessBtn = findViewById<MaterialButton>(R.id.lessBtn)
        val moreBtn = findViewById<MaterialButton>(R.id.moreBtn)
        editText = findViewById(R.id.numberPicker2)
        // Starts at 1, the lowest value setValue accepts, so getValue can parse the text from the
        // start.
        editText.setText("1")

        maxQty = -1


        moreBtn.setOnClickListener(OnClickListener {
            if (disabled) return@OnClickListener
            // At the limit the step is rejected: at 99, setValue(100) returns false and no
            // listener fires.
            if (setValue(editText.text.toString().toInt() + 1)) {
                if (onMoreClickListener != null) {
                    onMoreClickListener!!.onClick(null)
                }
            }
        })
        lessBtn.setOnClickListener(OnClickListener {
            if (disabled) return@OnClickListener
            if (setValue(editText.text.toString().toInt() - 1)) {
                if (onLessClickListener != null) {
                    onLessClickListener!!.onClick(null)
                }
            }
        })
        editText.setOnClickListener(OnClickListener {
            if (disabled) return@OnClickListener

            object : PromptDialog(context, R.string.quantity, "", InputType.TYPE_CLASS_NUMBER, 0) {
                override fun onOkClicked(input: String, checked: Boolean): Boolean {
                    try {
                        // An accepted typed value fires the more listener, whether the number went
                        // up or down.
                        if (setValue(input.toInt())) {
                            if (onMoreClickListener != null) {
                                onMoreClickListener!!.onClick(null)
                            }
                        }
                    } catch (ex: NumberFormatException) {
                        // Non-numeric input leaves the value unchanged and shows a toast.
                        Toast.makeText(context.applicationContext, R.string.error_entry, Toast.LENGTH_SHORT).show()
                    }
                    return true
                }
            }.show()
        })

    }

    var disabled = false

    fun getValue(): Int {
        return editText.text.toString().toInt()
    }

    /**
     * Changing the cap does not adjust the value already shown.
     */
    fun setMaxQty(max: Int) {
        maxQty = max
    }

    fun setValue(value: Int): Boolean {
        // Example: with maxQty 5, setValue(6) fails; with maxQty -1, values up to 99 pass.
        if (maxQty > 0)
            if (value > maxQty) return false
        if (value > 99) return false
        if (value < 1) return false
        editText.setText(value.toString())
        return true
    }

    fun setOnLessClickListener(onLessClickListener: OnClickListener?) {
        this.onLessClickListener = onLessClickListener
    }

    fun setOnMoreClickListener(onMoreClickListener: OnClickListener?) {
        this.onMoreClickListener = onMoreClickListener
    }

    companion object {
        const val TAG = "NumberPickerView"
    }
}
