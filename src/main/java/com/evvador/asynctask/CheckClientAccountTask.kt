/*
 * Decides whether a client's account can cover an amount, then reports the outcome through three
 * abstract callbacks. execute() rejects negative sums and duplicate account payments, shows a
 * progress dialog and requests the client from the server. onPostExecute copies the fresh balances
 * into the shared client and continues into checkSold. A failed request either ends in onError
 * (strict mode) or goes straight to checkSold with the balances already held. checkSold either
 * offers a sold-out dialog or calls useCreditAmount, which spends fidelity credit first as
 * negative discount lines grouped by tax rate and passes the remainder to onSuccess.
 */
package com.evvador.asynctask

import android.content.Intent
import android.widget.Toast

import androidx.recyclerview.widget.SortedList

import com.evvador.R
import com.evvador.activities.AdvancePaymentActivity
import com.evvador.activities.MyAppCompatActivity
import com.evvador.asynctask.coroutines.Observable
import com.evvador.datas.OrderDetail
import com.evvador.datas.Orderable
import com.evvador.datas.account.MerchantAccount
import com.evvador.datas.clients.Client
import com.evvador.datas.list.ListDialogItem
import com.evvador.datas.taxes.TaxGrouping
import com.evvador.dialogs.MyListDialog
import com.evvador.dialogs.ProgressDialog
import com.evvador.http.MyHttpConnection
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.tools.Tools
import com.evvador.utility.AnalyticsManager
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.evvador.utility.PaymentArrayList
import com.evvador.utility.drawer_utility.MyIcons

import java.util.Locale
import java.util.UUID

import org.json.JSONObject
import com.evvador.manager.RequestCodeManager

/**
 * Subclasses supply onError, onSuccess and onSoldOut. The client passed in is updated in place
 * when the server answers, so callers holding it see the new balances.
 */
abstract class CheckClientAccountTask(val ctx: MyAppCompatActivity, val payments: PaymentArrayList, val client: Client, val getSum: Float, val details: List<OrderDetail>?) {
    /**
     * Created and shown in execute, then dismissed either in onPostExecute or in the failure
     * handler.
     */
    private var progressDialog: ProgressDialog? = null
    fun execute() {
        Debug.d(TAG, "execute() is called")
        // A negative sum ends the check with a toast only, so none of the three callbacks runs.
        if (getSum < 0) {
            Toast.makeText(ctx.applicationContext, R.string.impossible_operation, Toast.LENGTH_LONG).show()
            return
        }
        // Only one client account payment is allowed per payment list, and a second attempt also
        // returns without any callback.
        if (payments.hasClientAccountPayment()) {
            Toast.makeText(ctx.applicationContext, R.string.already_added_client_account, Toast.LENGTH_LONG).show()
            return
        }

        // get the check account force option
        val preferenceManager: LocalPreferenceManager = LocalPreferenceManager.getInstance(ctx)
        var mode_strict = preferenceManager.getBoolean(LocalPreferenceConstant.FORCE_CHECK_CLIENT_ACCOUNT, false)
        // The cashless option forces strict mode whatever the stored preference says.
        if (MerchantAccount.getInstance().hasCashlessOption()) {
            // the merchant uses the cashless option
            mode_strict = true
        }
        Debug.d(TAG, "modeStrict = $mode_strict")

        // synchronize client account if network is available
        val message = ctx.getString(R.string.is_handling)
        progressDialog = ProgressDialog(ctx, message)
        progressDialog?.show()
        // The first lambda produces the response handed to onPostExecute, and the third receives
        // any throwable. A failure in strict mode calls onError; otherwise checkSold runs against
        // the client's locally held balances.
        Observable.fromCallable({
            doInBackground()
        }, { result ->
            onPostExecute(result)
        }) { throwable ->
            Debug.e(TAG, "Throwable ${throwable.message}")
            progressDialog?.dismiss()
            if (mode_strict) {
                AnalyticsManager.addCustomAnalytic(ctx, "check_err_network_strict", "client_account")
                Toast.makeText(ctx.applicationContext, ctx.getString(R.string.error_synchronize), Toast.LENGTH_LONG).show()
                onError()
            } else {
                AnalyticsManager.addCustomAnalytic(ctx, "check_err_network", "client_account")
                checkSold()
            }
        }
    }

