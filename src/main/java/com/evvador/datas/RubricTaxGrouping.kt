/*
 * Pairs a sale method id with a tax grouping id. toJson writes the same two keys that getArray
 * reads, so toJson output can be read back by getArray.
 */
package com.evvador.datas

import org.json.JSONArray
import org.json.JSONObject

class RubricTaxGrouping(var idSaleMethod: Long, var idTaxGrouping: Long) {

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("id_sale_method", idSaleMethod)
        jsonObject.put("id_tax_grouping", idTaxGrouping)
        return jsonObject
    }
    companion object {
        /**
         * getLong throws on a missing or non-numeric key, so one bad element aborts the whole
         * call. An empty JSONArray yields an empty list.
         */
        fun getArray(jsonArray: JSONArray): ArrayList<RubricTaxGrouping> {
            val array = ArrayList<RubricTaxGrouping>()
            for (t in 0 until jsonArray.length()) {
                array.add(
                    RubricTaxGrouping(
                    jsonArray.getJSONObject(t).getLong("id_sale_method"),
                    jsonArray.getJSONObject(t).getLong("id_tax_grouping")
                ))
            }
            return array
        }
    }
}
