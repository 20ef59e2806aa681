/*
 * Declares the typed handle for the payment dialog layout. It holds two bindable values in
 * protected fields, returns them through plain getters, and leaves the setters abstract for a
 * subclass that records each change and schedules a view refresh. The static inflate and bind
 * methods pass this layout's id to the data binding runtime, which builds the matching concrete
 * binding, and cast the result to this type. The shorter forms supply the default component.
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
import com.solvovex.dialog.DialogTransactionPayment;

/**
 * Base binding for the dialog_transaction_payment layout: the dialog driving the coin-acceptor
 * transaction and the amount inserted so far, as display text.
 */
@SuppressWarnings("unchecked")
public abstract class DialogTransactionPaymentBinding extends ViewDataBinding {

    @Bindable
    protected DialogTransactionPayment mDialogTransaction;

    @Bindable
    protected String mAmountCoinInserted;

    /**
     * The local field count sizes the runtime's table of observed objects. The subclass passes 0
     * because neither value is observed for changes.
     */
    protected DialogTransactionPaymentBinding(Object _bindingComponent, View _root,
            int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setDialogTransaction(@Nullable DialogTransactionPayment dialogTransaction);

    @Nullable
    public DialogTransactionPayment getDialogTransaction() {
        return mDialogTransaction;
    }

    public abstract void setAmountCoinInserted(@Nullable String amountCoinInserted);

    @Nullable
    public String getAmountCoinInserted() {
        return mAmountCoinInserted;
    }

    @NonNull
    public static DialogTransactionPaymentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true, the inflated view is added to root. Otherwise root only supplies
        // layout params.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static DialogTransactionPaymentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The runtime chooses the binding class from the layout id, so this cast relies on
        // dialog_transaction_payment mapping to a subclass of this type.
        return (DialogTransactionPaymentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.dialog_transaction_payment, root, attachToRoot, component);
    }

    @NonNull
    public static DialogTransactionPaymentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static DialogTransactionPaymentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // No parent is given, so the root view gets no layout params from a container and stays
        // detached.
        return (DialogTransactionPaymentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.dialog_transaction_payment, null, false, component);
    }

    /**
     * Expects the root view of dialog_transaction_payment.
     */
    public static DialogTransactionPaymentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DialogTransactionPaymentBinding bind(@NonNull View view, @Nullable Object component) {
        // Binds to an existing view tree instead of inflating one. The cast relies on the runtime
        // building a binding for this same layout id.
        return (DialogTransactionPaymentBinding)bind(component, view, R.layout.dialog_transaction_payment);
    }
}
