/*
 * Holds the cash server login and password, read from a JSON preferences object at construction
 * and written back by getAllPreferences. Both fields start as empty strings before
 * createAllPreferences overwrites them. A missing key throws JSONException, which is printed, and
 * that field and any read after it stay empty.
 */
package com.solvovex.cashspeed

import com.solvovex.utility.preference.PreferenceFieldConstant
import com.solvovex.utility.preference.ReadWritePreference

import org.json.JSONException
import org.json.JSONObject

class PreferenceManagerCashspeed(preference: JSONObject) : ReadWritePreference(preference) {

    private val TAG = "PreferenceCashspeed"

    var loginServer: String

    var passwordServer: String

    init {
        loginServer = ""
        passwordServer = ""

        createAllPreferences()
    }


    /**
     * Copies the current field values into preferences, overwriting any existing values under
     * those keys.
     */
    override fun getAllPreferences() {
        try {
            preferences.put(PreferenceFieldConstant.LOGIN_SERVER.toString(), loginServer)
            preferences.put(PreferenceFieldConstant.PASSWORD_SERVER.toString(), passwordServer)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Changes only the fields; the JSON is updated only when getAllPreferences runs.
     */
    fun setPreference(
        loginServer: String,
        passwordServer: String,
    ){
        this.loginServer  = loginServer
        this.passwordServer = passwordServer
    }

    private fun createAllPreferences(){
        try {
            loginServer = preferences.getString(PreferenceFieldConstant.LOGIN_SERVER.toString())
            passwordServer = preferences.getString(PreferenceFieldConstant.PASSWORD_SERVER.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
