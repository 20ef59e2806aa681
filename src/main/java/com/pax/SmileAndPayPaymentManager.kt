/*
 * Drives an external payment app through intents, with the local preference store as the only
 * state shared between calls. The login method reads the saved store and cashier IDs and, when
 * both are set, starts a login request for a result. The loginResult method parses the reply's
 * extras: it either saves the returned token or clears all three saved credentials. The pay method
 * sends a debit request carrying that token, or starts login instead when no token is saved, so a
 * login reply handled by loginResult decides what later pay calls do. A lazily created shared
 * instance is exposed through the companion.
 */
package com.pax

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.evvador.R
import com.evvador.datas.account.MerchantAccount
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.evvador.manager.RequestCodeManager

class SmileAndPayPaymentManager {

    /**
     * Evaluated on every read from the merchant account's isInternal flag: internal accounts get
     * the debug ID, all others get the regular one.
     */
    val merchantCode: String
        get() {

            if(MerchantAccount.getInstance().isInternal){
                return Smile_And_Pay_Merchant_Debug_ID
            }
            else{
                return Smile_And_Pay_Merchant_ID
            }
        }

    fun login(context: Activity) {

        val storeID =
            LocalPreferenceManager.getInstance(context).getString(
                LocalPreferenceConstant.SMILE_AND_PAY_STORE_ID,
                ""
        )
        val cashierID =
            LocalPreferenceManager.getInstance(context).getString(
                LocalPreferenceConstant.SMILE_AND_PAY_CASHIER_ID,
                ""
        )

        // When either saved ID is empty, login returns without sending a request or showing any
        // message.
        if (storeID.length != 0 && cashierID.length != 0) {

            // Only the nepWebUrl field of the returned object is used, both for the log and for
            // the web service URL extra.
            val nepWebUrl = MyApplication.getInstance().getUrlFromCompte()
            val merchantCode = merchantCode


            Debug.d(TAG, "Intent com.nepting.android.REQUEST")
            Debug.d(TAG, "MESSAGE_NAME = " + "PosRequest")
            Debug.d(TAG, "MESSAGE_TYPE = " + "Login")
            Debug.d(
                TAG,
                "WEB_SERVICE_URL = " + nepWebUrl.nepWebUrl
            )
            Debug.d(TAG, "MERCHANT_CODE = " + merchantCode)

            Debug.d(TAG, "STORE_ID = " + storeID)
            Debug.d(TAG, "CASHIER_ID = " + cashierID)


            val intent = Intent("com.nepting.android.REQUEST")
            intent.putExtra("MESSAGE_NAME", "PosRequest")
            intent.putExtra("MESSAGE_TYPE", "Login")

            intent.putExtra("WEB_SERVICE_URL", nepWebUrl.nepWebUrl)

            intent.putExtra("MERCHANT_CODE", merchantCode)

            intent.putExtra("STORE_ID", storeID)
            // The cashier extra joins both IDs with a dot, so store 12 and cashier 3 send 12.3,
            // while STORE_ID carries 12 alone.
            intent.putExtra("CASHIER_ID", (storeID + "." + cashierID))

            // The reply comes back to this activity under the login request code, and loginResult
            // expects to receive that reply's intent.
            context.startActivityForResult(intent, RequestCodeManager.LOGIN_WITH_SMILE_AND_PAY_INTENT_CODE)
        }
    }

