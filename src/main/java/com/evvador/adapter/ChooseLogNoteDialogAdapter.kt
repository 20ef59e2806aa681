/*
 * Binds open notes to rows showing the operator's full name, the service note number, the table
 * locations when there is a table, and the TTC total with the account currency symbol. Stable ids
 * equal list positions, and getItemDetails reports the same Long values as selection keys, so the
 * tracker's keys and the adapter's ids match. The tracker is attached from outside after
 * construction; while it is null no row is drawn as selected.
 */
package com.evvador.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.datas.NoteTicket
import com.evvador.datas.account.MerchantAccount
import com.evvador.tools.Tools

/**
 * Open notes to choose from, each with its operator, number, table and amount. Item ids are the
 * list positions; they are also the selection keys of the tracker.
 */
class ChooseLogNoteDialogAdapter(private val ctx: Context, var list: List<NoteTicket>) : RecyclerView.Adapter<ChooseLogNoteDialogAdapter.ViewHolder>() {

    /**
     * Null until the caller attaches it; binding treats null as "nothing selected".
     */
    var tracker: SelectionTracker<Long>? = null

    init {
        // Stable ids have to be enabled before observers are registered; getItemId below provides
        // them.
        setHasStableIds(true)
    }

    /**
     * Because the id is the position, replacing list keeps the same keys, and a stored key then
     * refers to whatever note now sits at that position.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_choose_log_note, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position], tracker?.isSelected(getItemId(position)) ?: false)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val operator: TextView = view.findViewById<TextView>(R.id.choose_log_note_operator)!!
        private val note: TextView = view.findViewById<TextView>(R.id.choose_log_note_number)!!
        private val amount: TextView = view.findViewById<TextView>(R.id.choose_log_note_amount)!!

        fun bind(noteTicket: NoteTicket, selected: Boolean) {
            operator.text = noteTicket.log.getFullName()
            var text = ctx.getString(R.string.choose_log_note_number, noteTicket.getrServiceNote())
            // The table part is added only when the note's table number is above 0, with its
            // locations joined by " | ".
            if (noteTicket.getnTable() > 0)
                text += " - " + ctx.getString(R.string.choose_log_note_table, noteTicket.getLocationsImplode(false, false, " | "))
            note.text = text
            amount.text = Tools.roundDecimals(ctx, noteTicket.getTotalTTC()) + MerchantAccount.getInstance().currency.symbol
            // A colour of 0 clears the background to transparent, so a recycled row that was
            // highlighted loses the highlight.
            itemView.setBackgroundColor(if (selected) ContextCompat.getColor(ctx, R.color.choose_log_note_selected) else 0)
        }

        /**
         * The row under a touch, for the selection tracker: its position and its item id as key.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> = object : ItemDetailsLookup.ItemDetails<Long>() {
            override fun getPosition(): Int = bindingAdapterPosition

            // itemId is the holder's stable id, which is the position given by getItemId.
            override fun getSelectionKey(): Long = itemId
        }
    }
}
