/*
 * Shows history tickets, each held as a JSONObject, as rows with a reference, a total with the
 * currency symbol, a date and a print button. Pressing print looks up the stored note by r_ticket.
 * If it is found, a list dialog offers receipt printing through the print service or A4 printing
 * by the ticket's id; if not, A4 printing starts at once. A JSON error while binding is logged,
 * and the row keeps whatever was set before the failure.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.dialogs.MyListDialog;
import com.evvador.printing.A4Printing;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.drawer_utility.MyIcons;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketRecyclerAdapter extends RecyclerView.Adapter<TicketRecyclerAdapter.ViewHolder> {

    public static String TAG = "TicketRecyclerAdapter";
    /**
     * Held by reference; getItems returns this same list, so a caller that changes it must notify
     * the adapter.
     */
    private final ArrayList<JSONObject> tickets;
    private final Activity activity;

    public TicketRecyclerAdapter(Activity activity, ArrayList<JSONObject> tickets) {
        this.tickets = tickets;
        this.activity = activity;
    }

    public ArrayList<JSONObject> getItems() {
        return tickets;
    }

    public TicketRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The parent is passed only for layout params; RecyclerView attaches the row itself.
        View rowView = inflater.inflate(R.layout.invoice_history_adapter, parent, false);
        return new TicketRecyclerAdapter.ViewHolder(rowView);
    }

    public int getItemCount() {
        return tickets.size();
    }

    @Override
    public void onBindViewHolder(TicketRecyclerAdapter.ViewHolder holder, int position) {
        JSONObject o = this.tickets.get(position);
        // A JSONException at any step below skips the remaining steps, including the print
        // listener.
        try {
            // Show the invoice reference, or the ticket reference when there is no invoice
            holder.ticketName.setText(o.getString(o.getString("r_invoice").isEmpty() ? "r_ticket" : "r_invoice"));
            // total_ttc is stored as a string. For example, "12.5" is parsed to 12.5f, rounded by
            // Tools.roundDecimals, and the merchant currency symbol is appended.
            String totalString = Tools.roundDecimals(activity, Float.parseFloat(o.getString("total_ttc"))) + MerchantAccount.Companion.getInstance().currency.getSymbol();

            holder.ticketTotal.setText(totalString);
            holder.ticketDate.setText(o.getString("date"));

            // findViewById returns null when the layout has no printInvoice view, so the listener
            // is set only when the button exists.
            if (holder.printInvoice != null)
                holder.printInvoice.setOnClickListener(v -> {
                    try {
                        // The note is looked up by the ticket reference; null means no stored
                        // note.
                        NoteTicket noteTicket = MyApplication.getInstance().getDatabase().noteHelper.get(o.getString("r_ticket"));
                        if (noteTicket != null) {
                            ArrayList<MyListDialog.MyListOption> myListOptions = new ArrayList<>();
                            myListOptions.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_TICKET, activity.getString(R.string.ticket), null, MyIcons.Companion.getPrint()));
                            myListOptions.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_A4, activity.getString(R.string.print_a4), null, MyIcons.Companion.getPrint()));

                            new MyListDialog(activity, myListOptions) {

                                // Only the ListDialogItem overload acts here; the position-based
                                // one does nothing.
                                @Override
                                public void onListItemClick(int position) {

                                }

                                @Override
                                public void onListItemClick(ListDialogItem which) {
                                    if (which.equals(ListDialogItem.HISTORY_PRINT_TICKET)) {
                                        MyApplication.getInstance().getPrintService().noteOrTicket(noteTicket);
                                    } else if (which.equals(ListDialogItem.HISTORY_PRINT_A4)) {
                                        try {
                                            // A4 printing needs the ticket's numeric "id"; if it
                                            // is missing, the stack trace is printed and nothing
                                            // is printed.
                                            new A4Printing(activity, o.getLong("id")).doWebViewPrint();
                                        } catch (JSONException ej) {
                                            ej.printStackTrace();
                                        }
                                    }
                                }
                            }.show();
                        } else {
                            // Without a stored note there is no choice to offer, so A4 printing
                            // starts directly.
                            new A4Printing(activity, o.getLong("id")).doWebViewPrint();
                        }
                    } catch (JSONException j) {
                        j.printStackTrace();
                    }
                });
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }

        // The tag is set even after a JSON failure, so the row always maps back to its JSONObject.
        holder.itemView.setTag(o);
    }

    /**
     * Looks up the row's views once per holder; printInvoice may be null when the layout lacks it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView ticketName, ticketTotal, ticketDate;
        MaterialButton printInvoice;

        ViewHolder(View v) {
            super(v);
            this.ticketName = v.findViewById(R.id.TicketName);
            this.ticketTotal = v.findViewById(R.id.TicketTotal);
            this.ticketDate = v.findViewById(R.id.TicketDate);
            this.printInvoice = v.findViewById(R.id.printInvoice);
        }
    }
}
