/*
 * Adapts the hotel controller's callbacks to two Runnables for one note ticket: a transfer reply
 * runs runnable, any error runs errorRunnable, and invoice-list and sync replies do nothing.
 * transferToHotel starts the transfer through Observable.fromCallable.
 */
package com.galvivan.geho

import android.app.Activity
import com.evvador.asynctask.coroutines.Observable
import com.evvador.datas.NoteTicket
import com.evvador.utility.Debug
import com.galvivan.PmsBooking

class GehoSender(var activity: Activity, var ticket: NoteTicket, var runnable: Runnable, var errorRunnable : Runnable) : ControllerGeho.Companion.CallbackRequestGeho {

    companion object {
        const val TAG = "GehoSender"
    }


    override fun onTransferToHotel() {
        Debug.d(TAG, "onTransferToHotel() is called")
        runnable.run()
    }

    override fun onGetHotelInvoicesResponse(listHotelInvoices: List<PmsBooking>) {
    }

    override fun onSynchronisedInvoiceToHotel() {
    }

    override fun onError(statusCode: Int, statusMessage: String) {
        Debug.d(TAG, "onError() is called $statusCode $statusMessage")
        errorRunnable.run()
    }

    fun transferToHotel() {
        Observable.fromCallable({
            // A new controller is built per call, so the IP and port preferences are read at this
            // point.
            val controllerGeho = ControllerGeho(this, activity)
            controllerGeho.transferToHotel(ticket)
        }, {
            // The request's reply calls onTransferToHotel() (ControllerGeho.onSuccess)
        }, {
            // Maps to code 0 with an empty message, ending in errorRunnable like a request error.
            onError(0, "")
        })
    }

}
