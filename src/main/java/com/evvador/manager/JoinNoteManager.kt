/*
 * Merges one note into another, either locally through the shared-note database helper or by
 * sending a request over the multi-POS socket. The caller first stores the source note id with
 * `set`. `join` then reads that id and clears the stored state before doing anything else. Both
 * paths end in `handleResult`, which runs the stored callback on success.
 */
package com.evvador.manager

import android.app.Activity
import com.evvador.R
import com.evvador.asynctask.multipos.WebSocketTask
import com.evvador.datas.NoteTicket
import com.evvador.datas.OrderDetail
import com.evvador.dialogs.AlertView
import com.evvador.multipos.MultiPosClientService
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class JoinNoteManager private constructor() {
    /**
     * This is cleared together with `noteToFusion` by `reset`; it is not used elsewhere here.
     */
    var isExchangeProduct: NoteTicket? = null

    /**
     * A value of 0 means no source note is stored.
     */
    var noteToFusion: Long = 0

    var runnable: Runnable? = null

    protected var TAG: String = "JoinNoteManager"

    fun set(idNote: Long) {
        noteToFusion = idNote
    }

    fun get(): Long {
        return noteToFusion
    }

    fun reset() {
        isExchangeProduct = null
        noteToFusion = 0
    }

    /**
     * The source id is whatever `set` stored, so `set` must be called first. Because `reset` runs
     * at once, a failed or refused join still clears it. `itemsDetail` limits the merge to those
     * items; null merges the whole note.
     */
    fun join(context: Activity, to: Long, itemsDetail: List<OrderDetail>?, runnable: Runnable?) {
        this.runnable = runnable
        val oldNoteId: Long = this.get()
        this.reset()

        // Joining a note into itself is rejected before any work is done.
        if (oldNoteId == to) {
            AlertView.showError(R.string.join_note_error_same, context)
            return
        }

        // In multi-POS client mode the result arrives later in `onResult`. If the service is null,
        // no task is sent and the callback never runs.
        if (MultiPosClientService.isMultiposClientActive(context)) {
            Debug.d(TAG, "isMultiposClientActive")
            val json: JsonObject = this.getJsonObject(oldNoteId, to, itemsDetail)
            val webSocketTask: WebSocketTask = object : WebSocketTask(json) {
                override fun onResult(result: Int) {
                    handleResult(context, result)
                }
            }
            if (MyApplication.getInstance().getMultiposClientservice() != null) {
                MyApplication.getInstance().getMultiposClientservice()
                    .sendTask(context.getApplicationContext(), webSocketTask)
            }
        } else {
            val resultJoin: Int
            // A non-null list goes to `joinItems` even when it is empty. The socket request, by
            // contrast, omits an empty list.
            if (itemsDetail != null) resultJoin = MyApplication.getInstance().getDatabase()
                .sharedNoteHelper.joinItems(context, oldNoteId, to, itemsDetail)
            else resultJoin =
                MyApplication.getInstance().getDatabase().sharedNoteHelper
                    .join(context, oldNoteId, to)

            this.handleResult(context, resultJoin)
        }
    }

    /**
     * All notes are first dispatched through the server service, when one exists. Then -1 shows
     * the client error, 1 runs the stored callback, and any other code does nothing.
     */
    internal fun handleResult(context: Activity, joinResult: Int) {
        if (MyApplication.getInstance().multiposServerService != null) {
            MyApplication.getInstance().multiposServerService.dispatch_all_notes()
        }
        when (joinResult) {
            -1 -> AlertView.showError(
                R.string.join_note_error_client,
                context
            )

            1 -> this.runnable!!.run()
        }
    }

    /**
     * The request looks like {"action":"join","type":"note","from":…,"to":…}. "itemsDetails" holds
     * the detail ids and is added only for a non-empty list. Any exception is logged, and whatever
     * was built so far is returned.
     */
    private fun getJsonObject(from: Long, to: Long, itemsDetail: List<OrderDetail>?): JsonObject {
        val json: JsonObject = JsonObject()
        try {
            json.addProperty("action", "join")
            json.addProperty("type", "note")

            json.addProperty("from", from)
            json.addProperty("to", to)

            if (itemsDetail != null && !itemsDetail.isEmpty()) {
                val arrayElement: JsonArray = JsonArray()
                for (detail: OrderDetail in itemsDetail) {
                    arrayElement.add(detail.getId())
                }
                json.add("itemsDetails", arrayElement)
            }
        } catch (e: Exception) {
            Debug.e(TAG, "Exception " + e.message)
        }
        return json
    }

    /**
     * Holder of the single instance.
     */
    private object HOLDER {
        val INSTANCE: JoinNoteManager = JoinNoteManager()
    }

    companion object {
        /**
         * Singleton implementation
         */
        val instance: JoinNoteManager by lazy { HOLDER.INSTANCE }
    }
}
