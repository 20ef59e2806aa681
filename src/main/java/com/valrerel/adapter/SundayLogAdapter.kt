/*
 * Fills one row per SundayLog entry: the time taken from the entry's date, the amount with the
 * merchant currency symbol, and the table number on a rounded badge whose tint shows whether the
 * payment was handled. The adapter keeps the list it is given rather than a copy, and the row
 * count always reads that list's current size.
 */
package com.valrerel.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.evvador.R
import com.evvador.datas.account.MerchantAccount
import com.evvador.tools.Tools
import com.valrerel.dialog.SundayHistoryDialog

class SundayLogAdapter(private val ctx: Context, val list : ArrayList<SundayHistoryDialog.SundayLog>) : RecyclerView.Adapter<SundayLogAdapter.ViewHolder>() {

    /**
     * Looks up the three text views once per inflated row so binding does not search the view tree
     * again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textLocation: TextView = itemView.findViewById(R.id.adapter_textview_location)
        var textDate: TextView = itemView.findViewById(R.id.adapter_textview_date)
        var textAmount: TextView = itemView.findViewById(R.id.adapter_textview_amount)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(ctx)
        // Passing false leaves attaching the row to RecyclerView.
        val view = inflater.inflate(R.layout.adapter_sunday_log, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reparses the stored date with the default pattern and shows it in the short hour
        // pattern.
        holder.textDate.text = Tools.datePatternToPattern(list[position].date, Tools.DEFAULT_DATE_PATTERN, Tools.HOUR_PATTERN_SHORT)

        holder.textAmount.text = Tools.roundDecimals(ctx, list[position].amount) + MerchantAccount.getInstance().currency.symbol

        val unwrappedDrawable = ResourcesCompat.getDrawable(ctx.resources, R.drawable.round_corner, null)
        assert(unwrappedDrawable != null)
        val wrappedDrawable = unwrappedDrawable as Drawable

        holder.textLocation.text = list[position].nTable.toString()
        // green background when the payment was handled, orange otherwise
        if(list[position].handled == 1){
            wrappedDrawable.setColorFilter(ctx.resources.getColor(R.color.dark_green), PorterDuff.Mode.SRC_ATOP)
        }else {
            wrappedDrawable.setColorFilter(ctx.resources.getColor(R.color.dark_orange), PorterDuff.Mode.SRC_ATOP)
        }
        holder.textLocation.background = wrappedDrawable
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
