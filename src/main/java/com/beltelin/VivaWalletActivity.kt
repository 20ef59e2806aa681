/*
 * Hands a sale or refund to an external payment app through a deep link, and turns the result the
 * app sends back into callbacks. On first creation only, onCreate sends a sale when
 * paymentParams.amount is positive and a refund otherwise. Each request carries the absolute
 * amount in cents, a millisecond timestamp as the transaction id, and the fee and client values
 * read from resources. The result comes back as a URI in onNewIntent, whose query is parsed into
 * JSON and mapped to onSuccess, onRefund, onFailed or onCancel before the activity finishes.
 * callback and paymentParams are static lateinit fields, so both must be assigned before the
 * activity starts, or reading them throws.
 */
package com.beltelin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.evvador.R
import com.evvador.activities.MyAppCompatActivity
import com.evvador.datas.payment.Movement
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.velrelin.PaymentParams
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject

class VivaWalletActivity() : MyAppCompatActivity() {

    /**
     * Refers to the activity itself; the abort branch of onNewIntent uses it as the preference
     * context.
     */
    private val ctx: Activity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.viva_wallet_activity)
        findViewById<Button>(com.lornerex.R.id.cancel_button).setOnClickListener(this::onClickCancelButton)

        // A re-created activity has a saved state, so it does not send a second request to the
        // payment app.
        if(savedInstanceState == null) {
            // Zero and negative amounts both take the refund path; for example, -12.5 becomes a
            // refund of 1250 cents because the amount is made absolute.
            if(paymentParams.amount > 0)
                sendTransactionPayment()
            else
                sendRefundRequest()
        }
    }

    /**
     * The payment app's reply arrives here as the callback URI, with status, action, message and
     * the transaction fields in its query string.
     */
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        Debug.e(TAG, "ON NEW INTENT")
        val uri = newIntent?.data
        if(uri != null) {
           // Keeps the raw query text after the first "?" without URL decoding; this is what gets
           // split into the JSON result.
           val responseParams = uri.toString().substringAfter("?")
            Log.e(TAG, uri.toString())
            Log.e(TAG, uri.getQueryParameter("status").toString())
            // toString on a missing parameter gives the text "null", so a URI without status
            // matches neither branch and the activity stays open.
            val status = uri.getQueryParameter("status").toString()
            val action = uri.getQueryParameter("action").toString()

            if(status == "success") {
                // Each pair is split at its first "=", so "amount=1250&status=success" becomes
                // {"amount":"1250","status":"success"}. A pair with no "=" uses the whole pair as
                // both key and value, and a repeated key keeps the last value.
                val paramsList = responseParams.split("&")

                val jsonObject = JSONObject()
                for(params in paramsList) {
                    val key = params.substringBefore("=")
                    val value = params.substringAfter("=")
                    jsonObject.put(key, value)
                }
                Log.e(TAG, jsonObject.toString())
                // Stores the whole result for other readers of this preference;
                // sendTransactionPayment resets it to an empty string before each sale.
                LocalPreferenceManager.getInstance(this).putString(LocalPreferenceConstant.VIVAWALLET_JSONRESULT, jsonObject.toString())

                if(action == "sale") {
                    var amount = 0
                    try {
                        // getInt converts the string "1250" to 1250; if amount is missing or not
                        // numeric, it stays 0 and a zero Movement is still reported.
                        amount = jsonObject.getInt("amount")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // Converts cents back to currency units, so 1250 becomes 12.5.
                    val amountFloat : Float = amount / 100f
                    val payment = Movement(
                        1, 1, paymentParams.paymentMean, amountFloat,
                        Tools.now(), paymentParams.serviceDate, "", MyApplication.getInstance().userLogManager.loggedOperatorID, null
                    )
                    payment.comment = "VIVA_WALLET"
                    callback.onSuccess(payment)
                    finish()

                } else if(action == "cancel") {
                    var amount = 0
                    try {
                        amount = jsonObject.getInt("amount")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val amountFloat = amount / 100f
                    // Differs from the sale Movement only in the second argument (-1 instead of 1)
                    // and in its comment tag.
                    val refund = Movement(
                        1, -1, paymentParams.paymentMean,
                        amountFloat, Tools.now(), paymentParams.serviceDate, "", MyApplication.getInstance().userLogManager.loggedOperatorID, null)
                    refund.comment = "REFUND_VIVA_WALLET"

                    callback.onRefund(refund)
                    finish()
                }

            } else if(status == "fail") {
                // The comparison is case-sensitive against "ABORT". Any other failing action
                // reports its message, but only a non-empty message fires a callback and finishes
                // the activity.
                if(action != "ABORT") {
                    val errorMsg = uri.getQueryParameter("message")
                    if(errorMsg.isNullOrEmpty().not()) {
                        Debug.e(TAG, "errorMsg = $errorMsg")
                        // Only the exact USER_CANCEL text is swapped for the localized cancel
                        // string; every other message is passed on unchanged.
                        val msg = if(errorMsg == USER_CANCEL) getString(R.string.cancel_1) else errorMsg
                        callback.onFailed(msg!!)
                        finish()
                    }
                } else {
                    val errorMsg = uri.getQueryParameter("message")
                    if(errorMsg.isNullOrEmpty().not()) {
                        LocalPreferenceManager.getInstance(ctx).getLong(LocalPreferenceConstant.VIVAWALLET_NOTEID, 0L)
                        callback.onCancel()
                        finish()
                    }
                }

            }


        }
    }

    /**
     * Builds and launches the sale deep link. The stored JSON result is cleared first, so a stale
     * result from an earlier payment cannot be read as this one's.
     */
    private fun sendTransactionPayment() {
        LocalPreferenceManager.getInstance(this).putString(LocalPreferenceConstant.VIVAWALLET_JSONRESULT, "")
        // Scales to cents, rounds half up and drops the sign, so 12.5 becomes 1250.
        val amountFloat = Math.abs(Math.round(paymentParams.amount * 100))
        val amount = amountFloat.toString()
        // The current time in milliseconds serves as clientTransactionId, so two requests made in
        // the same millisecond would share an id.
        val ref = Calendar.getInstance()

        val deeplinkUri = "vivapayclient://pay/v1?&" +
                "appId=com.example.posapp&" +
                "action=sale&" +
                "clientTransactionId=${ref.timeInMillis}&" +
                "amount=$amount&" +
                "tipAmount=0&" +
                "show_receipt=true&" +
                "show_transaction_result=true&" +
                "show_rating=true&" +
                "ISV_amount=${getString(R.string.viva_wallet_fee)}&" +
                "ISV_clientId=${getString(R.string.viva_wallet_id_client)}&" +
                "ISV_clientSecret=${getString(R.string.viva_wallet_secret)}&" +
                "ISV_sourceCode=${resources.getInteger(R.integer.viva_wallet_store)}&" +
                "callback=app://com.vivawallet.paymentresult"

        Debug.d(TAG, "amount = $amount")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUri))
        // The payment app starts in a fresh cleared task, and that launch is kept out of history
        // and the recents list.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NO_HISTORY
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

        // If no installed app handles the vivapayclient scheme, the user sees a toast and the
        // activity closes without any callback firing.
        try {
            startActivity(
                intent
            )
        } catch (exception: ActivityNotFoundException) {
            Toast.makeText(applicationContext, getString(R.string.impossible_operation), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Same as the sale request, but with action=cancel, an empty merchantKey and no tip or rating
     * parameters. It does not clear the stored JSON result.
     */
    private fun sendRefundRequest() {
        val amountFloat = Math.abs(Math.round(paymentParams.amount * 100))
        val amount = amountFloat.toString()
        val ref = Calendar.getInstance()

        val deeplinkUri = "vivapayclient://pay/v1?" +
                "merchantKey=&" +
                "appId=com.example.posapp&" +
                "action=cancel&" +
                "clientTransactionId=${ref.timeInMillis}&" +
                "amount=$amount&" +
                "show_receipt=true&" +
                "show_transaction_result=true&" +
                "ISV_amount=${getString(R.string.viva_wallet_fee)}&" +
                "ISV_clientId=${getString(R.string.viva_wallet_id_client)}&" +
                "ISV_clientSecret=${getString(R.string.viva_wallet_secret)}&" +
                "ISV_sourceCode=${resources.getInteger(R.integer.viva_wallet_store)}&" +
                "callback=app://com.vivawallet.paymentresult"

        Debug.d(TAG, "amount = $amount")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUri))
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NO_HISTORY
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

        try {
            startActivity(
                intent
            )
        } catch (exception: ActivityNotFoundException) {
            Toast.makeText(applicationContext, getString(R.string.impossible_operation), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Asks the payment app to abort, with no amount and an empty referenceNumber. Only new-task
     * and exclude-from-recents flags are set, so the existing task is not cleared.
     */
    private fun onClickCancelButton(view: View) {
        val deeplinkUri = "vivapayclient://pay/v1?" +
                "merchantKey=&" +
                "appId=com.example.posapp&" +
                "action=abort&" +
                "referenceNumber=&" +
                "callback=app://com.vivawallet.paymentresult"

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUri))
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        startActivity(
            intent
        )
    }

    companion object {
        private const val TAG = "TestVivaWallet"
        private const val USER_CANCEL = "(-4) USER_CANCEL"

        /**
         * Static, so they are shared by every instance and outlive any single activity; callers
         * assign them before each launch.
         */
        lateinit var callback: CallbackToEvvador
        lateinit var paymentParams: PaymentParams

        /**
         * Returns the same four ISV values that the deep links carry, as a JSON string; the source
         * code is written as text, not as a number.
         */
        fun getJSONVivaWalletParams(context: Context): String {

            val jsonObject = JSONObject()
            jsonObject.put("ISV_amount", context.getString(R.string.viva_wallet_fee))
            jsonObject.put("ISV_clientId", context.getString(R.string.viva_wallet_id_client))
            jsonObject.put("ISV_clientSecret", context.getString(R.string.viva_wallet_secret))
            jsonObject.put("ISV_sourceCode", context.resources.getInteger(R.integer.viva_wallet_store).toString())

            val result = jsonObject.toString()
            return result
        }

        /**
         * onSuccess and onRefund receive the Movement built for a sale or a cancel, onFailed
         * receives the message shown to the user, and onCancel signals an abort.
         */
        interface CallbackToEvvador {
            fun onSuccess(payment: Movement)
            fun onFailed(errorMsg: String)
            fun onCancel()
            fun onRefund(refund: Movement)
        }
    }
}
