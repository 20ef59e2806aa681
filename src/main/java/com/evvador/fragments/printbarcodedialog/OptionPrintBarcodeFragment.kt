/*
 * Collects barcode print options for a list of product barcodes: a template, whether to print the
 * product name, a quantity and which sale-method prices to include. onCreateView inflates the
 * layout and attaches the observable OptionPrintBarcode holder to the binding. onViewCreated then
 * fills the template spinner and loads the first product's prices in the background into a
 * checkbox list. getOptions reads the holder, the checked rows and the spinner position into a
 * PrintBarcode, or returns null when the quantity is not positive; it relies on onViewCreated
 * having set the views and the list adapter.
 */
package com.evvador.fragments.printbarcodedialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.BR
import com.evvador.R
import com.evvador.adapter.ListCheckBoxAdapter
import com.evvador.asynctask.coroutines.Observable
import com.evvador.databinding.OptionPrintBarcodeFragmentBinding
import com.evvador.datas.Price
import com.evvador.datas.PricePeriod
import com.evvador.datas.PrintBarcode
import com.evvador.datas.Product
import com.evvador.datas.ProductBarcode
import com.evvador.datas.SaleMethod
import com.evvador.datas.account.MerchantAccount
import com.evvador.dialogs.ProgressDialog
import com.evvador.preferences.LocalPreferenceConstant
import com.evvador.preferences.LocalPreferenceManager
import com.evvador.printing.model.BarcodeTemplate
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.android.material.textfield.TextInputLayout

class OptionPrintBarcodeFragment @JvmOverloads constructor(var listPrintBarcode: List<ProductBarcode> = emptyList(), var quantityToPrint: Int = 1) : Fragment() {

    private val TAG = "OptionPrintBarcodeFragment"

    var binding: OptionPrintBarcodeFragmentBinding? = null
    private lateinit var spinnerTemplates: Spinner
    private lateinit var quantityToPrintText: TextInputLayout
    private lateinit var listSalesMethodPrices: RecyclerView

    private val templates = ArrayList<BarcodeTemplate>()
    /**
     * Built at construction, so product name printing starts enabled and the quantity text starts
     * from the constructor quantity.
     */
    var optionPrintBarcode : OptionPrintBarcode = OptionPrintBarcode(true, quantityToPrint)

