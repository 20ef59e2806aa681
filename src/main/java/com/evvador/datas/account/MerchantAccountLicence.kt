package com.evvador.datas.account

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Reads the licence ("basic", "standard", "premium", "backoffice"...) from the "licence" object
 * of the account. Both keys are required.
 */
class MerchantAccountLicence(jsonObject: JsonObject) {
    @SerializedName("level")
    @Expose
    val level: String = jsonObject.get("level").asString

    @SerializedName("name")
    @Expose
    val name: String = jsonObject.get("name").asString
}
