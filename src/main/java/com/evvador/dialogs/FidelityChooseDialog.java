/*
 * Lets the operator choose which units of a note's products are paid with the client's fidelity
 * points, and then rewrites the note to match. The constructor makes one InnerLine row per unit of
 * each eligible line. The adapter shows, for each row, a button to unmark it, a button to mark it,
 * or an insufficient-balance button, depending on the remaining point balance. Each toggle calls
 * onChange, which rebinds the list and recomputes the balance and the totals. On validation,
 * reformatNote runs only if something was toggled. It sets the used-points flag on note lines and
 * splits partly covered lines before onValid is called.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.interfaces.ChooseFidelityInterface;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.google.android.material.chip.Chip;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

public abstract class FidelityChooseDialog extends MyDialog implements ChooseFidelityInterface {
    public static final String TAG = "FidelityChooseDialog";

    private final NoteTicket noteTicket;
    private final TextView total_order;
    private final TextView total_fidelity;
    private final Chip clientPoints;
    /**
     * Holds one row per unit. The adapter shares this list, so flags toggled in the list are the
     * ones that reformatNote and getFidelityTotal read.
     */
    private final ArrayList<FidelityDetailAdapter.InnerLine> orderDetails;

    private final Context ctx;
    private final FidelityDetailAdapter fidelityDetailAdapter;

    public FidelityChooseDialog(Context ctx, NoteTicket noteTicket) {
        super(ctx, View.inflate(ctx, R.layout.dialog_fidelity_choose, null), Gravity.CENTER);
        this.ctx = ctx;
        this.noteTicket = noteTicket;
        this.total_order = getView().findViewById(R.id.total_order);
        this.total_fidelity = getView().findViewById(R.id.total_fidelity);
        TextView clientName = getView().findViewById(R.id.clientName);
        this.clientPoints = getView().findViewById(R.id.clientPoints);

        RecyclerView detailsRecyclerView = getView().findViewById(R.id.detailsRecyclerView);
        LinearLayoutManager layoutManagerMainDetails = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        detailsRecyclerView.setLayoutManager(layoutManagerMainDetails);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(detailsRecyclerView.getContext(),
                layoutManagerMainDetails.getOrientation());
        detailsRecyclerView.addItemDecoration(dividerItemDecoration);

        // The note is expected to have a client, because it is read here without a null check.
        clientName.setText(noteTicket.getClient().toString());

        // Gestion des produits "fidelisables"
        orderDetails = new ArrayList<>();
        for(OrderDetail detail : noteTicket.getDetails()) {
            if(detail.getDiscount() != 0 || detail.getOrderable().isBlocked())
                continue; // Not discount allow on this line. Cannot be fidelizable.
            if(detail.isFree() && !detail.getUsedFidelityPoints())
                 continue; // Free line not paid with fidelity points

            // Only products with a positive point cost get rows. Example: a line with quantity 3
            // gives three rows, each with quantity 1 and that line's uuid.
            if(detail.getOrderable().getFidelityPoints() > 0) {
                for(int i = 0 ; i < detail.getQuantity() ; i++) // From line add a fidelity line
                    orderDetails.add(new FidelityDetailAdapter.InnerLine(1,
                            detail.getQuantityDecimal(),
                            detail.getFidelityTheoricUnitTTC(),
                            detail.getUuid(),
                            detail.getOrderable().getShortName(),
                            detail.getOrderable().getFidelityPoints(),
                            detail.getUsedFidelityPoints()));
            }
        }
        this.fidelityDetailAdapter = new FidelityDetailAdapter(this, noteTicket, orderDetails);
        detailsRecyclerView.setAdapter(fidelityDetailAdapter);

        setNegativeVisibility(View.GONE);
        setPositiveListener(v -> {
            // reformatNote runs only after at least one toggle. Otherwise the note is left
            // untouched and onValid is still called.
            if(fidelityDetailAdapter.actionDone)
                reformatNote();
            onValid();
        });
        setNeutralVisibility(View.VISIBLE);
        // The neutral button stands in as cancel, because the negative button is hidden. It closes
        // the dialog and calls onDismiss.
        setNeutralButton(R.string.action_cancel, null);
        setNeutralListener(v -> {
            dismiss();
            onDismiss();
        });

        // Fills the balance and totals once before any interaction.
        onChange();
    }

    static class FidelityDetailAdapter extends RecyclerView.Adapter<FidelityDetailAdapter.ViewHolder> {
        public static String TAG = "FidelityDetailAdapter";
        private final ChooseFidelityInterface activity;
        private final ArrayList<InnerLine> orderDetails;
        private final NoteTicket noteTicket;

        /**
         * Set by either toggle button and never cleared. It only tells the dialog that
         * reformatNote must run.
         */
        private boolean actionDone;

        FidelityDetailAdapter(ChooseFidelityInterface activity, NoteTicket noteTicket, ArrayList<InnerLine> orderDetails) {
            this.activity = activity;
            this.orderDetails = orderDetails;
            this.noteTicket = noteTicket;
            this.actionDone = false;
        }

        /**
         * Get fidelity points sold for this fidelity order
         * @return float
         */
        float getClientFidelitySold() {
            float totalSold = 0f;

            // Without the FIDELITY_GESTION option or a client, the balance is 0. Since every row
            // costs a positive number of points, unmarked rows then show the insufficient button,
            // unless their quantityDecimal is 0 or below.
            if (MerchantAccount.Companion.getInstance().hasOption("FIDELITY_GESTION") && noteTicket.getClient() != null) {
                totalSold = noteTicket.getClient().getFidelityPoints();
                for (InnerLine line : orderDetails) {
                    if(line.usedFidelityPoints)
                        totalSold -= line.quantity * line.quantityDecimal * line.fidelityPoints;
                }
            }

            return Tools.round(totalSold, 2);
        }

        @Override
        public FidelityDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.adapter_fidelity_choose, parent, false);
            return new FidelityDetailAdapter.ViewHolder(view);
        }

        public InnerLine getItem(int position) {
            return orderDetails.get(position);
        }

        @Override
        public int getItemCount() {
            return orderDetails.size();
        }

        @Override
        public void onBindViewHolder(final FidelityDetailAdapter.ViewHolder viewHolder, int position) {
            InnerLine line = orderDetails.get(position);

            viewHolder.name.setText(line.shortName);
            viewHolder.points.setText(String.format("%s %s", line.getFidelityPoints(), activity.getCtx().getString(R.string.fidelity_points).toLowerCase()));

            // All three buttons are hidden first because views are recycled. Exactly one of them
            // is then shown for this row.
            viewHolder.button_insufficient.setVisibility(View.GONE);
            viewHolder.button_free.setVisibility(View.GONE);
            viewHolder.button_action_free.setVisibility(View.GONE);
            if(line.usedFidelityPoints) {
                viewHolder.button_free.setVisibility(View.VISIBLE);
                viewHolder.button_free.setOnClickListener(v -> {
                    actionDone = true;
                    line.usedFidelityPoints = false;
                    // onChange rebinds every row, so the other rows re-check their affordability
                    // against the new balance.
                    activity.onChange();
                });
            } else {
                // The unmarked row is compared with its full cost, points × quantity ×
                // quantityDecimal, against the balance that remains after the currently marked
                // rows.
                if(getClientFidelitySold() >= line.getFidelityPoints()) {
                    viewHolder.button_action_free.setVisibility(View.VISIBLE);
                    viewHolder.button_action_free.setOnClickListener(v -> {
                        actionDone = true;
                        line.usedFidelityPoints = true;
                        activity.onChange();
                    });
                } else viewHolder.button_insufficient.setVisibility(View.VISIBLE);
            }
            viewHolder.itemView.setTag(line);
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView points;
            Button button_action_free;
            Button button_free;
            Button button_insufficient;

            ViewHolder(View v) {
                super(v);
                this.name = v.findViewById(R.id.name);
                this.points = v.findViewById(R.id.points);
                this.button_insufficient = v.findViewById(R.id.button_insufficient);
                this.button_action_free = v.findViewById(R.id.button_action_free);
                this.button_free = v.findViewById(R.id.button_free);
            }
        }

        static class InnerLine {
            public int quantity;
            public float quantityDecimal;
            public float fidelityPoints;
            /**
             * Theoretical unit price of the product, copied from the source line. getFidelityTotal
             * subtracts it for each marked row.
             */
            public float getFidelityTheoricUnitTTC;

            public String shortName;
            public String uuid;
            public boolean usedFidelityPoints;

            public InnerLine(int quantity, float quantityDecimal,
                             float fidelityTheoricUnitTTC, String uuid, String shortName, float fidelityPoints,
                             boolean usedFidelityPoints) {
                this.quantity = quantity;
                this.quantityDecimal = quantityDecimal;
                this.getFidelityTheoricUnitTTC = fidelityTheoricUnitTTC;
                this.uuid = uuid;
                this.shortName = shortName;
                this.fidelityPoints = fidelityPoints;
                this.usedFidelityPoints = usedFidelityPoints;
            }

            public float getFidelityPoints() {
                // Cost of this row in points. Example: 10 points with quantity 1 and
                // quantityDecimal 0.5 gives 5.
                return this.fidelityPoints * this.quantity * this.quantityDecimal;
            }
        }
    }

    private void reformatNote() {
        Debug.d(TAG, "reformatNote() is called");
        // Offered note lines are first unmarked; the marked rows below set the flag again.
        for (OrderDetail detail : noteTicket.getDetails()) {
            for (FidelityDetailAdapter.InnerLine line : orderDetails) {
                if (detail.getUuid().equals(line.uuid)) {
                    detail.setUsedFidelityPoints(false);
                    break;
                }
            }
        }
        // Counts marked rows per uuid. Example: two marked rows of a line with quantity 3 give {
        // uuid: 2 }. Lines with no marked rows do not appear here and stay unmarked at full
        // quantity.
        JsonObject usedFidelityPoints = new JsonObject();
        for (FidelityDetailAdapter.InnerLine line : orderDetails) {
            if(line.usedFidelityPoints) {
                if(usedFidelityPoints.has(line.uuid))
                    usedFidelityPoints.addProperty(line.uuid, (usedFidelityPoints.getAsJsonPrimitive(line.uuid).getAsInt() + line.quantity));
                else usedFidelityPoints.addProperty(line.uuid, line.quantity);
            }
        }

        // Split note
        ArrayList<OrderDetail> attachedLines = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : usedFidelityPoints.entrySet()) {
            for(OrderDetail line : noteTicket.getDetails()) {
                if(line.getUuid().equals(entry.getKey())) {
                    // If the count covers the whole line, the line is flagged as paid with points.
                    // Otherwise the line keeps quantity minus count, unflagged, and a clone with a
                    // fresh uuid takes the count, flagged. Example: 3 − 2 leaves 1 on the original
                    // and 2 on the clone.
                    if(line.getQuantity() == entry.getValue().getAsInt()) { // All quantity are paid ; no need to split
                        line.setUsedFidelityPoints(true);
                        break;
                    } else {
                        // Partially paid (case >1 quantity)
                        line.setRQuantity(line.getQuantity() - entry.getValue().getAsInt());
                        try {
                            OrderDetail clonedLine = line.clone();
                            clonedLine.resetUuid();
                            clonedLine.setUsedFidelityPoints(true);
                            clonedLine.setRQuantity(entry.getValue().getAsInt());
                            attachedLines.add(clonedLine);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
        // Clones are appended only after the loops over the note's details, so that list is not
        // changed while it is being iterated.
        for(OrderDetail clonedLine : attachedLines)
            noteTicket.getDetails().add(clonedLine);
    }

    @Override
    public void onChange() {
        fidelityDetailAdapter.notifyDataSetChanged();
        clientPoints.setText(String.format("%s %s", fidelityDetailAdapter.getClientFidelitySold(), ctx.getString(R.string.fidelity_points).toUpperCase()));// Update client Points

        // The fidelity total is 0 or below. It is shown only when non-zero and is added to the
        // note total. Example: a note total of 20 and one marked row with a price of 5 give -5 and
        // an order total of 15.
        float fidelityTotal = getFidelityTotal();
        if(fidelityTotal != 0) {
            total_fidelity.setVisibility(View.VISIBLE);
            total_fidelity.setText(String.format("%s%s", Tools.roundDecimals(ctx, fidelityTotal), MerchantAccount.Companion.getInstance().currency.getSymbol()));
        }
        else total_fidelity.setVisibility(View.INVISIBLE);

        total_order.setText(String.format("%s%s", Tools.roundDecimals(ctx,noteTicket.getDynamicTotalTTC() + fidelityTotal), MerchantAccount.Companion.getInstance().currency.getSymbol()));
    }

    @Override
    public Context getCtx() {
        return ctx;
    }

    /**
     * Sums the negated theoretical unit prices of the marked rows. quantityDecimal is not applied
     * here, unlike in the point cost.
     */
    private float getFidelityTotal() {
        float result = 0f;

        for (FidelityDetailAdapter.InnerLine line : orderDetails)
        {
            if(line.usedFidelityPoints)
                result -= line.getFidelityTheoricUnitTTC;
        }
        return result;
    }

    public abstract void onValid();
    public abstract void onDismiss();
}
