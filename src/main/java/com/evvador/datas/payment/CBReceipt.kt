/*
 * Holds one card-payment receipt tied to a note, with its customer, merchant and journal ticket
 * texts, and turns it into a JSON object for export.
 */
package com.evvador.datas.payment

import com.evvador.tools.Tools
import com.velrelin.CreditCardPaymentManager
import org.json.JSONException
import org.json.JSONObject

class CBReceipt {
    val amount: Float
    val id: Long
    val idNote: Long
    val document: String
    val date: String
    val dataCustomer: String
    val dataMerchant: String
    val dataJournal: String
    val type: CreditCardPaymentManager.CBReceiptType?
    val idCloud: Long

    constructor(id: Long, amount: Float, idNote: Long, document: String, dataCustomer: String, dataMerchant: String, dataJournal: String, type: CreditCardPaymentManager.CBReceiptType?, date: String, idCloud: Long) {
        this.id = id
        this.amount = amount
        this.idNote = idNote
        this.document = document
        this.dataCustomer = dataCustomer
        this.dataMerchant = dataMerchant
        this.dataJournal = dataJournal
        this.type = type
        this.date = date
        this.idCloud = idCloud
    }

    /**
     * Builds a new receipt from ticket data alone: the id is fixed at -99, idCloud at 0 and the
     * date is stamped with Tools.now().
     */
    constructor(idNote: Long, document: String, amount: Float, dataCustomer: String, dataMerchant: String, dataJournal: String, type: CreditCardPaymentManager.CBReceiptType?) : this(-99L, amount, idNote, document, dataCustomer, dataMerchant, dataJournal, type, Tools.now(), 0L)

    /**
     * Writes only the local id, the three ticket texts, type, amount and date, leaving out idNote,
     * document and idCloud. Any JSONException gives null instead of a partial object, so callers
     * must handle null.
     */
    fun toJSON(): JSONObject? {

        return try {
            val o = JSONObject()
            o.put("local_id", id)
            o.put("customer_ticket", dataCustomer)
            o.put("merchant_ticket", dataMerchant)
            o.put("journal_ticket", dataJournal)
            o.put("type", type)
            o.put("amount", amount)
            o.put("date", date)
            o
        } catch (_: JSONException) {
            null
        }
    }
}
