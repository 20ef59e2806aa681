/*
 * Holds the three row values and the factory methods that inflate or bind the
 * item_historic_asset_fragment_adapter layout and cast the result to this type. The fields are
 * only read here; the setters are abstract, and the subclass marks each change dirty and schedules
 * the view update.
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

/**
 * Base binding for the item_historic_asset_fragment_adapter row: three bindable values, the asset
 * reference, its remaining amount as display text, and whether it is a gift card rather than a
 * credit note.
 */
@SuppressWarnings("unchecked")
public abstract class ItemHistoricAssetFragmentAdapterBinding extends ViewDataBinding {

    /**
     * Read by the getters; assigning a field directly sets no dirty bit, so callers go through the
     * setters to change the row.
     */
    @Bindable
    protected String mReference;

    @Bindable
    protected String mCreditAmount;

    @Bindable
    protected boolean mAssetIsGiftCard;

    /**
     * The row observes no objects, so the subclass passes a local field count of zero.
     */
    protected ItemHistoricAssetFragmentAdapterBinding(Object _bindingComponent, View _root,
            int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setReference(@Nullable String reference);

    @Nullable
    public String getReference() {
        return mReference;
    }

    public abstract void setCreditAmount(@Nullable String creditAmount);

    @Nullable
    public String getCreditAmount() {
        return mCreditAmount;
    }

    public abstract void setAssetIsGiftCard(boolean assetIsGiftCard);

    public boolean getAssetIsGiftCard() {
        return mAssetIsGiftCard;
    }

    @NonNull
    public static ItemHistoricAssetFragmentAdapterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default component; the form taking a component is deprecated.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemHistoricAssetFragmentAdapterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false the parent only supplies layout parameters and the row is not
        // added to it.
        return (ItemHistoricAssetFragmentAdapterBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_historic_asset_fragment_adapter, root, attachToRoot, component);
    }

    @NonNull
    public static ItemHistoricAssetFragmentAdapterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemHistoricAssetFragmentAdapterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // No parent is given, so the row comes back detached and without a parent's layout
        // parameters.
        return (ItemHistoricAssetFragmentAdapterBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_historic_asset_fragment_adapter, null, false, component);
    }

    /**
     * Expects the root view of item_historic_asset_fragment_adapter.
     */
    public static ItemHistoricAssetFragmentAdapterBinding bind(@NonNull View view) {
        // Uses the default component; the form taking a component is deprecated.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemHistoricAssetFragmentAdapterBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up the binding for an already inflated view using this layout id; the cast assumes
        // the view came from this layout.
        return (ItemHistoricAssetFragmentAdapterBinding)bind(component, view, R.layout.item_historic_asset_fragment_adapter);
    }
}
