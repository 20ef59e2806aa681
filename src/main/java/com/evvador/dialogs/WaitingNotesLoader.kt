package com.evvador.dialogs

import android.app.Activity
import com.evvador.adapter.ChooseLogNoteDialogAdapter
import com.evvador.asynctask.coroutines.Observable
import com.evvador.datas.NoteTicket
import com.evvador.manager.ServiceManager
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication

/**
 * Fills the list of ChooseLogNoteDialog: the notes still waiting for the logged operator on the
 * date of the current service, read off the UI thread. With no service or no note, the dialog
 * closes.
 */
class WaitingNotesLoader(
    private val list: MutableList<NoteTicket>,
    private val adapter: ChooseLogNoteDialogAdapter,
    private val dialog: ChooseLogNoteDialog,
    private val ctx: Activity
) {

    fun launch() {
        Observable.fromCallable({ load() }, { notes ->
            if (ctx.isFinishing) return@fromCallable
            if (notes.isEmpty()) {
                Debug.d(TAG, "no waiting note")
                dialog.dismiss()
                return@fromCallable
            }
            list.clear()
            list.addAll(notes)
            adapter.list = list
            adapter.notifyDataSetChanged()
        })
    }

    private fun load(): List<NoteTicket> {
        val service = ServiceManager.getInstance().current ?: return emptyList()
        val idLog = MyApplication.getInstance().userLogManager.loggedOperatorID
        return MyApplication.getInstance().database.sharedNoteHelper.getListIdNoteWaitingPerVendor(idLog, service.date)
    }

    companion object {
        private const val TAG = "WaitingNotesLoader"
    }
}
