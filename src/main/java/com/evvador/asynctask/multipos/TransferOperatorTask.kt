/*
 * Moves notes from one operator to another, either through a multipos server request or directly
 * in the local shared-note table. launch stores the operators and note in fields before
 * getTransferOperator reads them, then picks the path by whether the multipos client is active.
 * Subclasses learn the result through onSuccess or onError.
 */
package com.evvador.asynctask.multipos

import com.evvador.datas.NoteTicket
import com.evvador.dialogs.ProgressDialog
import com.evvador.multipos.MultiPosClientService
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.gson.JsonObject

abstract class TransferOperatorTask(private val progressDialog: ProgressDialog?) {

    private var oldUserLog: com.evvador.datas.logs.UserLog? = null
    private var newUserLog: com.evvador.datas.logs.UserLog? = null
    private var noteTicket: com.evvador.datas.NoteTicket? = null

    /**
     * Reads the fields set by launch. If an operator is null, the error is only logged and the
     * message lacks the keys after it.
     */
    private fun getTransferOperator(): JsonObject {
        var message = JsonObject()
        try {
            message.addProperty("action", "transfer")
            message.addProperty("type", "operator")
            message.addProperty("old_operator", oldUserLog!!.id)
            message.addProperty("new_operator", newUserLog!!.id)
            // Sends -1 when there is no note or its idNote is null.
            message.addProperty("id_note", noteTicket?.idNote?.let{ it } ?: -1L )
        } catch (e: Exception) {
            Debug.e(TAG, "Exception "+e.message)
        }
        return message
    }
    public fun launch(ctx: android.app.Activity, oldUserLog: com.evvador.datas.logs.UserLog, newUserLog: com.evvador.datas.logs.UserLog, noteTicket: com.evvador.datas.NoteTicket?) {
        Debug.d(TAG, "launch() is called")
        this.noteTicket = noteTicket
        this.oldUserLog = oldUserLog
        this.newUserLog = newUserLog
        if  (MultiPosClientService.isMultiposClientActive(ctx)) {
            var message = getTransferOperator()
            val task = object: WebSocketTask(message){
                override fun onResponseCallback(jsonObject : JsonObject?) {
                    try {
                        Debug.d(TAG, "jsonObject ${jsonObject}")
                        // Read here, inside the try, so a missing reply or field leads to onError.
                        val response = jsonObject!!.getAsJsonObject("response")
                        val code = response.get("code").asInt
                        // Both outcomes are delivered on the UI thread.
                        ctx.runOnUiThread {
                            // Only a positive code counts as success. Zero or a negative value
                            // leads to onError.
                            if (code > 0) {
                                onSuccess()
                            } else {
                                onError()
                            }
                        }
                    } catch (e: Exception) {
                        Debug.e(TAG, "Exception ${e.message}")
                        ctx.runOnUiThread {
                            onError()
                        }
                    }
                }
            }
            MyApplication.getInstance().multiposClientservice.sendTask(ctx.applicationContext, task)
        } else {
            // A note whose level is above PAYABLE is refused: onError runs on the caller's thread
            // and nothing is updated.
            if(noteTicket != null){
                if(noteTicket!!.level > NoteTicket.PAYABLE){
                    onError()
                    return
                }
            }
            val database = MyApplication.getInstance().database.sharedNoteHelper
            // Uses the same -1 as the server message when no note is given.
            database.updateOperator(oldUserLog.id, newUserLog.id, noteTicket?.idNote ?: -1L)
            // When this device also runs the multipos server service, dispatch_all_notes is called
            // after the local update.
            if (MyApplication.getInstance().multiposServerService != null) {
                MyApplication.getInstance().multiposServerService.dispatch_all_notes()
            }
            // Reached only after the update, and runs on the caller's thread.
            onSuccess()
        }
    }
    abstract fun onSuccess()
    abstract fun onError()

    companion object {
        private const val TAG = "TransferOperatorTask"
    }
}
