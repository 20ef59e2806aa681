/*
 * Declares the typed handle for the advance payment list layout. The RecyclerView is exposed as a
 * public field, and the adapter is a bindable value with a plain getter and an abstract setter. A
 * subclass implements that setter to hand the adapter to the list on the next pass. The static
 * inflate and bind methods pass this layout's id to the data binding runtime and cast the binding
 * it builds; the shorter forms use the default component.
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
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.AdvancePaymentRecyclerAdapter;

/**
 * Base binding for the fragment_advance_payment layout: the list of a client's advance payments
 * and the bindable adapter that fills it.
 */
@SuppressWarnings("unchecked")
public abstract class FragmentAdvancePaymentBinding extends ViewDataBinding {

    /**
     * Filled from binding tag 1 by the subclass, which writes the adapter variable into it.
     */
    @NonNull
    public final RecyclerView listAdvancePayment;

    @Bindable
    protected AdvancePaymentRecyclerAdapter mAdvancePaymentRecyclerAdapter;

    /**
     * The subclass passes a local field count of 0: the adapter is not observed for changes.
     */
    protected FragmentAdvancePaymentBinding(Object _bindingComponent, View _root, int _localFieldCount,
            RecyclerView listAdvancePayment) {
        super(_bindingComponent, _root, _localFieldCount);
        this.listAdvancePayment = listAdvancePayment;
    }

    public abstract void setAdvancePaymentRecyclerAdapter(
            @Nullable AdvancePaymentRecyclerAdapter advancePaymentRecyclerAdapter);

    @Nullable
    public AdvancePaymentRecyclerAdapter getAdvancePaymentRecyclerAdapter() {
        return mAdvancePaymentRecyclerAdapter;
    }

    @NonNull
    public static FragmentAdvancePaymentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot decides whether the inflated view is added to root or only takes its layout
        // params.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentAdvancePaymentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The runtime chooses the binding class from the layout id, so this cast relies on
        // fragment_advance_payment mapping to a subclass of this type.
        return (FragmentAdvancePaymentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_advance_payment, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentAdvancePaymentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentAdvancePaymentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // No parent is given, so the view is returned detached and without container layout
        // params.
        return (FragmentAdvancePaymentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_advance_payment, null, false, component);
    }

    /**
     * Expects the root view of fragment_advance_payment.
     */
    public static FragmentAdvancePaymentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentAdvancePaymentBinding bind(@NonNull View view, @Nullable Object component) {
        // Binds an existing view tree instead of inflating one. The cast depends on the runtime
        // building this layout's binding.
        return (FragmentAdvancePaymentBinding)bind(component, view, R.layout.fragment_advance_payment);
    }
}
