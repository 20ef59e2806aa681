/*
 * Inflates or binds the fragment_edit_glory layout and exposes its FrameLayout container plus a
 * bindable connected flag. Every inflate and bind overload that takes no component passes
 * DataBindingUtil's default component to its deprecated counterpart, which does the work through
 * ViewDataBinding and casts the result to this type.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evvador.R;

/**
 * Base binding for the fragment_edit_glory layout: the container of the Glory sub-screens and one
 * bindable value, whether the device is connected.
 */
@SuppressWarnings("unchecked")
public abstract class FragmentEditGloryBinding extends ViewDataBinding {

    /**
     * Set once by the constructor and never reassigned.
     */
    @NonNull
    public final FrameLayout gloryFragmentContainer;

    /**
     * Backing value for getConnected; only a subclass writes it, through its setConnected.
     */
    @Bindable
    protected boolean mConnected;

    protected FragmentEditGloryBinding(Object _bindingComponent, View _root, int _localFieldCount,
            FrameLayout gloryFragmentContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.gloryFragmentContainer = gloryFragmentContainer;
    }

    /**
     * Left abstract so a concrete subclass decides how storing the flag updates the views.
     */
    public abstract void setConnected(boolean connected);

    public boolean getConnected() {
        return mConnected;
    }

    @NonNull
    public static FragmentEditGloryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentEditGloryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast holds only if the binding produced for this layout id is a subclass of this
        // type.
        return (FragmentEditGloryBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_edit_glory, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentEditGloryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentEditGloryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null root with attachToRoot false leaves the inflated view detached, so the caller
        // must add it to a parent.
        return (FragmentEditGloryBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_edit_glory, null, false, component);
    }

    /**
     * Expects the root view of fragment_edit_glory.
     */
    public static FragmentEditGloryBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentEditGloryBinding bind(@NonNull View view, @Nullable Object component) {
        // Resolves the binding for an already inflated view against this layout id.
        return (FragmentEditGloryBinding)bind(component, view, R.layout.fragment_edit_glory);
    }
}
