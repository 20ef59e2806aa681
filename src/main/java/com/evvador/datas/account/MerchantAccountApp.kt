/*
 * Wraps the android_app sub-object of the merchant account. It exposes the current version code,
 * three version path strings, an optional test version and an optional minimum version code.
 */
package com.evvador.datas.account

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MerchantAccountApp(jsonObject: JsonObject) {
    @SerializedName("version_code")
    @Expose
    val versionCode: Int

    @SerializedName("version_path")
    @Expose
    val versionPath: String

    @SerializedName("version_test")
    @Expose
    var versionTest: String = ""

    @SerializedName("version_path_no_ps")
    @Expose
    val versionPathNoPlayStore: String

    @SerializedName("version_path_sunmi")
    @Expose
    val versionPathSunmi: String

    @SerializedName("minimum_version_code")
    @Expose
    var minimumVersionCode: Long = 0

    /**
     * version_code and the three path keys are required and throw if missing. version_test and
     * minimum_version_code keep "" and 0 when absent. has() only checks that a key is present, so
     * a key present with a JSON null value still throws.
     */
    init {
        versionTest = ""
        versionCode = jsonObject.get("version_code").asInt
        versionPath = jsonObject.get("version_path").asString
        versionPathNoPlayStore = jsonObject.get("version_path_no_ps").asString
        versionPathSunmi = jsonObject.get("version_path_sunmi").asString
        if (jsonObject.has("version_test")) {
            versionTest = jsonObject.get("version_test").asString
        }
        if (jsonObject.has("minimum_version_code")) {
            minimumVersionCode = jsonObject.get("minimum_version_code").asLong
        }
    }
}
