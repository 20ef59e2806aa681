/*
 * Abstract holder of three private state fields: a nullable WebSocketTask, an unlockNote flag and
 * a nullable ProgressDialog.
 */
package com.galvivan.asynctask

import com.evvador.asynctask.multipos.WebSocketTask
import com.evvador.dialogs.ProgressDialog

abstract class InsertTransferHotelTask {
    private var webSocketTask: WebSocketTask? = null
    private var unlockNote: Boolean = false
    private var progressDialog: ProgressDialog? = null
}
