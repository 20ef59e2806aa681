/*
 * Declares the binding type for create_booking_fragment. The people-count edit text is exposed as
 * a final field. Three bindable fields hold the booking, a modify flag and the available count,
 * for the subclass to read when it binds. Getters return these fields directly, while each setter
 * is abstract so the subclass can mark its own dirty bits and schedule a rebind. The static
 * inflate and bind overloads build or attach an instance, and the forms without a component pass
 * DataBindingUtil's default component on.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evvador.R;
import com.evvador.datas.bookings.Booking;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Base binding for the create_booking_fragment layout. It exposes the number-of-people field and
 * three bindable values: the booking, whether it is being modified, and the places still
 * available.
 */
@SuppressWarnings("unchecked")
public abstract class CreateBookingFragmentBinding extends ViewDataBinding {

    /**
     * Handed over by the subclass from its mapped views, which also writes this field's text from
     * the booking's people count.
     */
    @NonNull
    public final TextInputEditText bookingPeople;

    @Bindable
    protected Booking mBooking;

    /**
     * A primitive, so it is false until its setter runs.
     */
    @Bindable
    protected boolean mIsModifyBooking;

    /**
     * 0 until its setter runs; no range is enforced here.
     */
    @Bindable
    protected int mQuantityAvailableBooking;

    protected CreateBookingFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextInputEditText bookingPeople) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bookingPeople = bookingPeople;
    }

    public abstract void setBooking(@Nullable Booking booking);

    @Nullable
    public Booking getBooking() {
        return mBooking;
    }

    public abstract void setIsModifyBooking(boolean isModifyBooking);

    public boolean getIsModifyBooking() {
        return mIsModifyBooking;
    }

    public abstract void setQuantityAvailableBooking(int quantityAvailableBooking);

    public int getQuantityAvailableBooking() {
        return mQuantityAvailableBooking;
    }

    @NonNull
    public static CreateBookingFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static CreateBookingFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast holds only if the layout maps to a subclass of this type; any other binding
        // class would throw ClassCastException.
        return (CreateBookingFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.create_booking_fragment, root, attachToRoot, component);
    }

    @NonNull
    public static CreateBookingFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static CreateBookingFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With no parent the root is inflated detached and is not attached to any view group.
        return (CreateBookingFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.create_booking_fragment, null, false, component);
    }

    /**
     * Expects the root view of create_booking_fragment.
     */
    public static CreateBookingFragmentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static CreateBookingFragmentBinding bind(@NonNull View view, @Nullable Object component) {
        // Calls ViewDataBinding's static bind with this layout's id, so the root is matched to
        // create_booking_fragment.
        return (CreateBookingFragmentBinding)bind(component, view, R.layout.create_booking_fragment);
    }
}
