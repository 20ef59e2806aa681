/*
 * Open Handler.Callback base class that subclasses extend to receive Android messages.
 */
package com.solvovex.cashspeed

import android.os.Handler
import android.os.Message

open class HandlerRequestCashSpeed : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        TODO("Not yet implemented")
    }



}
