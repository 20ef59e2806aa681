/*
 * Shows the payment history for the current service date in a dialog whose body is a RecyclerView.
 * Building the dialog and each press of the refresh button call execute, which shows a progress
 * dialog and hands an API request plus that progress dialog to SundayHistoryRoutine, together with
 * this dialog. display turns the response's list array into SundayLog rows and installs a fresh
 * adapter, so each refresh replaces the previous rows.
 */
package com.valrerel.dialog

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvador.R
import com.evvador.dialogs.MyDialog
import com.evvador.dialogs.ProgressDialog
import com.evvador.http.api.ApiFulleApps
import com.evvador.manager.ServiceManager
import com.evvador.utility.Debug
import com.valrerel.adapter.SundayLogAdapter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SundayHistoryDialog(context: Context) : MyDialog(context, RecyclerView(context), R.string.ok, R.string.back, R.string.refresh) {

    class SundayLog(
        var nTable: Int,
        var date: String,
        var amount: Float,
        var handled: Int
    )


    init {
        setTitle(R.string.history)
        val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        (view as RecyclerView).layoutManager = mLayoutManager
        /**
         * setPadding takes pixels, so the 16 side padding is not scaled by screen density.
         */
        view.setPadding(16,0,16,0)
        setNegativeVisibility(View.GONE)
        setNeutralVisibility(View.VISIBLE)
        setNeutralListener { execute() }

        setPositiveListener { dismiss() }

        // load the history and fill the list
        execute()
    }

    fun execute(){
        val dialog = ProgressDialog(context, context.getString(R.string.is_handling))
        dialog.show()

        val routine = SundayHistoryRoutine(this, context)
        val api = ApiFulleApps(context)
        routine.executeRoutine(api.getSundayPayments(ServiceManager.getInstance().current.date, -1, "-id"), dialog)
    }

    internal fun display(result: JSONObject?) {
        // A null response leaves the rows already shown untouched.
        if(result == null){
            return
        }
        try {
            Debug.d(TAG, "result $result")
            // build the payment list from the response
            val jsonArray = result.getJSONArray("list")
            val list = ArrayList<SundayLog>()
            for (i in 0 until jsonArray.length()) {
                val object1 = jsonArray.getJSONObject(i)
                // A missing or mistyped key throws JSONException, which abandons the whole parse
                // and keeps the previous adapter.
                val nTable = object1.getInt("n_table")
                val date = object1.getString("date")
                val amount = object1.getString("amount").toFloat()
                val handled = object1.getInt("handled")

                list.add(SundayLog(nTable, date, amount, handled))
            }

            // A new adapter is built on every call rather than updating the old one.
            val adapter = SundayLogAdapter(context, list)
            (view as RecyclerView).adapter = adapter
        }catch (e: JSONException){
            Debug.e(TAG, "JSONException ${e.message}")
        }
    }

    companion object {
        protected var TAG = "NewVersionDialog"
    }
}
