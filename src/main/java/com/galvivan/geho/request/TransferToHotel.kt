/*
 * Builds a SOAP request that moves one restaurant ticket to a hotel room booking and reports the
 * server's answer through the callback. createDataSoap puts a single invoice element, named by
 * methodName, under the soapAction root. Its Header adds the room number and booking key from
 * pmsBooking; its Lines and Payments are built the same way as in SendInvoicesList.
 * onResultRequest reads the reply code and message from either of two shapes and calls onSuccess
 * only for code "0". Unlike the batch sender, it writes nothing to the database.
 */
package com.galvivan.geho.request

import com.evvador.datas.NoteTicket
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.galvivan.geho.request.Request.Companion.CallbackRequest

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive

/**
 * noteTicket is the only ticket sent; its pmsBooking supplies the room number and booking key.
 */
class TransferToHotel(
    ip: String,
    port: String,
    callback : CallbackRequest,
    val noteTicket: NoteTicket
) : Request(ip, port, callback) {

    private val TAG = "TransferToHotel"

    override fun createDataSoap() {
        request = SoapObject("", soapAction)
        val soapInvoice = SoapObject("", methodName)
        val soapHeader = SoapObject("", "Header")
        // With Debug.debug on, a fixed literal replaces the service date.
        if(Debug.debug)
            soapHeader.addProperty("Date", "2022-03-10")
        else
            soapHeader.addProperty("Date", noteTicket.service.date)

        // InvoiceNumber comes from nNote here, whereas SendInvoicesList sends idNote.
        soapHeader.addProperty("InvoiceNumber", noteTicket.nNote)
        soapHeader.addProperty("RoomNo", noteTicket.pmsBooking.room)
        soapHeader.addProperty("FactKey", noteTicket.pmsBooking.idBookingRoom)
        // POS is the integer preference under LocalPreferenceConstant.prefix, with 1 as the
        // fallback value.
        soapHeader.addProperty("POS", LocalPreferenceManager.getInstance(MyApplication.getInstance()).getInteger(LocalPreferenceConstant.prefix, 1))
        soapHeader.addProperty("Zone", noteTicket.saleMethod.name)
        soapHeader.addProperty("Seats", noteTicket.nPeople)
        // If dateOpened does not match Tools.DEFAULT_DATE_PATTERN, parse throws and the request is
        // never built.
        val date = SimpleDateFormat(Tools.DEFAULT_DATE_PATTERN, Locale.getDefault()).parse(noteTicket.service.dateOpened)!!
        val calendar = Calendar.getInstance()
        calendar.time = date
        val hours = calendar[Calendar.HOUR_OF_DAY]
        // 14:30 maps to Lunch and 15:05 maps to Diner; the three ranges leave no hour unmatched.
        when {
            hours < 11 -> soapHeader.addProperty("Service", "Morning")
            hours in 11..14 -> soapHeader.addProperty("Service", "Lunch")
            hours >= 15 -> soapHeader.addProperty("Service", "Diner")
        }
        soapHeader.addProperty("TableNum", noteTicket.nTable)
        soapHeader.addProperty("TotalAmountIT", noteTicket.totalTTC.toString())

        soapInvoice.addSoapObject(soapHeader)


        val soapLines = SoapObject("", "Lines")
        for(item in noteTicket.details){
            item.dynamicUnitTTC
            val soapInvoiceLine = SoapObject("", "InvoiceLine")
            soapInvoiceLine.addProperty("IsComment", "false")
            soapInvoiceLine.addProperty("ProductName", item.orderable.name)
            // A null barcode becomes an empty string, so the ProductCode element is always
            // present.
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
        soapInvoice.addSoapObject(soapLines)

        val soapPayments = SoapObject("", "Payments")
        for(payment in noteTicket.payments){
            val soapInvoicePayment = SoapObject("", "InvoicePayment")
            soapInvoicePayment.addProperty("Name", payment.paymentMean.name)
            // Any negative payment mean id is sent as code 1; non-negative ids are sent unchanged.
            if(payment.paymentMean.id < 0)
                soapInvoicePayment.addProperty("Code", 1)
            else
                soapInvoicePayment.addProperty("Code", payment.paymentMean.id)
            soapInvoicePayment.addProperty("Amount", payment.amount.toString())
            soapPayments.addSoapObject(soapInvoicePayment)
        }
        soapInvoice.addSoapObject(soapPayments)

        // The invoice sits directly under the root with no Invoices wrapper; request must already
        // be set above for the !! to pass.
        request!!.addSoapObject(soapInvoice)
        Debug.e(TAG, request.toString())
    }

    override fun onResultRequest(result: SoapObject) {
        Debug.e(TAG, result.toString())

        var code = ""
        var message = ""
        // anyType replies are read as primitives of the first child without a try, so a cast
        // failure propagates.
        if(result.toString().contains("anyType")) {
            val soapObject1 = result.getPropertyInfo(0).value as SoapObject
            code = (soapObject1.getPropertyInfo(0).value as SoapPrimitive).value.toString()
            message =  (soapObject1.getPropertyInfo(1).value as SoapPrimitive).value.toString()
        }
        else {
            Debug.e(TAG, result.toString())
            // Here the first child must hold an Int then a String; a failure is only logged,
            // leaving code empty.
            try {
                val soapObject = result.getProperty(0) as SoapObject
                code = (soapObject.getProperty(0) as Int).toString()
                message = soapObject.getProperty(1) as String
            } catch (e : Exception) {
                Debug.e(TAG, e.message)
            }
        }

        if (code == "0") {
            callback.onSuccess()
        } else {
            // An empty or non-numeric code becomes -1.
            callback.onError(code.toIntOrNull() ?: -1, message)
        }
    }

    /**
     * soapAction names the root element that createDataSoap builds.
     */
    init {
        soapAction = "TransferToHotel"
    }
}
