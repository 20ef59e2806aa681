package com.evvador.datas.point_of_sale

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The country of a point of sale, from its "country" object. default_price_type tells how
 * prices are entered: 0 including taxes, 1 excluding taxes (as TaxCalculator, OrderDetail and the
 * ticket template read it).
 */
class PointOfSaleCountry(jsonObject: JsonObject) {
    /**
     * ISO 3166 code, "FR" for example. Required.
     */
    @SerializedName("code")
    @Expose
    val code: String = jsonObject.get("code").asString

    /**
     * When "default_price_type" is missing or null, prices are taken as including taxes (0).
     */
    @SerializedName("default_price_type")
    @Expose
    var default_price_type: Int = 0

    init {
        if (jsonObject.has("default_price_type") && !jsonObject.get("default_price_type").isJsonNull) {
            default_price_type = jsonObject.get("default_price_type").asInt
        }
    }
}