    protected fun doInBackground(): JSONObject? {
        Debug.d(TAG, "doInBackground() send is called")
        val myHttpConnection = MyHttpConnection(ctx, TIMEOUT)
        val values = JSONObject()
        // Sends a GET for this client's id with an empty JSON body, using the TIMEOUT value. A
        // null response is passed on as null, so onPostExecute skips the refresh but still runs
        // checkSold.
        val response = myHttpConnection.apiFulleApps(ctx, "GET", "/clients/" + client.id, values)
        if (response != null) {
            Debug.d(TAG, "response = $response")
            return response
        }
        return null
    }

    protected fun onPostExecute(response: JSONObject?) {
        Debug.d(TAG, "onPostExecute() is called")
        progressDialog?.dismiss()
        if (response != null) {
            // response available
            try {
                // Expects the client as element 0 of the "list" array. A missing key, an empty
                // array or a parse error is logged and leaves the previous balances untouched.
                val responseArray = response.getJSONArray("list")
                val newClient = Client(responseArray.getJSONObject(0))
                // Only these three balances are copied onto the shared client, while the whole
                // parsed client is written to the local database.
                client.creditAmount = newClient.creditAmount
                client.creditFidelityAmount = newClient.creditFidelityAmount
                client.fidelityPoints = newClient.fidelityPoints
                Debug.d(TAG, "client.creditAmount = " + client.creditAmount)
                Debug.d(TAG, "client.creditFidelityAmount = " + client.creditFidelityAmount)
                Debug.d(TAG, "client.fidelityPoints = " + client.fidelityPoints)
                MyApplication.getInstance().database.clientHelper.insert(newClient)
            } catch (e: Exception) {
                Debug.e(TAG, "Exception = ${e.message}")
            }
        }

        /** then, check if account is sold out  */
        checkSold()
    }

    /**
     * Open so subclasses can change the rule. With totalCreditAmount 20 and a group creditExcess
     * of 5, the tolerance is 25, so a sum of 25 passes and 25.01 is sold out.
     */
    open fun isSoldOut(calculatedTotal: Float): Boolean {
        return calculatedTotal > tolerance
    }

    /**
     * Credit plus the group's allowed excess, rounded to 2 decimals. A client without a group gets
     * no excess.
     */
    private val tolerance: Float
        /** tolerance for allow under payment  */
        private get() = Tools.round(client.totalCreditAmount + (if (client.group != null) client.group!!.creditExcess else 0f), 2)

