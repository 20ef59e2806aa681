/*
 * Gives callers typed access to the invoice dialog's views and its booking value, and creates
 * bindings for the galvivan_invoice_dialog layout. Every factory passes that one layout resource
 * to the data binding runtime, which returns the concrete subclass cast here. setHotelBooking is
 * abstract so that the subclass can record the change and schedule a rebind.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evvador.R;
import com.galvivan.PmsBooking;

/**
 * Base binding for the galvivan_invoice_dialog layout. It exposes progressBar, the valid
 * button and one bindable PmsBooking.
 */
@SuppressWarnings("unchecked")
public abstract class TransferHotelInvoiceDialogBinding extends ViewDataBinding {

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final Button valid;

    /**
     * Read back by getHotelBooking. Assign it through setHotelBooking, because writing the field
     * alone schedules no rebind and the text fields keep their old values.
     */
    @Bindable
    protected PmsBooking mHotelBooking;

    protected TransferHotelInvoiceDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ProgressBar progressBar, Button valid) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressBar = progressBar;
        this.valid = valid;
    }

    public abstract void setHotelBooking(@Nullable PmsBooking hotelBooking);

    @Nullable
    public PmsBooking getHotelBooking() {
        return mHotelBooking;
    }

    @NonNull
    public static TransferHotelInvoiceDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static TransferHotelInvoiceDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast holds because inflateInternal builds the binding registered for
        // galvivan_invoice_dialog. With attachToRoot true, the inflated view is also added to
        // root.
        return (TransferHotelInvoiceDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.galvivan_invoice_dialog, root, attachToRoot, component);
    }

    @NonNull
    public static TransferHotelInvoiceDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static TransferHotelInvoiceDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflates with no parent and no attachment, so the caller must place getRoot() in a
        // container itself.
        return (TransferHotelInvoiceDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.galvivan_invoice_dialog, null, false, component);
    }

    /**
     * Expects the root view of galvivan_invoice_dialog, using the default binding component.
     */
    public static TransferHotelInvoiceDialogBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static TransferHotelInvoiceDialogBinding bind(@NonNull View view, @Nullable Object component) {
        // The lookup is keyed on the galvivan_invoice_dialog id, so the view must come from that
        // layout.
        return (TransferHotelInvoiceDialogBinding)bind(component, view, R.layout.galvivan_invoice_dialog);
    }
}
