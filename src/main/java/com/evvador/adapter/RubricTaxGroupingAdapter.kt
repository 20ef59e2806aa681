/*
 * Lets the user link each RubricTaxGrouping row to a tax grouping and a sale method through two
 * spinners. Both option lists are read from the database once, when the adapter is created, and
 * are shared by all rows. Index 0 of each list holds a "-" entry that stands for no choice.
 * Binding a row wires listeners that write the chosen entry's id into that row's item, then moves
 * each spinner to the entry whose id matches the item. getItems returns the same list, so it
 * carries every edit made through the spinners.
 */
package com.evvador.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.recyclerview.widget.RecyclerView

import com.evvador.R
import com.evvador.datas.RubricTaxGrouping
import com.evvador.datas.SaleMethod
import com.evvador.datas.taxes.TaxGrouping
import com.evvador.utility.MyApplication

class RubricTaxGroupingAdapter(private val context: Context, private val arrayList: ArrayList<RubricTaxGrouping>) : RecyclerView.Adapter<RubricTaxGroupingAdapter.ViewHolder>() {

    class ViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        var spinnerTaxGrouping : Spinner = row.findViewById(R.id.spinnerTaxGrouping)
        var spinnerSaleMethod : Spinner = row.findViewById(R.id.spinnerSaleMethod)
    }

    /**
     * The database lists are kept mutable because init inserts a placeholder at their front, which
     * moves every loaded entry up by one index.
     */
    private val taxGroupings :  MutableList<TaxGrouping> = MyApplication.getInstance().database.tvaCodeHelper.get()
    private val saleMethods :  MutableList<SaleMethod> = MyApplication.getInstance().database.saleMethodHelper.getAll(-1)

    init {
        // placeholder entries so that "nothing" can be chosen
        taxGroupings.add(0,TaxGrouping("-", null, null, 0f, 0f))
        saleMethods.add(0,SaleMethod(0,"-"))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context).inflate(
            R.layout.adapter_rubric_tax_grouping,
            parent,
            false
        )

        return ViewHolder(inflater)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rubricTaxGrouping = arrayList[position]

        run {
            // tax grouping
            val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, taxGroupings)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            // A new listener replaces the one left by the holder's previous binding, so a recycled
            // row never writes into the item it showed before.
            holder.spinnerTaxGrouping?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The ArrayAdapter wraps this same list, so the spinner position indexes
                    // taxGroupings directly, and position 0 gives the placeholder's id.
                    rubricTaxGrouping.idTaxGrouping =  taxGroupings[position].id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            holder.spinnerTaxGrouping?.adapter = adapter
        }

        run {
            // sale method
            val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, saleMethods)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            holder.spinnerSaleMethod?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    rubricTaxGrouping.idSaleMethod =  saleMethods[position].id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            holder.spinnerSaleMethod?.adapter = adapter
        }


        // Update Spinner Tax Grouping
        var index = 0
        // A linear search for the item's current id, defaulting to 0. For example, if
        // idTaxGrouping matches the second entry loaded from the database, it sits at index 2
        // after the placeholder and the loop stops there. If no entry matches, index stays 0.
        val ids = taxGroupings.size
        for (i in 0 until ids) {
            if (rubricTaxGrouping.idTaxGrouping == taxGroupings[i].id) {
                index = i
                break
            }
        }
        // Changing the selection makes the spinner report it to the listener above. A row whose id
        // matched nothing therefore has its idTaxGrouping overwritten with the placeholder's id.
        holder.spinnerTaxGrouping?.setSelection(index)


        // Update Spinner Sale Method
        index = 0
        val idsSM = saleMethods.size
        // Same search as above, over saleMethods and idSaleMethod, with 0 picking the "-" sale
        // method.
        for (i in 0 until idsSM) {
            if (rubricTaxGrouping.idSaleMethod == saleMethods[i].id) {
                index = i
                break
            }
        }
        holder.spinnerSaleMethod?.setSelection(index)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * Returns the list itself, so callers see ids the spinner listeners have written.
     */
    fun getItems() : ArrayList<RubricTaxGrouping> {
        return arrayList
    }

    companion object {
        const val TAG = "RubricTaxGroupingAdapter"
    }
}
