/*
 * Shows a selectable list of the units of an existing note and turns the chosen units into a new
 * note. The constructor expands every line into one-unit copies with generateSplitDetails and
 * hands them to onPostExecute, which builds the adapter or closes the dialog when nothing is left.
 * Ticking rows sets each copy's quantity to 1 or 0 and refreshes totalToSplit. Validation drops
 * unticked copies, moves attribute copies back under a parent copy and, unless the source note is
 * ONGOING, negates every quantity. finish then builds the note for onValidation. reverse builds a
 * reversed copy of a stored note.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.manager.ServiceManager;
import com.evvador.tools.FontManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ExchangeItemDialog extends MyDialog {
    public static final String TAG = "ExchangeItemDialog";
    protected final MyAppCompatActivity ctx;
    private final RecyclerView detailListView;
    private final TextView totalOrder; // textview for total order
    protected final NoteTicket ticketToSplit;
    private SplitDetailRecyclerAdapter splitDetailRecyclerAdapter;

    /**
     * Starts as null and is only filled by generateSplitDetails, so the validation steps and the
     * adapter rely on that call having run first.
     */
    protected List<OrderDetail> splitDetails; // data use by this dialog
    /**
     * Sum of getDynamicTotalTTC(false) over the ticked copies. notifyAdapterDataSetChanged
     * recomputes it after every tick, and validation reads it.
     */
    private float totalToSplit = 0;
    /**
     * Decides the title, the check that not everything is taken, the negation of quantities and
     * whether finish inserts the new note into the database.
     */
    private boolean noteIsOngoing = false;

    protected ExchangeItemDialog(final MyAppCompatActivity ctx, NoteTicket ticketToSplit) {
        super(ctx, View.inflate(ctx, R.layout.dialog_split_note, null));
        this.ticketToSplit = ticketToSplit;
        // True only for a non-null note at level ONGOING, so a null ticket is handled like a
        // stored note here.
        this.noteIsOngoing = (ticketToSplit != null && ticketToSplit.getLevel() == NoteTicket.ONGOING);
        if(noteIsOngoing)
            setTitle(R.string.exchange_products_notes);
        else setTitle(R.string.exchange_item);
        setSubTitle(R.string.choose_items);
        this.ctx = ctx;
        this.detailListView = getView().findViewById(R.id.detailListView);
        this.totalOrder = getView().findViewById(R.id.total_order);
        // Hides the top part of the shared split-note layout.
        getView().findViewById(R.id.topLayout).setVisibility(View.GONE);
        detailListView.setLayoutManager(new LinearLayoutManager(ctx));
        // The copies are built and then passed to onPostExecute. The adapter is only created
        // there, so the list stays empty until that step ends.
        Observable.Companion.fromCallable(this::generateSplitDetails, items -> {
            onPostExecute(items);
            return null;
        });

        setNegativeListener(v -> {
            dismiss();
            onCancel();
        });

        setPositiveListener(v -> {
            // An exact 0 means no priced copy is ticked. Zero-priced copies never reach the list,
            // so any ticked row makes this non-zero.
            if(totalToSplit == 0) {
                Toast.makeText(ctx.getApplicationContext(), R.string.error_entry, Toast.LENGTH_SHORT).show();
                return;
            }
            if(noteIsOngoing) {
                // check if all items were to split
                if(totalToSplit == this.ticketToSplit.getDynamicTotalTTC()) {
                    Toast.makeText(ctx.getApplicationContext(), R.string.error_too_many_items_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Order matters: unticked copies must be gone before reOrganizeAttributes, and lines
            // must be regrouped before negativeFromNote walks the attribute trees.
            removeNoSelectedArticle();
            reOrganizeAttributes();
            if(!noteIsOngoing)
                negativeFromNote(splitDetails);
            finish();
        });
    }


    /**
     * Passes the reversed note to onValidation with isReverse set to true
     * @param idNoteToReverse long
     */
    public void reverse(long idNoteToReverse) {
        // Loads the stored note by id. Each of its details is reversed in place on that loaded
        // object and then added to the new note, so both notes refer to the same detail objects.
        NoteTicket originTicket = MyApplication.getInstance().getDatabase().noteHelper.get(idNoteToReverse);
        NoteTicket newTicket = NoteTicket.newInstance(ctx,
                ServiceManager.getInstance().getCurrent(),
                originTicket.getSaleMethod(), false);
        for (int i = 0; i < originTicket.getDetails().size(); i++) {
            originTicket.getDetails().get(i).reverse();
            newTicket.addDetail(originTicket.getDetails().get(i));
        }
        // A reversed note is created as PAYABLE and is always inserted, unlike finish, which
        // inserts only when the source is not ongoing.
        newTicket.setLevel(NoteTicket.PAYABLE);
        newTicket.setIdNote(MyApplication.getInstance().getDatabase().sharedNoteHelper.insert(ctx, newTicket));
        onValidation(newTicket, true);
    }

    /**
     * Passes the new note to onValidation with isReverse set to false
     */
    public void finish() {
        // Uses the current service and the source note's sale method. The lines are the regrouped
        // splitDetails objects themselves, not copies.
        NoteTicket note = NoteTicket.newInstance(ctx, ServiceManager.getInstance().getCurrent(),
                ticketToSplit.getSaleMethod(), false);
        for (int i = 0; i < splitDetails.size(); i++)
            note.addDetail(splitDetails.get(i));
        note.setLevel(NoteTicket.ONGOING);
        if(!noteIsOngoing)
            note.setIdNote(MyApplication.getInstance().getDatabase().sharedNoteHelper.insert(ctx, note));
        onValidation(note, false);
    }

    public abstract void onValidation(NoteTicket splitNote, boolean isReverse);
    public abstract void onCancel();

    private void initListView() {
        splitDetailRecyclerAdapter = new SplitDetailRecyclerAdapter(ctx);
        detailListView.setAdapter(splitDetailRecyclerAdapter);
    }

    /**
     * Walks the whole attribute tree. Each line gets setSended(0) and its quantity negated, so 1
     * becomes -1, and the same is done for every nested attribute.
     */
    private void negativeFromNote(List<OrderDetail> list) {
        for (OrderDetail line : list) {
            line.setSended(0);
            line.setRQuantity(-line.getQuantity());
            negativeFromNote(line.getAttributes());
        }
    }

    /**
     * Remove articles with a quantity of 0
     */
    private void removeNoSelectedArticle() {
        Debug.e(TAG, "removeFromNote");
        Iterator<OrderDetail> iter = splitDetails.iterator();
        while (iter.hasNext()) {
            if (iter.next().getQuantity() == 0)
                iter.remove();
        }
    }

    /**
     * Search by Order line ID recursively
     * @param orderLineList List
     * @param orderLineId long
     * @return OrderLine
     */
    private OrderDetail searchForIdLineRec(List<OrderDetail> orderLineList, long orderLineId) {
        // Depth-first search that returns the first match. A copy with quantity 0 is never
        // returned, but its attributes are still searched.
        Debug.e(TAG, "searchForIdLineRec = "+orderLineId);
        for (OrderDetail line : orderLineList) {
            // Several copies of one line share the same id. Example: a line with quantity 2 gives
            // two copies with id X. If only the second is ticked, the first is skipped and the
            // second is returned.
            if (line.getQuantity() != 0 && line.getId() == orderLineId)
                return line;
            OrderDetail subLine = searchForIdLineRec(line.getAttributes(), orderLineId);
            if (subLine != null)
                return subLine;
        }
        return null;
    }

    /**
     * After selections and removes (by quantity at 0) ; moves each selected attribute line
     * under its parent line, found by its id line.
     */
    private void reOrganizeAttributes() {
        Iterator<OrderDetail> iter = splitDetails.iterator();
        while (iter.hasNext()) {
            OrderDetail line = iter.next();
            if (line.getQuantity() != 0) {
                // A copy with idLine above 0 is an attribute. It is attached under the first
                // ticked copy whose id matches. If no ticked parent is found, it stays at the top
                // level.
                if (line.getIdLine() > 0) { // if there is an id line, is an attribute
                    Debug.e(TAG, "getIdLine = " + line.getOrderable().getName());
                    OrderDetail parentLine = searchForIdLineRec(splitDetails, line.getIdLine());
                    if (parentLine != null) {
                        Debug.e(TAG, "parent = " + parentLine.getOrderable().getName());
                        // Adding to the parent's own attribute list, not to splitDetails, lets
                        // iter.remove run without changing the list in another way during
                        // iteration.
                        parentLine.getAttributes().add(line);
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Recursive call to duplicate order line by its quantity and attributes by their quantity
     * @param originList List
     * @return List
     */
    private List<OrderDetail> addToList(List<OrderDetail> originList) {
        Debug.d(TAG, "addToList is called");
        List<OrderDetail> newList = new ArrayList<>();
        for (OrderDetail line : originList) {
            Debug.d(TAG, line.getOrderable().getName());
            Debug.d(TAG, line.getUuid());
            try {
                // Each line gives quantity plus the count that getExchanged returns for its uuid.
                // Example: quantity 2 and a count of 1 give 3 copies. Each copy starts at quantity
                // 0 with no attributes, so nothing is ticked at first.
                for (int i = 0; i < line.getQuantity() + MyApplication.getInstance().getDatabase().noteDetailHelper.getExchanged(line.getUuid()); i++) {
                    OrderDetail newLine = line.clone();
                    newLine.setRQuantity(0);
                    newLine.setAttributes(new ArrayList<>());
                    newList.add(newLine);
                }
                // Attributes are flattened: their copies follow the parent's copies in the same
                // list. If cloning fails, that line's attributes are skipped, and any copies
                // already added stay.
                newList.addAll(addToList(line.clone().getAttributes()));
            } catch (CloneNotSupportedException e) {
                Debug.e(TAG, "CloneNotSupportedException" + e.getMessage());
            }
        }
        return newList;
    }

    /**
     * Generate detail lines of the note (original from the note to exchange)
     * @return List
     */
    private List<OrderDetail> generateSplitDetails() {
        // Also assigns the field, so the adapter and validation use the same list that is
        // returned.
        splitDetails = new ArrayList<>();
        for (OrderDetail line : addToList(ticketToSplit.getDetails())) {
            // Lines whose unit price is 0 are dropped and can never be selected.
            if(line.getUnitTTC() != 0)
                splitDetails.add(line);
        }
        return splitDetails;
    }

    private void onPostExecute(List<OrderDetail> items) {
        // A null or empty list closes the dialog and shows a toast, so onValidation and onCancel
        // are not called in that case.
        if (items != null && items.size() > 0)
            initListView();
        else {
            dismiss();
            Toast.makeText(ctx, ctx.getString(R.string.no_exchange_item), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void show() {
        super.show();
    }

    // *********************************************************************************************
    // ***********************************   SplitDetailRecyclerAdapter  ***************************
    // *********************************************************************************************

    class SplitDetailRecyclerAdapter extends RecyclerView.Adapter<SplitDetailRecyclerAdapter.ViewHolder> {
        private final Context context;

        private SplitDetailRecyclerAdapter(Context context) {
            this.context = context;
            // Starts the displayed total at 0, matching totalToSplit before anything is ticked.
            totalOrder.setText(Tools.roundDecimals(context, 0) + MerchantAccount.Companion.getInstance().currency.getSymbol());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.adapter_split_detail, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return splitDetails.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            final OrderDetail detail = splitDetails.get(position);
            // Looks up the source line by the copy's id to find out whether it has a
            // participation.
            OrderDetail tmpDetail = ticketToSplit.getDetail(detail.getId());
            viewHolder.shortName.setText(detail.getOrderable().getShortName());
            viewHolder.name.setText(Tools.roundDecimals(context, detail.getUnitTTC()) + MerchantAccount.Companion.getInstance().currency.getSymbol());

            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The old listener is removed before setChecked. Otherwise binding a recycled row
            // would fire the previous row's listener and change that row's quantity.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(detail.getQuantity() == 1);
            viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                detail.setRQuantity(isChecked ? 1 : 0);
                notifyAdapterDataSetChanged();
            });

            // A tap on the row only flips the checkbox. The quantity change and the total refresh
            // come from the checkbox listener.
            viewHolder.itemView.setOnClickListener(view -> viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked()));

            viewHolder.summary_name.setVisibility(View.GONE);

            // Lines with a participation cannot be selected. The checkbox and click handlers are
            // removed and a per-payer label is shown instead, so such copies always stay at
            // quantity 0.
            if (tmpDetail != null && tmpDetail.hasParticipation()) {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.checkBox.setOnCheckedChangeListener(null);
                viewHolder.itemView.setOnClickListener(null);
                viewHolder.summary_name.setVisibility(View.VISIBLE);
                viewHolder.summary_name.setText(R.string.split_note_per_payer);
            }
            viewHolder.divideProduct.setVisibility(View.GONE);


            viewHolder.itemView.setTag(detail);
        }

        private void notifyAdapterDataSetChanged() {
            // Rebinds every row, then sums every ticked copy. Example: two ticked copies at 3.50
            // each give 7.00 with the currency symbol.
            super.notifyDataSetChanged();
            totalToSplit = 0;
            for (OrderDetail detail : splitDetails)
                if (detail.getQuantity() != 0)
                    totalToSplit += detail.getDynamicTotalTTC(false);
            totalOrder.setText(Tools.roundDecimals(context, totalToSplit) + MerchantAccount.Companion.getInstance().currency.getSymbol());
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView name;
            TextView summary_name;
            TextView shortName;
            CheckBox checkBox;
            Button divideProduct;

            ViewHolder(View v) {
                super(v);
                this.itemView = v;
                this.name = v.findViewById(R.id.name);
                this.summary_name = v.findViewById(R.id.summary_name);
                this.shortName = v.findViewById(R.id.short_name);
                this.checkBox = v.findViewById(R.id.checkBox);
                this.divideProduct = v.findViewById(R.id.divideProduct);
                this.divideProduct.setTypeface(FontManager.getFontAwesome(ctx));
            }
        }

    }
}
