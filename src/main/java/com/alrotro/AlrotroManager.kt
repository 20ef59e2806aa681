/*
 * Builds JSON requests for an external card-payment app, sends them to it through a custom-scheme
 * view intent, and records what comes back. pay and refund start the app for a result, and each
 * first sets isRefundRequest. handleNewAlrotroResult, called later with the returned Intent, reads
 * that flag to build the movement, so each result must be handled before another pay or refund
 * call. A successful result stores a success receipt and reports a movement through
 * runnableArgs.success. Any other result stores an error receipt, shows a toast and calls
 * failed(null). print sends document bytes to the same app and expects no result.
 */
package com.alrotro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.evvador.R
import com.evvador.datas.account.MerchantAccount
import com.evvador.datas.payment.CBReceipt
import com.evvador.datas.payment.Movement
import com.evvador.printing.manager.DocumentManager
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.velrelin.CreditCardPaymentManager
import com.velrelin.PaymentParams
import com.velrelin.PaymentResult
import com.velrelin.RunnableArg
import com.google.gson.Gson
import com.nf_525.tracing.CustomEvents
import com.nf_525.tracing.TracingDatabaseManager
import org.json.JSONObject
import kotlin.jvm.JvmStatic
import com.evvador.manager.RequestCodeManager

class AlrotroManager private constructor() {

    /**
     * Set only by pay (false) and refund (true). It is read when the result arrives, since the
     * returned Intent does not say which kind of request it answers.
     */
    var isRefundRequest: Boolean = false
        private set

    /**
     * Parses the "response" extra as a TransactionResponse and converts its cent amounts to
     * currency units. It ends by calling exactly one of runnableArgs.success or
     * runnableArgs.failed.
     */
    fun handleNewAlrotroResult(data: Intent, paramsPayment: PaymentParams?, runnableArgs: RunnableArg, ctx: Activity) {

        val responseExtras = data.extras
        val result = responseExtras?.getString("response")
        val response = Gson().fromJson(result, TransactionResponse::class.java)

        Debug.d(TAG, "response $response")

        // The amount arrives in cents, for example 1250 / 100f = 12.5.
        val amountString = Tools.round(response.amount / 100f, 2)
        // An absent gift amount counts as 0, so no tip is added later.
        val giftAmount: Float = response.giftAmount?.let { Tools.round(it.toInt() / 100f, 2) } ?: 0f
        // Missing tickets and transaction id become empty strings, so the receipt fields are never
        // null.
        val clientTicket = response.clientCardTicket ?: ""
        val merchantTicket = response.merchantCardTicket ?: ""
        val idTransaction = response.transactionId ?: ""

        // This toast and trace entry only report the problem. Control still reaches the else
        // branch below, because the success test also requires paymentParams.
        if (paramsPayment == null) {
            Toast.makeText(ctx.applicationContext, "paymentParams error", Toast.LENGTH_LONG).show()
            val data = HashMap<String, String>()
            data["data_1"] = TAG
            data["data_2"] = "paymentParams == null"
            MyApplication.getInstance().tracing.addCustomOperation(
                ctx,
                CustomEvents.TRACE_LOG,
                TracingDatabaseManager.getJsonLine(ctx, CustomEvents.TRACE_LOG, data).toString()
            )
        }

        // Status must equal "ok" exactly, including case. Any other value takes the failure path.
        if (response.status.equals("ok", ignoreCase = false) && paramsPayment != null) {

            // The refund movement differs from the payment one only in its second argument, -1
            // instead of 1, and it never carries tips.
            val movement = if (isRefundRequest) {
                Movement(
                    1,
                    -1,
                    paramsPayment.paymentMean,
                    amountString,
                    Tools.now(),
                    paramsPayment.serviceDate,
                    idTransaction,
                    paramsPayment.idOperator,
                    null
                )
            } else {
                Movement(
                    1,
                    1,
                    paramsPayment.paymentMean,
                    amountString,
                    Tools.now(),
                    paramsPayment.serviceDate,
                    idTransaction,
                    paramsPayment.idOperator,
                    null
                ).also {
                    // Tips are attached only when a positive gift amount was returned.
                    if (giftAmount > 0f)
                        it.tips = giftAmount
                }
            }

            MyApplication.getInstance().database.cbReceiptHelper
                .insert(
                    CBReceipt(
                        paramsPayment.idNote,
                        paramsPayment.document,
                        amountString,
                        clientTicket,
                        merchantTicket,
                        idTransaction,
                        CreditCardPaymentManager.CBReceiptType.ALROTRO_SUCCESS
                    ),
                    true
                )

            // The success callback receives a PaymentResult that holds just this single movement.
            val result = PaymentResult(arrayListOf())
            result.movements.add(movement)
            runnableArgs.success(result)
        } else {
            val message = JSONObject()
            // The error receipt keeps the diagnostic JSON in the transaction-id slot. The flag is
            // 1 when paymentParams was missing, and in that case the note id falls back to -99. A
            // failure while building or inserting it is only logged, so the toast and the failed
            // callback still run.
            try {
                message.put("paymentParams", if (paramsPayment == null) 1 else 0)
                message.put("response", response)
                MyApplication.getInstance().database.cbReceiptHelper
                    .insert(
                        CBReceipt(
                            paramsPayment?.idNote ?: -99,
                            paramsPayment?.document ?: "",
                            amountString,
                            clientTicket,
                            merchantTicket,
                            message.toString(),
                            CreditCardPaymentManager.CBReceiptType.ALROTRO_ERROR
                        ),
                        false
                    )
            } catch (e: Exception) {
                Debug.d(TAG, "Exception ${e.message}")
            }

            Debug.traceLog(ctx, TAG, "Exception $message")

            Toast.makeText(ctx.applicationContext, R.string.transaction_ko, Toast.LENGTH_LONG)
                .show()

            runnableArgs.failed(null)
        }
    }

