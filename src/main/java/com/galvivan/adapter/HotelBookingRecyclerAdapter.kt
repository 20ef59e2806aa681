/*
 * Shows PmsBooking rows in a RecyclerView and lets the user choose one booking to transfer.
 * Tapping a row calls selectItem. If the booking allows transfer, selectItem clears every selected
 * flag, marks the tapped booking and redraws all rows. Otherwise it shows a toast. bind sets each
 * row's look from its booking, and getSelected reads the choice back by scanning the list.
 */
package com.galvivan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.evvador.R
import com.evvador.datas.account.MerchantAccount
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.galvivan.PmsBooking

class HotelBookingRecyclerAdapter(
    private val activity: Context,
    private val array: ArrayList<PmsBooking>
) : RecyclerView.Adapter<HotelBookingRecyclerAdapter.ViewHolder>() {
    init {
        Debug.d(TAG, "constructor")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.adapter_hotel_booking, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return array.size
    }

    fun get(index: Int): PmsBooking {
        return array.get(index)
    }


    /**
     * The selection lives on the booking objects, so it survives view recycling. A full redraw is
     * needed because the previously selected row, wherever it is, must also lose its highlight.
     */
    fun selectItem(item: PmsBooking) {
            if (item.enableTransfer) {
                deselectAll()
                item.selected = true
                notifyDataSetChanged()
            } else {
                Toast.makeText(activity, R.string.transfer_impossible_pms, Toast.LENGTH_SHORT).show()
            }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val booking = array.get(position)
        bind(holder, booking)

        // The listener is replaced on every bind, so a recycled row always selects the booking it
        // currently shows.
        holder.linearLayout.setOnClickListener {
            selectItem(booking)
        }
        holder.itemView.tag = booking
    }

    fun bind(holder: ViewHolder, item: PmsBooking) {
        holder.textViewClient.setText(item.client)
        holder.textViewRoom.setText(item.room)

        // The rate is hidden first so a recycled row never keeps an earlier booking's rate. An
        // empty rate string leaves it hidden.
        holder.textViewRate.setVisibility(View.GONE)
        if (item.rate.length != 0) {
            holder.textViewRate.setVisibility(View.VISIBLE)
            holder.textViewRate.setText(item.rate)
        }

        holder.textViewCredit.setVisibility(View.GONE)
        // Credit shows only when strictly positive. Zero or negative credit stays hidden. The
        // rounded amount is followed directly by the merchant currency symbol, with no space.
        if (item.credit > 0f) {
            holder.textViewCredit.setVisibility(View.VISIBLE)
            holder.textViewCredit.setText("" + Tools.roundDecimals(activity, item.credit) + MerchantAccount.getInstance().currency.symbol)
        }

        holder.textViewRoomType.setText(item.roomType)

        // A non-transferable booking is tinted red and never shows the check mark, even if flagged
        // selected. Every branch sets both background and check visibility, so recycled rows are
        // fully reset.
        if (!item.enableTransfer) {
            holder.linearLayoutChecked.setVisibility(View.GONE)
            holder.linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.light_red))
        } else {
            if (item.selected) {
                holder.linearLayoutChecked.setVisibility(View.VISIBLE)
                holder.linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.grey))
            } else {
                holder.linearLayoutChecked.setVisibility(View.GONE)
                holder.linearLayout.setBackgroundColor(activity.getResources().getColor(com.lornerex.R.color.white))
            }
        }
    }

    /**
     * This only clears the flags. The caller must trigger a redraw, as selectItem does.
     */
    fun deselectAll() {
        for (item in array) {
            item.selected = false
        }
    }

    /**
     * Returns the first selected booking in list order, or null when none is selected.
     */
    fun getSelected():PmsBooking?{
        for (item in array){
            if(item.selected){
                return item;
            }
        }
        return null;
    }

    /**
     * Every child view is looked up once when the holder is created, so bind can reuse them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var linearLayout: LinearLayout = itemView.findViewById(R.id.cv)
        var linearLayoutChecked: LinearLayout = itemView.findViewById(R.id.LinearLayoutChecked)
        var textViewClient: TextView = itemView.findViewById(R.id.TextViewClient)
        var textViewRoom: TextView = itemView.findViewById(R.id.TextViewRoom)
        var textViewRoomType: TextView = itemView.findViewById(R.id.TextViewRoomType)
        var textViewRate: TextView = itemView.findViewById(R.id.TextViewRate)
        var textViewCredit: TextView = itemView.findViewById(R.id.TextViewCredit)
    }

    companion object {
        var TAG = "HotelBookingRecyclerAdapter"
    }
}
