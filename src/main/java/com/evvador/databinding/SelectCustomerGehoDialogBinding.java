/*
 * Holds the views of the customer selection dialog that code uses by field, two search inputs, the
 * client list and the progress bar, along with the noData and request flags. Static methods
 * inflate or bind select_customer_geho_dialog and cast the result to this type; getters read the
 * flags back, while the abstract setters leave it to the subclass to mark them dirty and rebind.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Base binding for the select_customer_geho_dialog layout. It exposes the two search fields, the
 * client list and the progress bar, and two bindable values: request and noData. The subclass
 * implements the setters that schedule a rebind.
 */
@SuppressWarnings("unchecked")
public abstract class SelectCustomerGehoDialogBinding extends ViewDataBinding {

    /**
     * The search inputs are typed as TextInputLayout, so their text is reached through the layout
     * rather than an edit-text field.
     */
    @NonNull
    public final TextInputLayout chamberClientName;

    @NonNull
    public final TextInputLayout chamberNumber;

    @NonNull
    public final RecyclerView listClient;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * Assigning these fields directly marks nothing dirty. Go through the setters to update the
     * views.
     */
    @Bindable
    protected boolean mNoData;

    /**
     * Read back by getRequest; like mNoData it only reaches the views through its setter.
     */
    @Bindable
    protected boolean mRequest;

    /**
     * Stores the views passed in by the subclass in argument order: two search layouts, then the
     * list, then the progress bar.
     */
    protected SelectCustomerGehoDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextInputLayout chamberClientName, TextInputLayout chamberNumber, RecyclerView listClient,
            ProgressBar progressBar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chamberClientName = chamberClientName;
        this.chamberNumber = chamberNumber;
        this.listClient = listClient;
        this.progressBar = progressBar;
    }

    public abstract void setNoData(boolean noData);

    public boolean getNoData() {
        return mNoData;
    }

    public abstract void setRequest(boolean request);

    public boolean getRequest() {
        return mRequest;
    }

    @NonNull
    public static SelectCustomerGehoDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component; the variant taking a component is deprecated.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static SelectCustomerGehoDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false the parent only supplies layout parameters.
        return (SelectCustomerGehoDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.select_customer_geho_dialog, root, attachToRoot, component);
    }

    @NonNull
    public static SelectCustomerGehoDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static SelectCustomerGehoDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // No parent, so the root comes back detached and the caller attaches it.
        return (SelectCustomerGehoDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.select_customer_geho_dialog, null, false, component);
    }

    /**
     * Expects the root view of select_customer_geho_dialog.
     */
    public static SelectCustomerGehoDialogBinding bind(@NonNull View view) {
        // Binds a view already inflated from this layout, using the default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static SelectCustomerGehoDialogBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes the view's binding was made for select_customer_geho_dialog.
        return (SelectCustomerGehoDialogBinding)bind(component, view, R.layout.select_customer_geho_dialog);
    }
}
