/*
 * Holds a setting's id, name, type and NFC flag, written by Gson under one-letter keys. The fields
 * list and the selected flag carry no @Expose annotation.
 */
package com.galvivan

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PmsSetting(
    @field:Expose @field:SerializedName("a") var id: Long,
    @field:Expose @field:SerializedName("b") val name: String,
    @field:Expose @field:SerializedName("c") val type: String,
    @field:Expose @field:SerializedName("d") val handleNFC: Boolean,
    val fields: ArrayList<PmsSettingFilter>
) {
    var selected = false
}
