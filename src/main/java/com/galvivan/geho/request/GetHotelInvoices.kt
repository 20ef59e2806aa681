/*
 * Builds a GetHotelInvoices SOAP request from the room number and customer name in clientGeho,
 * then turns the reply into PmsBooking entries appended to listHotelInvoice. clientGeho must be
 * set before Request.launch runs, because launch calls createDataSoap first and only then builds
 * the envelope and sends it. The reply arrives on onResultRequest and is read in one of two
 * shapes. The choice depends on whether the reply's text contains "anyType". Success ends in
 * callback.onSuccess, and failures end in callback.onError.
 */
package com.galvivan.geho.request

import com.evvador.utility.Debug
import com.galvivan.PmsBooking
import com.galvivan.PmsSetting
import com.galvivan.geho.data.ClientGeho
import com.galvivan.geho.request.Request.Companion.CallbackRequest
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive
import java.util.Vector

/**
 * Requête /GetHotelInvoices
 * Récupère les résas/factures d'un client par numéro de chambre ou nom
 * Remplit une liste d'entités PmsBooking
 * l'entité client doit etre spécifiée à l'attribut clientGeho
 * au préalable
 *
 * @see ClientGeho
 **/
class GetHotelInvoices( ip:String, port:String, val pmsSetting: PmsSetting, callback: CallbackRequest): Request(ip, port, callback) {
    private val TAG = "GetHotelInvoices"
    /**
     * Each parsed booking is appended to this list, and nothing in this class empties it, so
     * calling onResultRequest again on the same instance adds to the earlier entries.
     */
    val listHotelInvoice: MutableList<PmsBooking> = arrayListOf()
    var clientGeho: ClientGeho? = null

    init {
        // soapAction names the outer SoapObject that createDataSoap builds, so the request element
        // is GetHotelInvoices rather than the default inherited from Request.
        soapAction = "GetHotelInvoices"
    }

    override fun createDataSoap() {
        // If clientGeho was never set, the !! throws NullPointerException; Request.launch catches
        // it and reports onError(-98) before anything is sent.
        clientGeho!!.apply {
            request = SoapObject("", soapAction) //methode
            // The criteria sit in an inner element named by methodName, which is nested inside the
            // GetHotelInvoices element.
            val passport = SoapObject("", methodName) //requete
            request!!.addSoapObject(passport)
            // Each criterion is added only when it is non-null and non-empty. For example,
            // roomNumber "12" with an empty name sends only RoomNo=12, and if both are empty the
            // inner element goes out with no properties.
            if( !roomNumber.isNullOrEmpty()) {
                passport.addProperty("", "RoomNo", roomNumber)
            }
            if( !name.isNullOrEmpty()){
                passport.addProperty("", "CustomerName", name)
            }
        }
        Debug.e(TAG, request.toString())
    }

