/*
 * Builds a SOAP request that sends a batch of restaurant tickets for one date, then reads the
 * reply and marks each ticket synchronised on success. createDataSoap builds the envelope under
 * the soapAction name set in init and hands each ticket to createRestaurantInvoice, which builds
 * its header, lines and payments. onResultRequest pulls a status code and message from either of
 * two reply shapes. Code "0" stores a GehoSync record per ticket through the database helper
 * before calling onSuccess; any other result goes to onError.
 */
package com.galvivan.geho.request

import com.evvador.datas.NoteTicket
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.galvivan.geho.request.Request.Companion.CallbackRequest
import com.galvivan.geho.data.GehoSync

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive

/**
 * date is the batch-level date; noteTicket holds the tickets serialised into the Invoices element,
 * in list order.
 */
class SendInvoicesList(
    ip: String,
    port: String,
    callback : CallbackRequest,
    val date: String,
    val noteTicket: List<NoteTicket>
) : Request(ip, port, callback) {

    private val TAG = "SendInvoicesList"

    override fun createDataSoap() {
        // request must be assigned here before the later request!! call; its element name is the
        // soapAction value set in init.
        request = SoapObject("", soapAction)
        val soapInvoices = SoapObject("", methodName)

        // When Debug.debug is on, a fixed literal replaces the caller's date, both here and in
        // each invoice header.
        if(Debug.debug)
            soapInvoices.addProperty("Date", "2022-03-10")
        else
            soapInvoices.addProperty("Date", date)

        val soapInvoice = SoapObject("", "Invoices")
        // An empty list still produces an empty Invoices element.
        for(ticket in noteTicket)
            soapInvoice.addSoapObject(createRestaurantInvoice(ticket))

        soapInvoices.addSoapObject(soapInvoice)

        request!!.addSoapObject(soapInvoices)

        Debug.e(TAG, request.toString())
    }

    /**
     * Returns one RestaurantInvoice element with Header, Lines and Payments children in that
     * order; each detail and each payment becomes one child element.
     */
    private fun createRestaurantInvoice(noteTicket: NoteTicket): SoapObject {
        val soapRestaurantInvoice = SoapObject("", "RestaurantInvoice")

        val soapHeader = SoapObject("", "Header")
        if(Debug.debug)
            soapHeader.addProperty("Date", "2022-03-10")
        else
            soapHeader.addProperty("Date", noteTicket.service.date)
        soapHeader.addProperty("InvoiceNumber", noteTicket.idNote)
        // POS is the integer preference stored under LocalPreferenceConstant.prefix, with 1 passed
        // as the fallback value.
        soapHeader.addProperty("POS", LocalPreferenceManager.getInstance(MyApplication.getInstance()).getInteger(LocalPreferenceConstant.prefix, 1))
        soapHeader.addProperty("Zone", noteTicket.saleMethod.name)
        soapHeader.addProperty("Seats", noteTicket.nPeople)
        // If dateOpened does not match Tools.DEFAULT_DATE_PATTERN, parse throws and the whole
        // request build stops; the hour is read in the default time zone.
        val date = SimpleDateFormat(Tools.DEFAULT_DATE_PATTERN, Locale.getDefault()).parse(noteTicket.service.dateOpened)!!
        val calendar = Calendar.getInstance()
        calendar.time = date
        val hours = calendar[Calendar.HOUR_OF_DAY]
        // The ranges cover every hour exactly once: 10:59 gives Morning, 11:00 through 14:59 give
        // Lunch, and 15:00 onward gives Diner.
        when {
            hours < 11 -> soapHeader.addProperty("Service", "Morning")
            hours in 11..14 -> soapHeader.addProperty("Service", "Lunch")
            hours >= 15 -> soapHeader.addProperty("Service", "Diner")
        }
        soapHeader.addProperty("TableNum", noteTicket.nTable)
        soapHeader.addProperty("TotalAmountIT", noteTicket.totalTTC.toString())

        soapRestaurantInvoice.addSoapObject(soapHeader)


        val soapLines = SoapObject("", "Lines")
        for(item in noteTicket.details){
            val soapInvoiceLine = SoapObject("", "InvoiceLine")
            soapInvoiceLine.addProperty("IsComment", "false")
            soapInvoiceLine.addProperty("ProductName", item.orderable.name)
            // A null barcode is sent as an empty string, so every line carries a ProductCode
            // element.
            if(item.orderable.productBarcode == null) {
                soapInvoiceLine.addProperty("ProductCode", "")
            } else {
                soapInvoiceLine.addProperty("ProductCode", item.orderable.productBarcode)
            }
            soapInvoiceLine.addProperty("Quantity", item.quantity.toString())
            soapInvoiceLine.addProperty("UnitPriceIT", item.dynamicUnitTTC.toString())
            soapInvoiceLine.addProperty("TotalAmountIT", item.getDynamicTotalTTC(true).toString())
            soapInvoiceLine.addProperty("VATRate", item.orderable.tvaCode.tva1.percent.toString())
            soapInvoiceLine.addProperty("VATCode", item.orderable.tvaCode.name.trim())
            soapLines.addSoapObject(soapInvoiceLine)
        }
        soapRestaurantInvoice.addSoapObject(soapLines)


        val soapPayments = SoapObject("", "Payments")
        for(payment in noteTicket.payments){
            val soapInvoicePayment = SoapObject("", "InvoicePayment")
            soapInvoicePayment.addProperty("Name", payment.paymentMean.name)
            // Negative payment mean ids are replaced by code 1: id -2 sends 1, while id 4 sends 4.
            if(payment.paymentMean.id < 0)
                soapInvoicePayment.addProperty("Code", 1)
            else
                soapInvoicePayment.addProperty("Code", payment.paymentMean.id)
            soapInvoicePayment.addProperty("Amount", payment.amount.toString())
            soapPayments.addSoapObject(soapInvoicePayment)
        }
        soapRestaurantInvoice.addSoapObject(soapPayments)

        return soapRestaurantInvoice
    }

    override fun onResultRequest(result: SoapObject) {
        Debug.e(TAG, result.toString())

        var code = ""
        var message = ""
        // If the printed result contains anyType, code and message are read as primitive values of
        // the first child. These casts sit outside the try, so a mismatch throws to the caller.
        if(result.toString().contains("anyType")) {
            val soapObject1 = result.getPropertyInfo(0).value as SoapObject
            code = (soapObject1.getPropertyInfo(0).value as SoapPrimitive).value.toString()
            message =  (soapObject1.getPropertyInfo(1).value as SoapPrimitive).value.toString()
        }
        else {
            Debug.e(TAG, result.toString())
            // Otherwise the first child must hold an Int and a String; a failed cast is logged and
            // leaves code empty.
            try {
                val soapObject = result.getProperty(0) as SoapObject
                code = (soapObject.getProperty(0) as Int).toString()
                message = soapObject.getProperty(1) as String
            } catch (e : Exception) {
                Debug.e(TAG, e.message)
            }
        }

        // Only the exact string "0" counts as success.
        if (code == "0") {
            for(ticket in noteTicket) {
                // Each record keeps the transport's raw request dump and the printed response,
                // together with the ticket's date and note id.
                val sync = GehoSync(
                    -99,
                    super.http_transport.requestDump,
                    result.toString(),
                    1,
                    TAG,
                    ticket.date,
                    ticket.idNote
                )
                MyApplication.getInstance().database.gehoInvoicesSyncHelper.updateTicketSynchronised(ticket.idTicket, sync)
            }
            callback.onSuccess()
        } else {
            // An empty or non-numeric code, such as after a caught cast failure, is reported as -1
            // together with whatever message was read.
            callback.onError(code.toIntOrNull() ?: -1, message)
        }
    }

    /**
     * soapAction is set in init, which runs after the Request constructor, and names the root
     * element built in createDataSoap.
     */
    init {
        soapAction = "SendInvoicesList"
    }
}
