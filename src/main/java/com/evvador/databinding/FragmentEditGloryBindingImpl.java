/*
 * Binds one boolean, connected, to a status text above a frame container. setConnected stores the
 * value, sets dirty bit 0x1, notifies id 14 and asks for a rebind, while invalidateAll sets bit
 * 0x2 instead. executeBindings later takes the bits under the lock and, if either is set, picks
 * one of two string resources and writes it to the text view. Setters and the binding pass share
 * the dirty word, so every access to it goes through synchronized(this).
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.evvador.R;

/**
 * Shows whether the Glory device is connected above the container of its sub-screens.
 */
public class FragmentEditGloryBindingImpl extends FragmentEditGloryBinding {

    /**
     * No other layouts are included, so mapBindings gets null here.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The container has an id but no expression, so it is found by id and takes slot 2, after
        // the root at 0 and the status text at 1.
        sViewsWithIds.put(R.id.glory_fragment_container, 2);
    }

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    private final TextView mboundView1;

    /**
     * Starts with every bit set, so hasPendingBindings is true until the constructor's
     * invalidateAll narrows the word to 0x2.
     */
    private long mDirtyFlags = -1L;

    public FragmentEditGloryBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // Three slots: the root, the status text and the container.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private FragmentEditGloryBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Queues the first pass so the status text is filled even if setConnected is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // 14 is connected. A null value throws NullPointerException when unboxed.
        if (14 == variableId) {
            setConnected((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setConnected(boolean Connected) {
        this.mConnected = Connected;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(14);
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
            // Copying and clearing under the lock means a setter that runs during this pass sets a
            // fresh bit and gets its own rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean connected = mConnected;
        String connectedText = null;

        // Mask 0x3 covers a changed connected (0x1) and a full invalidate (0x2); after
        // invalidateAll the word is 0x2, 0x2 & 0x3 = 0x2, so the text is chosen.
        if ((dirtyFlags & 0x3L) != 0) {

                if ((dirtyFlags & 0x3L) != 0) {
                    if(connected) {
                            dirtyFlags |= 0x8L;
                    }
                    else {
                            dirtyFlags |= 0x4L;
                    }
                }
                // read connected ? @string/glory_connected : @string/glory_disconnected
                connectedText = ((connected) ? (mboundView1.getResources().getString(R.string.glory_connected)) : (mboundView1.getResources().getString(R.string.glory_disconnected)));
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Uses the same mask as the choice above, so the view is only written with a freshly
            // chosen string.
            TextViewBindingAdapter.setText(this.mboundView1, connectedText);
        }
    }

    /* flag mapping
        flag 0 (0x1L): connected
        flag 1 (0x2L): null
        flag 2 (0x4L): connected ? @string/glory_connected : @string/glory_disconnected
        flag 3 (0x8L): connected ? @string/glory_connected : @string/glory_disconnected
    flag mapping end*/
}
