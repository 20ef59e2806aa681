/*
 * Creates a ConnectionPrinter for the given context when constructed and logs an initialization
 * message.
 */
package com.solralio

import android.content.Context
import android.util.Log
import com.solralio.printing.ConnectionPrinter

class ManagerSolralio(val ctx: Context) {

    private val TAG = "ManagerSolralio"
    private val printer = ConnectionPrinter(ctx)

    init {
        Log.i(TAG, "In psdkInit")
    }
}
