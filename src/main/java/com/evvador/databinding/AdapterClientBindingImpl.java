/*
 * Renders one Client into three text views of a row and renders them again when the client reports
 * a change. setClient, or a notification from the observed client, sets bits in mDirtyFlags and
 * asks for a rebind. executeBindings later takes and clears those bits under the lock and updates
 * only the views whose masks overlap them. The client is registered in local slot 0, so its
 * notifications arrive through onFieldChange and onChangeClient. invalidateAll, called from the
 * constructor, sets the bit shared by every mask, so the first pass fills all three views.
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

import com.evvador.datas.clients.Client;

/**
 * Shows a client's full name, phone numbers and city in one row, and follows the client's
 * property changes.
 */
public class AdapterClientBindingImpl extends AdapterClientBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Both are null because the row has no included layouts and no views with ids, so
        // mapBindings collects only the tagged bound views.
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    private final TextView mboundView1;

    @NonNull
    private final TextView mboundView2;

    @NonNull
    private final TextView mboundView3;

    /**
     * -1 sets every bit, but the constructor's invalidateAll replaces it with 0x10 before any pass
     * runs.
     */
    private long mDirtyFlags = -1L;

    public AdapterClientBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // 4 is the size of the bindings array: the root at index 0 and the three text views at 1
        // to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private AdapterClientBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Slot 0 observes the client.
        super(bindingComponent, root, 1);
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the marker tag that mapBindings used to find this view, which leaves the view's
        // tag free for other use.
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        // Stores this binding on the root view so the binding can later be looked up from the
        // view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is in every mask of executeBindings.
                mDirtyFlags = 0x10L;
        }
        // The pass is only scheduled here; until it runs, hasPendingBindings reports true.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from any setter or notification until executeBindings swaps the flags to 0.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 13 is client. Any other id returns false.
        if (13 == variableId) {
            setClient((Client) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setClient(@Nullable Client Client) {
        // Moves the observation in slot 0 from the old client to the new one. With null, the old
        // client is only dropped.
        updateRegistration(0, Client);
        this.mClient = Client;
        synchronized(this) {
            // Bit 0x1 lies in all three masks, so every text is read again from the new client.
            mDirtyFlags |= 0x1L;
        }
        // Tells listeners of this binding that its client variable changed.
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only registered slot, so any other id is ignored and returns
                // false.
                return onChangeClient((Client) object, fieldId);
        }
        return false;
    }

    /**
     * Returning true makes the binding schedule a rebind. An unrelated property id returns false
     * and leaves the views as they are.
     */
    private boolean onChangeClient(Client ClientObj, int fieldId) {
        // 0 is every property. The full name is built from firstName (26) and lastName (33); the
        // coordinates from mobile (39) and phone (48); city is 11.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 26 || fieldId == 33) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 15 || fieldId == 39 || fieldId == 48) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared inside the lock, so a change that arrives during the
        // pass sets fresh bits and causes another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Client client = mClient;
        String clientFullName = null;
        String clientCoordinates = null;
        String clientCity = null;

        // 0x1f is the union of all five bits. Example: after a firstName change the flags are 0x2;
        // only 0x13 overlaps, so only getFullName runs and only the first view is written.
        if ((dirtyFlags & 0x1fL) != 0) {

            // 0x13 = client, name or invalidate-all.
            if ((dirtyFlags & 0x13L) != 0) {

                    // A null client leaves the text null, which empties the view.
                    if (client != null) {
                        // read client.fullName
                        clientFullName = client.getFullName();
                    }
            }
            // 0x15 = client, coordinates or invalidate-all.
            if ((dirtyFlags & 0x15L) != 0) {

                    if (client != null) {
                        // read client.coordinates
                        clientCoordinates = client.getCoordinates();
                    }
            }
            // 0x19 = client, city or invalidate-all.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (client != null) {
                        // read client.city
                        clientCity = client.getCity();
                    }
            }
        }
        if ((dirtyFlags & 0x13L) != 0) {

            // setText returns without writing when the view already shows equal text.
            TextViewBindingAdapter.setText(this.mboundView1, clientFullName);
        }
        if ((dirtyFlags & 0x15L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView2, clientCoordinates);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView3, clientCity);
        }
    }

    /* flag mapping
        flag 0 (0x1L): client
        flag 1 (0x2L): client.firstName / client.lastName
        flag 2 (0x4L): client.coordinates / client.mobile / client.phone
        flag 3 (0x8L): client.city
        flag 4 (0x10L): null
    flag mapping end*/
}
