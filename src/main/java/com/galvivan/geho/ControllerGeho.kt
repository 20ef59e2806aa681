/*
 * Runs network requests against a hotel server whose IP and port come from local preferences, and
 * reports results through a CallbackRequestGeho. Each public method builds one Request subclass,
 * stores it in the shared request field and launches it. When that request calls back, onSuccess
 * picks the matching callback from the stored request's type, and onError forwards code and
 * message unchanged.
 */
package com.galvivan.geho

import android.content.Context
import com.evvador.datas.NoteTicket
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.galvivan.PmsBooking
import com.galvivan.PmsSetting
import com.galvivan.geho.data.ClientGeho
import com.galvivan.geho.request.GetHotelInvoices
import com.galvivan.geho.request.Request
import com.galvivan.geho.request.SendInvoicesList
import com.galvivan.geho.request.TransferToHotel

class ControllerGeho(val callback: CallbackRequestGeho, ctx : Context) : Request.Companion.CallbackRequest {

    private val TAG = "ControllerGeho"

    companion object {

        interface CallbackRequestGeho {

            fun onError(code: Int, message: String)
            fun onGetHotelInvoicesResponse(listHotelInvoices: List<PmsBooking>)
            fun onSynchronisedInvoiceToHotel()
            fun onTransferToHotel()
        }


        /**
         * Returns an empty string when the preference is unset.
         */
        fun getIp(ctx: Context): String {
            return LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.PREFERENCE_GEHO_IP, "")
        }

        fun getPort(ctx: Context): String {
            return LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.PREFERENCE_GEHO_PORT, "")
        }
    }

    /**
     * Only the latest request is kept, so a reply that arrives after another request was started
     * is dispatched by the newer one's type; it must be assigned before onSuccess runs.
     */
    private lateinit var request : Request

    /**
     * Read once at construction; later preference changes need a new controller.
     */
    private var ip : String = getIp(ctx)
    private var port : String = getPort(ctx)


    init {
        Debug.d("ControllerGeho","PREFERENCE_GEHO_IP = $ip")
        Debug.d("ControllerGeho","PREFERENCE_GEHO_PORT = $port")
    }

    fun getHotelInvoices(pmsSetting: PmsSetting, clientGeho: ClientGeho) {

        request = GetHotelInvoices(ip, port, pmsSetting, this)
        (request as GetHotelInvoices).clientGeho = clientGeho
        request.launch()
    }

    fun transferToHotel(noteTicket : NoteTicket) {
        request = TransferToHotel(ip, port, this, noteTicket)
        request.launch()
    }

    fun synchronisedInvoiceToHotel(date: String) {

        Debug.d(TAG, "synchronisedInvoiceToHotel() is called")

        // The network call is skipped only when both values are empty; with just one of them set,
        // the request still goes out.
        if (ip.isEmpty() && port.isEmpty()) {
            Debug.d(TAG, "ip.isEmpty() && port.isEmpty()")
            callback.onSynchronisedInvoiceToHotel()
        } else {
            val listTicketToSynchronized = MyApplication.getInstance().database.gehoInvoicesSyncHelper.listInvoiceToSync

            // A null or empty list also counts as done and reports success at once without a
            // request.
            if (listTicketToSynchronized.isNullOrEmpty()) {
                Debug.d(TAG, "listTicketToSynchronized.isNullOrEmpty()")
                callback.onSynchronisedInvoiceToHotel()
            } else {
                request = SendInvoicesList(ip, port, this, date, listTicketToSynchronized)
                request.launch()
            }
        }
    }

    override fun onSuccess() {
        if (request is GetHotelInvoices) {
            // toList passes a copy, so later changes to the request's list don't reach the caller.
            callback.onGetHotelInvoicesResponse((request as GetHotelInvoices).listHotelInvoice.toList())
        } else if (request is TransferToHotel) {
            callback.onTransferToHotel()
        } else if (request is SendInvoicesList) {
            callback.onSynchronisedInvoiceToHotel()
        }
    }

    override fun onError(code: Int, message: String) {
        callback.onError(code, message)
    }
}
