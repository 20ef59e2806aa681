/*
 * Shows a RecyclerView list of named checkboxes whose checked state is kept in each
 * CheckBoxObject. A click on either the row or the checkbox flips the model's selected flag, makes
 * the checkbox match it and notifies the optional callback. getSelectedItem then reads the
 * selected objects back from the models.
 */
package com.evvador.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R

class ListCheckBoxAdapter @JvmOverloads constructor(
    private val ctx: Context,
    val listCheckBox: List<CheckBoxObject>,
    val callback: SelectCallback? = null
) : RecyclerView.Adapter<ListCheckBoxAdapter.ViewHolder>() {

    companion object {
        /**
         * obj is the caller's payload, passed back through the callback and getSelectedItem.
         * selected and name are mutable so that the adapter can change them in place.
         */
        data class CheckBoxObject @JvmOverloads constructor(val obj: Any, var selected: Boolean = false, var name: String = "")

        fun interface SelectCallback {
            fun onClicked(checkBoxObject: CheckBoxObject)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(ctx).inflate(R.layout.list_checkbox_adapter, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reads the holder's current adapter position instead of the position parameter.
        val pos = holder.absoluteAdapterPosition
        val checkBoxObject = listCheckBox[pos]
        holder.textObject.text = checkBoxObject.name
        holder.isSelected.isChecked = checkBoxObject.selected
    }

    override fun getItemCount(): Int {
        return listCheckBox.size
    }

    /**
     * Returns a new list of the selected objects in list order; it is empty when none are
     * selected.
     */
    fun getSelectedItem(): List<CheckBoxObject> {
        val array = ArrayList<CheckBoxObject>()
        for (cbo in listCheckBox) {
            if (cbo.selected) {
                array.add(cbo)
            }
        }
        return array
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val container: LinearLayout = itemView.findViewById<View>(R.id.container) as LinearLayout
        val textObject: TextView = itemView.findViewById<View>(R.id.text_object) as TextView
        val isSelected: CheckBox = itemView.findViewById<View>(R.id.selected) as CheckBox

        init {
            isSelected.setOnClickListener(this)
            container.setOnClickListener(this)
        }

        /**
         * The new state comes from the model, not from the view. When the CheckBox itself is
         * clicked, it has already toggled, and setting it to the inverse of the model keeps the
         * two in agreement. Clicking the row container gives the same result.
         */
        override fun onClick(v: View) {
            val pos = absoluteAdapterPosition
            val checkBoxObject = listCheckBox[pos]
            isSelected.isChecked = !checkBoxObject.selected
            checkBoxObject.selected = isSelected.isChecked
            callback?.onClicked(checkBoxObject)
        }
    }
}
