package com.evvador.datas.account

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Reads the reseller of the account from its "resaler" object. "id" is required; a missing
 * "support_phone" leaves "".
 */
class MerchantAccountResaler(jsonObject: JsonObject) {
    @SerializedName("id")
    @Expose
    val id: Long = jsonObject.get("id").asLong

    @SerializedName("support_phone")
    @Expose
    var supportPhone: String = ""

    init {
        if (jsonObject.has("support_phone") && !jsonObject.get("support_phone").isJsonNull) {
            supportPhone = jsonObject.get("support_phone").asString
        }
    }
}
