/*
 * Copies four text values from one PmsBooking into the dialog's four input fields. setHotelBooking
 * stores the booking, sets bit 0x1 under the object lock and schedules a rebind. executeBindings
 * then reads client, room, idBookingRoom and rate and writes them to mboundView1 through
 * mboundView4. The progress bar and the valid button are located but never bound in this class.
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.evvador.R;
import com.google.android.material.textfield.TextInputEditText;
import com.galvivan.PmsBooking;

public class TransferHotelInvoiceDialogBindingImpl extends TransferHotelInvoiceDialogBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // progress_bar and valid are found by id into slots 5 and 6. Slots 0 to 4 come from layout
        // tags, which gives seven slots in all.
        sViewsWithIds.put(R.id.progress_bar, 5);
        sViewsWithIds.put(R.id.valid, 6);
    }

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    private final TextInputEditText mboundView1;

    @NonNull
    private final TextInputEditText mboundView2;

    @NonNull
    private final TextInputEditText mboundView3;

    @NonNull
    private final TextInputEditText mboundView4;

    /**
     * Starts with every bit set, then the constructor's invalidateAll leaves just 0x2. Every later
     * access happens while holding this object's lock.
     */
    private long mDirtyFlags = -1L;

    public TransferHotelInvoiceDialogBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private TransferHotelInvoiceDialogBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        super(bindingComponent, root, 0
            , (ProgressBar) bindings[5]
            , (Button) bindings[6]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextInputEditText) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextInputEditText) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextInputEditText) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextInputEditText) bindings[4];
        this.mboundView4.setTag(null);
        setRootTag(root);
        // Makes the first pass fill all four fields, even if no booking is ever set.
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
        // 28 is the same id that setHotelBooking reports through notifyPropertyChanged. A variable
        // that isn't a PmsBooking throws ClassCastException, while null is accepted.
        if (28 == variableId) {
            setHotelBooking((PmsBooking) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHotelBooking(@Nullable PmsBooking HotelBooking) {
        this.mHotelBooking = HotelBooking;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners hear of the change at once, while the text fields update on the scheduled
        // executeBindings pass.
        notifyPropertyChanged(28);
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
            // Snapshots and resets the flags under the lock, so a booking set during this pass
            // raises a new flag for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.galvivan.PmsBooking hotelBooking = mHotelBooking;
        java.lang.String hotelBookingIdBookingRoom = null;
        java.lang.String hotelBookingRate = null;
        java.lang.String hotelBookingClient = null;
        java.lang.String hotelBookingRoom = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null booking, all four strings stay null and each field is given null.
                if (hotelBooking != null) {
                    // read hotelBooking.idBookingRoom
                    hotelBookingIdBookingRoom = hotelBooking.getIdBookingRoom();
                    // read hotelBooking.rate
                    hotelBookingRate = hotelBooking.getRate();
                    // read hotelBooking.client
                    hotelBookingClient = hotelBooking.getClient();
                    // read hotelBooking.room
                    hotelBookingRoom = hotelBooking.getRoom();
                }
        }
        // Mask 0x3 is a new booking or invalidate-all. Example: setHotelBooking(b) makes the flags
        // 0x1, and 0x1 & 0x3 is nonzero, so all four fields are rewritten together even if only
        // one getter's value differs.
        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView1, hotelBookingClient);
            TextViewBindingAdapter.setText(this.mboundView2, hotelBookingRoom);
            TextViewBindingAdapter.setText(this.mboundView3, hotelBookingIdBookingRoom);
            TextViewBindingAdapter.setText(this.mboundView4, hotelBookingRate);
        }
    }

    /* flag mapping
        flag 0 (0x1L): hotelBooking
        flag 1 (0x2L): invalidate all
    flag mapping end*/
}
