/*
 * Turns a JSON array of option objects into a list of id, title and default-flag values. Each
 * value prints as just its title, so it can be shown directly wherever text is needed.
 */
package com.galvivan

import org.json.JSONArray
import org.json.JSONException

class PmsConfigurationSelectValue(
    var id: Long,
    val title: String,
    val isDefault: Boolean
) {
    override fun toString(): String {
        return title
    }

    companion object {
        /**
         * If any element lacks id, title or is_default, or holds a value that cannot be converted,
         * a JSONException is thrown and no partial list is returned.
         */
        @Throws(JSONException::class)
        fun toArrayList(jsonArray: JSONArray): ArrayList<PmsConfigurationSelectValue> {
            val arrayList = ArrayList<PmsConfigurationSelectValue>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val id = jsonObject.getLong("id")
                val title = jsonObject.getString("title")
                val isDefault = jsonObject.getBoolean("is_default")
                arrayList.add(PmsConfigurationSelectValue(id, title, isDefault))
            }
            return arrayList
        }
    }
}
