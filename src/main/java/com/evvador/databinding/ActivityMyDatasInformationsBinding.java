/*
 * Declares the binding type for the activity_my_datas_informations layout, holding the toolbar
 * plus the stored point of sale and merchant account, with the setters left abstract so the
 * subclass decides how a new value reaches the views. The static inflate overloads build a fresh
 * view tree from the layout, and the bind overloads attach to a view that was already inflated.
 * Each overload without a component argument passes DataBindingUtil's default component to its
 * sibling. The getters return whatever the subclass setter last stored, and null before any setter
 * call.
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
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Base binding for the activity_my_datas_informations layout: the toolbar and two bindable
 * values, the point of sale and the merchant account shown on the screen.
 */
@SuppressWarnings("unchecked")
public abstract class ActivityMyDatasInformationsBinding extends ViewDataBinding {

    /**
     * Taken from the view tree by the subclass constructor and final, so it stays the same view
     * for the binding's lifetime.
     */
    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * Backing field for getMerchantAccount; the subclass setter writes it before scheduling a
     * rebind.
     */
    @Bindable
    protected MerchantAccount mMerchantAccount;

    @Bindable
    protected PointOfSale mPointOfSale;

    protected ActivityMyDatasInformationsBinding(Object _bindingComponent, View _root,
            int _localFieldCount, MaterialToolbar toolbar) {
        // _localFieldCount tells the base class how many observable slots to track; the Impl
        // passes 0.
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
    }

    /**
     * Abstract so the subclass both stores the value and marks its texts for refresh.
     */
    public abstract void setMerchantAccount(@Nullable MerchantAccount merchantAccount);

    @Nullable
    public MerchantAccount getMerchantAccount() {
        return mMerchantAccount;
    }

    public abstract void setPointOfSale(@Nullable PointOfSale pointOfSale);

    @Nullable
    public PointOfSale getPointOfSale() {
        return mPointOfSale;
    }

    @NonNull
    public static ActivityMyDatasInformationsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Same as the four-argument overload with the default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityMyDatasInformationsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates the layout and creates its binding, returning the base
        // ViewDataBinding type, hence the cast.
        return (ActivityMyDatasInformationsBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_my_datas_informations, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityMyDatasInformationsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityMyDatasInformationsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With no root and attachToRoot false, the caller must add getRoot() to a parent itself.
        return (ActivityMyDatasInformationsBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_my_datas_informations, null, false, component);
    }

    /**
     * Expects the root view of activity_my_datas_informations.
     */
    public static ActivityMyDatasInformationsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMyDatasInformationsBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id lets the base bind look up or create the binding for the given root view.
        return (ActivityMyDatasInformationsBinding)bind(component, view, R.layout.activity_my_datas_informations);
    }
}
