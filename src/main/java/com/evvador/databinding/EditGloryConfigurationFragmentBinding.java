/*
 * Declares the typed handle for the glory configuration layout. The save button is a public field,
 * filled from the view tree. Three bindable values sit in protected fields with plain getters, and
 * their setters are left abstract for a subclass that marks and refreshes the views. The static
 * inflate and bind methods pass this layout's id to the data binding runtime, which builds the
 * concrete binding, and cast the result; the shorter forms supply the default component.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evvador.R;

/**
 * Base binding for the edit_glory_configuration_fragment layout: the save button and three
 * bindable values, the device ip, its timeout in seconds as typed, and whether it is connected.
 * The ip and timeout fields write their edits back to these values.
 */
@SuppressWarnings("unchecked")
public abstract class EditGloryConfigurationFragmentBinding extends ViewDataBinding {

    /**
     * Found by id rather than by binding tag. The subclass attaches no value or listener to it.
     */
    @NonNull
    public final Button saveButton;

    @Bindable
    protected String mIp;

    /**
     * Kept as text, not a number. The field's edits are written back raw, so this can be empty or
     * hold characters that are not digits.
     */
    @Bindable
    protected String mTimeout;

    /**
     * Primitive, so it starts false, and the first pass shows the disconnected string until a
     * value is set.
     */
    @Bindable
    protected boolean mConnected;

    protected EditGloryConfigurationFragmentBinding(Object _bindingComponent, View _root,
            int _localFieldCount, Button saveButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.saveButton = saveButton;
    }

    public abstract void setIp(@Nullable String ip);

    @Nullable
    public String getIp() {
        return mIp;
    }

    public abstract void setTimeout(@Nullable String timeout);

    @Nullable
    public String getTimeout() {
        return mTimeout;
    }

    public abstract void setConnected(boolean connected);

    public boolean getConnected() {
        return mConnected;
    }

    @NonNull
    public static EditGloryConfigurationFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true, the view joins root; otherwise root only supplies layout params.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static EditGloryConfigurationFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The runtime chooses the binding class from the layout id, so this cast relies on
        // edit_glory_configuration_fragment mapping to a subclass of this type.
        return (EditGloryConfigurationFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.edit_glory_configuration_fragment, root, attachToRoot, component);
    }

    @NonNull
    public static EditGloryConfigurationFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static EditGloryConfigurationFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // No parent is given, so the view is returned detached and without container layout
        // params.
        return (EditGloryConfigurationFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.edit_glory_configuration_fragment, null, false, component);
    }

    /**
     * Expects the root view of edit_glory_configuration_fragment.
     */
    public static EditGloryConfigurationFragmentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static EditGloryConfigurationFragmentBinding bind(@NonNull View view, @Nullable Object component) {
        // Reuses an existing view tree instead of inflating one. The cast depends on the runtime
        // building this layout's binding.
        return (EditGloryConfigurationFragmentBinding)bind(component, view, R.layout.edit_glory_configuration_fragment);
    }
}
