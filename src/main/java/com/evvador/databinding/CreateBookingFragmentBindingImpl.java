/*
 * Fills a booking form from three variables and refreshes only the views that each variable
 * affects. The three setters set distinct bits in mDirtyFlags and ask for a rebind.
 * executeBindings then reads the booking's reference, hour and people count, the visibility from
 * the modify flag, and a formatted availability string, each only when its mask overlaps the
 * pending bits. No variable is observed, so a change inside a Booking shows only after setBooking
 * is called again or invalidateAll runs.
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

import com.evvador.R;
import com.evvador.datas.bookings.Booking;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Fills the booking form: the reference (shown only when a booking is modified), the hour, the
 * number of people and the number of places still available.
 */
public class CreateBookingFragmentBindingImpl extends CreateBookingFragmentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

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

    @NonNull
    private final TextView mboundView2;

    @NonNull
    private final TextView mboundView4;

    /**
     * -1 until the constructor's invalidateAll sets it to 0x8.
     */
    private long mDirtyFlags = -1L;

    public CreateBookingFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // 5 bound views: the root at 0, text views at 1, 2 and 4, and the people field at 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private CreateBookingFragmentBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // No local fields, since nothing here is registered for observation.
        super(bindingComponent, root, 0
            , (TextInputEditText) bindings[3]
            );
        // The people field is assigned by the parent constructor, so its tag is cleared through
        // the inherited field.
        this.bookingPeople.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is in every mask of executeBindings.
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
        // 8 is booking, 31 isModifyBooking and 54 quantityAvailableBooking. A null boolean or int
        // throws NullPointerException when unboxed.
        if (8 == variableId) {
            // Null is accepted; executeBindings then empties the reference and hour and shows 0
            // people.
            setBooking((Booking) variable);
        }
        else if (31 == variableId) {
            setIsModifyBooking((boolean) variable);
        }
        else if (54 == variableId) {
            setQuantityAvailableBooking((int) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBooking(@Nullable Booking Booking) {
        this.mBooking = Booking;
        synchronized(this) {
            // The setters use separate bits: 0x1 for the booking, 0x2 for the modify flag and 0x4
            // for the available count. executeBindings matches each bit against a mask that also
            // holds the full-rebind bit 0x8.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    public void setIsModifyBooking(boolean IsModifyBooking) {
        this.mIsModifyBooking = IsModifyBooking;
        synchronized(this) {
            // Example: setIsModifyBooking(true) sets 0x2; only the 0xa mask overlaps, so only the
            // reference view's visibility changes, to VISIBLE.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(31);
        super.requestRebind();
    }

    @Override
    public void setQuantityAvailableBooking(int QuantityAvailableBooking) {
        this.mQuantityAvailableBooking = QuantityAvailableBooking;
        synchronized(this) {
            // 0x4 overlaps only the 0xc mask, so only the availability text is formatted again.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(54);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // A Booking is a JSONObject, not observable: nothing is registered.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Booking booking = mBooking;
        boolean isModifyBooking = mIsModifyBooking;
        int quantityAvailableBooking = mQuantityAvailableBooking;
        String bookingReference = null;
        String bookingHourExecutionText = null;
        String bookingNPeopleString = null;
        int isModifyBookingViewVISIBLEViewGONE = 0;
        String quantityAvailableBookingText = null;

        // 0x9 means a new booking or a full rebind; reference, hour and people are read together,
        // so any booking change rewrites all three views.
        if ((dirtyFlags & 0x9L) != 0) {

                // Stays 0 for a null booking, so the people field shows "0" rather than being
                // emptied.
                int bookingNPeople = 0;
                if (booking != null) {
                    // read booking.reference
                    bookingReference = booking.getReference();
                    // read booking.hourExecutionText
                    bookingHourExecutionText = booking.getHourExecutionText();
                    // read booking.n_people
                    bookingNPeople = booking.getN_people();
                }
                // read String.valueOf(booking.n_people)
                bookingNPeopleString = String.valueOf(bookingNPeople);
        }
        if ((dirtyFlags & 0xaL) != 0) {

                if ((dirtyFlags & 0xaL) != 0) {
                    if(isModifyBooking) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }
                // read isModifyBooking ? View.VISIBLE : View.GONE
                isModifyBookingViewVISIBLEViewGONE = ((isModifyBooking) ? (View.VISIBLE) : (View.GONE));
        }
        if ((dirtyFlags & 0xcL) != 0) {

                // read @string/create_booking_available(quantityAvailableBooking)
                quantityAvailableBookingText = mboundView4.getResources().getString(R.string.create_booking_available, quantityAvailableBooking);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // mboundView1 gets its text here and its visibility below, from different bits, so
            // either can change without the other.
            TextViewBindingAdapter.setText(this.bookingPeople, bookingNPeopleString);
            TextViewBindingAdapter.setText(this.mboundView1, bookingReference);
            TextViewBindingAdapter.setText(this.mboundView2, bookingHourExecutionText);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            this.mboundView1.setVisibility(isModifyBookingViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            TextViewBindingAdapter.setText(this.mboundView4, quantityAvailableBookingText);
        }
    }

    /* flag mapping
        flag 0 (0x1L): booking
        flag 1 (0x2L): isModifyBooking
        flag 2 (0x4L): quantityAvailableBooking
        flag 3 (0x8L): null
        flag 4 (0x10L): isModifyBooking ? View.VISIBLE : View.GONE
        flag 5 (0x20L): isModifyBooking ? View.VISIBLE : View.GONE
    flag mapping end*/
}
