/*
 * Keeps the booking being placed and the list of location numbers chosen for it, and shows that
 * state in one extended floating action button. Selecting a booking or disabling placement both
 * restart the location list and empty bookings, and each toggle through addLocation rewrites the
 * button label. Callers pass their FormView lists to refreshSelected or clear so that views whose
 * table number is in the list draw as selected. getLocations hands out the list itself, so outside
 * changes skip the label refresh.
 */
package com.evvador.datas.bookings

import android.view.View
import com.evvador.R
import com.evvador.tools.Tools
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.json.JSONException
import room.components.FormView

class BookingPlacement(private val extendedFloatingActionButton: ExtendedFloatingActionButton) {
    private var bookingSelected: Booking? = null
    private var enabled = false
    private var locations = ArrayList<Int>()
    var bookings: ArrayList<Booking>? = null
        private set

    fun getBookingSelected(): Booking? {
        return bookingSelected
    }

    fun setBookingSelected(bookingSelected: Booking) {
        this.bookingSelected = bookingSelected
        locations = ArrayList()
        refreshBtn()
        bookings = ArrayList()
        try {
            if (bookingSelected.getJSONArray("locations").length() > 0) {
                for (i in 0 until bookingSelected.getJSONArray("locations").length()) {
                    // addLocation toggles, so a number repeated in the array cancels out: [3, 3]
                    // leaves no location. If the JSON read throws, the entries added before it
                    // stay.
                    addLocation(bookingSelected.getJSONArray("locations").getInt(i))
                }
            }
        } catch (e: JSONException) {
            // nothing to do
        }
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (enabled) {
            extendedFloatingActionButton.visibility = View.VISIBLE
        } else {
            locations = ArrayList()
            refreshBtn()
            bookings = ArrayList()
            extendedFloatingActionButton.visibility = View.GONE
        }
    }

    fun getLocations(): ArrayList<Int> {
        return locations
    }

    /**
     * Toggle: returns true when the number was added and false when an existing entry was removed;
     * the label is refreshed either way.
     */
    fun addLocation(location: Int): Boolean {
        if (locations.contains(location)) {
            locations.remove(location)
            refreshBtn()
            return false
        }
        locations.add(location)
        refreshBtn()
        return true
    }

    private fun refreshBtn() {
        val txt: StringBuilder = StringBuilder()
        txt.append(extendedFloatingActionButton.context.getString(R.string.valid))
        if (!locations.isEmpty()) {
            txt.append(" (" + Tools.implodeInt(", ", locations) + ")")
        }
        extendedFloatingActionButton.text = txt.toString()
    }

    fun refreshSelected(forms: ArrayList<FormView>?) {
        if (forms == null)
            return
        for (formView in forms) {
            // Views whose table number is zero or negative are skipped and keep their current
            // selection state.
            if (formView.getnTable() > 0) {
                formView.isSelected = locations.contains(formView.getnTable())
                formView.invalidate()
            }
        }
    }

    fun clear(forms: ArrayList<FormView>?) {
        if (forms == null)
            return
        for (formView: FormView? in forms) {
            if (formView!!.getnTable() > 0) {
                formView.resetBookings()
                formView.isSelected = locations.contains(formView.getnTable())
                formView.invalidate()
            }
        }

    }
}
