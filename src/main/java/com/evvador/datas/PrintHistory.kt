package com.evvador.datas

import android.content.Context
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One reprint (duplicate) of a document, as recorded in the duplicatas table. Its NF525
 * signature is set when the row is written.
 */
class PrintHistory(
    val id: Long,
    val idDocument: Long,
    val identification: String,
    val serviceDate: String,
    val nbPrint: Int,
    val nLines: Int,
    val operator: String,
    val typeDocument: String,
    val label: String,
    val date: Date,
    val softwareVersion: String
) {
    var signature: String? = null

    /**
     * The short signature printed on the duplicate: characters 3, 7, 13 and 19 of the
     * signature, "" while it has none.
     */
    fun getRestitutionSignature(context: Context): String {
        val s = signature
        if (s == null || s.length < 19) return ""
        return "" + s[2] + s[6] + s[12] + s[18]
    }

    companion object {
        fun getDateFormat(): DateFormat {
            return SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        }
    }
}
