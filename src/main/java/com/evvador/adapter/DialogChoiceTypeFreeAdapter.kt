/*
 * Shows a list of TypeFree entries as rows with a check mark on the selected one, and lets the
 * user pick an entry by tapping its row. A tap goes from ViewHolder.onClick to selectItem, which
 * rewrites the selected flags on the shared list items and rebinds every row, so onBindViewHolder
 * then shows the mark only on the chosen entry. getTypeFreeSelected reads the choice back from
 * those same flags.
 */
package com.evvador.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.datas.TypeFree

class DialogChoiceTypeFreeAdapter internal constructor(
    private val ctx: Context,
    private val listTypeFree: List<TypeFree>
) : RecyclerView.Adapter<DialogChoiceTypeFreeAdapter.ViewHolder>() {

    inner class ViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val nameTypeFree: TextView = itemView.findViewById(R.id.name_type_free)
        val linearLayoutChecked: LinearLayout = itemView.findViewById(R.id.LinearLayoutChecked)
        val typeFreeContainer: LinearLayout = itemView.findViewById(R.id.type_free_container)

        init {
            typeFreeContainer.setOnClickListener(this)
        }
        override fun onClick(v: View?) {
                val position = absoluteAdapterPosition
                // A holder that is detached or waiting for layout reports NO_POSITION (-1), and
                // indexing the list with it would fail, so the tap is ignored.
                if (position == RecyclerView.NO_POSITION) return
                selectItem(listTypeFree[position])

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val itemView: View =
            LayoutInflater.from(ctx).inflate(R.layout.dialog_choice_type_free_adapter, parent, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val typeFree = listTypeFree.get(holder.absoluteAdapterPosition)
        // The text field holds a string resource id, so it is resolved against ctx on each bind.
        holder.nameTypeFree.text = ctx.getString(typeFree.text)
        if (typeFree.selected) {
            holder.linearLayoutChecked.visibility = View.VISIBLE
        } else {
            holder.linearLayoutChecked.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return listTypeFree.size
    }

    /**
     * Returns the first entry whose flag is set, or null when none is, for example before any tap
     * if no entry started out selected.
     */
    fun getTypeFreeSelected(): TypeFree? {
        for (typeFree in listTypeFree) {
            if (typeFree.selected)
                return typeFree
        }
        return null
    }

    /**
     * Clears every flag before setting the chosen one, so exactly one entry stays marked after a
     * tap; notifyDataSetChanged rebinds all rows because the previously marked row can be anywhere
     * in the list.
     */
    fun selectItem(typeFree: TypeFree) {
        for (item in listTypeFree) {
            item.selected = false
        }
        typeFree.selected = true
        notifyDataSetChanged()
    }
}
