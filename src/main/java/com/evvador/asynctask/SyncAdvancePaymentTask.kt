/*
 * Sends an advance payment to the server and, on success, stores it locally, prints it and passes
 * it to the subclass's onSuccess. execute shows the progress dialog and hands doInBackground to
 * Observable.fromCallable. doInBackground POSTs the payment's JSON, built with reverseMode, and on
 * a positive code replaces advancePayment with the server's object and stores the returned client.
 * onPostExecute then closes the dialog and either records and prints the payment or shows an error
 * toast. The advancePayment field is rewritten in doInBackground before onPostExecute reads it.
 */
package com.evvador.asynctask

import android.content.Context
import android.widget.Toast
import com.evvador.R
import com.evvador.asynctask.coroutines.Observable
import com.evvador.datas.payment.AdvancePayment
import com.evvador.dialogs.ProgressDialog
import com.evvador.http.MyHttpConnection
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import org.json.JSONObject

abstract class SyncAdvancePaymentTask(
    private val context: Context,
    private var advancePayment: AdvancePayment,
    private val reverseMode: Boolean
) {

    /**
     * Built in init so it exists before execute shows it.
     */
    private val progressDialog: ProgressDialog

    abstract fun onSuccess(advancePayment: AdvancePayment)

    init {
        Debug.d(TAG, "SyncAdvancePaymentTask is called")
        progressDialog = ProgressDialog(
            context,
            context.getString(R.string.synchronization_in_progress)
        )
    }

    fun execute() {
        Debug.d(TAG, "execute() is called")
        progressDialog.show()
        Observable.fromCallable({
            this.doInBackground()
        }, {
            this.onPostExecute(it)
        }, { throwable: Throwable ->
            Debug.e(TAG, "Throwable " + throwable.message)
            // A throwable gets the same toast as a failed sync; nothing is stored and onSuccess is
            // not called.
            progressDialog.dismiss()
            Toast.makeText(
                context.applicationContext,
                context.getString(R.string.error_synchronize),
                Toast.LENGTH_LONG
            ).show()
        })
    }

    private fun doInBackground(): JSONObject? {
        Debug.d(TAG, "doInBackground() is called")
        Debug.d(TAG, "add() is called")
        try {
            val response =
                MyHttpConnection(context).apiFulleApps(
                    context, "POST", "/advance_payments",
                    advancePayment.toJSON(context, reverseMode)
                )
            Debug.d(TAG, response.toString())
            // A code of 0 or below falls through to return null, as does any exception caught
            // below.
            if (response.getInt("code") > 0) {
                // Replaced so the local inserts, the print and onSuccess all use the version
                // returned by the server.
                advancePayment = AdvancePayment(response.getJSONObject("object"))
                MyApplication.getInstance().database.clientHelper
                    .insert(response.getJSONObject("client"))
                return response
            }
        } catch (e: Exception) {
            Debug.e(TAG, e.message)
        }
        return null
    }

    private fun onPostExecute(result: JSONObject?) {
        Debug.d(TAG, "onPostExecute() is called = $result")
        progressDialog.dismiss()
        if (result != null) {
            for (m in advancePayment.payments) {
                // Each payment's id becomes the one returned by the local insert, before the
                // advance payment itself is inserted.
                m.id = MyApplication.getInstance().database.paymentHelper.insert(context, -99, m, true)
            }
            MyApplication.getInstance().database.advancePaymentHelper.insert(context, advancePayment)
            // impression systématique de l'accompte
            MyApplication.getInstance().printService.advancePayment(advancePayment)
            onSuccess( advancePayment)

        } else {
            // Covers a non-positive server code and any exception raised during the request.
            Toast.makeText(
                context.applicationContext,
                context.getString(R.string.error_synchronize),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    companion object {
        const val TAG: String = "SyncAdvancePaymentTask"
    }

}
