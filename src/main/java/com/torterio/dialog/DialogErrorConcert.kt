/*
 * Shows a non-cancelable error dialog with a message and two buttons. Its dialog frame comes from
 * MyDialogFragment. "Back" dismisses the dialog and reports onCancel, and "manual mode" dismisses
 * it and reports onValid, both through the caller's CallbackDialogErrorConcert.
 */
package com.torterio.dialog

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.evvador.R
import com.evvador.dialogs.MyDialogFragment

/**
 * Build instances with newInstance, which also puts the layout and gravity arguments that this
 * fragment is shown with.
 */
// The defaults let the system re-create the dialog; without a callback it closes.
class DialogErrorConcert(val contextActivity: Activity? = null, val typeError: Int = 0, val msg: String = "", val callback: CallbackDialogErrorConcert? = null) : MyDialogFragment() {

    private val TAG = "DialogError"

    private var cancel: Button? = null
    private var valid: Button? = null
    private lateinit var textError: TextView

    /**
     * Hides the positive button and wires the negative button to cancel and the neutral button to
     * valid.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        setTitle(R.string.concert_protocol)

        setPositiveVisibility(View.GONE)

        setNegativeVisibility(View.VISIBLE)
        setNegativeButton(R.string.back)
        setNegativeListener(::cancel)

        setNeutralVisibility(View.VISIBLE)
        setNeutralButton(R.string.manual_mode)
        setNeutralListener(::valid)

        return view!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An instance built through the default constructor has no callback; it closes at once,
        // before any view setup.
        if (callback == null) {
            dismiss()
            return
        }

        // The back key and outside taps cannot close the dialog, so it ends only through the two
        // buttons.
        isCancelable = false

        textError = view.findViewById(R.id.text_error)
        textError.text = msg
    }

    private fun valid(v: View) {
        // The dialog is dismissed before the callback runs, so it is already gone when onValid
        // starts.
        dismiss()

        callback?.onValid()
    }

    private fun cancel(v: View) {
        dismiss()

        callback?.onCancel()
    }

    companion object {

        /**
         * Pairs the constructor with the layout and gravity arguments; the dialog is placed at the
         * top of the screen.
         */
        fun newInstance(
            context: Activity,
            typeError: Int,
            msg : String,
            callback: CallbackDialogErrorConcert
        ) : DialogErrorConcert {
            val dialog = DialogErrorConcert(context, typeError, msg, callback)
            val args = Bundle()
            args.putInt("layout", R.layout.dialog_concert_error)
            args.putInt("gravity", Gravity.TOP)
            dialog.arguments = args
            return dialog
        }

        /**
         * Receives exactly one of the two calls for each dialog that reaches onViewCreated with a
         * callback.
         */
        interface CallbackDialogErrorConcert {
            fun onValid()
            fun onCancel()
        }

    }
}
