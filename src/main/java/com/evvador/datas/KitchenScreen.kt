package com.evvador.datas

import org.json.JSONObject

/**
 * A kitchen display screen of the point of sale. type and touchMode are the codes shown by
 * EditScreenKitchenAdapter (touchMode 0 no touch, 1 touch).
 */
class KitchenScreen(
    val id: Long,
    val name: String,
    val number: Int,
    val type: Int,
    val touchMode: Int,
    var isActivated: Boolean
) {
    /**
     * Reads an entry of the /kitchen_screens list; id and name are required.
     */
    constructor(json: JSONObject) : this(
        json.getLong("id"),
        json.getString("name"),
        json.optInt("number", 0),
        json.optInt("type", 0),
        json.optInt("touch_mode", 0),
        json.optInt("activated", 0) == 1
    )
}
