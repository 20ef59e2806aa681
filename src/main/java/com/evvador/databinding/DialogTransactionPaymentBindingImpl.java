/*
 * Implements the payment dialog binding. The constructor maps the root layout and one text view,
 * marks a full refresh and schedules it. Of the two setters, only the amount setter sets a dirty
 * bit, notifies observers and schedules a pass. executeBindings later takes and clears the bits,
 * then writes the amount into the text view when its bit or the full bit is set.
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.solvovex.dialog.DialogTransactionPayment;

/**
 * Shows the amount inserted in the coin acceptor. The dialog itself is only kept for the owner;
 * no expression reads it.
 */
public class DialogTransactionPaymentBindingImpl extends DialogTransactionPaymentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    /**
     * With no id table, every view comes from its binding tag.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    private final TextView mboundView1;

    /**
     * Starts with every bit set. The constructor's invalidateAll replaces it with 0x2 before any
     * binding pass runs.
     */
    private long mDirtyFlags = -1L;

    public DialogTransactionPaymentBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // mapBindings walks the inflated tree and returns a two-slot array indexed by binding tag:
        // 0 is the root LinearLayout and 1 is the TextView.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private DialogTransactionPaymentBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        // Stores this binding on the root view, where the runtime finds it if bind is later called
        // on the same view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        // requestRebind schedules executeBindings for a later frame rather than running it now.
        // Several changes made before then merge into one pass.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until the first pass, because the constructor leaves bit 0x2
            // set.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 20 is dialogTransaction and 6 is amountCoinInserted. Any other id returns false.
        if (20 == variableId) {
            setDialogTransaction((DialogTransactionPayment) variable);
        }
        else if (6 == variableId) {
            setAmountCoinInserted((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDialogTransaction(@Nullable DialogTransactionPayment DialogTransaction) {
        // Only stores the dialog. It sets no dirty flag and requests no rebind.
        this.mDialogTransaction = DialogTransaction;
    }

    @Override
    public void setAmountCoinInserted(@Nullable String AmountCoinInserted) {
        // The field is written before the bit is set, so a pass that sees the bit also reads this
        // value.
        this.mAmountCoinInserted = AmountCoinInserted;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // 6 is the id setVariable maps to this value, so observers of the binding learn the amount
        // changed.
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared under the lock. A setter called during this pass
            // therefore sets fresh bits and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String amountCoinInserted = mAmountCoinInserted;

        if ((dirtyFlags & 0x3L) != 0) {

            // Mask 0x3 matches the amount bit or the full bit. Example: setAmountCoinInserted
            // gives 0x1, and 0x1 & 0x3 is nonzero, so the text is written. A null amount shows as
            // empty text.
            TextViewBindingAdapter.setText(this.mboundView1, amountCoinInserted);
        }
    }

    /* flag mapping
        flag 0 (0x1L): amountCoinInserted
        flag 1 (0x2L): null
    flag mapping end*/
}
