/*
 * Declares the typed handle for the general client form layout. The attributes container is
 * exposed as a public field, and the Client is a bindable value with a plain getter and an
 * abstract setter. A subclass implements that setter to observe the client and refresh every
 * field. The static inflate and bind methods pass this layout's id to the data binding runtime and
 * cast the binding it builds; the shorter forms use the default component.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evvador.R;
import com.evvador.datas.clients.Client;

/**
 * Base binding for the fragment_edit_client_general layout: the container of the client
 * attribute fields and the bindable Client the form edits.
 */
@SuppressWarnings("unchecked")
public abstract class FragmentEditClientGeneralBinding extends ViewDataBinding {

    /**
     * Found by id rather than binding tag. The subclass binds no value to it and leaves its
     * contents to other code.
     */
    @NonNull
    public final LinearLayout linearLayoutAttributes;

    /**
     * The subclass registers a change listener on this object, so property notices from it refresh
     * single fields.
     */
    @Bindable
    protected Client mClient;

    /**
     * The subclass passes a local field count of 1, one slot for observing the client.
     */
    protected FragmentEditClientGeneralBinding(Object _bindingComponent, View _root,
            int _localFieldCount, LinearLayout linearLayoutAttributes) {
        super(_bindingComponent, _root, _localFieldCount);
        this.linearLayoutAttributes = linearLayoutAttributes;
    }

    public abstract void setClient(@Nullable Client client);

    @Nullable
    public Client getClient() {
        return mClient;
    }

    @NonNull
    public static FragmentEditClientGeneralBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot decides whether the inflated view is added to root or only takes its layout
        // params.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentEditClientGeneralBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The runtime chooses the binding class from the layout id, so this cast relies on
        // fragment_edit_client_general mapping to a subclass of this type.
        return (FragmentEditClientGeneralBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_edit_client_general, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentEditClientGeneralBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentEditClientGeneralBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // No parent is given, so the view is returned detached and without container layout
        // params.
        return (FragmentEditClientGeneralBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_edit_client_general, null, false, component);
    }

    /**
     * Expects the root view of fragment_edit_client_general.
     */
    public static FragmentEditClientGeneralBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentEditClientGeneralBinding bind(@NonNull View view, @Nullable Object component) {
        // Binds an existing view tree instead of inflating one. The cast depends on the runtime
        // building this layout's binding.
        return (FragmentEditClientGeneralBinding)bind(component, view, R.layout.fragment_edit_client_general);
    }
}
