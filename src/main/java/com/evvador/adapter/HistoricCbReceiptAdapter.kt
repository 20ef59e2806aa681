/*
 * Lists card payment receipts with the document number, the time, a success or failure label, the
 * amount and an edit log button. Each row reads its CBReceipt from list, formats the date through
 * Tools, and formats the amount with the currency symbol of the MerchantAccount singleton. Only
 * the button has a click listener, and pressing it passes that row's receipt to the ReceiptClicked
 * callback.
 */
package com.evvador.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.datas.account.MerchantAccount
import com.evvador.datas.payment.CBReceipt
import com.evvador.tools.Tools

class HistoricCbReceiptAdapter(val ctx: Context, var list: List<CBReceipt>, val callback: ReceiptClicked) : RecyclerView.Adapter<HistoricCbReceiptAdapter.ViewHolder>() {

    companion object{
        fun interface ReceiptClicked{
            fun onReceiptClicked(cbReceipt: CBReceipt)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View = LayoutInflater.from(ctx).inflate(R.layout.adapter_history_cb_receipt, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cbReceipt: CBReceipt = list[holder.absoluteAdapterPosition]

        holder.nDocument.text = cbReceipt.document
        // Parses the stored date with DEFAULT_DATE_PATTERN and shows it again with HOUR_PATTERN,
        // so only the time part appears in the row.
        holder.date.text = Tools.datePatternToPattern(cbReceipt.date, Tools.DEFAULT_DATE_PATTERN, Tools.HOUR_PATTERN)

        // Matches on the text form of type, so any type whose name contains SUCCESS shows in green
        // as a success and every other value shows in red as failed.
        if(cbReceipt.type.toString().contains("SUCCESS")){
            holder.type.setTextColor(ContextCompat.getColor(ctx, R.color.dark_green))
            holder.type.text = ctx.getString(R.string.transaction_success)
        }else{
            holder.type.setTextColor(ContextCompat.getColor(ctx, R.color.dark_red))
            holder.type.text = ctx.getString(R.string.transaction_failed)
        }

        // The rounded amount is followed directly by the currency symbol, with no space between
        // them.
        holder.amount.text = "${Tools.roundDecimals(ctx, cbReceipt.amount)}${MerchantAccount.getInstance().currency.symbol}"

        // The button is hidden only when both the customer data and the merchant data are empty,
        // so a receipt with either one still offers it.
        if(cbReceipt.dataCustomer.isEmpty() && cbReceipt.dataMerchant.isEmpty()){
            holder.editLog.visibility = View.GONE
        }else{
            holder.editLog.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val nDocument: TextView = itemView.findViewById(R.id.id_note)
        val date: TextView = itemView.findViewById(R.id.date)
        val type: TextView = itemView.findViewById(R.id.type)
        val amount: TextView = itemView.findViewById(R.id.amount)
        val editLog: Button = itemView.findViewById(R.id.editLog)
        val container: LinearLayout = itemView.findViewById(R.id.container)

        init{
            editLog.setOnClickListener(this)
        }

        override fun onClick(v: View?) {

            // The position is read when the button is pressed, not stored at bind time, so it
            // follows the current order of list.
            val cbReceipt: CBReceipt = list[this.absoluteAdapterPosition]
            callback.onReceiptClicked(cbReceipt)
        }
    }
}
