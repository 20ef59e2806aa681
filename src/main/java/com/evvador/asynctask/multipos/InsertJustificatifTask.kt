/*
 * Saves justificatifs for a ticket in one of two ways: by sending an add message to a multipos
 * server over a WebSocket, or, when no multipos client is active, by inserting them into the local
 * database. Subclasses get the result through onSuccess or onError. On the server path, the saved
 * items are rebuilt from the reply and given the ticket passed to launch.
 */
package com.evvador.asynctask.multipos

import com.evvador.R
import com.evvador.dialogs.ProgressDialog
import com.evvador.multipos.MultiPosClientService
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

abstract class InsertJustificatifTask(private val progressDialog: ProgressDialog) {
    /**
     * Set to the task built by the latest multipos launch, just before that task goes to sendTask.
     */
    private var webSocketTask: WebSocketTask? = null

    /**
     * Fields that lack an Expose annotation are left out of items. With an empty list, get(0)
     * throws and the error is only logged, so the message holds just action, type and n_log.
     */
    public fun getSaveJustificatif(justificatifs: ArrayList<com.evvador.printing.model.Justificatif>): JsonObject {
        var message = JsonObject()
        try {
            message.addProperty("action", "add")
            message.addProperty("type", "justificatif")
            message.addProperty("n_log", MyApplication.getInstance().userLogManager.loggedOperatorName)
            message.addProperty("id_ticket", justificatifs.get(0).ticket.idTicket)
            message.add("items", GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(justificatifs).asJsonArray)
        } catch (e: Exception) {
            Debug.e(TAG, "Exception "+e.message)
        }
        return message
    }
    public fun launch(ctx: android.app.Activity, ticket: com.evvador.datas.NoteTicket, justificatifs: ArrayList<com.evvador.printing.model.Justificatif>) {
        Debug.d(TAG, "launch() is called")
        if  (MultiPosClientService.isMultiposClientActive(ctx)) {
            progressDialog.title = null
            progressDialog.withIcon(R.drawable.ic_multipos)
            progressDialog.show()
            var message = getSaveJustificatif(justificatifs)
            webSocketTask = object: WebSocketTask(message){
                override fun onResponseCallback(jsonObject : JsonObject?) {
                    ctx.runOnUiThread{
                        // The dialog is dismissed only while the activity still exists, but
                        // onSuccess or onError below still runs either way.
                        if(!ctx.isDestroyed){
                            if(progressDialog.isShowing){
                                progressDialog.dismiss()
                            }
                        }

                        try {
                            Debug.d(TAG, "${jsonObject.toString()}")
                            val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                            // A null reply or a missing response array throws here and ends in
                            // onError.
                            val justificatifsArray = jsonObject!!.getAsJsonArray("response")

                            var responseArray = ArrayList<com.evvador.printing.model.Justificatif>()
                            // An empty array gives the range 0..-1, so onSuccess gets an empty
                            // list.
                            for (i in 0..justificatifsArray.size()-1) {
                                val justificatif = gson.fromJson(justificatifsArray.get(i).asJsonObject.toString(), com.evvador.printing.model.Justificatif::class.java)
                                //add ticket to jusitificatif
                                justificatif.ticket = ticket
                                responseArray.add(justificatif)
                            }
                            onSuccess(responseArray)

                        }catch (e: Exception){
                            Debug.e(TAG, "Exception ${e.message}")
                            onError()
                        }
                    }
                }
            }
            MyApplication.getInstance().multiposClientservice.sendTask(ctx.applicationContext, webSocketTask)
        } else {
            // Each item is inserted locally, then onSuccess runs on the caller's thread with the
            // same list. No dialog is shown and the ticket argument is not used.
            for (just in justificatifs){
                MyApplication.getInstance().database.justificatifSignatureHelper.insert(ctx, just)
            }
            onSuccess(justificatifs)
        }
    }
    abstract fun onSuccess(justificatifs: ArrayList<com.evvador.printing.model.Justificatif>)
    abstract fun onError()

    companion object {
        private const val TAG = "InsertJustificatifTask"
    }
}
