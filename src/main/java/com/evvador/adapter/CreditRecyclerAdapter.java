/*
 * Shows a client's credit history as one RecyclerView list in which a section header comes before
 * each non-empty group of invoices, partial invoices and orders, and lets the user select rows to
 * settle them. setList flattens the JSON response into LineItem entries and resets the selection
 * map, which is keyed by list position. selectAll and row taps change that map and then call
 * updateBtn. updateBtn sums the selected totals into the label of an outside button, whose click
 * opens CreditPaymentActivity with the amount, the selected ids and the client id. Rows can also
 * be printed as a ticket or an A4 page.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.CreditPaymentActivity;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Client;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.dialogs.MyListDialog;
import com.evvador.printing.A4Printing;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.drawer_utility.MyIcons;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditRecyclerAdapter extends RecyclerView.Adapter<CreditRecyclerAdapter.ViewHolder> {

    private final Activity ctx;
    public static String TAG = "CreditRecyclerAdapter";

    /**
     * Flat list of headers and rows rebuilt by setList; positions in this list are the keys of
     * mSelectedItem.
     */
    private ArrayList<LineItem> mItems;
    /**
     * Selection state per list position, null until setList first runs; SparseBooleanArray.get
     * returns false for positions never put, so header rows and untouched rows read as unselected.
     */
    private SparseBooleanArray mSelectedItem;
    private final int layout;

    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_CONTENT = 0;
    /**
     * Button outside the list that shows the settlement total; it may be null, in which case
     * updateBtn returns at once.
     */
    private final Button descriptionButton;

    /**
     * Only its id is read, and only as the CLIENT extra when the payment screen opens.
     */
    private final Client clientToEdit;

    /**
     * Looks up the views of both the header and the row layout; an id that is not present in the
     * inflated layout leaves its field null, so bindHeader touches only titleHeader and
     * bindElement only the row fields.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleHeader;

        MaterialCardView cardView;

        LinearLayout invoiceEvent;
        TextView ticketName;
        LinearLayout linearLayout;
        TextView ticketDate;
        TextView ticketTotal;
        TextView creditType;

        MaterialButton printInvoice;
        MaterialButton checkboxBtn;

        ViewHolder(View itemView) {
            super(itemView);
            this.titleHeader = (TextView) itemView.findViewById(android.R.id.text1);
            this.cardView = (MaterialCardView) itemView.findViewById(R.id.cv);

            this.invoiceEvent = (LinearLayout) itemView.findViewById(R.id.InvoiceEvent);

            this.ticketName = (TextView) itemView.findViewById(R.id.TicketName);
            this.linearLayout = (LinearLayout) itemView.findViewById(R.id.LinearLayout);
            this.ticketDate = (TextView) itemView.findViewById(R.id.TicketDate);
            this.ticketTotal = (TextView) itemView.findViewById(R.id.TicketTotal);
            this.creditType = (TextView) itemView.findViewById(R.id.CreditType);

            this.printInvoice = (MaterialButton) itemView.findViewById(R.id.printInvoice);
            this.checkboxBtn = (MaterialButton) itemView.findViewById(R.id.checkboxBtn);
        }

    }

    public CreditRecyclerAdapter(Activity ctx, Client clientToEdit, Button descriptionButton) {
        this.clientToEdit = clientToEdit;
        this.ctx = ctx;
        this.layout = R.layout.credit_history_adapter;
        this.descriptionButton = descriptionButton;
        this.mItems = new ArrayList<>();
    }

    /**
     * A header carries a title and a null jsonObject, a row carries its JSON object and a null
     * title; selectAll relies on the null jsonObject to skip headers.
     */
    private static class LineItem {
        public JSONObject jsonObject;
        public String title;
        public boolean isHeader;
        public LineItem(JSONObject jsonObject, String title, boolean isHeader) {
            this.isHeader = isHeader;
            this.jsonObject = jsonObject;
            this.title = title;
        }
    }

    /**
     * For example 2 invoices, no partial invoices and 1 order give five items: a header at 0, the
     * invoices at 1 and 2, the orders header at 3 and the order at 4. A missing key or bad entry
     * throws inside the try and is logged, and the items added before it are kept.
     */
    public void setList(JSONObject jsonObject) {
        try {

            this.mItems = new ArrayList<>();

            if(jsonObject.getJSONArray("invoices").length()>0) {
                this.mItems.add(new LineItem(null, ctx.getString(R.string.credit_invoices), true));
                for (int i = 0; i < jsonObject.getJSONArray("invoices").length(); i++) {
                    this.mItems.add(new LineItem(jsonObject.getJSONArray("invoices").getJSONObject(i), null, false));
                }
            }

            if(jsonObject.getJSONArray("partial_invoices").length()>0) {
                this.mItems.add(new LineItem(null, ctx.getString(R.string.credit_partial_invoices), true));
                for (int i = 0; i < jsonObject.getJSONArray("partial_invoices").length(); i++) {
                    this.mItems.add(new LineItem(jsonObject.getJSONArray("partial_invoices").getJSONObject(i), null, false));
                }
            }

            if(jsonObject.getJSONArray("orders").length()>0) {
                this.mItems.add(new LineItem(null, ctx.getString(R.string.audit_add_advance_payment), true));
                for (int i = 0; i < jsonObject.getJSONArray("orders").length(); i++) {
                    this.mItems.add(new LineItem(jsonObject.getJSONArray("orders").getJSONObject(i), null, false));
                }
            }

        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        // Selection is reset after every load because the old positions no longer point to the
        // same rows; notifyDataSetChanged then redraws the whole list.
        this.mSelectedItem = new SparseBooleanArray(mItems.size());
        this.notifyDataSetChanged();
    }

    /**
     * Sets every non-header row to b, then refreshes the button and the list through updateBtn.
     */
    public void selectAll(boolean b) {
        for(int i = 0 ; i < this.mItems.size() ; i++) {
            if(!(this.mItems.get(i).jsonObject == null))
                mSelectedItem.put(i, b);
        }
        updateBtn();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Header items inflate the shared header layout and rows inflate the credit layout held in
        // this.layout.
        if(viewType == VIEW_TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_grid_product, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(this.layout, parent, false);
        }
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Headers map to type 1 and rows to 0, and onCreateViewHolder uses this value to pick the
        // layout.
        return mItems.get(position).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A header row gets only its title; every other row goes through bindElement.
        if(mItems.get(holder.getAdapterPosition()).isHeader) {
            bindHeader(holder);
        } else {
            bindElement(holder);
        }
    }

    /**
     * Sets every view and every click listener on each call, because a recycled holder still
     * carries the listeners of the row it showed before.
     */
    private void bindElement(ViewHolder holder) {
        try {
            JSONObject jsonObject = mItems.get(holder.getBindingAdapterPosition()).jsonObject;

            holder.creditType.setText(jsonObject.getString("credit_type_text"));
            holder.ticketName.setText(jsonObject.getString("n_document"));
            // The total arrives as a string, is parsed to float, rounded by Tools.roundDecimals
            // and followed by the merchant currency symbol.
            holder.ticketTotal.setText(Tools.roundDecimals(ctx, Float.parseFloat(jsonObject.getString("total"))) + MerchantAccount.Companion.getInstance().currency.getSymbol());
            // Converts the date from the default pattern to the full date-and-hour pattern.
            holder.ticketDate.setText(Tools.datePatternToPattern(jsonObject.getString("date"), Tools.DEFAULT_DATE_PATTERN, Tools.STRING_FULL_DATE_HOUR_PATTERN));


            // A selected row shows the check button on a grey background; an unselected row hides
            // the button with INVISIBLE, which keeps its space, and uses white.
            if(mSelectedItem.get(holder.getAdapterPosition())) {
                holder.checkboxBtn.setVisibility(View.VISIBLE);
                holder.linearLayout.setBackgroundColor(ContextCompat.getColor(ctx, R.color.grey));
            } else {
                holder.checkboxBtn.setVisibility(View.INVISIBLE);
                holder.linearLayout.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
            }


            // The row and the check button both toggle the selection at the holder's current
            // position; updateBtn then recomputes the total and redraws the list, so the highlight
            // follows the new state.
            holder.linearLayout.setOnClickListener(v -> {
                mSelectedItem.put(holder.getAdapterPosition(), !mSelectedItem.get(holder.getAdapterPosition()));
                updateBtn();
            });
            holder.checkboxBtn.setOnClickListener(v -> {
                mSelectedItem.put(holder.getAdapterPosition(), !mSelectedItem.get(holder.getAdapterPosition()));
                updateBtn();
            });

            // The listener is set only when the inflated layout has a print button.
            if(holder.printInvoice != null) {
                holder.printInvoice.setOnClickListener(view -> {

                    try {
                        // A note ticket stored locally under the document number decides the flow:
                        // if one exists the user chooses ticket or A4 printing, otherwise A4
                        // printing of id_invoice starts at once.
                        NoteTicket noteTicket = MyApplication.getInstance().getDatabase().noteHelper.get(jsonObject.getString("n_document"));

                        if(noteTicket != null) {

                            ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
                            options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_TICKET, ctx.getString(R.string.ticket), null, MyIcons.Companion.getPrint()));
                            options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_A4, ctx.getString(R.string.print_a4), null, MyIcons.Companion.getPrint()));

                            MyListDialog myListDialog = new MyListDialog(ctx, options) {
                                @Override
                                public void onListItemClick(ListDialogItem clickedItem) {

                                    if (clickedItem.equals(ListDialogItem.HISTORY_PRINT_TICKET)) {
                                        MyApplication.getInstance().getPrintService().noteOrTicket(noteTicket);
                                    } else if (clickedItem.equals(ListDialogItem.HISTORY_PRINT_A4)) {
                                        try {
                                            // jsonObject is the object captured when this row was
                                            // bound, so the A4 print uses that row's id_invoice.
                                            A4Printing a4Printing = new A4Printing(CreditRecyclerAdapter.this.ctx, jsonObject.getLong("id_invoice"));
                                            a4Printing.doWebViewPrint();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Left empty; the two print options are handled by the
                                // ListDialogItem overload above.
                                @Override
                                public void onListItemClick(int position) {

                                }
                            };
                            myListDialog.show();

                        } else {
                            A4Printing a4Printing = new A4Printing(ctx, jsonObject.getLong("id_invoice"));
                            a4Printing.doWebViewPrint();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * The title color is set to black on every bind.
     */
    private void bindHeader(ViewHolder holder) {
        LineItem lineItem = mItems.get(holder.getBindingAdapterPosition());
        holder.titleHeader.setText(lineItem.title);
        holder.titleHeader.setTextColor(ctx.getResources().getColor(R.color.black));
    }

    /**
     * Collects the id of each selected row, in list order, and passes them to Tools.implode with a
     * comma separator; a selected row whose id cannot be read is logged and left out.
     */
    private String getSelectedLines() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            try {
                if(mSelectedItem.get(i))
                    ids.add(mItems.get(i).jsonObject.getString("id"));
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        }
        return Tools.implode(",", ids);
    }

    private void updateBtn() {

        if(descriptionButton == null) {
            return;
        }

        // The running sum is kept as a float in a one-element array.
        final float[] result = {0};
        for (int i = 0; i < mItems.size(); i++) {
            try {
                if(mSelectedItem.get(i)) {
                    // Each selected total is added with its sign flipped, so selected totals of 30
                    // and -50 give -30 + 50 = 20; the compound assignment narrows the double to
                    // float.
                    result[0] += - mItems.get(i).jsonObject.getDouble("total");
                }
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        }

        // The button is hidden when no selected id was collected, not when the sum is zero.
        if(getSelectedLines().isEmpty()) {
            descriptionButton.setVisibility(View.GONE);
        } else {

            descriptionButton.setVisibility(View.VISIBLE);

            // A positive sum labels the button with the cash string and the absolute amount, a
            // negative sum with the refund string and the absolute amount, and exactly zero with
            // the letter string alone; the example sum of 20 shows the cash string with 20 rounded
            // and the currency symbol.
            if(result[0] > 0) {
                descriptionButton.setText(ctx.getString(R.string.cash).toUpperCase() + " / " + Tools.roundDecimals(ctx, Math.abs(result[0])) + MerchantAccount.Companion.getInstance().currency.getSymbol());
            } else if (result[0] < 0) {
                descriptionButton.setText(ctx.getString(R.string.refund).toUpperCase() + " / " + Tools.roundDecimals(ctx, Math.abs(result[0])) + MerchantAccount.Companion.getInstance().currency.getSymbol());
            } else {
                descriptionButton.setText(ctx.getString(R.string.letter).toUpperCase());
            }

            // Replaces the listener from the previous update; the amount is fixed in FINAL_VALUE
            // now, but the ids are read again when the button is clicked.
            descriptionButton.setOnClickListener(null);
            final float FINAL_VALUE = result[0];
            descriptionButton.setOnClickListener(view -> {
                Intent intent = new Intent(ctx, CreditPaymentActivity.class);
                intent.putExtra("CREDIT", "");
                intent.putExtra("AMOUNT", FINAL_VALUE);
                intent.putExtra("CONTENT", getSelectedLines());
                intent.putExtra("CLIENT", clientToEdit.getId());
                ctx.startActivity(intent);
            });
        }
        // Redraws every row so each highlight matches mSelectedItem after a toggle or selectAll.
        notifyDataSetChanged();
    }
}
