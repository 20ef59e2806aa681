/*
 * Obtains the running total for a ticket. It asks the multipos server over a web socket when
 * multipos client mode is active and reads the local database otherwise. launch() chooses the
 * source, getCumul() builds the request body, and results arrive through onSuccess or onError.
 */
package com.evvador.asynctask.multipos

import android.app.Activity

import com.evvador.R
import com.evvador.dialogs.ProgressDialog
import com.evvador.multipos.MultiPosClientService
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.gson.JsonObject

abstract class GetCumulJustificatifTask(private var progressDialog: ProgressDialog) {

    companion object {
        private const val TAG = "GetCumulJustificatifTask"
    }

    /**
     * Builds a "get" request of type "justificatif_cumul", tagged with the logged operator name
     * and the ticket reference.
     */
    fun getCumul(rTicket: String) : JsonObject {
        val jsonObject = JsonObject()
        try {
            jsonObject.addProperty("action", "get")
            jsonObject.addProperty("type", "justificatif_cumul")
            jsonObject.addProperty("n_log", MyApplication.getInstance().userLogManager.loggedOperatorName)
            jsonObject.addProperty("r_ticket", rTicket)
        } catch (e:Exception) {
            Debug.e(TAG, "Exception " + e.message)
        }
        return jsonObject
    }

    fun launch(ctx: Activity, rTicket: String) {
        if (MultiPosClientService.isMultiposClientActive(ctx)) {
            // The dialog from the constructor is replaced here, so this path never shows the one
            // passed in.
            progressDialog = ProgressDialog(ctx, null)
            progressDialog.withIcon(R.drawable.ic_multipos)
            progressDialog.show()
            val getCumulJustificatif = getCumul(rTicket)
            val webSocketTask: WebSocketTask = object : WebSocketTask(getCumulJustificatif) {
                override fun onResponseCallback(jsonObject: JsonObject?) {
                    // Runs on the UI thread, so the dialog dismiss and the subclass callbacks
                    // happen there.
                    ctx.runOnUiThread {
                        progressDialog.dismiss()
                        if (jsonObject != null) {
                            try {
                                Debug.d(TAG, jsonObject.toString())
                                // Expects {"response":{"amount":"12.5"}}, and the string becomes
                                // 12.5f. A missing field or a non-numeric amount goes to onError.
                                val amount = jsonObject.getAsJsonObject("response").getAsJsonPrimitive("amount").asString
                                onSuccess(amount.toFloat())
                            } catch (e: Exception) {
                                Debug.e(TAG, e.message)
                                onError()
                            }
                        } else {
                            Debug.e(TAG, "jsonObject == null")
                            onError()
                        }
                    }
                }
            }
            MyApplication.getInstance().multiposClientservice.sendTask(ctx.applicationContext, webSocketTask)
        } else {
            // The local path calls onSuccess synchronously with no dialog and never calls onError.
            onSuccess(MyApplication.getInstance().database.justificatifSignatureHelper.getCumulForTicket(rTicket))
        }
    }

    abstract fun onSuccess(cumul: Float)
    abstract fun onError()
}