    /**
     * Starts a debit in the external app, and the outcome comes back later through
     * handleNewAlrotroResult.
     */
    fun pay(ctx: Activity, params: PaymentParams) {

        Debug.d(TAG, "pay() is called")

        isRefundRequest = false

        val version: String
        // The app's own version name is sent in the vendor data. "Undefined" is used when it
        // cannot be read.
        version = try {
            val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pInfo.versionName ?: "Undefined"
        } catch (e: PackageManager.NameNotFoundException) {
            Debug.e("AboutDialog", "NameNotFoundException", e)
            "Undefined"
        }

        // The amount is sent in cents and rounded rather than truncated: 19.99f * 100 gives
        // 1998.9999 as a float, and Math.round turns it into 1999.
        val request = TransactionRequest(
            Math.round(params.amount * 100),
            null,
            MerchantAccount.getInstance().currency.code,
            Customer("", "", params.mail, params.phone),
            0,
            "card",
            null,
            null,
            params.document,
            "debit",
            Vendor(ctx.getString(R.string.app_name), version)
        )
        val json = Gson().toJson(request)
        // The JSON is URL-encoded so that its quotes, braces and ampersands survive as a single
        // query parameter.
        val jsonData = Uri.encode(json)
        val actionIntent = Intent(Intent.ACTION_VIEW)
        actionIntent.data =
            Uri.parse("alrotro://com.alrotro.macewindu/v4/payment?data=$jsonData")
        // The request code lets the result returned to ctx be told apart from other activity
        // results.
        ctx.startActivityForResult(actionIntent, RequestCodeManager.PAY_WITH_ALROTRO_INTENT_CODE)

    }

    /**
     * Same request as pay except for the "reversal" type, and it sets isRefundRequest so the
     * result is recorded with the refund movement.
     */
    fun refund(ctx: Activity, params: PaymentParams) {

        Debug.d(TAG, "refund() is called")

        isRefundRequest = true

        val version: String
        version = try {
            val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pInfo.versionName ?: "Undefined"
        } catch (e: PackageManager.NameNotFoundException) {
            Debug.e("AboutDialog", "NameNotFoundException", e)
            "Undefined"
        }

        val request = TransactionRequest(
            Math.round(params.amount * 100),
            null,
            MerchantAccount.getInstance().currency.code,
            Customer("", "", params.mail, params.phone),
            0,
            "card",
            null,
            null,
            params.document,
            "reversal",
            Vendor(ctx.getString(R.string.app_name), version)
        )
        val json = Gson().toJson(request)
        val jsonData = Uri.encode(json)
        val actionIntent = Intent(Intent.ACTION_VIEW)
        actionIntent.data =
            Uri.parse("alrotro://com.alrotro.macewindu/v4/payment?data=$jsonData")
        ctx.startActivityForResult(actionIntent, RequestCodeManager.PAY_WITH_ALROTRO_INTENT_CODE)
    }

    /**
     * Sends the printer command bytes, hex-encoded and labelled "escpos", to the external app's
     * print endpoint.
     */
    fun print(ctx: Context, documentManager: DocumentManager) {

        Debug.d(TAG, "print() is called")

        val request = PrintRequest("escpos", Tools.bytesToHex(documentManager.iCommandBuilder.commands))
        val json = Gson().toJson(request)
        val jsonData = Uri.encode(json)
        val actionIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("alrotro://com.alrotro.macewindu/v4/print?data=$jsonData")
            // NEW_TASK is needed because ctx may be a plain Context rather than an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // Started without a result, so printing success is never reported back.
        ctx.startActivity(actionIntent, Bundle())
    }

    companion object {
        private const val TAG = "AlrotroManager"
        private var instance: AlrotroManager? = null

        @JvmStatic
        fun getInstance(): AlrotroManager {
            // The single instance is created on the first call and then reused. This is what lets
            // the isRefundRequest value set by pay or refund still be there when the result is
            // handled.
            if (instance == null)
                instance = AlrotroManager()
            return instance as AlrotroManager
        }

        /**
         * Callers can use this check before pay or refund, since startActivityForResult finds no
         * handler for the scheme when the app is absent.
         */
        @JvmStatic
        fun isAlrotroAppInstalled(ctx: Context): Boolean =
            Tools.isApplicationInstalled(ctx, "com.alrotro.macewindu")

        private const val PACKAGE_ALROTRO_ANDROID = "com.alrotro.macewindu"
    }

}
