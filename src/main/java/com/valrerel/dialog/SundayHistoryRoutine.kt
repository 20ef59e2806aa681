package com.valrerel.dialog

import android.content.Context

import com.evvador.http.api.ApiFulleAppsAsyncTask

import org.json.JSONObject

/**
 * Fetches the Sunday payments for SundayHistoryDialog and hands the answer to it; an answer that
 * did not come back gives null, which leaves the list shown.
 */
class SundayHistoryRoutine(private val dialog: SundayHistoryDialog, context: Context) : ApiFulleAppsAsyncTask(context) {

    override fun onSuccess(result: JSONObject?) {
        dialog.display(result)
    }

    override fun onError() {
        dialog.display(null)
    }
}
