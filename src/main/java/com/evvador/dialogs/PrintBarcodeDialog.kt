/*
 * Runs a barcode-printing dialog that hosts one of three child fragments and prints through the
 * application's print service. The starting fragment depends on how many barcodes were passed in:
 * none opens the creation screen, one opens the print-options screen, and more open a selection
 * screen. Valid reads the currently visible fragment. From the selection screen it swaps in the
 * options screen with the chosen barcodes; from either other screen it builds a PrintBarcode,
 * prints it and closes. If no PrintBarcode results, an error toast appears and the dialog stays
 * open.
 */
package com.evvador.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentTransaction
import com.evvador.R
import com.evvador.datas.PrintBarcode
import com.evvador.datas.ProductBarcode
import com.evvador.fragments.printbarcodedialog.ChoiceBarcodeToPrintFragment
import com.evvador.fragments.printbarcodedialog.CreateBarcodeFragment
import com.evvador.fragments.printbarcodedialog.OptionPrintBarcodeFragment
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication

class PrintBarcodeDialog(val listBarcode: ArrayList<ProductBarcode> = ArrayList()) : MyDialogFragment() {

    private val TAG : String= "PrintBarcodeDialog"

    /**
     * All three child fragments are built once with the dialog, so the instance checked in
     * onClickValidButton is the one that was added to the container.
     */
    private val choiceBarcodeToPrintFragment = ChoiceBarcodeToPrintFragment(listBarcode)
    /**
     * This value is copied into the options fragment only in onViewCreated, and only when
     * positive, so setOptions must be called before the view is created.
     */
    var quantityToPrint = 0
    private var listBarcodeSelected: List<ProductBarcode> = listBarcode
    private val optionPrintBarcodeFragment = OptionPrintBarcodeFragment(listBarcodeSelected)
    private val createBarcodeFragment: CreateBarcodeFragment = CreateBarcodeFragment()

    private lateinit var fragment: FragmentContainerView

    companion object {
        /**
         * The layout id and gravity go into the arguments under the keys "layout" and "gravity";
         * the barcode list is passed through the constructor instead of the bundle.
         */
        @JvmOverloads
        fun newInstance(listBarcode: ArrayList<ProductBarcode> = ArrayList()): PrintBarcodeDialog {

            val dialog = PrintBarcodeDialog(listBarcode)
            val bundle = Bundle()
            bundle.putInt("layout", R.layout.print_barcode_dialog)
            bundle.putInt("gravity", Gravity.TOP)

            dialog.arguments = bundle

            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Debug.d(TAG, "onCreateView() is called")
        val view = super.onCreateView(inflater, container, savedInstanceState)

        this.setTitle(R.string.print_barcode)
        // The subtitle lists every barcode passed in, joined with ", ", not only the selected
        // ones.
        this.setSubTitle(Tools.implode(", ", listBarcode))
        this.setNeutralVisibility(View.GONE)
        this.setNegativeVisibility(View.VISIBLE)
        this.setNegativeButton(R.string.back)
        this.setNegativeListener { onClickCancelButton(it!!) }

        this.setPositiveVisibility(View.VISIBLE)
        this.setPositiveButton(R.string.valid)
        this.setPositiveListener { onClickValidButton(it!!) }

        // Throws if the superclass returns no view.
        return view!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Re-created by the system: the barcodes and the screen shown are lost, so the dialog closes.
        if (savedInstanceState != null) {
            dismiss()
            return
        }

        if(quantityToPrint > 0){
            optionPrintBarcodeFragment.quantityToPrint = quantityToPrint
        }

        fragment = view.findViewById<FragmentContainerView>(R.id.fragment)

        val transaction : FragmentTransaction = childFragmentManager.beginTransaction()
        // The list size picks the starting screen. A list of 3 barcodes opens the selection
        // fragment, and a list of 1 skips straight to the print options for it.
        if(listBarcode.size == 1){
            transaction.add(R.id.fragment, optionPrintBarcodeFragment)
        } else if(listBarcode.isEmpty()){
            transaction.add(R.id.fragment, createBarcodeFragment)
        } else {
            transaction.add(R.id.fragment, choiceBarcodeToPrintFragment)
        }
        transaction.commit()
    }

    fun setOptions(quantity : Int) {
        quantityToPrint = quantity
    }

    private fun onClickCancelButton(v: View) {
        this.dismiss()
    }

    private fun onClickValidButton(v: View) {
        var printBarcode: PrintBarcode? = null
        // isVisible decides which screen Valid applies to, so exactly one child must be showing
        // for a branch to run.
        if (choiceBarcodeToPrintFragment.isVisible) {
            listBarcodeSelected = choiceBarcodeToPrintFragment.getLoadBarcodeChosen()
            // An empty selection skips the swap and falls through with printBarcode null, which
            // shows the error toast.
            if (listBarcodeSelected.isNotEmpty()) {
                optionPrintBarcodeFragment.listPrintBarcode = listBarcodeSelected
                val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
                // After replacing the selection screen, a second Valid press reaches the
                // optionPrintBarcodeFragment branch and prints.
                transaction.replace(R.id.fragment, optionPrintBarcodeFragment)
                transaction.commit()
                return
            }
        }else if (createBarcodeFragment.isVisible) {
            printBarcode = createBarcodeFragment.getOptions()
        } else if (optionPrintBarcodeFragment.isVisible) {
            printBarcode = optionPrintBarcodeFragment.getOptions()
        }
        // A null PrintBarcode, whether from an empty selection or from getOptions returning null,
        // keeps the dialog open with an error message.
        if (printBarcode != null) {
            MyApplication.getInstance().printService.barcode(printBarcode)
            this.dismiss()
        } else {
            Toast.makeText(requireContext(), requireContext().resources.getString(R.string.error_entry), Toast.LENGTH_LONG).show()
        }
    }

}
