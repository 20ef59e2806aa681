/*
 * Shows a checkable list of product barcodes and reports back which ones the user ticked. The
 * barcodes come in through the constructor, and onViewCreated wraps each one as a list item for a
 * ListCheckBoxAdapter on a vertical RecyclerView. getLoadBarcodeChosen later reads the adapter's
 * selection and unwraps each item back to its barcode. It reads the lateinit list, so it can only
 * be called once the view has been created.
 */
package com.evvador.fragments.printbarcodedialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.adapter.ListCheckBoxAdapter
import com.evvador.datas.ProductBarcode

class ChoiceBarcodeToPrintFragment(val allBarcode : List<ProductBarcode> = emptyList()): Fragment() {
    private val TAG : String = "ChoiceBarcodeToPrintFragment"

    private lateinit var list : RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.choice_barcode_to_print_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each barcode starts unchecked and is labelled by its reference; with no constructor
        // argument the list is empty.
        val items = ArrayList<ListCheckBoxAdapter.Companion.CheckBoxObject>()
        for (barcode in allBarcode){
            items.add(
                ListCheckBoxAdapter.Companion.CheckBoxObject(
                    barcode,
                    false,
                    barcode.reference
                )
            )
        }

        list = view.findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        list.adapter = ListCheckBoxAdapter(requireContext(), items)
    }

    fun getLoadBarcodeChosen(): List<ProductBarcode> {
        val listAdapter = list.adapter as ListCheckBoxAdapter
        val allItems = listAdapter.getSelectedItem()

        val allBarcodeSelected = ArrayList<ProductBarcode>()
        for (item in allItems){
            // The cast holds because onViewCreated built every item with a ProductBarcode as its
            // object.
            allBarcodeSelected.add(item.obj as ProductBarcode)
        }

        return allBarcodeSelected
    }
}
