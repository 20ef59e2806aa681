/*
 * Saves the ticket being edited in a TakeOrderActivity to the server and reports the outcome to a
 * subclass through onSaved or onError. execute shows a progress dialog, copies each dynamic total
 * into the ticket's stored fields, then hands doInBackground to Observable.fromCallable with
 * onPostExecute as the result callback. doInBackground serializes the ticket and POSTs it to
 * /orders in creation mode, or to /orders/<idTicket> otherwise. onPostExecute closes the dialog,
 * stores the ticket's payments locally in creation mode, then calls onSaved. Each step rechecks
 * the weakly held activity and stops if it is gone or finishing.
 */
package com.evvador.asynctask

import com.evvador.R
import com.evvador.activities.TakeOrderActivity
import com.evvador.asynctask.coroutines.Observable
import com.evvador.datas.OrderDetail
import com.evvador.dialogs.AlertView
import com.evvador.dialogs.ProgressDialog
import com.evvador.http.MyHttpConnection
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply onSaved and onError; idPointOfSale is passed into writeNEWOrderJSON when the
 * request body is built.
 */
abstract class EditOrderTask(activity: TakeOrderActivity, val idPointOfSale: Long) {

    /**
     * Held weakly so the task does not keep the activity alive; execute, doInBackground and
     * onPostExecute each re-read it.
     */
    private val activityWeakReference = WeakReference(activity)
    /**
     * Assigned only in execute and dismissed with !! in onPostExecute, so onPostExecute depends on
     * execute having run first.
     */
    private var progressDialog: ProgressDialog? = null

    fun execute() {

        val activity = activityWeakReference.get()
        // With no live activity nothing happens: no dialog, no request and no callback.
        if (activity != null && ! activity.isFinishing) {

            Debug.d(TAG, "execute() is called")
            Debug.d(TAG, activity.ticketToEdit.client.toString())
            progressDialog = ProgressDialog(activity.context, activity.getString(R.string.is_handling))
            progressDialog!!.show()


            // Done before the request is built so the ticket holds refreshed values by the time
            // doInBackground serializes it.
            activity.ticketToEdit.detailResume = activity.ticketToEdit.dynamicDetailResume
            val details = activity.ticketToEdit.details
            updateTotals(details)
            // Set only after updateTotals has refreshed every detail.
            activity.ticketToEdit.totalTTC = activity.ticketToEdit.dynamicTotalTTC

            Observable.fromCallable({
                doInBackground()
            }, {
                this.onPostExecute(it)
            }, { throwable: Throwable ->
                // fonction pour gérer les erreurs
                Debug.e(TAG, "Throwable " + throwable.message)
                // On a throwable, onPostExecute(null) closes the dialog and shows the connection
                // alert, and only then is onError called.
                this.onPostExecute(null)
                onError()
            })


        }
    }

    /**
     * Recurses through each detail's attributes, so nested options at any depth get their base
     * price, unit price and total refreshed; an empty list ends the recursion.
     */
    private fun updateTotals(details: List<OrderDetail>) {
        for (detail in details) {
            detail.setBasePrice(detail.orderable.basePrice)
            detail.unitTTC = detail.dynamicUnitTTC
            detail.setTotalTTC(detail.getDynamicTotalTTC(false))

            val attributes = detail.attributes
            updateTotals(attributes)
        }
    }

    fun doInBackground(): JSONObject? {

        val activity = activityWeakReference.get()
        if (activity != null && ! activity.isFinishing) {

            val connection = MyHttpConnection(activity)
            val order = activity.ticketToEdit.writeNEWOrderJSON(idPointOfSale)

            Debug.d(TAG, order.toString())
            // Both branches POST; creationMode only decides whether the collection path or the
            // ticket's own path is used.
            return if (activity.creationMode) {

                connection.apiFulleApps(
                    activity.context,
                    "POST",
                    "/orders",
                    order
                )

            } else {
                connection.apiFulleApps(
                    activity.context,
                    "POST",
                    "/orders/" + activity.ticketToEdit.idTicket,
                    order
                )

            }

        } else {
            return null
        }

    }

    private fun onPostExecute(result: JSONObject?) {

        val activity = activityWeakReference.get()
        if (activity != null && ! activity.isFinishing) {

            progressDialog!!.dismiss()

            if (result != null) {
                try {
                    val code = result.getInt("code")
                    // A code of 0 or below shows the retry alert without calling onError.
                    if (code > 0) {

                        if (activity.creationMode) {

                            // Each payment is linked to the new order's id taken from object.id
                            // before being stored; in edit mode payments are not stored here.
                            for (m in activity.ticketToEdit.payments) {
                                m.idOrder = result.getJSONObject("object").getLong("id")
                                MyApplication.getInstance().database.paymentHelper
                                    .insert(activity, -99, m, true)
                            }
                        }
                        onSaved(result.getJSONObject("object"))

                    } else {
                        AlertView.showError(R.string.error_retry, activity)
                    }
                } catch (e: JSONException) {
                    Debug.e(TAG, "JSONException : " + e.message)
                    AlertView.showError(R.string.error_retry, activity)
                    onError()
                }

            } else {
                // A null result shows the connection alert; onError is not called from this path.
                AlertView.showError(R.string.error_internet_ok, activity)
            }

        }

    }

    @Throws(JSONException::class)
    abstract fun onSaved(order: JSONObject)
    abstract fun onError()

    companion object {
        const val TAG = "EditOrderTask"
    }

}
