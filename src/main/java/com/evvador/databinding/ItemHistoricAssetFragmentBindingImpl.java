/*
 * Turns two booleans into visibility on three views: noData hides the asset list and shows the
 * empty text, or the reverse, and request shows or hides the progress bar. setNoData sets dirty
 * bit 0x1 and setRequest 0x2, each notifying its id and requesting a rebind; invalidateAll sets
 * 0x4. executeBindings takes the bits under the lock and touches only the views whose mask they
 * meet, so a request change never resets the list's visibility.
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Shows the progress bar while request is true, and swaps the asset list with the empty message
 * from noData.
 */
public class ItemHistoricAssetFragmentBindingImpl extends ItemHistoricAssetFragmentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The search field has an id but no expression; it takes slot 4, after the root, progress
        // bar, list and empty text.
        sViewsWithIds.put(R.id.search_asset, 4);
    }

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    private final TextView mboundView3;

    /**
     * All bits set until invalidateAll in the constructor replaces them with 0x4.
     */
    private long mDirtyFlags = -1L;

    public ItemHistoricAssetFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ItemHistoricAssetFragmentBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Slots follow the layout: progress bar 1, list 2, empty text 3, search field 4; the base
        // constructor takes them in its own order.
        super(bindingComponent, root, 0
            , (RecyclerView) bindings[2]
            , (ProgressBar) bindings[1]
            , (TextInputLayout) bindings[4]
            );
        // Only views found by tag are cleared; the search field was found by id.
        this.listAsset.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.progressBar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is in both masks 0x5 and 0x6.
                mDirtyFlags = 0x4L;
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
        // 45 is noData and 57 is request. A null value throws NullPointerException when unboxed.
        if (45 == variableId) {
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Swapping under the lock lets a setter that runs during this pass set a fresh bit and
            // request its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean noData = mNoData;
        boolean request = mRequest;
        int noDataViewGONEViewVISIBLE = 0;
        int noDataViewVISIBLEViewGONE = 0;
        int requestViewVISIBLEViewGONE = 0;

        // Mask 0x5 is noData or invalidate; after setRequest(true) alone the word is 0x2, 0x2 &
        // 0x5 = 0, so the list and empty text keep their visibility.
        if ((dirtyFlags & 0x5L) != 0) {
            if ((dirtyFlags & 0x5L) != 0) {
                if(noData) {
                        dirtyFlags |= 0x10L;
                            dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x8L;
                            dirtyFlags |= 0x20L;
                }
            }
            // read noData ? View.GONE : View.VISIBLE
            noDataViewGONEViewVISIBLE = ((noData) ? (View.GONE) : (View.VISIBLE));
            // read noData ? View.VISIBLE : View.GONE
            noDataViewVISIBLEViewGONE = ((noData) ? (View.VISIBLE) : (View.GONE));
        }
        // Mask 0x6 is request or invalidate; 0x2 & 0x6 = 0x2, so request true makes the progress
        // bar VISIBLE.
        if ((dirtyFlags & 0x6L) != 0) {
            if ((dirtyFlags & 0x6L) != 0) {
                if(request) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }
            // read request ? View.VISIBLE : View.GONE
            requestViewVISIBLEViewGONE = ((request) ? (View.VISIBLE) : (View.GONE));
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // Exactly one of listAsset and mboundView3 is visible.
            this.listAsset.setVisibility(noDataViewGONEViewVISIBLE);
            this.mboundView3.setVisibility(noDataViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // Written only when the value was computed above with the same mask.
            this.progressBar.setVisibility(requestViewVISIBLEViewGONE);
        }
    }

    /* flag mapping
        flag 0 (0x1L): noData
        flag 1 (0x2L): request
        flag 2 (0x4L): null
    flag mapping end*/
}
