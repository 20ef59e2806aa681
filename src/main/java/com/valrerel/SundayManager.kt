/*
 * Fetches a waiting shared note by ID from a remote API and merges its payments into the matching
 * local note. The request runs through an asynchronous API task. On a successful reply, the first
 * list entry's r_note value selects the local note. If that note is not yet closed, the remote
 * payments are added and its level is set from its change. The note is then saved, a closed note
 * is also copied into the history, and other devices are told to refresh their notes, either
 * through the running server service or through a broadcast. The given runnable runs after any
 * non-null reply that parses.
 */
package com.valrerel

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.evvador.R
import com.evvador.datas.NoteTicket
import com.evvador.datas.payment.Movement
import com.evvador.http.api.ApiFulleApps
import com.evvador.http.api.ApiFulleAppsAsyncTask
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.gson.JsonObject

import org.json.JSONException
import org.json.JSONObject

class SundayManager(
    private val context: Context
) {
    /**
     * The runnable runs even when the list is empty or the note is missing or closed, but not on
     * error, on a null result or after a JSON exception.
     */
    fun handleSundayPayments(id: Long, runnable: Runnable) {
        Debug.d(TAG, "hasSharedNoteOption = true")

        object :
            ApiFulleAppsAsyncTask(
                context
            ) {
            // Errors are swallowed: nothing is logged or shown, and the runnable does not run.
            override fun onError() {}

            override fun onSuccess(result: JSONObject?) {
                if (result != null) {
                    try {
                        // Only the first entry of the list is used; any later entries are ignored.
                        if (result.getJSONArray("list").length() > 0) {
                            val getNoteByIDResult =
                                result.getJSONArray("list")

                            val r_note: String =
                                getNoteByIDResult.getJSONObject(0).getString("r_note")

                            val rNote =
                                MyApplication.getInstance().database.sharedNoteHelper.getRNote(r_note)
                            // A note not found locally, or already at CLOSED or above, is left
                            // untouched and nobody is notified.
                            if (rNote != null) {
                                if (rNote.level < NoteTicket.CLOSED) {
                                    Debug.d(TAG, "getRNote = " + rNote.totalTTC)

                                    val jsonPayments =
                                        result.getJSONArray("list").getJSONObject(
                                            0
                                        ).getJSONArray("location_payments")

                                    Debug.d(TAG, "jsonPayments = " + jsonPayments)

                                    val size = jsonPayments.length()
                                    // Each remote payment is wrapped in a Movement and offered to
                                    // the note in list order.
                                    for (i in 0 until size) {
                                        rNote.payments.addIfNotExists(
                                            Movement(
                                                jsonPayments.getJSONObject(
                                                    i
                                                )
                                            )
                                        )
                                    }

                                    //différence entre le total perçu et le montant du partage

                                    val differenceBetweenListAndAmount: Double =
                                        rNote.change
                                    Debug.d(
                                        TAG,
                                        "differenceBetweenListAndAmount = " + differenceBetweenListAndAmount
                                    )

                                    // A positive change keeps the note payable, while zero or a
                                    // negative change closes it; for example 5.0 gives PAYABLE and
                                    // 0.0 gives CLOSED.
                                    if (differenceBetweenListAndAmount > 0) {
                                        rNote.level = NoteTicket.PAYABLE
                                    } else {
                                        rNote.level = NoteTicket.CLOSED
                                    }

                                    // The note is written back at either level, and the returned
                                    // ID is stored on the note before the history insert runs.
                                    val idNote =
                                        MyApplication.getInstance().database
                                            .sharedNoteHelper.insert(
                                                context,
                                                rNote
                                            )
                                    Debug.d(TAG, "idNote = $idNote")

                                    rNote.idNote = idNote

                                    // The level is either PAYABLE or CLOSED at this point, so this
                                    // tests which of the two was just set: the higher one is
                                    // copied to history and reported as saved, the other is
                                    // reported as a partial payment.
                                    if (rNote.level > NoteTicket.PAYABLE) {

                                        //on l'insert dans l'historique
                                        val idTicket: Long =
                                            MyApplication.getInstance().database.noteHelper.insert(
                                                context, rNote
                                            )
                                        Debug.d(
                                            TAG,
                                            "idNote = " + rNote.idNote
                                        )
                                        Debug.d(TAG, "idTicket = $idTicket")

                                        //on change l'id du ticket
                                        rNote.idTicket = idTicket


                                        // The message names the note's table using the getnTable
                                        // value.
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.placment) + " " + rNote.getnTable() + " : " + context.getString(
                                                R.string.saved_payment
                                            ),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    } else {
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.placment) + " " + rNote.getnTable() + " : " + context.getString(
                                                R.string.partial_payment
                                            ),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                    // Either path runs only after a note was updated, so other
                                    // devices refresh only on a real change.
                                    if (MyApplication.getInstance().multiposServerService != null) {
                                        MyApplication.getInstance().multiposServerService.dispatch_all_notes()
                                    } else {
                                        // Without a running server service, notify it through a broadcast
                                        val jsonRequestServer =
                                            JsonObject()

                                        val jsonObject =
                                            JsonObject()
                                        jsonObject.addProperty(
                                            "action",
                                            "update"
                                        )
                                        jsonObject.addProperty("type", "notify_notes")

                                        // The json extra carries the text of
                                        // {"request":{"action":"update","type":"notify_notes"}}.
                                        jsonRequestServer.add("request", jsonObject)

                                        val intent = Intent("com.service.MultiPosServerService")
                                        intent.putExtra(
                                            "json",
                                            jsonRequestServer.toString()
                                        )
                                        context.sendBroadcast(intent)
                                    }
                                }
                            }
                        }

                        runnable.run()
                    } catch (exception: JSONException) {
                        // A malformed reply is only logged, and the runnable is skipped.
                        Debug.e(TAG, "Exception " + exception.message)
                    }
                }
            }
        }.executeRoutine(
            ApiFulleApps(context).getWaitingNoteByID(
                id,
                true
            ),
            null
        )
    }

    companion object {
        private const val TAG: String = "SundayManager"
    }
}
