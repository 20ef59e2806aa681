/*
 * Builds maps from a country's display name to its code using the Country enum values, sorted by
 * name through a TreeMap. The map holds either every country or only those whose codes are stored
 * as a JSON array in the local preferences. Both getters replace the shared hashmap field.
 * getCountryByCode searches whichever map was stored last, so its answer depends on which getter
 * ran before it.
 */
package com.evvador.datas.views

import android.content.Context
import com.evvador.datas.country.Country
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.utility.Debug
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ListCountry(var ctx : Context) {
    /**
     * Keyed by country name, so iteration and every returned map are in name order.
     */
    private var hashmap: TreeMap<String, String> = TreeMap()
    init {
        Debug.d("ListCountry", "onViewCreated() is called")
        val hashmap = HashMap<String, String>()
        for (value in Country.values()) {
            // If two enum entries share a name, the later entry's code wins.
            hashmap[value.country] = value.code
        }
        this.hashmap = TreeMap(hashmap)
    }
    fun getAllCountries(): TreeMap<String, String> {
        val hashmap = HashMap<String, String>()
        for (value in Country.values()) {
            hashmap[value.country] = value.code
        }
        this.hashmap = TreeMap(hashmap)
        return this.hashmap
    }
    /**
     * Serialises to a "list_country" key holding an empty array, so reading this default gives
     * length 0 and falls back to all countries.
     */
    private val emptyJsonPreference: JSONObject
        get() {
            val jsonObject = JSONObject()
            val emptyFormulaNamesArray = JSONArray()
            jsonObject.put("list_country", emptyFormulaNamesArray)
            return jsonObject
        }

    fun getActivatedCountries(): TreeMap<String, String> {
            val hashmap = HashMap<String, String>()
            val sharedPreferences = LocalPreferenceManager.getInstance(ctx)
            val jsonStringOfAllActivatedCountries = sharedPreferences.getString(LocalPreferenceConstant.LIST_COUNTRY, this.emptyJsonPreference.toString())
            if (jsonStringOfAllActivatedCountries.isNotEmpty()) {
                val jsonObject = JSONObject(jsonStringOfAllActivatedCountries)
                val listCountries = jsonObject.getJSONArray("list_country")
                // An empty array means nothing was chosen, so every country is returned instead of
                // none.
                if (listCountries.length() > 0) {
                    try {
                        // Example: stored codes A and B give a map of just the two entries with
                        // those codes, ordered by name. Stored codes that no enum entry has are
                        // ignored.
                        for (country in Country.values()) {
                            for (i in 0 until listCountries.length()) {
                                if (country.code == listCountries.get(i)) {
                                    hashmap[country.country] = country.code
                                }
                            }
                        }
                    } catch (_: JSONException) {

                    }
                    this.hashmap = TreeMap(hashmap)
                } else {
                    return this.getAllCountries()
                }
                return this.hashmap
            } else {
                return this.getAllCountries()
            }
    }

    /**
     * Reverse lookup by value scanning the last stored map in name order; a code not in that map
     * yields "".
     */
    fun getCountryByCode(codeCountry: String): String {
        if (this.hashmap.containsValue(codeCountry)) {
            for (string in this.hashmap.keys) {
                if (codeCountry == this.hashmap[string]) {
                    return string
                }
            }
        }
        return ""
    }
}
