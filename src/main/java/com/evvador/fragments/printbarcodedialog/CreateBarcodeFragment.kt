/*
 * Collects the inputs for printing one typed-in barcode: the code, a quantity, an optional product
 * name and price, and a label template picked from a spinner. onCreateView hands the shared
 * CreateBarcode holder to the layout binding, and the getters later read and parse its strings.
 * onViewCreated adds live blank-field warnings and fills the template spinner. A caller then asks
 * getOptions, which checks barcode, quantity and price in that order. It returns a PrintBarcode,
 * or null as soon as one check fails.
 */
package com.evvador.fragments.printbarcodedialog

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.evvador.R
import com.evvador.databinding.CreateBarcodeFragmentBinding
import com.evvador.datas.Price
import com.evvador.datas.PrintBarcode
import com.evvador.datas.ProductBarcode
import com.evvador.datas.account.MerchantAccount
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.printing.model.BarcodeTemplate
import com.evvador.utility.Debug
import com.google.android.material.textfield.TextInputLayout

class CreateBarcodeFragment: Fragment() {
    private val TAG : String = "CreateBarcodeFragment"

    companion object {
        /**
         * Holds the raw text of each field as strings for the getters to parse; only nameProduct
         * notifies the binding when it is set.
         */
        class CreateBarcode : BaseObservable() {
            var barcode: String = ""
            var quantityString: String = ""

            @get:Bindable
            var nameProduct: String = ""
                set(value) {
                    field = value
                    // binding id of the nameProduct property
                    notifyPropertyChanged(44)
                }

            var priceString: String = ""
        }
    }

    private val createBarcode = CreateBarcode()
    private lateinit var binding: CreateBarcodeFragmentBinding

    private lateinit var barcodeLayout: TextInputLayout
    private lateinit var quantityLayout: TextInputLayout

    private lateinit var spinnerTemplates : Spinner

    private val templates = ArrayList<BarcodeTemplate>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.create_barcode_fragment,
            container,
            false
        )

        binding.createBarcode = createBarcode

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        spinnerTemplates = view.findViewById(R.id.spinnerTemplates)

        barcodeLayout = view.findViewById(R.id.barcode)
        // Flags the field as soon as its text turns blank while typing and clears the flag once
        // non-blank text appears; getBarcode sets the same error again when the options are read.
        barcodeLayout.editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null || s.isBlank()) {
                    barcodeLayout.setErrorTextAppearance(R.style.TextFieldComponent_Helper_Error)
                    barcodeLayout.isErrorEnabled = true
                    barcodeLayout.error = requireContext().resources.getString(R.string.error_entry)
                } else {
                    barcodeLayout.isErrorEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        quantityLayout = view.findViewById(R.id.quantity)
        // Same live check for quantity; it only tests for blank text, so a non-numeric quantity is
        // caught later by getQuantity.
        quantityLayout.editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null || s.isBlank()) {
                    quantityLayout.setErrorTextAppearance(R.style.TextFieldComponent_Helper_Error)
                    quantityLayout.isErrorEnabled = true
                    quantityLayout.error = requireContext().resources.getString(R.string.error_entry)
                } else {
                    quantityLayout.isErrorEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        loadTemplates()
    }

    /**
     * Entry 0 is a default template with id -1. Each workspace template follows, with its index as
     * id and a 1-based number in its label, so two workspace templates give ids -1, 0 and 1.
     */
    fun loadTemplates(){
        templates.add(BarcodeTemplate(requireContext(), -1, requireContext().resources.getString(R.string.barcode_template)+" #1", ""))

        val templatesMyWorkspace = MerchantAccount.getInstance().barcodeTemplate
        for (i in 0 until templatesMyWorkspace.size) {
            templates.add(
                BarcodeTemplate(
                    requireContext(),
                    i,
                    requireContext().resources.getString(R.string.my_barcode_template)+" #"+(i+1),
                    ""
                )
            )
        }
        Debug.d(TAG, "templates size = "+templates.size)

        val adapter: ArrayAdapter<BarcodeTemplate> = ArrayAdapter<BarcodeTemplate>(requireContext(), android.R.layout.simple_spinner_item, templates)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerTemplates.adapter = adapter

        // set selected the preference
        val idTemplate = LocalPreferenceManager.getInstance(requireContext()).getInteger(LocalPreferenceConstant.BARCODE_TEMPLATE_ID, 0)
        // Selects the template whose id equals the saved preference, which defaults to 0, the
        // first workspace template; if no id matches, the spinner keeps its current selection.
        for (i in 0 until templates.size){
            if (templates[i].id == idTemplate)
                spinnerTemplates.setSelection(i)
        }
    }

    /**
     * The barcode is checked first and returns early, so when it is missing the quantity field
     * gets no error flag on that call. An empty price gives an empty price list, but text that
     * does not parse as a number, such as "12,5", makes the whole result null.
     */
    fun getOptions(): PrintBarcode? {
        val barcode = ArrayList<ProductBarcode>()
        val mBarcode = getBarcode()
        if (mBarcode != null) {
            barcode.add(mBarcode)
        } else {
            return null
        }

        val quantity = getQuantity()
        if (quantity != null){

            val price = ArrayList<Price>()
            val currentPrice = getPrice()
            if (currentPrice != null) {
                price.add(currentPrice)
            } else if (createBarcode.priceString.isNotEmpty()) {
                return null
            }

            return PrintBarcode(
                barcode,
                templates[spinnerTemplates.selectedItemPosition].id,
                getNameProduct(),
                quantity,
                price
            )
        }

        return null
    }

    /**
     * Returns the typed name unchanged, so an empty name stays an empty string.
     */
    private fun getNameProduct(): String {
        return if (createBarcode.nameProduct.isEmpty()) "" else createBarcode.nameProduct
    }

    /**
     * Shows the entry error on the field when the barcode text is empty and clears it otherwise,
     * so calling this also changes what the user sees.
     */
    fun getBarcode(): ProductBarcode? {
        val result: ProductBarcode?
        if (createBarcode.barcode.isNotEmpty() && createBarcode.barcode.length > 0) {
            barcodeLayout.isErrorEnabled = false
            result = ProductBarcode(createBarcode.barcode)
        } else {
            barcodeLayout.error = requireContext().resources.getString(R.string.error_entry)
            barcodeLayout.isErrorEnabled = true
            result = null
        }
        return result
    }

    fun getQuantity(): Int? {
        var result: Int?
        result = if (createBarcode.quantityString.isNotEmpty() && createBarcode.quantityString.length > 0 && createBarcode.quantityString.toIntOrNull() != null) {
            quantityLayout.isErrorEnabled = false

            createBarcode.quantityString.toInt()
        } else {
            quantityLayout.error = requireContext().resources.getString(R.string.error_entry)
            quantityLayout.isErrorEnabled = true
            null
        }
        return result
    }

    fun getPrice(): Price? {
        var result: Price?
        result = if (createBarcode.priceString.isNotEmpty() && createBarcode.priceString.length > 0) {
            // Non-empty text that does not parse as a float, such as "abc", gives null just like
            // empty text; getOptions tells the two apart by checking priceString itself.
            createBarcode.priceString.toFloatOrNull()?.let { Price(it) }
        } else {
            null
        }
        return result
    }
}
