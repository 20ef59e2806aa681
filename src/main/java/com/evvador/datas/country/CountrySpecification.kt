/*
 * Turns the point-of-sale country checks from Country into business rules: invoicing, fiscal
 * ticket wording, forced printing, editing of old payments, subtotals and an hour periodicity.
 * Each rule is a static function, marked JvmStatic so Java callers can call it on the class, that
 * asks Country at call time.
 */
package com.evvador.datas.country

import android.annotation.SuppressLint
import android.content.Context
import com.evvador.R
import com.evvador.utility.Debug
import java.text.SimpleDateFormat
import java.util.Date

class CountrySpecification {
    companion object {
        val TAG: String = "CountrySpecification"

        @JvmStatic
        fun canInvoice(): Boolean {
            return try {
                !Country.isMaurice()
            } catch (e: Exception) {
                true
            }
        }

        @JvmStatic
        fun getFiscalTicketTerm(ctx: Context): String {
            val ticket = ctx.getString(R.string.ticket)
            return if (Country.isMaurice()) {
                "NUM VAT INVOICE"
            } else {
                ticket
            }
        }

        @JvmStatic
        fun haveToPrintUpTo(amount: Float): Boolean {
            @SuppressLint("SimpleDateFormat") val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            // The cutoff date is parsed on every call in the device's default time zone. Example
            // in France: 25.0 gives false, 25.5 gives true while the device date is before the
            // cutoff, and false after it.
            val maxDate: Date = formatter.parse("2023-01-01")!!
            val today = Date()
            if (Country.isFranceAndDomTom()) {
                if (amount > 25 && today.before(maxDate)) {
                    Debug.d(TAG, "haveToPrintUpTo is true")
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun canUpdateOldPayment(): Boolean {
            return !Country.isFranceAndDomTom()
        }

        @JvmStatic
        fun haveSubTotal(): Boolean {
            return Country.isCanada()
        }

        @JvmStatic
        fun haveHourPeriodicity(): Int {
            return if (Country.isFranceAndDomTom())
                24
            else
                0
        }
    }
}
