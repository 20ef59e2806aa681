/*
 * Shows the countries in two grids, one backed by the inherited countrySelected list and one by
 * countryNoSelected, each with its own adapter and this fragment as the callback. Both grids use 4
 * columns when OrientationManager.isLandscape720p returns true, and 1 column otherwise. When an
 * adapter reports a country, onCountrySelected moves it from one list to the other. It notifies
 * both adapters of the exact removed and inserted positions, so neither grid is rebuilt.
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

class ListCountryActivateFragment(
    allCountry: MutableList<ListCountryToActivateAdapter.Companion.CountrySelected> = mutableListOf()
) : ListCountryFragment(allCountry),  ListCountryToActivateAdapter.Companion.CallbackCountrySelected {

    private val TAG = "ListCountryActivateFragment"

    private lateinit var adapterListActivate: ListCountryToActivateAdapter
    private lateinit var adapterListDeactivate: ListCountryToActivateAdapter

    private lateinit var listCountryActivatedView: RecyclerView
    private lateinit var listCountryDeactivatedView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater,container,savedInstanceState)
        return inflater.inflate(R.layout.list_country_activate_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listCountryActivatedView = view.findViewById(R.id.list_country_activated)
        listCountryActivatedView.layoutManager = GridLayoutManager(requireContext(), if(OrientationManager.isLandscape720p(this.requireContext())) 4 else 1)
        adapterListActivate = ListCountryToActivateAdapter(requireContext(), countrySelected, this)
        listCountryActivatedView.adapter = adapterListActivate
        adapterListActivate.notifyItemRangeInserted(0, countrySelected.size)

        listCountryDeactivatedView = view.findViewById(R.id.list_country_deactivated)
        listCountryDeactivatedView.layoutManager = GridLayoutManager(requireContext(), if(OrientationManager.isLandscape720p(this.requireContext())) 4 else 1)
        adapterListDeactivate = ListCountryToActivateAdapter(requireContext(), countryNoSelected, this)
        listCountryDeactivatedView.adapter = adapterListDeactivate
        adapterListDeactivate.notifyItemRangeInserted(0, countryNoSelected.size)
    }

    /**
     * The item's selected flag sets the direction: false moves it from countrySelected to
     * countryNoSelected, and true does the reverse. indexOf finds the item through equals, and
     * when it returns -1 both lists stay unchanged. The removal is reported at the old index and
     * the insertion at the new last index, so a moved country always lands at the end of the other
     * grid. For example, with activated list [A, B, C] and 2 deactivated items, deselecting B
     * removes position 1 and inserts at position 2.
     */
    override fun onCountrySelected(countrySelected: ListCountryToActivateAdapter.Companion.CountrySelected) {
        if(!countrySelected.selected){
            val index = this.countrySelected.indexOf(countrySelected)
            if(index >= 0){
                this.countrySelected.removeAt(index)
                this.adapterListActivate.notifyItemRemoved(index)
                this.countryNoSelected.add(countrySelected)
                this.adapterListDeactivate.notifyItemInserted(this.countryNoSelected.lastIndex)
            }
        }else{
            val index = this.countryNoSelected.indexOf(countrySelected)
            if(index >= 0){
                this.countryNoSelected.removeAt(index)
                this.adapterListDeactivate.notifyItemRemoved(index)
                this.countrySelected.add(countrySelected)
                this.adapterListActivate.notifyItemInserted(this.countrySelected.lastIndex)
            }
        }
    }
}
