/*
 * Creates and types the data binding for the select_customer_hotello_dialog layout. It holds four
 * views located by the binding runtime and three bindable state values that the views display.
 * Every inflate and bind overload passes that one layout resource to the data binding runtime,
 * which builds the concrete subclass that is cast here. The setters are abstract so that the
 * subclass can record each change and schedule a rebind.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;

@SuppressWarnings("unchecked")
public abstract class SelectCustomerHotelloDialogBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout linearLayoutFilters;

    @NonNull
    public final RecyclerView listClient;

    @NonNull
    public final NestedScrollView nestedScrollView2;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * Read back by getRequest. Assign it through setRequest, because writing the field alone
     * schedules no rebind and the views keep their old visibility.
     */
    @Bindable
    protected boolean mRequest;

    @Bindable
    protected boolean mNoData;

    @Bindable
    protected String mErrorData;

    protected SelectCustomerHotelloDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
            LinearLayout linearLayoutFilters, RecyclerView listClient, NestedScrollView nestedScrollView2,
            ProgressBar progressBar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.linearLayoutFilters = linearLayoutFilters;
        this.listClient = listClient;
        this.nestedScrollView2 = nestedScrollView2;
        this.progressBar = progressBar;
    }

    public abstract void setRequest(boolean request);

    public boolean getRequest() {
        return mRequest;
    }

    public abstract void setNoData(boolean noData);

    public boolean getNoData() {
        return mNoData;
    }

    public abstract void setErrorData(@Nullable String errorData);

    @Nullable
    public String getErrorData() {
        return mErrorData;
    }

    @NonNull
    public static SelectCustomerHotelloDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with DataBindingUtil's default component, so callers don't need to supply one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static SelectCustomerHotelloDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast holds because inflateInternal builds the binding registered for this layout
        // resource. With attachToRoot true, the inflated view is also added to root.
        return (SelectCustomerHotelloDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.select_customer_hotello_dialog, root, attachToRoot, component);
    }

    @NonNull
    public static SelectCustomerHotelloDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static SelectCustomerHotelloDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflates with no parent and no attachment, so the caller must place getRoot() in a
        // container itself.
        return (SelectCustomerHotelloDialogBinding)ViewDataBinding.inflateInternal(inflater, R.layout.select_customer_hotello_dialog, null, false, component);
    }

    public static SelectCustomerHotelloDialogBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static SelectCustomerHotelloDialogBinding bind(@NonNull View view, @Nullable Object component) {
        // The lookup is keyed on the select_customer_hotello_dialog id, so the view must be the
        // root of that layout.
        return (SelectCustomerHotelloDialogBinding)bind(component, view, R.layout.select_customer_hotello_dialog);
    }
}
