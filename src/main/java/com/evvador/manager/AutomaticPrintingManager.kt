package com.evvador.manager

import android.app.Activity
import com.evvador.datas.NoteTicket
import com.evvador.printing.DevicePrinter
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication

/**
 * Prints a ticket without user action, when a ticket printer is set up: the invoice when asked
 * and the ticket has one, else the ticket without prices when asked, else the ticket itself.
 */
object AutomaticPrintingManager {

    private const val TAG = "AutomaticPrintingManager"

    fun execute(activity: Activity?, note: NoteTicket?, invoice: Boolean, withoutPrice: Boolean, copies: Int) {
        if (activity == null || note == null) return
        val database = MyApplication.getInstance().database
        if (!database.printerHelper.havePrinter(DevicePrinter.DeviceType.Ticket)) {
            Debug.d(TAG, "no ticket printer")
            return
        }
        val printService = MyApplication.getInstance().printService
        for (i in 0 until maxOf(copies, 1)) {
            when {
                invoice && note.noteClientInformation != null -> printService.invoice(note)
                withoutPrice -> printService.ticketWithoutPrice(note)
                else -> printService.noteOrTicket(note)
            }
        }
    }
}
