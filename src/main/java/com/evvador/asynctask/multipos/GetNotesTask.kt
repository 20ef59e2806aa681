/*
 * Loads the note tickets for a level and user, then delivers them through onSuccess. When multipos
 * client mode is active they come from the multipos server, otherwise from the local database. The
 * remote path sends a web socket task and parses the reply with Gson, while the local path runs
 * getNotes through Observable using the stored sort preference.
 */
package com.evvador.asynctask.multipos

import android.app.Activity
import android.widget.Toast

import com.evvador.R
import com.evvador.asynctask.coroutines.Observable
import com.evvador.datas.NoteTicket
import com.evvador.multipos.MultiPosClientService
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

abstract class GetNotesTask(private val ctx: Activity, private val idUserLog: Long) {
    private val TAG = "GetNotesTask"

    fun launch(level :Int) {
        Debug.d(TAG, "loadData() is called")
        if (MultiPosClientService.isMultiposClientActive(ctx)) {
            val listNotes = WebSocketTask.getListNotes(ctx, level, idUserLog)

            val webSocketTask: WebSocketTask = object : WebSocketTask(listNotes) {
                override fun onResponseCallback(jsonObject: JsonObject?) {
                    Debug.d("NoteListFragment", "onResponse() is called")
                    var listNotes: ArrayList<NoteTicket> = ArrayList()
                    try {
                        Debug.d("NoteListFragment", "GsonBuilder start")
                        // A null reply throws here and is caught below. A missing reply, an empty
                        // list and a parse failure therefore all end in onSuccess with an empty
                        // list.
                        if (jsonObject!!.getAsJsonObject("response").getAsJsonArray("list").size() > 0) {
                            // Only fields marked with Gson's @Expose are filled on each
                            // NoteTicket.
                            val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                            listNotes = gson.fromJson(jsonObject.getAsJsonObject("response").getAsJsonArray("list").toString(), object : TypeToken<ArrayList<NoteTicket>>() {}.type)
                        }
                        Debug.d("NoteListFragment", "GsonBuilder end")
                    } catch (e: Exception) {
                        Debug.e("NoteListFragment", "Exception " + e.message)
                    }

                    onSuccess(listNotes)
                }
            }
            // onError is reached only when the multipos service instance is missing; the remote
            // reply never triggers it.
            if (MyApplication.getInstance().multiposClientservice != null) {
                Debug.d("NoteListFragment", "loadData() is called / level = $level")
                MyApplication.getInstance().multiposClientservice.sendTask(ctx, webSocketTask)
            } else {
                onError()
            }
        } else {
            Observable.fromCallable(
                { getNotes(level) },
                { result -> onSuccess(result) },
                { Toast.makeText(ctx, ctx.resources.getString(R.string.error_synchronize), Toast.LENGTH_LONG).show() })
        }
    }

    private fun getNotes(level: Int): ArrayList<NoteTicket> {
        // The sort order is stored as a string, and the default "0" parses to sort type 0.
        val typeSort = LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.NOTE_SORT_BY, "0")
        return MyApplication.getInstance().database.sharedNoteHelper.get(level, Integer.parseInt(typeSort), false, idUserLog)
    }

    abstract fun onSuccess(getNotes: ArrayList<NoteTicket>)
    abstract fun onError()

}
