/*
 * Declares the typed binding for the adapter_client layout. It keeps the bound Client in mClient
 * and offers static factories that either inflate the layout or attach to a view that is already
 * inflated. Each overload without a component passes DataBindingUtil's default component to the
 * overload that takes one. That overload calls inflateInternal, or ViewDataBinding's bind, with
 * R.layout.adapter_client. The setter is abstract, so the value is stored and tracked by a
 * subclass.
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
import com.evvador.datas.clients.Client;

/**
 * Base binding for the adapter_client row: one bindable Client. The row has no view with an id,
 * so no view field is exposed.
 */
@SuppressWarnings("unchecked")
public abstract class AdapterClientBinding extends ViewDataBinding {

    /**
     * Only the subclass's setClient writes this. getClient returns it as is, so it is null until a
     * client is set.
     */
    @Bindable
    protected Client mClient;

    protected AdapterClientBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setClient(@Nullable Client client);

    @Nullable
    public Client getClient() {
        return mClient;
    }

    @NonNull
    public static AdapterClientBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AdapterClientBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast holds only if the layout maps to a subclass of this type; any other binding
        // class would throw ClassCastException here.
        return (AdapterClientBinding)ViewDataBinding.inflateInternal(inflater, R.layout.adapter_client, root, attachToRoot, component);
    }

    @NonNull
    public static AdapterClientBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AdapterClientBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null parent and attachToRoot false, the row is inflated detached, and the caller
        // must add the root view to a parent itself.
        return (AdapterClientBinding)ViewDataBinding.inflateInternal(inflater, R.layout.adapter_client, null, false, component);
    }

    /**
     * Expects the root view of adapter_client.
     */
    public static AdapterClientBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static AdapterClientBinding bind(@NonNull View view, @Nullable Object component) {
        // This resolves to ViewDataBinding's static bind, which takes the component first and the
        // layout id last, not to this class's overloads.
        return (AdapterClientBinding)bind(component, view, R.layout.adapter_client);
    }
}
