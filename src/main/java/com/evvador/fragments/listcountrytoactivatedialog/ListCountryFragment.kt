/*
 * Base fragment that holds the full country list and splits it once, at construction, into
 * selected and not-selected lists using each item's selected flag; subclasses read and change
 * these shared lists.
 */
package com.evvador.fragments.listcountrytoactivatedialog

import androidx.fragment.app.Fragment
import com.evvador.adapter.ListCountryToActivateAdapter

open class ListCountryFragment(allCountry: MutableList<ListCountryToActivateAdapter.Companion.CountrySelected>) : Fragment() {

    val countrySelected = mutableListOf<ListCountryToActivateAdapter.Companion.CountrySelected>()

    val countryNoSelected = mutableListOf<ListCountryToActivateAdapter.Companion.CountrySelected>()

    val allCountry: MutableList<ListCountryToActivateAdapter.Companion.CountrySelected>

    /**
     * The split runs only here, so a later change to an item's selected flag leaves both lists as
     * they are until a subclass moves the item.
     */
    init {
        this.allCountry = allCountry
        for(country in allCountry){
            if(country.selected) this.countrySelected.add(country)
            else this.countryNoSelected.add(country)
        }
    }
}
