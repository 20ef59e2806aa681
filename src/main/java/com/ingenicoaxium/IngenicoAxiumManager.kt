/*
 * Runs card sales and refunds on the Ingenico Axium payment service through one shared
 * PaymentServiceClient. connect binds that client and disconnect unbinds it. transaction refuses
 * to start unless the client is bound, shows a blocking progress dialog, and then sends the
 * request. The transaction listener turns the terminal's result into a call to the RunnableArg:
 * success, cancelled or failed. On approval, the listener also stores the card receipt and builds
 * a Movement.
 */
package com.ingenicoaxium

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.evvador.R
import com.evvador.datas.account.MerchantAccount
import com.evvador.datas.payment.CBReceipt
import com.evvador.datas.payment.Movement
import com.evvador.dialogs.ProgressDialog
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.ingenico.axium.PaymentServiceClient
import com.velrelin.CreditCardPaymentManager
import com.velrelin.PaymentParams
import com.velrelin.PaymentResult
import com.velrelin.RunnableArg
import kotlin.math.abs
import kotlin.math.pow

/**
 * Card payments on the Ingenico Axium DX8000 through its payment service, bound by connect() when
 * Home starts and released by disconnect(). A transaction reports to its RunnableArg itself.
 */
class IngenicoAxiumManager private constructor() {

    /**
     * This is the service client's own shared instance, so binding state is shared with any other
     * user of PaymentServiceClient.
     */
    private val client: PaymentServiceClient = PaymentServiceClient.getInstance()

    /**
     * Binding is asynchronous and both callbacks only log. A transaction started before onBound
     * fails at the isBound check.
     */
    fun connect(context: Context) {
        client.bind(context, object : PaymentServiceClient.BindListener {
            override fun onBound() {
                Debug.d(TAG, "payment service bound")
            }

            override fun onUnbound() {
                Debug.d(TAG, "payment service unbound")
            }
        })
    }

    fun disconnect(activity: Activity) {
        // After this call, every transaction fails at the isBound check until connect is called
        // again.
        client.unbind()
    }

    /**
     * Sends amount plus tips (positive minor units) as a sale when the amount is above 0, as a
     * refund otherwise. An approved transaction stores and prints the terminal's receipts and
     * reports a Movement of the amount without tips (+1 a sale, -1 a refund) with its tips.
     */
    fun transaction(activity: Activity, params: PaymentParams, runnable: RunnableArg) {
        if (!client.isBound) {
            Toast.makeText(activity.applicationContext, R.string.payments_terminal_not_connected, Toast.LENGTH_LONG).show()
            runnable.failed(null)
            return
        }
        // An amount of exactly 0 is sent as a refund.
        val isPayment = params.amount > 0
        val tips = abs(params.tips)
        // The signs of amount and tips are dropped, and the transaction type alone carries the
        // direction. So a refund of -12.50 with 1.00 of tips sends the same total as the matching
        // sale.
        val total = abs(Tools.getAmountInt(params.amount)).toLong() + abs(Tools.getAmountInt(params.tips)).toLong()

        val progressDialog = ProgressDialog(activity, activity.getString(R.string.transaction_in_process))
        // The dialog cannot be dismissed by the user; only the transaction listener closes it.
        progressDialog.setCancelable(false)
        progressDialog.show()

        // The currency goes as its numeric code in text form, and a null document becomes an empty
        // reference.
        client.startTransaction(
            if (isPayment) PaymentServiceClient.Type.SALE else PaymentServiceClient.Type.REFUND,
            total,
            MerchantAccount.getInstance().currency.getNumber().toString(),
            params.document ?: "",
            PaymentServiceClient.TransactionListener { result ->
                if (progressDialog.isShowing)
                    // The dialog may already be gone if the activity closed it, so it is dismissed
                    // only while still showing.
                    progressDialog.dismiss()
                Debug.d(TAG, "status = ${result.status}")
                when (result.status) {
                    PaymentServiceClient.Status.APPROVED -> {
                        val decimals = MyApplication.getDecimals()
                        // Converts the terminal's approved amount back to major units and removes
                        // the tips. For example, with 2 decimals and result.amount 1350, the sum
                        // is 13.50 - 1.00 = 12.50, and it is positive for a refund too.
                        val sum = Tools.round(result.amount / 10.0.pow(decimals), decimals) - tips
                        val movement = Movement(
                            1,
                            if (isPayment) 1 else -1,
                            params.paymentMean,
                            sum,
                            Tools.now(),
                            params.serviceDate,
                            result.transactionId,
                            params.idOperator,
                            null
                        )
                        // Tips are kept apart from the sum, so PaymentArrayList.getTotal leaves
                        // them out.
                        movement.tips = tips
                        // The stored receipt carries the sum without tips, together with both
                        // receipt texts returned by the terminal.
                        MyApplication.getInstance().database.cbReceiptHelper.insert(
                            CBReceipt(
                                params.idNote,
                                params.document ?: "",
                                sum,
                                result.customerReceipt,
                                result.merchantReceipt,
                                result.transactionId,
                                CreditCardPaymentManager.CBReceiptType.INGENICO_PCL_SUCCESS
                            ),
                            true
                        )
                        val paymentResult = PaymentResult(arrayListOf())
                        paymentResult.movements.add(movement)
                        runnable.success(paymentResult)
                    }
                    // A cancellation shows no toast and passes no result.
                    PaymentServiceClient.Status.CANCELLED -> runnable.cancelled(null)
                    else -> {
                        // Any status other than approved or cancelled is reported as failed, and
                        // the terminal's message is passed on as the result's comment.
                        Toast.makeText(activity.applicationContext, R.string.transaction_ko, Toast.LENGTH_LONG).show()
                        val paymentResult = PaymentResult(arrayListOf())
                        paymentResult.comment = result.message
                        runnable.failed(paymentResult)
                    }
                }
            }
        )
    }

    companion object {
        private const val TAG = "IngenicoAxiumManager"
        private var instance: IngenicoAxiumManager? = null

        /**
         * The constructor is private, so this is the only way to get a manager. The first call
         * creates it and every later call returns the same one.
         */
        fun getInstance(): IngenicoAxiumManager {
            if (instance == null)
                instance = IngenicoAxiumManager()
            return instance!!
        }
    }
}
