/*
 * Keeps the dialog's views in step with three values. noData switches between the client list and
 * a message TextView, request switches between a LinearLayout and the progress bar, and errorData
 * is the message text. Each setter stores its value, sets one bit in mDirtyFlags and schedules a
 * rebind. executeBindings then takes and clears those bits and updates only the views whose masks
 * match.
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;

public class SelectCustomerHotelloDialogBindingImpl extends SelectCustomerHotelloDialogBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The two views found by resource id go to binding slots 5 and 6. Slots 0 to 4 are views
        // that mapBindings finds through their layout tags, which makes up the array size of 7
        // used below.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.nestedScrollView2, 5);
        sViewsWithIds.put(R.id.linear_layout_filters, 6);
    }

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    private final LinearLayout mboundView2;

    @NonNull
    private final TextView mboundView4;

    /**
     * Starts with every bit set, then the constructor's invalidateAll narrows it to 0x8. After
     * construction, every read and write of it happens inside synchronized(this).
     */
    private long mDirtyFlags = -1L;

    public SelectCustomerHotelloDialogBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private SelectCustomerHotelloDialogBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[6]
            , (RecyclerView) bindings[3]
            , (NestedScrollView) bindings[5]
            , (ProgressBar) bindings[1]
            );
        // Clears the tags that mapBindings used to find the tagged views. The two views found by
        // id keep theirs.
        this.listClient.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.progressBar.setTag(null);
        setRootTag(root);
        // Forces the first executeBindings to apply all three values, even the ones still at their
        // defaults.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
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
        // Each id matches the one its setter passes to notifyPropertyChanged. A null for noData or
        // request throws NullPointerException on unboxing, and an unknown id returns false without
        // changing anything.
        if (45 == variableId) {
            setNoData((boolean) variable);
        }
        else if (23 == variableId) {
            setErrorData((String) variable);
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
        // Listeners are told at once, but the views change only when the scheduled executeBindings
        // runs.
        notifyPropertyChanged(45);
        super.requestRebind();
    }

    @Override
    public void setErrorData(@Nullable String ErrorData) {
        this.mErrorData = ErrorData;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }

    @Override
    public void setRequest(boolean Request) {
        this.mRequest = Request;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(57);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // local field count 0: nothing is observed
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags together means a setter called during this pass raises
            // a fresh bit for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean noData = this.mNoData;
        String errorData = this.mErrorData;
        boolean request = this.mRequest;
        int noDataViewGONEViewVISIBLE = 0;
        int noDataViewVISIBLEViewGONE = 0;
        int requestViewGONEViewVISIBLE = 0;
        int requestViewVISIBLEViewGONE = 0;

        // Mask 0x9 is noData or invalidate-all. Example: setRequest(true) alone leaves the flags
        // at 0x4. This block and the text block are skipped, and only the request block runs,
        // hiding mboundView2 and showing progressBar.
        if ((dirtyFlags & 0x9L) != 0) {



                if ((dirtyFlags & 0x9L) != 0) {
                    if(noData) {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                            dirtyFlags |= 0x100L;
                    }
                }


                    // read noData ? View.GONE : View.VISIBLE
                    noDataViewGONEViewVISIBLE = (noData) ? View.GONE : View.VISIBLE;
                    // read noData ? View.VISIBLE : View.GONE
                    noDataViewVISIBLEViewGONE = (noData) ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0xcL) != 0) {



                if ((dirtyFlags & 0xcL) != 0) {
                    if(request) {
                            dirtyFlags |= 0x80L;
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x400L;
                    }
                }


                // read request ? View.GONE : View.VISIBLE
                requestViewGONEViewVISIBLE = ((request) ? (View.GONE) : (View.VISIBLE));
                // read request ? View.VISIBLE : View.GONE
                requestViewVISIBLEViewGONE = ((request) ? (View.VISIBLE) : (View.GONE));
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // The list and the message are shown one at a time: noData true hides listClient and
            // shows mboundView4, and false does the reverse.
            this.listClient.setVisibility(noDataViewGONEViewVISIBLE);
            this.mboundView4.setVisibility(noDataViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            this.mboundView2.setVisibility(requestViewGONEViewVISIBLE);
            this.progressBar.setVisibility(requestViewVISIBLEViewGONE);
        }
        // Mask 0xa is errorData or invalidate-all, so the first pass writes the message text even
        // while errorData is still null.
        if ((dirtyFlags & 0xaL) != 0) {

            TextViewBindingAdapter.setText(this.mboundView4, errorData);
        }
    }

    /* flag mapping
        flag 0 (0x1L): noData
        flag 1 (0x2L): errorData
        flag 2 (0x4L): request
        flag 3 (0x8L): invalidate all
    flag mapping end*/
}
