/*
 * Shows every country in a single grid, which refresh narrows to those matching a search text. Its
 * adapter works on allCountry or a filtered copy of it, not on the partitioned lists.
 * onCountrySelected keeps countrySelected and countryNoSelected up to date without notifying the
 * adapter.
 */
package com.evvador.fragments.listcountrytoactivatedialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.adapter.ListCountryToActivateAdapter
import com.evvador.manager.OrientationManager

class ListCountrySearchFragment(
    allCountry: MutableList<ListCountryToActivateAdapter.Companion.CountrySelected> = mutableListOf()
) : ListCountryFragment(allCountry), ListCountryToActivateAdapter.Companion.CallbackCountrySelected {

    private val TAG = "ListCountrySearchFragment"

    private lateinit var adapter: ListCountryToActivateAdapter
    private lateinit var listCountryView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater,container,savedInstanceState)
        return inflater.inflate(R.layout.list_country_search_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts with allCountry itself, so the grid shows the same objects that the
        // partitioned lists track.
        this.adapter = ListCountryToActivateAdapter(requireContext(),this.allCountry,this)

        this.listCountryView = view.findViewById(R.id.list_country)
        this.listCountryView.layoutManager = GridLayoutManager(requireContext(), if(OrientationManager.isLandscape720p(this.requireContext())) 4 else 1)
        this.listCountryView.adapter = adapter
        this.adapter.notifyDataSetChanged()
    }

    /**
     * This must run after onViewCreated, because adapter is lateinit. The match is a
     * case-insensitive substring test on country.country.country; for example, "an" matches
     * "France", and an empty search keeps every country.
     */
    fun refresh(search:String){

        val listSelected = mutableListOf<ListCountryToActivateAdapter.Companion.CountrySelected>()

        for(country in this.allCountry){
            if(country.country.country.uppercase().contains(search.uppercase()))
                listSelected.add(country)
        }

        // The old range is removed using the previous list size before the list is swapped, and
        // then the new range is inserted.
        adapter.notifyItemRangeRemoved(0,adapter.listCountrySelected.size)

        adapter.listCountrySelected = listSelected
        adapter.notifyItemRangeInserted(0,listSelected.size)
    }

    /**
     * Same move between the partitioned lists as in the two-grid fragment, but nothing is notified
     * here because neither list backs this grid.
     */
    override fun onCountrySelected(countrySelected: ListCountryToActivateAdapter.Companion.CountrySelected) {
        if(!countrySelected.selected){
            val index = this.countrySelected.indexOf(countrySelected)
            if(index >= 0){
                this.countrySelected.removeAt(index)
                this.countryNoSelected.add(countrySelected)
            }
        }else{
            val index = this.countryNoSelected.indexOf(countrySelected)
            if(index >= 0){
                this.countryNoSelected.removeAt(index)
                this.countrySelected.add(countrySelected)
            }
        }
    }
}