    override fun onResultRequest(result: SoapObject) {
        // The shape is chosen from the reply's string form: text containing "anyType" means nested
        // response/return objects, and any other text goes to the Vector branch.
        if(result.toString().contains("anyType")){
            // The path is result, then its first property (response), then that property's first
            // property (return), whose children are the bookings. A failed cast here is not caught
            // in this method; it reaches the error handler in sendRequest, which reports
            // onError(-98).
            val pInfo = result.getPropertyInfo(0) //response
            val pInfo2 = pInfo.value as SoapObject
            val pInfo3 = pInfo2.getPropertyInfo(0) // return
            val rootObject = pInfo3.value as SoapObject
            val countBookings = rootObject.propertyCount
            for(j in 0 until countBookings){
                val bookingObject = rootObject.getPropertyInfo(j).value as SoapObject
                val countBookingInfos = bookingObject.propertyCount
                // Declared inside the booking loop, so a booking lacking a field gets it empty,
                // not the previous booking's value.
                var nbAdults = 0
                var nbEnfants = 0
                var roomNumber = ""
                var boardType = ""
                var customerName = ""
                var invoiceType = ""
                var factKey = ""
                var departureDate = ""
                var arrivalDate = ""
                var resNumber = ""
                var invoiceNumber = ""
                var companyName = ""
                var customerId = ""
                for(i in 0 until countBookingInfos){
                    val propertyBooking = bookingObject.getPropertyInfo(i)
                    val propName = propertyBooking.name
                    // Primitive fields are matched by name and unknown names are ignored. A
                    // non-numeric NbAdults or NbChilds makes Integer.valueOf throw, which also
                    // ends in sendRequest's error handler.
                    if (bookingObject.getPropertyInfo(i).value is SoapPrimitive) {
                        val sp = bookingObject.getPropertyInfo(i).value as SoapPrimitive
                        when(propName){ //SoapPrimitive
                            "RoomNo" -> roomNumber = sp.value.toString()
                            "BoardType" -> boardType = sp.value.toString()
                            "FactKey" -> factKey = sp.value.toString()
                            "CustomerId" -> customerId = sp.value.toString()
                            "InvoiceType" -> invoiceType = sp.value.toString()
                            "Departure" -> departureDate = sp.value.toString()
                            "Arrival" -> arrivalDate = sp.value.toString()
                            "ResNumber" -> resNumber = sp.value.toString()
                            "CustomerName" -> customerName = sp.value.toString()
                            "NbAdults" -> nbAdults = Integer.valueOf(sp.value.toString())
                            "NbChilds" -> nbEnfants = Integer.valueOf(sp.value.toString())
                            "InvoiceNumber" -> invoiceNumber = sp.value.toString()
                        }
                    }
                    else { //SoapObject
                        val so = bookingObject.getPropertyInfo(i).value as SoapObject
                        // A nested object supplies the value of its first child, and an empty one
                        // gives an empty string; only CompanyName and InvoiceNumber are read this
                        // way.
                        if( so.propertyCount > 0 ){
                            val sp = so.getPropertyInfo(0).value as SoapPrimitive
                            when( bookingObject.getPropertyInfo(i).name){
                                "CompanyName" -> companyName = sp.value.toString()
                                "InvoiceNumber" -> invoiceNumber = sp.value.toString()
                            }
                        } else {
                            when( bookingObject.getPropertyInfo(i).name){
                                "CompanyName" -> companyName = ""
                                "InvoiceNumber" -> invoiceNumber = ""
                            }
                        }
                    }
                }
                // Only customerName, invoiceType, boardType, roomNumber and factKey from the reply
                // reach the booking; the other constructor arguments are fixed values.
                val booking = PmsBooking(0L, pmsSetting.id, "GEHO", customerName, invoiceType, boardType, roomNumber, 0.0f, "0", factKey, true)
                listHotelInvoice.add(booking)
            }
            Debug.e(TAG, pInfo3.toString())
        } else {
            Debug.e(TAG, result.toString())
            try{
                val pInfo = result.getProperty(0) as SoapObject
                // In this shape the first property holds a Vector of booking objects. The cast is
                // unchecked, so a wrong element type only fails when an element is read, inside
                // the try.
                val pInfo2 = pInfo.getProperty(0) as Vector<SoapObject>
                val countBookings = pInfo2.size
                // so is reassigned to the current booking on each pass of the loop.
                lateinit var so: SoapObject
                for (j in 0 until countBookings){
                    so = pInfo2[j]
                    val countBookingInfos = so.propertyCount
                    // Declared for each booking, as in the other reply shape.
                    var nbAdults: Int
                    var nbEnfants: Int
                    var roomNumber = ""
                    var boardType = ""
                    var customerName = ""
                    var invoiceType = ""
                    var factKey = ""
                    var departureDate = ""
                    var arrivalDate = ""
                    var resNumber = ""
                    var invoiceNumber = ""
                    var companyName = ""
                    var customerId = ""
                    for (i in 0 until countBookingInfos) {
                        // Fields here arrive as a raw String or Int, or as a SoapPrimitive. Any
                        // other type throws ClassCastException, which is caught below and reported.
                        when (so.getPropertyInfo(i).name) {
                            "RoomNo" -> roomNumber = so.getProperty(i) as String
                            "BoardType" -> boardType = (so.getProperty(i) as SoapPrimitive).value as String
                            "FactKey" -> factKey = (so.getProperty(i) as Int).toString()
                            "CustomerId" -> customerId = so.getProperty(i) as String
                            "InvoiceType" -> invoiceType =
                                (so.getProperty(i) as SoapPrimitive).value as String
                            "Departure" -> departureDate =
                                (so.getProperty(i) as SoapPrimitive).value as String
                            "Arrival" -> arrivalDate =
                                (so.getProperty(i) as SoapPrimitive).value as String
                            "ResNumber" -> resNumber = so.getProperty(i) as String
                            "CustomerName" -> customerName = so.getProperty(i) as String
                            "NbAdults" -> nbAdults = so.getProperty(i) as Int
                            "NbChilds" -> nbEnfants = so.getProperty(i) as Int
                            "CompanyName" -> companyName = so.getProperty(i) as String
                            "InvoiceNumber" -> invoiceNumber = so.getProperty(i) as String
                        }
                    }
                    // The booking is built the same way as in the other shape, from the same five
                    // parsed fields.
                    val booking = PmsBooking(0L, pmsSetting.id, "GEHO", customerName, invoiceType, boardType, roomNumber, 0.0f, "0", factKey, true)
                    listHotelInvoice.add(booking)
                }
            } catch (exception: Exception) {
                Debug.e(TAG, exception.message)
                // Reported as the other shape's failures are, not as a partial list.
                callback.onError(-98, exception.toString())
                // Bookings appended before the failing one stay in listHotelInvoice, and the
                // return skips onSuccess.
                return
            }
        }
        // onSuccess is reached only when either branch finishes without throwing.
        callback.onSuccess()
    }
}
