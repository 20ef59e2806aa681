/*
 * Represents one booking read from a property management setting, with Gson mapping each field to
 * a one-letter JSON key through the field annotations. Besides those fields it keeps a selection
 * flag for local use, and toJSON builds a separate outgoing object holding only five of the values
 * under descriptive snake_case keys.
 */
package com.galvivan

import com.evvador.utility.Debug
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import org.json.JSONException
import org.json.JSONObject

class PmsBooking(@field:Expose
                 @field:SerializedName("j")
                 var id: Long,

                 @field:Expose
                 @field:SerializedName("c")
                 val idPmsSetting: Long,

                 @field:Expose
                 @field:SerializedName("i")
                 val pmsName: String,

                 @field:Expose
                 @field:SerializedName("d")
                 val client: String,

                 @field:Expose
                 @field:SerializedName("e")
                 val roomType: String,

                 @field:Expose
                 @field:SerializedName("f")
                 val rate: String,

                 @field:Expose
                 @field:SerializedName("g")
                 val room: String,

                 @field:Expose
                 @field:SerializedName("h")
                 val credit: Float,

                 @field:Expose
                 @field:SerializedName("a")
                 val idBooking: String,

                 @field:Expose
                 @field:SerializedName("b")
                 val idBookingRoom: String,

                 @field:Expose
                 @field:SerializedName("k")
                 val enableTransfer: Boolean
) {
    /**
     * Not annotated, so Gson ignores it when exposure filtering is on; starts false for every new
     * booking.
     */
    var selected: Boolean = false

    /**
     * Sends idPmsSetting under id_pms_configuration; id, pmsName, roomType, rate, room and credit
     * are left out of the result.
     */
    fun toJSON(): JSONObject? {
        val obj = JSONObject()
        try {
            obj.put("enable_transfer", enableTransfer)
            obj.put("id_booking", idBooking)
            obj.put("id_pms_configuration", idPmsSetting)
            obj.put("id_booking_room", idBookingRoom)
            obj.put("client", client)
        } catch (e: JSONException) {
            Debug.e(TAG, "JSONException ${e.message}")
            // On a JSONException the caller gets null instead of a partly filled object.
            return null
        }
        return obj
    }

    companion object {
        val TAG = "PmsBooking"
    }
}
