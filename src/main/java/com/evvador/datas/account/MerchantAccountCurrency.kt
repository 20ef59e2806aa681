package com.evvador.datas.account

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Reads the account currency from the "currency" object of the account.
 */
class MerchantAccountCurrency(jsonObject: JsonObject) {
    @SerializedName("id")
    @Expose
    var id: Long = 0

    @SerializedName("symbol")
    @Expose
    val symbol: String

    @SerializedName("code")
    @Expose
    val code: String

    /**
     * ISO 4217 numeric code, as card terminals expect it (978 for EUR).
     */
    @SerializedName("number")
    @Expose
    private var number: Int = 0

    @SerializedName("decimal")
    @Expose
    var decimal: Int = 2

    /**
     * "symbol" and "code" are required. When "id", "number" or "decimal" is missing, the field
     * keeps 0, 0 or 2. A present but JSON-null value still throws.
     */
    init {
        symbol = jsonObject.get("symbol").asString
        code = jsonObject.get("code").asString
        if (jsonObject.has("id")) {
            id = jsonObject.get("id").asLong
        }
        if (jsonObject.has("number")) {
            number = jsonObject.get("number").asInt
        }
        if (jsonObject.has("decimal")) {
            decimal = jsonObject.get("decimal").asInt
        }
    }

    fun getNumber(): Int {
        return number
    }
}
