package com.galvivan.geho

import android.app.Activity
import com.evvador.datas.NoteTicket
import com.evvador.utility.Debug
import com.galvivan.PmsBooking

class GehoSender(var activity: Activity, var ticket: NoteTicket, var runnable: Runnable, var errorRunnable : Runnable) : ControllerGeho.Companion.CallbackRequestGeho {

    companion object {
        const val TAG = "GehoSender"
    }


    /**
     * Called once the hotel accepted the invoice (reply code 0), on the main thread.
     */
    override fun onTransferToHotel() {
        Debug.d(TAG, "onTransferToHotel() is called")
        activity.runOnUiThread(runnable)
    }

    /**
     * This class only starts transferToHotel, so ControllerGeho never routes these two callbacks
     * here.
     */
    override fun onGetHotelInvoicesResponse(listHotelInvoices: List<PmsBooking>) {
    }

    override fun onSynchronisedInvoiceToHotel() {
    }

    /**
     * A refusal (reply code other than 0) or an unreachable hotel; the request may report it from
     * its background thread.
     */
    override fun onError(statusCode: Int, statusMessage: String) {
        Debug.d(TAG, "onError() is called $statusCode $statusMessage")
        activity.runOnUiThread(errorRunnable)
    }

    /**
     * Sends the ticket; the request runs in the background and its reply, not its start, decides
     * between runnable and errorRunnable.
     */
    fun transferToHotel() {
        ControllerGeho(this, activity).transferToHotel(ticket)
    }

}
