/*
 * Toggles the visibility of a customer-selection dialog's views from two plain booleans, noData
 * and request. Each setter stores its value, sets its own dirty bit and requests a rebind.
 * executeBindings then flips a pair of views for each bit that is dirty. No observable objects are
 * registered, so field-change callbacks never mark anything dirty.
 */
package com.evvador.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.evvador.R;

public class SelectCustomerGehoDialogBindingImpl extends SelectCustomerGehoDialogBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 5 and 6 are found by resource id; slots 0 through 4 come from layout tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.chamber_number, 5);
        sViewsWithIds.put(R.id.chamber_client_name, 6);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView2;
    @NonNull
    private final android.widget.TextView mboundView4;

    public SelectCustomerGehoDialogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots match indices 0 to 6 used by the constructor below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private SelectCustomerGehoDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means nothing is ever registered for property callbacks; only
        // the two setters trigger rebinds.
        super(bindingComponent, root, 0
            , (com.google.android.material.textfield.TextInputLayout) bindings[6]
            , (com.google.android.material.textfield.TextInputLayout) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[3]
            , (android.widget.ProgressBar) bindings[1]
            );
        this.listClient.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.progressBar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 falls in both masks, 0x5 and 0x6, so the first pass sets all four
                // visibilities.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (45 == variableId) {
            // The cast unboxes the argument, so a null or non-Boolean variable with this id throws
            // instead of returning false.
            setNoData((boolean) variable);
        }
        else if (57 == variableId) {
            setRequest((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setNoData(boolean NoData) {
        this.mNoData = NoData;
        synchronized(this) {
            // The noData setter marks only bit 0x1, so only the list and the empty-text view are
            // updated on the next pass.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(45);
        super.requestRebind();
    }
    @Override
    public void setRequest(boolean Request) {
        this.mRequest = Request;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(57);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Reading and clearing inside the lock keeps a setter call during binding from being
            // lost.
            mDirtyFlags = 0;
        }
        boolean noData = mNoData;
        boolean request = mRequest;
        int noDataViewGONEViewVISIBLE = 0;
        int noDataViewVISIBLEViewGONE = 0;
        int requestViewGONEViewVISIBLE = 0;
        int requestViewVISIBLEViewGONE = 0;

        // 0x5 means noData changed or a full refresh. For example, noData true gives listClient
        // GONE and mboundView4 VISIBLE.
        if ((dirtyFlags & 0x5L) != 0) {
            if ((dirtyFlags & 0x5L) != 0) {
                // The bits added to the local copy here and below are not read later in this
                // method.
                if(noData) {
                        dirtyFlags |= 0x10L;
                            dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x8L;
                            dirtyFlags |= 0x80L;
                }
            }
            // read noData ? View.GONE : View.VISIBLE
            noDataViewGONEViewVISIBLE = ((noData) ? (View.GONE) : (View.VISIBLE));
            // read noData ? View.VISIBLE : View.GONE
            noDataViewVISIBLEViewGONE = ((noData) ? (View.VISIBLE) : (View.GONE));
        }
        if ((dirtyFlags & 0x6L) != 0) {
            if ((dirtyFlags & 0x6L) != 0) {
                if(request) {
                        dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x200L;
                }
            }
            // read request ? View.GONE : View.VISIBLE
            requestViewGONEViewVISIBLE = ((request) ? (View.GONE) : (View.VISIBLE));
            // read request ? View.VISIBLE : View.GONE
            requestViewVISIBLEViewGONE = ((request) ? (View.VISIBLE) : (View.GONE));
        }
        // The list and mboundView4 always take opposite visibilities, so exactly one of them
        // shows.
        if ((dirtyFlags & 0x5L) != 0) {

            this.listClient.setVisibility(noDataViewGONEViewVISIBLE);
            this.mboundView4.setVisibility(noDataViewVISIBLEViewGONE);
        }
        // While request is true, the progress bar is visible and the mboundView2 container is
        // gone; false gives the reverse.
        if ((dirtyFlags & 0x6L) != 0) {

            this.mboundView2.setVisibility(requestViewGONEViewVISIBLE);
            this.progressBar.setVisibility(requestViewVISIBLEViewGONE);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no registered observables, every field callback is ignored.
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): noData
        flag 1 (0x2L): request
        flag 2 (0x4L): null
    flag mapping end*/
}
