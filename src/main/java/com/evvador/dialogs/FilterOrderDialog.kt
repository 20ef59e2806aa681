/*
 * Lets the user narrow orders by a time-of-day range and by checked sale methods and order levels,
 * then applies the choice to the caller's OrderRequestFilter or stores it as a named custom filter
 * on the server. newInstance must build the dialog, since it sets the activity, the listener and
 * the filter on instance fields that onCreateView needs. onCreateView loads the lists from the
 * local database, checks them from the filter and sets the slider in minutes of the day.
 * Validating copies the choices into currentFields; for a custom filter it posts it through
 * requestCustomfilter, otherwise it dismisses and calls validListener.
 */
package com.evvador.dialogs

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.adapter.CheckableFilterDialogAdapter
import com.evvador.adapter.CheckableFilterDialogAdapter.InnerItem
import com.evvador.datas.CustomFilter
import com.evvador.datas.OrderRequestFilter
import com.evvador.http.api.ApiFulleApps
import com.evvador.http.api.ApiFulleAppsAsyncTask
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.android.material.slider.RangeSlider
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FilterOrderDialog : MyDialogFragment() {
    /**
     * When no custom filter is given, this is the very object the caller passed, so validating
     * changes the caller's filter in place.
     */
    private var currentFields = OrderRequestFilter()
    private var ctx: Activity? = null
    var validListener: View.OnClickListener? = null
    /**
     * When set, the dialog edits this saved filter: the name field shows, the neutral button hides
     * and validating posts it to the server.
     */
    private var customFilter: CustomFilter? = null
    private var orderLevelsItems = ArrayList<InnerItem>()
    private var saleMethodsItems = ArrayList<InnerItem>()
    private lateinit var filterName: TextInputLayout
    // The slider's bounds once dragged. They reach currentFields only when the filter is validated
    // or saved, so a cancelled dialog leaves the caller's filter as it was.
    private var chosenHours: Pair<String, String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Debug.d(TAG, "onCreateView() is called")
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        // Re-created by the system, the dialog has lost its activity, listener and the caller's
        // filter, so it closes.
        if (ctx == null) {
            dismiss()
            return null
        }
        val listViewOrderLevels = view.findViewById<RecyclerView>(R.id.listViewOrderLevels)
        listViewOrderLevels.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        listViewOrderLevels.setHasFixedSize(true)

        val listView = view.findViewById<RecyclerView>(R.id.listViewSaleMethods)
        filterName = view.findViewById(R.id.filter_name)
        listView.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        listView.setHasFixedSize(true)

        val continuousRangeSlider = view.findViewById<RangeSlider>(R.id.continuousRangeSlider)
        // The slider runs in minutes from midnight, 0 to 1440, and starts on the whole day.
        continuousRangeSlider.setValues(0f,1440f)

        // Both bounds must be present, otherwise the whole day stays selected; e.g. a from hour of
        // 8:30 puts the lower thumb on 8 * 60 + 30 = 510.
        if(currentFields.fromHour.isNotEmpty() && currentFields.toHour.isNotEmpty()) {
            continuousRangeSlider.setValues(fromHour(currentFields.fromHour).toFloat(), fromHour(currentFields.toHour).toFloat())
        }

        filterName.visibility = View.GONE
        if(customFilter!=null) {
            filterName.editText!!.setText(customFilter!!.name)
            filterName.visibility = View.VISIBLE
            setNeutralVisibility(View.GONE)
        } else {
            setNeutralVisibility(View.VISIBLE)
            setNeutralListener { createCustomFilter() }
        }

        continuousRangeSlider.addOnSliderTouchListener(object : RangeSlider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: RangeSlider) {
                Debug.d(TAG, "onStartTrackingTouch")
            }

            // The bounds are kept only when a drag ends, not while it moves.
            override fun onStopTrackingTouch(slider: RangeSlider) {
                Debug.d(TAG, "onStopTrackingTouch")
                chosenHours = Pair(toHour(slider.values[0].toInt()), toHour(slider.values[1].toInt()))
            }
        })

        continuousRangeSlider.isTickVisible = true
        continuousRangeSlider.setLabelFormatter {
            toHour(it.toInt())
        }

        saleMethodsItems = ArrayList()
        // Every sale method starts checked, so a filter without sale methods shows all of them
        // ticked.
        for(sm in MyApplication.getInstance().database.saleMethodHelper.getAll(-1)) {
            saleMethodsItems.add(InnerItem(sm.id, sm.name, "", true))
        }
        // Only a non-empty id list narrows the ticks; e.g. saleMethods [2] over items 1, 2 and 3
        // leaves only item 2 checked.
        if(currentFields.saleMethods.isNotEmpty()) {
            for(sm in saleMethodsItems) {
                sm.isChecked = false
                for(id in currentFields.saleMethods) {
                    if(id == sm.id) {
                        sm.isChecked = true
                    }
                }
            }
        }
        listView.adapter = CheckableFilterDialogAdapter(saleMethodsItems)

        orderLevelsItems = ArrayList()
        for(ol in MyApplication.getInstance().database.orderLevelHelper[-99]) {
            orderLevelsItems.add(InnerItem(ol.id, ol.name, "", true))
        }
        // Same rule as for sale methods: an empty orderLevels list keeps every level checked.
        if(currentFields.orderLevels.isNotEmpty()) {
            for(ol in orderLevelsItems) {
                ol.isChecked = false
                for(id in currentFields.orderLevels) {
                    if(id == ol.id) {
                        ol.isChecked = true
                    }
                }
            }
        }
        listViewOrderLevels.adapter = CheckableFilterDialogAdapter(orderLevelsItems)
        setPositiveListener { onPositiveClicked() }
        setNegativeListener { dismiss() }
        return view
    }

    private fun createCustomFilter() {
        object : PromptDialog(requireContext(), R.string.denomination, "", InputType.TYPE_CLASS_TEXT, 0) {
            override fun onOkClicked(input: String, checked: Boolean): Boolean {
                // A blank name saves nothing; true is returned in both cases.
                if(input.trim().isNotEmpty()) {
                    // The filter is saved with the lists and hours as they are chosen now.
                    currentFields.saleMethods = saleMethodsItems.filter { it.isChecked }.mapTo(ArrayList()) { it.id }
                    currentFields.orderLevels = orderLevelsItems.filter { it.isChecked }.mapTo(ArrayList()) { it.id }
                    chosenHours?.let { currentFields.fromHour = it.first; currentFields.toHour = it.second }
                    val newCustomFilter = CustomFilter(0, input, "", CustomFilter.TYPE_ORDERS, currentFields.getJSON())
                    requestCustomfilter(newCustomFilter)
                }
                return true
            }
        }.show()
    }

    private fun requestCustomfilter(newCustomFilter: CustomFilter) {
        object : ApiFulleAppsAsyncTask(requireContext()) {
            override fun onSuccess(result: JSONObject?) {
                // Only a positive code closes the dialog, stores the returned object locally and
                // notifies validListener; any other code or an error leaves the dialog open and
                // unchanged.
                if (result!!.getInt("code") > 0) {
                    dismiss()
                    MyApplication.getInstance().database.customFilterHelper.insertOrUpdate(result.getJSONObject("object"))
                    validListener?.onClick(null)
                }
            }
            override fun onError() {}
        }.executeRoutine(
            ApiFulleApps(ctx!!).postCustomFilter(newCustomFilter),
            ProgressDialog(requireContext(), getString(R.string.is_handling))
        )
    }

    /**
     * The hours are applied first, then both id lists are rebuilt from the checked items only.
     */
    fun onPositiveClicked() {
        chosenHours?.let { currentFields.fromHour = it.first; currentFields.toHour = it.second }
        // A fresh list replaces the old one, so ids in the filter that match no loaded item are
        // dropped.
        currentFields.saleMethods = ArrayList()
        for(sm in saleMethodsItems) {
            if(sm.isChecked) {
                Debug.d(TAG, "currentFields.saleMethods.add) "+sm.id)
                currentFields.saleMethods.add(sm.id)
            }
        }
        currentFields.orderLevels = ArrayList()
        for(ol in orderLevelsItems) {
            if(ol.isChecked) {
                Debug.d(TAG, "currentFields.orderLevels.add) ${ol.id}")
                currentFields.orderLevels.add(ol.id)
            }
        }
        // An edited custom filter takes the current name field and closes only after the server
        // accepts it; a plain filter closes at once.
        if(customFilter!=null) {
            customFilter!!.json = currentFields.getJSON()
            customFilter!!.name = filterName.editText!!.text.toString()
            requestCustomfilter(customFilter!!)
        } else {
            dismiss()
            validListener?.onClick(null)
        }
    }

    /**
     * Turns a time string into minutes after midnight, e.g. 8:30 gives 510; a string that does not
     * parse with the short hour pattern gives 0.
     */
    fun fromHour(value: String): Int {
        try {
            val date = SimpleDateFormat(Tools.HOUR_PATTERN_SHORT, Locale.getDefault()).parse(value)
            val calendar: Calendar = Calendar.getInstance()
            calendar.time = date!!
            return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        } catch (e: Exception) {
            Debug.e(TAG, "Exception = " + e.message)
            return 0
        }
    }

    /**
     * Calendar is lenient, so MINUTE = 510 rolls over to 8:30. The end of the day, 1440, gives 23:59,
     * the last minute of the same day.
     */
    fun toHour(value: Int): String {
        val gc = Calendar.getInstance()
        gc[Calendar.HOUR_OF_DAY] = 0
        gc[Calendar.MINUTE] = minOf(value, 1439)
        // Seconds and milliseconds are cleared so the formatted value depends only on the clamped
        // minutes.
        gc[Calendar.SECOND] = 0
        gc[Calendar.MILLISECOND] = 0
        return Tools.millisToString(gc.time.time, Tools.HOUR_PATTERN_SHORT)
    }

    companion object {
        const val TAG = "FilterOrderDialog"

        /**
         * When customFilter is null, currentFields must not be null; otherwise currentFields is
         * ignored and the filter is rebuilt from the custom filter.
         */
        fun newInstance(activity: Activity?, currentFields: OrderRequestFilter?, customFilter: CustomFilter?, positiveListener: View.OnClickListener?): FilterOrderDialog {
            val fragment = FilterOrderDialog()
            val bundle = Bundle()
            bundle.putInt("layout", R.layout.dialog_order_filter)
            bundle.putInt("positive", R.string.valid)
            bundle.putInt("neutral", R.string.create_filter)
            bundle.putInt("negative", R.string.back)
            fragment.arguments = bundle
            // The listener and activity live only on the instance, not in the arguments, so a
            // re-created dialog loses them and closes itself in onCreateView.
            fragment.validListener = positiveListener
            fragment.ctx = activity
            if(customFilter == null) {
                fragment.currentFields = currentFields!!
            } else {
                fragment.customFilter = customFilter
                fragment.currentFields = OrderRequestFilter.fromCustomFilter(customFilter)
            }

            return fragment
        }
    }
}
