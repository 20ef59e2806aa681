/*
 * Shows a scrollable list of countries, each row holding the country's name and a checkbox. Each
 * row is filled from the matching listCountrySelected entry. Tapping a checkbox writes its new
 * state back into that same CountrySelected object and then hands the object to the callback. The
 * list therefore always holds the current selection, and the callback only reports single changes.
 */
package com.evvador.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvador.R
import com.evvador.datas.country.Country

class ListCountryToActivateAdapter (
    val ctx: Context,
    var listCountrySelected : List<CountrySelected>,
    val callback: CallbackCountrySelected
) : RecyclerView.Adapter<ListCountryToActivateAdapter.ViewHolder>() {

    private val TAG = "ListCountryToActivateAdapter"

    companion object {
        /**
         * The selected flag is changed in place by checkbox taps, and since this is a data class,
         * equals and hashCode also depend on selected.
         */
        data class CountrySelected (val country : Country, var selected : Boolean) {
            override fun toString(): String {
                return "$country $selected"
            }
        }

        interface CallbackCountrySelected {
            fun onCountrySelected(countrySelected : CountrySelected)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.list_country_to_activate_adapter, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val countrySelected = listCountrySelected[holder.absoluteAdapterPosition]
        holder.nameCountry.text = countrySelected.country.country
        // Setting isChecked here never reaches the callback, because only a click listener is
        // registered, not a checked-change listener.
        holder.check.isChecked = countrySelected.selected
    }

    override fun getItemCount(): Int {
        return listCountrySelected.size
    }

    /**
     * Inner so that clicks read the adapter's current listCountrySelected and callback.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val nameCountry: TextView = itemView.findViewById(R.id.name_country)
        val check: CheckBox = itemView.findViewById(R.id.select)

        init {
            // Only taps on the checkbox itself count; tapping the rest of the row does nothing.
            check.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = absoluteAdapterPosition
            // NO_POSITION means the holder is no longer tied to an item, so indexing with it would
            // fail.
            if (position == RecyclerView.NO_POSITION) return
            val countrySelected : CountrySelected = listCountrySelected[position]
            // A CheckBox has already toggled itself when onClick runs, so isChecked is the new
            // state.
            countrySelected.selected = check.isChecked

            callback.onCountrySelected(countrySelected)
        }


    }
}
