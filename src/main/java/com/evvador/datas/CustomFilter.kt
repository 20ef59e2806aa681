/*
 * Holds one custom filter. toJSON writes the keys id, name, color, type and json, the same keys
 * insertOrUpdate reads.
 */
package com.evvador.datas

import org.json.JSONObject

class CustomFilter(val id: Int, var name: String, val color: String, val type: Int, var json: JSONObject) {
    fun toJSON(): JSONObject {

        val jsonObj = JSONObject()
        jsonObj.put("id", id)
        jsonObj.put("name", name)
        jsonObj.put("color", color)
        jsonObj.put("type", type)
        jsonObj.put("json", json)

        return jsonObj
    }

    companion object {
        val TYPE_ORDERS = 1
    }
}
