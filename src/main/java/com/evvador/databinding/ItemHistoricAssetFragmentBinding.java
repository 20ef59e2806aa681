/*
 * Declares the three views of the asset history screen that code reaches by field, the noData and
 * request flags, and the static methods that inflate or bind item_historic_asset_fragment into
 * this type. Getters return the stored flags; the setters are abstract, and the subclass turns
 * each call into a dirty bit and a rebind that sets view visibility.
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
 * Base binding for the item_historic_asset_fragment layout: the reference search field, the asset
 * list and the progress bar, and two bindable values, request and noData.
 */
@SuppressWarnings("unchecked")
public abstract class ItemHistoricAssetFragmentBinding extends ViewDataBinding {

    /**
     * Set once from the constructor, these give callers typed access to the list, the progress bar
     * and the search field.
     */
    @NonNull
    public final RecyclerView listAsset;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextInputLayout searchAsset;

    /**
     * Read back by getNoData; the subclass maps it to whether the list or the empty message shows.
     */
    @Bindable
    protected boolean mNoData;

    /**
     * Read back by getRequest; the subclass maps it to the progress bar's visibility.
     */
    @Bindable
    protected boolean mRequest;

    /**
     * Stores the views in argument order: list, progress bar, search field.
     */
    protected ItemHistoricAssetFragmentBinding(Object _bindingComponent, View _root,
            int _localFieldCount, RecyclerView listAsset, ProgressBar progressBar,
            TextInputLayout searchAsset) {
        super(_bindingComponent, _root, _localFieldCount);
        this.listAsset = listAsset;
        this.progressBar = progressBar;
        this.searchAsset = searchAsset;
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
    public static ItemHistoricAssetFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component; the form taking a component is deprecated.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemHistoricAssetFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false the parent only supplies layout parameters.
        return (ItemHistoricAssetFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_historic_asset_fragment, root, attachToRoot, component);
    }

    @NonNull
    public static ItemHistoricAssetFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemHistoricAssetFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflated with no parent, so the caller attaches the returned root itself.
        return (ItemHistoricAssetFragmentBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_historic_asset_fragment, null, false, component);
    }

    /**
     * Expects the root view of item_historic_asset_fragment.
     */
    public static ItemHistoricAssetFragmentBinding bind(@NonNull View view) {
        // Uses the default component; the form taking a component is deprecated.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemHistoricAssetFragmentBinding bind(@NonNull View view, @Nullable Object component) {
        // Finds the binding for a view already inflated from this layout and casts it to this
        // type.
        return (ItemHistoricAssetFragmentBinding)bind(component, view, R.layout.item_historic_asset_fragment);
    }
}
