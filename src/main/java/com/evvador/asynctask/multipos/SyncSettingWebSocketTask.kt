/*
 * Handles the multipos reply to a settings sync by storing the received settings list in local
 * preferences on the UI thread.
 */
package com.evvador.asynctask.multipos

import android.app.Activity
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.utility.Debug
import com.google.gson.JsonObject

class SyncSettingWebSocketTask(private val activity: Activity, obj: JsonObject) : WebSocketTask(obj) {

    override fun onResponseCallback(jsonObject : JsonObject?) {
        activity.runOnUiThread {
            try {
                // Expects response to hold a list array and passes its JSON text to insert. Any
                // failure is only logged, with no callback.
                val settings = jsonObject!!.getAsJsonObject("response")
                val settingsJson = settings.getAsJsonArray("list")
                Debug.d("SyncSettingTask", "settingsJson ${settingsJson}");
                LocalPreferenceManager.getInstance(activity).insert(settingsJson.toString())
            }catch(e: Exception){
                Debug.e("SyncSettingTask", "Exception runOnUiThread ${e.message}")
            }
        }
    }
}
