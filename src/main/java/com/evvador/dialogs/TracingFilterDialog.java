/*
 * Builds a checklist of audit and custom trace events, all checked at first, and shows it in a
 * RecyclerView. A neutral button checks or unchecks every row at once. Validating calls the
 * subclass's onValid and then closes the dialog. Subclasses read the chosen event codes through
 * isCheck, which scans the same item list the adapter displays.
 */
package com.evvador.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.CheckableFilterDialogAdapter;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.NF525_Events;

import java.util.ArrayList;
import java.util.List;

public abstract class TracingFilterDialog extends MyDialog {

    private final CheckableFilterDialogAdapter tracingFilterDialogAdapter;
    /**
     * The same InnerItem instances are shown by the adapter, flipped by the neutral button and
     * read by isCheck, so a change made in one place is seen by the others.
     */
    private final ArrayList<CheckableFilterDialogAdapter.InnerItem> actionsItems;

    public TracingFilterDialog(Context ctx) {
        super(ctx, View.inflate(ctx, R.layout.dialog_filter_tracing, null));


        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        actionsItems = new ArrayList<>();

        // The order of this list is the display order of the rows and of the codes returned by
        // isCheck. Every entry starts checked.
        ArrayList<TracingObject> actions = new ArrayList<>();
        actions.add(new TracingObject(ctx, NF525_Events.AUDIT_TERMINAL_START, true));
        actions.add(new TracingObject(ctx, NF525_Events.AUDIT_TERMINAL_CLOSE, true));
        actions.add(new TracingObject(ctx, NF525_Events.AUDIT_USER_HABILITATION, true));
        actions.add(new TracingObject(ctx, NF525_Events.AUDIT_REVERSE_TICKET, true));
        actions.add(new TracingObject(ctx, NF525_Events.AUDIT_ONLINE_MODE, true));
        actions.add(new TracingObject(ctx, NF525_Events.AUDIT_OFFLINE_MODE, true));
        actions.add(new TracingObject(ctx, NF525_Events.AUDIT_RESET, true));
        actions.add(new TracingObject(ctx, NF525_Events.AUDIT_EVOLUTION_CONFORMITY, true));
        actions.add(new TracingObject(ctx, NF525_Events.AUDIT_ITEM_FREE, true));
        actions.add(new TracingObject(ctx, NF525_Events.AUDIT_ITEM_RETURN, true));
        actions.add(new TracingObject(ctx, CustomEvents.SERVICE_OPEN, true));
        actions.add(new TracingObject(ctx, CustomEvents.SERVICE_CLOSE, true));
        actions.add(new TracingObject(ctx, CustomEvents.ITEM_DISCOUNT, true));
        actions.add(new TracingObject(ctx, CustomEvents.ITEM_CANCEL_FREE, true));
        actions.add(new TracingObject(ctx, CustomEvents.SPLIT_NOTE, true));
        actions.add(new TracingObject(ctx, CustomEvents.CASH_DRAWER_MANUAL, true));
        actions.add(new TracingObject(ctx, CustomEvents.ADD_ADVANCE_PAYMENT, true));
        actions.add(new TracingObject(ctx, CustomEvents.CANCEL_ADVANCE_PAYMENT, true));
        actions.add(new TracingObject(ctx, CustomEvents.PRINT_TICKET, true));
        actions.add(new TracingObject(ctx, CustomEvents.ACCOUNT_CLIENT, true));
        actions.add(new TracingObject(ctx, CustomEvents.LOGIN_OPERATOR, true));
        actions.add(new TracingObject(ctx, CustomEvents.CASH_RECYCLER, true));

        for (TracingObject action : actions) {
            // Each row keeps the event code as its id and the resolved text as its title.
            actionsItems.add(new CheckableFilterDialogAdapter.InnerItem(action.action, action.title, "", action.checked));
        }

        tracingFilterDialogAdapter = new CheckableFilterDialogAdapter(actionsItems);
        recyclerView.setAdapter(tracingFilterDialogAdapter);

        // OK / Cancel
        setNegativeListener(view -> dismiss());
        // onValid runs before dismiss, while the dialog and its item list are still live.
        setPositiveListener(view -> {
            onValid();
            dismiss();
        });

        // The first label matches the starting state: all rows are checked, so the first click
        // unchecks them.
        setNeutralButton("Tout désélectionner", null);
        // All select / deselect
        setNeutralListener(new View.OnClickListener() {
            // When true, the next click unchecks every row. Each click flips this flag and swaps
            // the label. For example, the first click clears all 22 rows and shows "Tout
            // sélectionner", and the second click checks them all again.
            private boolean allSelect = true;

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View v) {

                if (!allSelect) {
                    setNeutralButton("Tout désélectionner", null);
                    allSelect = true;
                    for (CheckableFilterDialogAdapter.InnerItem item : actionsItems) {
                        item.isChecked = true;
                    }
                } else {
                    setNeutralButton("Tout sélectionner", null);
                    allSelect = false;
                    for (CheckableFilterDialogAdapter.InnerItem item : actionsItems) {
                        item.isChecked = false;
                    }
                }

                // Every row may have changed, so the whole list is redrawn rather than single
                // positions.
                tracingFilterDialogAdapter.notifyDataSetChanged();

            }
        });

        setNeutralVisibility(View.VISIBLE);
    }


    public abstract void onValid();

    /**
     * Returns the codes of the checked rows in display order, or an empty list when none is
     * checked. The cast turns the stored id back into the int event code it was built from.
     */
    public List<Integer> isCheck() {
        List<Integer> datas = new ArrayList<>();
        for (int i = 0; i < actionsItems.size(); i++) {
            if (actionsItems.get(i).isChecked) {
                datas.add((int) actionsItems.get(i).id);
            }
        }
        return datas;
    }

    /**
     * Turns either kind of event into a code and a display title. The title is resolved from the
     * event's string resource when the object is built, and both constructors fill the same
     * fields.
     */
    public static class TracingObject {
        public String title;
        public boolean checked;
        public int action;

        public TracingObject(Context ctx, CustomEvents action, boolean checked) {
            this.action = action.getCode();
            this.title = ctx.getString(action.getTitle());
            this.checked = checked;
        }

        public TracingObject(Context ctx, NF525_Events action, boolean checked) {
            this.action = action.getCode();
            this.title = ctx.getString(action.getTitle());
            this.checked = checked;
        }
    }

}
