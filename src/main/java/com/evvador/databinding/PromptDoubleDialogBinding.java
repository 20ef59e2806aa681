/*
 * Gives typed fields for the two text inputs and their wrapping layouts in the two-field prompt
 * dialog, and static methods that inflate or bind prompt_double_dialog into this type. The
 * constructor stores the views the subclass maps; there are no bindable values, so callers read
 * and write the inputs through the views themselves.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evvador.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Base binding for the prompt_double_dialog layout: the two input fields and their layouts. The
 * layout declares no variables, so the binding only gives typed access to these views.
 */
@SuppressWarnings("unchecked")
public abstract class PromptDoubleDialogBinding extends ViewDataBinding {

    /**
     * Final, so each binding keeps the same four views for its whole life.
     */
    @NonNull
    public final TextInputEditText editText1;

    @NonNull
    public final TextInputEditText editText2;

    @NonNull
    public final TextInputLayout textInputLayout1;

    @NonNull
    public final TextInputLayout textInputLayout2;

    /**
     * The field count is the number of observed objects; the subclass passes zero.
     */
    protected PromptDoubleDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextInputEditText editText1, TextInputEditText editText2, TextInputLayout textInputLayout1,
            TextInputLayout textInputLayout2) {
        super(_bindingComponent, _root, _localFieldCount);
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.textInputLayout1 = textInputLayout1;
        this.textInputLayout2 = textInputLayout2;
    }

    @NonNull
    public static PromptDoubleDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component; the form taking a component is deprecated.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static PromptDoubleDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false the parent only supplies layout parameters.
        return (PromptDoubleDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.prompt_double_dialog, root, attachToRoot, component);
    }

    @NonNull
    public static PromptDoubleDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static PromptDoubleDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // No parent is given, so the caller must attach the returned root itself.
        return (PromptDoubleDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.prompt_double_dialog, null, false, component);
    }

    /**
     * Expects the root view of prompt_double_dialog.
     */
    public static PromptDoubleDialogBinding bind(@NonNull View view) {
        // Uses the default component; the form taking a component is deprecated.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PromptDoubleDialogBinding bind(@NonNull View view, @Nullable Object component) {
        // Finds the binding of a view already inflated from prompt_double_dialog; the cast assumes
        // that layout.
        return (PromptDoubleDialogBinding)bind(component, view, R.layout.prompt_double_dialog);
    }
}
