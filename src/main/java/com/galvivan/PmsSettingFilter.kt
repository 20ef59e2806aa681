/*
 * Parses a JSON array of filter definitions into filter objects. Each object carries a name, type,
 * action, title and a nested select_values array. That nested array is handed to
 * PmsConfigurationSelectValue.toArrayList to build the filter's option list.
 */
package com.galvivan

import org.json.JSONArray
import org.json.JSONException

class PmsSettingFilter(
    var name: String,
    val type: String,
    val action: String,
    val title: String,
    val values: ArrayList<PmsConfigurationSelectValue>
) {
    companion object {
        /**
         * The first filter or nested option missing a required key throws a JSONException, and
         * nothing parsed so far is returned.
         */
        @Throws(JSONException::class)
        fun toArrayList(jsonArray: JSONArray): ArrayList<PmsSettingFilter> {
            val arrayList = ArrayList<PmsSettingFilter>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val name = jsonObject.getString("name")
                val type = jsonObject.getString("type")
                val action = jsonObject.getString("action")
                val title = jsonObject.getString("title")
                val values = PmsConfigurationSelectValue.toArrayList(
                    jsonObject.getJSONArray("select_values")
                )
                arrayList.add(PmsSettingFilter(name, type, action, title, values))
            }
            return arrayList
        }
    }
}
