/*
 * Dialog fragment for choosing which countries are activated, kept as a JSON preference.
 * onViewCreated builds a CountrySelected for each Country, marked selected when its code is in the
 * saved list, and shows them in ListCountryActivateFragment. The first non-empty search text swaps
 * in ListCountrySearchFragment on the same list, and each later change refreshes it with the
 * query. Validating dismisses the dialog and stores the codes reported by whichever child fragment
 * is current.
 */
package com.evvador.dialogs

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentContainerView
import com.evvador.R
import com.evvador.adapter.ListCountryToActivateAdapter.Companion.CountrySelected
import com.evvador.datas.country.Country
import com.evvador.fragments.listcountrytoactivatedialog.ListCountryActivateFragment
import com.evvador.fragments.listcountrytoactivatedialog.ListCountryFragment
import com.evvador.fragments.listcountrytoactivatedialog.ListCountrySearchFragment
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Create instances through newInstance so the arguments are set.
 */
class ListCountryToActivateDialog constructor() : MyDialogFragment() {
    private val TAG = "ListCountryToActivateDialog"

    /**
     * Filled once in onViewCreated and passed to both child fragments.
     */
    private val listCountry : MutableList<CountrySelected> = mutableListOf()

    /**
     * Holds the activate fragment until the first search, then the search fragment;
     * getJsonPreference reads from whichever it holds.
     */
    private lateinit var fragment: ListCountryFragment
    private lateinit var containerListCountry : FragmentContainerView
    private lateinit var textInput : TextInputLayout

    companion object {
        /**
         * Layout, button labels, top gravity and full width are passed as arguments under these
         * keys.
         */
        fun newInstance(): ListCountryToActivateDialog {
            val fragment = ListCountryToActivateDialog()
            val args = Bundle()

            args.putInt("layout", R.layout.list_country_to_activate_dialog)
            args.putInt("positive", R.string.valid)
            args.putInt("negative", R.string.action_cancel)
            args.putInt("gravity", Gravity.TOP)
            args.putBoolean("full_width", true)

            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        containerListCountry = view.findViewById(R.id.container_list_country)
        textInput = view.findViewById(R.id.search_country)
        textInput.editText!!.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Clearing the text neither swaps back nor refreshes, so the search fragment keeps
                // its last results.
                if (!s.isNullOrEmpty()) {
                    // The swap happens only once; commitNow applies the replace synchronously
                    // before refresh is called on the new fragment.
                    if (fragment !is ListCountrySearchFragment) {
                        fragment = ListCountrySearchFragment(listCountry)

                        val transactionAdd = childFragmentManager.beginTransaction().run {
                            replace(containerListCountry.id, fragment as ListCountrySearchFragment)
                            this
                        }
                        transactionAdd.commitNow()
                    }
                    (fragment as ListCountrySearchFragment).refresh(s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        val preference =
            LocalPreferenceManager.getInstance(requireContext()).getString(LocalPreferenceConstant.LIST_COUNTRY, "")
        // With no saved preference json stays null and every country starts unselected.
        val json =
            if (preference.isNotEmpty()) JSONObject(preference).getJSONArray("list_country") else null
        for (country in Country.entries.toTypedArray()) {
            val countrySelected = CountrySelected(country, false)
            json?.let {
                if (it.length() > 0) {
                    try {
                        for (i in 0 until it.length()) {
                            // Compares each country code with each stored value; a JSONException
                            // while reading ends that country's check with whatever was already
                            // set.
                            if (country.code == it.get(i)) {
                                countrySelected.selected = true
                            }
                        }
                    } catch (e: JSONException) {

                    }
                }
            }

            listCountry.add(countrySelected)
        }

        fragment = ListCountryActivateFragment(listCountry)

        super.setTitle(R.string.pays_to_activate)

        // The initial list is added with an asynchronous commit, unlike the immediate commitNow
        // used for the search swap.
        childFragmentManager.beginTransaction().run {
            add(containerListCountry.id, fragment as ListCountryActivateFragment)
            commit()
        }
        // Only cancel and validate are used; the base dialog's neutral button is hidden.
        this.setNeutralVisibility(View.GONE)

        this.negativeButton.setOnClickListener(this::onCancel)
        this.positiveButton.setOnClickListener(this::onValid)
    }

    private fun onCancel (view: View) {
        dismiss()
    }

    /**
     * The preference is written after dismiss() returns.
     */
    private fun onValid (view: View) {
        dismiss()
        LocalPreferenceManager.getInstance(requireContext())
            .putString(LocalPreferenceConstant.LIST_COUNTRY, getJsonPreference().toString())
    }

    /**
     * Builds {"list_country": [codes]}, the same shape onViewCreated reads back at startup.
     */
    fun getJsonPreference (): JSONObject {
        val json = JSONObject()
        val array = JSONArray()
        for (countrySelected in fragment.countrySelected) {
            array.put(countrySelected.country.code)
        }
        json.put(LIST_COUNTRY, array)
        return json
    }
}
