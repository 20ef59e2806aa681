/*
 * Implements the advance payment list binding. The constructor maps the root frame and the list,
 * then requests a full pass. setAdvancePaymentRecyclerAdapter stores the adapter, sets its bit,
 * notifies observers and schedules a pass. executeBindings then takes and clears the bits and
 * gives the stored adapter to the list when either its bit or the full bit is set.
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.adapter.AdvancePaymentRecyclerAdapter;

/**
 * Hands the bound AdvancePaymentRecyclerAdapter to the list. The layout manager comes from the
 * layout.
 */
public class FragmentAdvancePaymentBindingImpl extends FragmentAdvancePaymentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // With no id table, both views come from binding tags.
        sViewsWithIds = null;
    }

    @NonNull
    private final FrameLayout mboundView0;

    private long mDirtyFlags = -1L;

    public FragmentAdvancePaymentBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // Two slots: tag 0 is the FrameLayout root and tag 1 is the RecyclerView handed to the
        // base field.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private FragmentAdvancePaymentBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        super(bindingComponent, root, 0
            , (RecyclerView) bindings[1]
            );
        this.listAdvancePayment.setTag(null);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full bit. The 0x3 mask in executeBindings accepts it, so the first
                // pass calls setAdapter even while the adapter is still null.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 5 is advancePaymentRecyclerAdapter. Any other id returns false.
        if (5 == variableId) {
            setAdvancePaymentRecyclerAdapter((AdvancePaymentRecyclerAdapter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAdvancePaymentRecyclerAdapter(@Nullable AdvancePaymentRecyclerAdapter AdvancePaymentRecyclerAdapter) {
        // The setter does not compare with the old value. Passing the same adapter again still
        // marks and schedules a pass that hands it to the list once more.
        this.mAdvancePaymentRecyclerAdapter = AdvancePaymentRecyclerAdapter;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // 5 is the id setVariable maps to the adapter, so observers of the binding learn of the
        // change.
        notifyPropertyChanged(5);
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
            dirtyFlags = mDirtyFlags;
            // The bits are copied and cleared under the lock, so a setter called during the pass
            // sets fresh bits for another pass.
            mDirtyFlags = 0;
        }
        AdvancePaymentRecyclerAdapter advancePaymentRecyclerAdapter = mAdvancePaymentRecyclerAdapter;

        // Mask 0x3 matches the adapter bit or the full bit. Example: a set adapter gives 0x1, 0x1
        // & 0x3 is nonzero, and the list receives it.
        if ((dirtyFlags & 0x3L) != 0) {

            // app:adapter resolves to RecyclerView.setAdapter. A null adapter empties the list.
            this.listAdvancePayment.setAdapter(advancePaymentRecyclerAdapter);
        }
    }

    /* flag mapping
        flag 0 (0x1L): advancePaymentRecyclerAdapter
        flag 1 (0x2L): null
    flag mapping end*/
}