    /**
     * Only the extras decide the outcome; resultCode is not consulted, and a reply without extras
     * changes nothing.
     */
    fun loginResult(context: Context, resultCode: Int, data: Intent) {

        val datas = data.extras
        if (datas != null) {
            val status = datas.getString("GLOBAL_STATUS")
            // Only the exact string 1 counts as success; any other status, including a missing
            // one, takes the clearing branch.
            if (status == "1") {

                Debug.d(
                    TAG,
                    "TOKEN [redacted]"
                )

                val token =
                    datas.getString("TOKEN")

                // A success reply without a token saves nothing and shows no message.
                if (token != null) {
                    LocalPreferenceManager.getInstance(context).putString(
                        LocalPreferenceConstant.SMILE_AND_PAY_TOKEN,
                        token
                    )

                    // The message inserts the saved store ID into the logged format string.
                    Toast.makeText(
                        context.applicationContext,
                        String.format(
                            context.getString(R.string.logged),
                            LocalPreferenceManager.getInstance(context).getString(
                                LocalPreferenceConstant.SMILE_AND_PAY_STORE_ID,
                                ""
                            )
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                // After this clearing, pay finds an empty token and calls login, and login then
                // sends nothing until both IDs are saved again.
                LocalPreferenceManager.getInstance(context).putString(
                    LocalPreferenceConstant.SMILE_AND_PAY_STORE_ID,
                    ""
                )
                LocalPreferenceManager.getInstance(context).putString(
                    LocalPreferenceConstant.SMILE_AND_PAY_CASHIER_ID,
                    ""
                )
                LocalPreferenceManager.getInstance(context).putString(
                    LocalPreferenceConstant.SMILE_AND_PAY_TOKEN,
                    ""
                )

                // A missing status is concatenated as the text null, so the message ends in
                // [null].
                Toast.makeText(
                    context.applicationContext,
                    context.getString(R.string.error_connexion) + " [" + status + "]",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    fun pay(context: Activity, document: String?, amount: Float, tips: Float) {
        // Only the amount is checked; zero or negative amounts send nothing, while tips are passed
        // through as given.
        if (amount <= 0) {
            return
        }

        val token =
            LocalPreferenceManager.getInstance(context).getString(
                LocalPreferenceConstant.SMILE_AND_PAY_TOKEN,
                ""
        )

        // Without a token, no debit is sent and this payment is not queued; pay must be called
        // again after a successful login.
        if (token.isNullOrEmpty()) {
            login(context)
        } else {
            val intent = Intent("com.nepting.smileandpay.android.REQUEST")
            intent.putExtra("MESSAGE_NAME", "PosRequest")
            intent.putExtra("MESSAGE_TYPE", "Debit")
            intent.putExtra("TOKEN", token)

            // Both values are sent as whole hundredths in strings, e.g. amount 12.5 becomes 1250
            // and tips 1.25 become 125.
            intent.putExtra("AMOUNT", Math.round(amount * 100).toString()) // Montant de la transaction sans les tips
            intent.putExtra("TIPS_AMOUNT", Math.round(tips * 100).toString()) // Montant des tips

            // The currency number, its decimal count and its letter code all come from the
            // merchant account's currency.
            intent.putExtra("CURRENCY_CODE", MerchantAccount.getInstance().currency.getNumber().toString())
            intent.putExtra("CURRENCY_FRACTION", MerchantAccount.getInstance().currency.decimal.toString());
            intent.putExtra("CURRENCY_ALPHA", MerchantAccount.getInstance().currency.code)
            // The document is attached unchanged, even when it is null.
            intent.putExtra(
                "MERCHANT_PRIVATE_DATA",
                document
            )

            intent.putExtra("POS_CAPABILITIES", "3000100")

            // The payment reply arrives under this request code; nothing in this class parses it.
            context.startActivityForResult(intent, RequestCodeManager.PAY_WITH_NEPTING_INTENT_CODE)
        }
    }

    companion object {
        protected var mInstance: SmileAndPayPaymentManager? = null
        const val TAG = "SmileAndPayPaymentManager"

        const val Smile_And_Pay_Merchant_ID =  "YOUR_SMILE_AND_PAY_MERCHANT_ID"

        const val Smile_And_Pay_Merchant_Debug_ID =  "YOUR_SMILE_AND_PAY_MERCHANT_DEBUG_ID" // test server

        /**
         * The instance is created on first access and returned on every later access.
         */
        val instance: SmileAndPayPaymentManager
            get() {
                if (mInstance == null) {
                    mInstance = SmileAndPayPaymentManager()
                }

                return mInstance!!
            }
    }
}
