/*
 * Builds the JSON filter for an order request from its date, hour, sale-method and order-level
 * fields. getJSON sends either get_last or the two dates, and either a custom filter id or the
 * hour, level and method fields. fromCustomFilter fills only the hour, sale-method and order-level
 * fields from a CustomFilter's JSON. It leaves dates, isGetLast and idCustomFilter at their
 * defaults.
 */
package com.evvador.datas

import com.evvador.tools.Tools
import com.evvador.utility.Debug

import org.json.JSONException
import org.json.JSONObject

class OrderRequestFilter {

    var fromDate: String = ""
    var toDate: String = ""
    var fromHour: String = ""
    var toHour: String = ""
    var isGetLast: Boolean = false // get the last orders, without any date limitation.
    var idCustomFilter: Int = 0 // if > 0, the custom filter is sent instead of the hour, order level and sale method parameters.
    var saleMethods: ArrayList<Long> = ArrayList()
    var orderLevels: ArrayList<Long> = ArrayList()

    val saleMethodsList: String get() = Tools.implodeLong(",", saleMethods)

    val orderLevelsList: String get() = Tools.implodeLong(",", orderLevels)

    /**
     * The key set depends on two switches. For example, isGetLast = true with idCustomFilter = 3
     * yields only get_last = 1 and id_custom_filter = 3, whatever the date and hour strings hold.
     * A JSONException is only logged, so the partly filled object is still returned.
     */
    fun getJSON(): JSONObject {
        val filter = JSONObject()
        try {
            if (isGetLast) filter.put("get_last", 1)
            else {
                if (fromDate.isNotEmpty()) {
                    filter.put("from_date", fromDate)
                }
                if (toDate.isNotEmpty()) {
                    filter.put("to_date", toDate)
                }
            }
            if (idCustomFilter > 0) filter.put("id_custom_filter", idCustomFilter)
            else {
                // Empty hours are omitted, but ids_order_level and ids_sale_method are always put
                // in this branch. Each is the list joined by Tools.implodeLong with a comma
                // separator.
                if (fromHour.isNotEmpty()) {
                    filter.put("from_hour", fromHour)
                }
                if (toHour.isNotEmpty()) {
                    filter.put("to_hour", toHour)
                }
                filter.put("ids_order_level", orderLevelsList)
                filter.put("ids_sale_method", saleMethodsList)
            }
        } catch (e: JSONException) {
            Debug.e("OrderRequestFilter", "Exception " + e.message)
        }
        return filter
    }

    companion object {
        /**
         * Each of the three try blocks fails on its own, so a missing key or null json resets only
         * that group to its default. idCustomFilter stays 0, so getJSON on the result sends hours,
         * levels and methods.
         */
        fun fromCustomFilter(customFilter: CustomFilter): OrderRequestFilter {
            Debug.d("OrderRequestFilter", "fromCustomFilter() is called")
            val filter = OrderRequestFilter()
            try {
                Debug.d("OrderRequestFilter", "ids_sale_method = " + customFilter.json!!.getString("ids_sale_method"))
                filter.saleMethods = Tools.explodeLong(customFilter.json!!.getString("ids_sale_method"), ",")
            } catch (e: Exception) {
                Debug.e("OrderRequestFilter", "Exception " + e.message)
            }
            try {
                Debug.d("OrderRequestFilter", "ids_order_level = " + customFilter.json!!.getString("ids_order_level"))
                filter.orderLevels = Tools.explodeLong(customFilter.json!!.getString("ids_order_level"), ",")
            } catch (e: Exception) {
                Debug.e("OrderRequestFilter", "Exception " + e.message)
            }
            try {
                // Both hours are read before either is assigned. If to_hour is missing, getString
                // throws here and from_hour also stays empty.
                Debug.d("OrderRequestFilter", "from_hour = " + customFilter.json!!.getString("from_hour"))
                Debug.d("OrderRequestFilter", "to_hour = " + customFilter.json!!.getString("to_hour"))
                filter.fromHour = customFilter.json!!.getString("from_hour")
                filter.toHour = customFilter.json!!.getString("to_hour")
            } catch (e: Exception) {
                Debug.e("OrderRequestFilter", "Exception " + e.message)
            }
            return filter
        }
    }
}