    fun checkSold() {
        Debug.d(TAG, "checkSold() is called")
        Debug.d(TAG, "getSum = $getSum")
        // check the sold out if credit amount is used
        if (isSoldOut(getSum)) {
            Debug.d(TAG, "isSoldOut")
            AnalyticsManager.addCustomAnalytic(ctx, "credit_amount_soldout", "client_account")
            val myListOptions: ArrayList<MyListDialog.MyListOption> = ArrayList()
            myListOptions.add(MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_CLIENT_ADVANCE_PAYMENT, ctx.getString(R.string.client_do_advance_payment), null, MyIcons.moneyBill))
            // Partial use of the account is offered only when some credit remains.
            if (client.totalCreditAmount > 0) {
                myListOptions.add(MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_CLIENT_USE_ADVANCE_PAYMENT, String.format(ctx.getString(R.string.use_current_account_client), client.getAccountText(ctx)), null, MyIcons.gift))
            }
            val myListDialog: MyListDialog = object : MyListDialog(ctx, myListOptions) {
                override fun onListItemClick(position: Int) {
                    Debug.d("MyDialog", "onListItemClick / index = $position")
                    // The clicked position is compared with the option context constants. An
                    // advance payment opens AdvancePaymentActivity with the client id under
                    // "CLIENT", and its result returns to ctx under ACCOUNT_CLIENT_REQUEST.
                    if (position == MyListDialog.MyListOption.CONTEXT_CLIENT_ADVANCE_PAYMENT) {
                        val intent = Intent(ctx, AdvancePaymentActivity::class.java)
                        intent.putExtra("CLIENT", client.id)
                        ctx.startActivityForResult(intent, RequestCodeManager.ACCOUNT_CLIENT_REQUEST)
                    } else if (position == MyListDialog.MyListOption.CONTEXT_CLIENT_USE_ADVANCE_PAYMENT) {
                        useCreditAmount(client.totalCreditAmount)
                    }
                }

                // The item-based overload does nothing, so only position-based clicks act.
                override fun onListItemClick(item: ListDialogItem) {}
            }
            myListDialog.setTitle(ctx.getString(R.string.impossible_operation))
            myListDialog.setSubTitle(String.format(ctx.getString(R.string.error_sold_out_client), client.getAccountText(ctx)))
            myListDialog.show()
            onSoldOut()
        } else {
            // account is cool, launch onSuccess()
            useCreditAmount(getSum)
        }
    }

    /**
     * Fidelity credit is consumed first. A total of 30 with 12 of fidelity credit adds 12 of
     * discount lines and calls onSuccess(18). A total of 8 uses only 8 of that credit and calls
     * onSuccess(0).
     */
    fun useCreditAmount(calculatedTotal: Float) {
        // if fidelity amount
        val minFidelityAmount = Math.min(calculatedTotal, client.creditFidelityAmount)
        // Discount lines are added only when details exist, some fidelity credit applies and no
        // discount line with id -6 is already present, which prevents a second set on a repeated
        // check.
        if (details != null && minFidelityAmount != 0f && !hasFidelityItems()) {

            Debug.d(TAG, "details != null && minFidelityAmount != 0f && !hasFidelityItems()")

            executeFidelityByTaxes(minFidelityAmount)
        }
        onSuccess(calculatedTotal - minFidelityAmount)
    }

    /**
     * Scans the top-level details and their direct attributes for orderable id -6, the id given to
     * the discount lines built in executeFidelityByTaxes.
     */
    private fun hasFidelityItems(): Boolean {
        if (details != null) {
            for (orderDetail in details) {
                if (orderDetail.orderable.id == -6L)
                    return true
                for (orderDetailAttribute in orderDetail.attributes) {
                    if (orderDetailAttribute.orderable.id == -6L)
                        return true
                }
            }
        }
        return false
    }

    /**
     * One bucket of order details per tax grouping. Two buckets are equal when their grouping ids
     * match, whatever details they hold.
     */
    class TaxGroupingAmount(val taxGrouping: TaxGrouping, var details: ArrayList<OrderDetail>) {
        override fun equals(other: Any?): Boolean {
            return other != null && other is TaxGroupingAmount && taxGrouping.id == other.taxGrouping.id
        }

    }

    /**
     * details must be non-null. Each detail goes into the bucket of its own tax grouping; for a
     * menu (type 2), the menu is placed and then its attributes are bucketed recursively under
     * their own groupings.
     */
    fun getTaxGroupingByAmount(arrayListTaxGroupings: SortedList<TaxGroupingAmount>, details: List<OrderDetail>?) {
        for (detail in details!!) {
            val t = TaxGroupingAmount(detail.orderable.tvaCode, ArrayList<OrderDetail>())
            // A new bucket is inserted only when no existing bucket matches this grouping;
            // otherwise the detail joins the matching one.
            if (arrayListTaxGroupings.indexOf(t) == -1) {
                t.details.add(detail)
                arrayListTaxGroupings.add(t)
            } else {
                arrayListTaxGroupings.get(arrayListTaxGroupings.indexOf(t)).details.add(detail)
            }
            // type 2: menu, its attributes are grouped too
            if (detail.orderable.type == 2) {
                getTaxGroupingByAmount(arrayListTaxGroupings, detail.attributes)
            }
        }
    }

    fun executeFidelityByTaxes(minFidelityAmount: Float) {
        var tmp = minFidelityAmount
        // Buckets sort by ascending tva1 percent, so credit is spent on the lowest rate first.
        // With 12 of credit, 10 on a 5.5% line and 10 on a 20% line, 10 goes to the first and 2 to
        // the second.
        val tvaList: SortedList<TaxGroupingAmount> = SortedList<TaxGroupingAmount>(TaxGroupingAmount::class.java, object : SortedList.Callback<TaxGroupingAmount>() {
            override fun compare(o1: TaxGroupingAmount?, o2: TaxGroupingAmount?): Int {
                return if (o1!!.taxGrouping.tva1!!.percent < o2!!.taxGrouping.tva1!!.percent) {
                    -1
                } else if (o1.taxGrouping.tva1!!.percent > o2.taxGrouping.tva1!!.percent) {
                    1
                } else {
                    0 // equal
                }
            }

            // These change callbacks are empty because the list only groups and sorts data and
            // feeds no view here.
            override fun onInserted(position: Int, count: Int) {

            }

            override fun onRemoved(position: Int, count: Int) {

            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {

            }

            override fun onChanged(position: Int, count: Int) {

            }

            override fun areContentsTheSame(oldItem: TaxGroupingAmount?, newItem: TaxGroupingAmount?): Boolean {
                return oldItem!!.taxGrouping.id == newItem!!.taxGrouping.id
            }

            override fun areItemsTheSame(item1: TaxGroupingAmount?, item2: TaxGroupingAmount?): Boolean {
                return item1!!.taxGrouping.id == item2!!.taxGrouping.id
            }
        });
        // The batch groups all insertions made during the recursive grouping.
        tvaList.beginBatchedUpdates();
        getTaxGroupingByAmount(tvaList, details)
        tvaList.endBatchedUpdates();
        for (i in 0 until tvaList.size()) {
            for (detail in tvaList.get(i).details) {
                // Each line is discounted at most by its dynamic TTC total, with false passed for
                // menus. Once the credit is used up, the amount is 0 and no line is added.
                val curTaxTmp: Float = Math.min(tmp, detail.getDynamicTotalTTC(detail.orderable.type != 2))
                if (curTaxTmp != 0f) {
                    val fid_discount_name = ctx.getString(R.string.fidelity_discount).uppercase(Locale.getDefault())
                    // Id -6 marks the line for hasFidelityItems. Its price is the negative amount,
                    // and it takes the bucket's tax grouping so the discount falls under that
                    // rate.
                    val orderable = Orderable(
                            -6,
                            -99,
                            fid_discount_name,
                            fid_discount_name,
                            tvaList[i].taxGrouping,
                            -curTaxTmp,
                            0,
                            false,
                            false,
                            0,
                            "",
                            0,
                            false,
                            false)
                    val prefix = LocalPreferenceManager.getInstance(ctx).getInteger(LocalPreferenceConstant.prefix, 1)
                    val operatorID: Long = MyApplication.getInstance().getUserLogManager().loggedOperatorID
                    // Every discount line added in one run receives the same rank, the detail
                    // count plus one.
                    val rang: Int = details!!.size + 1
                    val originTicket = "In"
                    val uuid: String = UUID.randomUUID().toString()
                    val orderDetailAttribute = OrderDetail(-99L, prefix, operatorID, rang, Tools.now(), orderable, 1, 0F, originTicket, uuid)
                    // The discount is attached as an attribute of the line it reduces, where
                    // hasFidelityItems finds it on later checks.
                    detail.addAttribute(orderDetailAttribute)
                }
                // After every line is visited, the added discounts total the lesser of
                // minFidelityAmount and the summed line totals.
                tmp -= curTaxTmp
            }
        }
    }

    /**
     * Reached only in strict mode, after the server request fails.
     */
    abstract fun onError()
    /**
     * Receives the amount left to charge to the account after fidelity credit.
     */
    abstract fun onSuccess(calculatedTotal: Float)
    /**
     * Called as soon as the sold-out dialog is shown.
     */
    abstract fun onSoldOut()

    companion object {
        private const val TAG = "CheckClientAccountTask"
        private const val TIMEOUT = 3
    }
}
