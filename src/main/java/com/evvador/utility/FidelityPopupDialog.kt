/*
 * A two-field text prompt whose OK button hands both entered strings to a listener through
 * Observable.fromCallable.
 */
package com.evvador.utility

import android.text.InputType

import com.evvador.activities.MyAppCompatActivity
import com.evvador.asynctask.coroutines.Observable
import com.evvador.dialogs.PromptDoubleDialog

class FidelityPopupDialog(private val listener: FidelityPopupClickListener,
                           ctx: MyAppCompatActivity,
                           titre: String,
                           message: String,
                           okBTN: String,
                           cancelBTN:
                           String,
                           default_value: String) : PromptDoubleDialog(ctx, titre, message, okBTN, cancelBTN, default_value, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT)  {

    override fun onOkClicked(input: String?, input2: String?): Boolean {
        // ok(listener, input, input2) runs here to build the argument, and success and error are
        // built from the same listener.
        Observable.fromCallable(ok(listener, input, input2), success(listener), error(listener))
        return true
    }
}