    companion object {
        // Observable state shared with the layout; each custom setter calls notifyPropertyChanged
        // so bound views refresh.
        class OptionPrintBarcode(_printName: Boolean, quantityToPrint: Int): BaseObservable() {
            private val TAG = "OptionPrintBarcode"
            @get:Bindable
            var printName: Boolean = false
                set(value){
                    field = value
                    notifyPropertyChanged(BR.printName)
                    Debug.e(TAG, value.toString())
                }

            // Re-parses the edited text each time it is read; invalid input counts as 0
            var quantityToPrint: Int = 1
                get() {
                    // The assignment goes through the setter, so every read also rewrites
                    // quantityString and sends a notification; for example "007" becomes "7", and
                    // "abc" becomes "0".
                    quantityToPrint = try {
                        quantityString.toInt()
                    } catch (e: NumberFormatException) {
                        0
                    }

                    return field
                }
                set(value) {
                    field = value
                    quantityString = value.toString()
                    notifyPropertyChanged(BR.quantityToPrint)
                }

            /**
             * Has no custom setter, so writing it sends no notification; quantityToPrint is
             * derived from it only when read.
             */
            @get:Bindable
            var quantityString: String = ""

            @get:Bindable
            var selectPrice: Boolean = false
                set(value){
                    field = value
                    notifyPropertyChanged(BR.selectPrice)
                }


            /**
             * Runs after the property initializers, so printName goes through its notifying
             * setter, while only the text takes the constructor quantity and the backing field
             * stays 1 until first read.
             */
            init {
                printName = _printName
                quantityString = quantityToPrint.toString()
            }

            override fun toString(): String {
                return "printname : ${this.printName} / quantityToPrint : ${this.quantityToPrint} "
            }

        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        spinnerTemplates = view.findViewById(R.id.spinnerTemplates)
        quantityToPrintText = view.findViewById(R.id.quantity)


        this.listSalesMethodPrices = view.findViewById(R.id.list_price_per_sales_method)
        listSalesMethodPrices.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // Pushes the fragment's current quantity through the setter so the text field and its
        // notification match it.
        optionPrintBarcode.quantityToPrint = quantityToPrint

        loadTemplates()

        val progressDialog = ProgressDialog(requireContext(), requireContext().resources.getString(R.string.please_wait))
        progressDialog.show()
        // Runs getSaleMethod off the caller. The result callback uses listSalesMethodPrices, which
        // is assigned above.
        Observable.fromCallable({getSaleMethod()}, { listCheckBoxObject ->

            val adapter = ListCheckBoxAdapter(requireContext(), listCheckBoxObject)
            listSalesMethodPrices.adapter = adapter
            adapter.notifyItemRangeInserted(0, listCheckBoxObject.size)

            // selectPrice becomes true only when the product has no listed prices.
            optionPrintBarcode.selectPrice = adapter.listCheckBox.isEmpty()

            // The dismissal is posted to the UI thread, on both success and error, so the dialog
            // closes whichever way the load ends.
            requireActivity().runOnUiThread { progressDialog.dismiss() }

        }, {e ->
            Debug.e(TAG, e.message)
            requireActivity().runOnUiThread { progressDialog.dismiss() }

        })
    }

    fun loadTemplates(){

        templates.clear()
        // The built-in template always sits at position 0 with id -1; merchant templates follow
        // with ids 0 to n-1, labelled from #1.
        templates.add(BarcodeTemplate(requireContext(), -1, getString(R.string.barcode_template) + " #1", ""))

        for(i in 0 until  MerchantAccount.getInstance().barcodeTemplate.size){
            templates.add(BarcodeTemplate(requireContext(), i, getString(R.string.my_barcode_template) + " #" + (i + 1), ""))
        }
        Debug.d(TAG, "templates size = " + templates.size)
        val adapter  = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, templates)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTemplates.adapter = adapter

        // Falls back to id 0 when nothing is saved. With a saved id of 1 the loop selects position
        // 2; if no id matches, the spinner keeps position 0.
        val selectedId = LocalPreferenceManager.getInstance(requireContext()).getInteger(LocalPreferenceConstant.BARCODE_TEMPLATE_ID, 0)
        for(i in 0 until templates.size){
            if(templates[i].id == selectedId)
                spinnerTemplates.setSelection(i)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    fun getSaleMethod() : List<ListCheckBoxAdapter.Companion.CheckBoxObject> {
        val listCheckBoxObject = ArrayList<ListCheckBoxAdapter.Companion.CheckBoxObject>()
        val prices = ArrayList<Price>()
        try {
            // With an empty barcode list this index throws IndexOutOfBoundsException, which is
            // caught below, and an empty list is returned.
            prices.addAll(MyApplication.getInstance().database.productHelper.getPrices(listPrintBarcode[0].idProduct))
            for (price in prices) {
                // Each price's sale method is looked up so archived methods can be skipped and the
                // label can use its name.
                val saleMethod: SaleMethod = MyApplication.getInstance().database.saleMethodHelper.get(price.saleMethod)
                //if sales method isn't archived
                if (!saleMethod.isArchived) {
                    val text: String
                    // The label is the sale method name, then the period name when a period is
                    // set, then the rounded price with the merchant currency symbol in
                    // parentheses.
                    if (price.idPricePeriod > 0) { //With optional period
                        //load price period to add period name on text
                        val pricePeriod: PricePeriod = MyApplication.getInstance().database.pricePeriodHelper.get(price.idPricePeriod)
                        text = saleMethod.name + " " + pricePeriod.name + " (" + Tools.roundDecimals(context, price.price) + MerchantAccount.getInstance().currency.symbol + ")"
                    } else {
                        text = saleMethod.name + " (" + Tools.roundDecimals(context, price.price) + MerchantAccount.getInstance().currency.symbol + ")"
                    }
                    // Rows start unchecked and carry the Price itself as payload, which getOptions
                    // casts back.
                    listCheckBoxObject.add(ListCheckBoxAdapter.Companion.CheckBoxObject(price, false, text))

                }
            }
        } catch (e : IndexOutOfBoundsException){
            Debug.e(TAG, e.message)
        }
        return listCheckBoxObject
    }


    fun getOptions() : PrintBarcode? {
        val priceSelected = ArrayList<Price>()

        // The product is only read from the database when the name is to be printed; otherwise the
        // name is an empty string.
        val productName: String = if (optionPrintBarcode.printName) {
            val productStock: Product = MyApplication.getInstance().database.productHelper.get(listPrintBarcode[0].idProduct, false)
            productStock.name
        } else {
            ""
        }
        // Reading quantityToPrint re-parses the text, so an empty or non-numeric entry counts as 0
        // here and the field shows the required-field error instead of returning options.
        if(optionPrintBarcode.quantityToPrint <= 0){
            quantityToPrintText.editText!!.error = requireContext().resources.getString(R.string.error_field_required)
            quantityToPrintText.isErrorEnabled = true
            return null
        }
        val quantity: Int = optionPrintBarcode.quantityToPrint
        // The cast depends on the background load having set a ListCheckBoxAdapter on the list.
        val adapter: ListCheckBoxAdapter = listSalesMethodPrices.adapter as ListCheckBoxAdapter
        val itemSelected = adapter.getSelectedItem()
        if (itemSelected.isNotEmpty()) {
            for (obj in itemSelected) {
                priceSelected.add(obj.obj as Price)
            }
        }

        // Yields -1 for the built-in template, or a merchant template's index.
        val templateId = templates[spinnerTemplates.selectedItemPosition].id
        return PrintBarcode(listPrintBarcode, templateId, productName, quantity, priceSelected)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.option_print_barcode_fragment, container, false)

        // Binds the inner container view rather than the inflated root, and attaches the holder so
        // the layout reads and observes it.
        binding = DataBindingUtil.bind(view.findViewById(R.id.bindingContainerView))!!
        binding!!.optionPrintBarcode = optionPrintBarcode
        binding!!.lifecycleOwner = this.viewLifecycleOwner
        return view
    }


}
