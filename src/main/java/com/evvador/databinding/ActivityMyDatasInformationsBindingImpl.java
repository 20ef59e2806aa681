/*
 * Fills seven TextViews from a point of sale and a merchant account. Each setter stores its value,
 * ORs in its dirty bit, notifies its property id and schedules a rebind. executeBindings then
 * takes and clears the bits under the lock, calls getters only for the groups whose bits are set,
 * and writes those groups' texts. The constructor maps nine views and ends with invalidateAll, so
 * the first pass writes all seven texts from whatever values are set at that time.
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Shows the point of sale (name, address, postal code and city, phones, website) and the merchant
 * account (mail, expiration). Neither value is observable, so the texts change only through the
 * setters.
 */
public class ActivityMyDatasInformationsBindingImpl extends ActivityMyDatasInformationsBinding {

    /**
     * Null because the layout includes no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only the toolbar is located by its id; the root and the seven texts fill slots 0 to 7
        // through their binding tags.
        sViewsWithIds = new SparseIntArray();
        // Slot 8 is the toolbar's index in the bindings array passed to the private constructor.
        sViewsWithIds.put(R.id.toolbar, 8);
    }

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    private final TextView mboundView1;

    @NonNull
    private final TextView mboundView2;

    @NonNull
    private final TextView mboundView3;

    @NonNull
    private final TextView mboundView4;

    @NonNull
    private final TextView mboundView5;

    @NonNull
    private final TextView mboundView6;

    @NonNull
    private final TextView mboundView7;

    /**
     * Starts with every bit set, so hasPendingBindings is true from the moment the binding exists.
     */
    private long mDirtyFlags = -1L;

    public ActivityMyDatasInformationsBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // 9 is the slot count: the root at 0, the seven texts at 1 to 7 and the toolbar at 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private ActivityMyDatasInformationsBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // 0 local fields because no value here is watched for changes.
        super(bindingComponent, root, 0
            , (MaterialToolbar) bindings[8]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clearing the tag once the view is mapped removes the layout's binding marker from it.
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (TextView) bindings[7];
        this.mboundView7.setTag(null);
        // Stores this binding on the root so a later bind on the same view returns it.
        setRootTag(root);
        // Marks everything dirty so the first executeBindings writes all seven texts.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is in both masks 0x5 and 0x6, so every text refreshes.
                mDirtyFlags = 0x4L;
        }
        // Schedules executeBindings instead of running it at once.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit left means at least one text group still waits for its update.
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Called by generic code with property ids; a value of the wrong type makes the cast throw
        // ClassCastException.
        boolean variableSet = true;
        // 49 is pointOfSale and 37 is merchantAccount. Any other id returns false.
        if (49 == variableId) {
            setPointOfSale((PointOfSale) variable);
        }
        else if (37 == variableId) {
            setMerchantAccount((MerchantAccount) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPointOfSale(@Nullable PointOfSale PointOfSale) {
        // The value is stored before the bit is set, so the pass triggered by the bit reads the
        // new value.
        this.mPointOfSale = PointOfSale;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Tells property listeners registered for id 49 that the value changed.
        notifyPropertyChanged(49);
        super.requestRebind();
    }

    @Override
    public void setMerchantAccount(@Nullable MerchantAccount MerchantAccount) {
        this.mMerchantAccount = MerchantAccount;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(37);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed slots: neither value is observable.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing under the lock lets a setter that runs during this pass leave its
        // bit for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each field is read once, so both phases of this pass use the same object.
        PointOfSale pointOfSale = mPointOfSale;
        MerchantAccount merchantAccount = mMerchantAccount;
        String pointOfSaleName = null;
        String pointOfSaleAddress = null;
        String pointOfSalePostalCodeCity = null;
        String pointOfSalePhones = null;
        String pointOfSaleWebsite = null;
        String merchantAccountMail = null;
        String merchantAccountExpiration = null;

        // 0x5 combines the point-of-sale bit with the invalidate bit. Example: after
        // setMerchantAccount alone the flags are 0x2, 0x2 & 0x5 is 0 so this block is skipped, and
        // 0x2 & 0x6 is 2 so only the account block runs.
        if ((dirtyFlags & 0x5L) != 0) {

                // A null point of sale leaves every text null, which empties the views.
                if (pointOfSale != null) {
                    // read pointOfSale.name
                    pointOfSaleName = pointOfSale.getName();
                    // read pointOfSale.address
                    pointOfSaleAddress = pointOfSale.getAddress();
                    // read pointOfSale.postalCode + " " + pointOfSale.city
                    pointOfSalePostalCodeCity = pointOfSale.getPostalCode() + " " + pointOfSale.getCity();
                    // read pointOfSale.phones
                    pointOfSalePhones = pointOfSale.getPhones();
                    // read pointOfSale.website
                    pointOfSaleWebsite = pointOfSale.getWebsite();
                }
        }
        // 0x6 combines the merchant-account bit with the invalidate bit.
        if ((dirtyFlags & 0x6L) != 0) {

                // A null account leaves the mail and the expiration null, which empties both
                // views.
                if (merchantAccount != null) {
                    // read merchantAccount.mail
                    merchantAccountMail = merchantAccount.getMail();
                    // read merchantAccount.expiration
                    merchantAccountExpiration = merchantAccount.getExpiration();
                }
        }
        // Writing uses the same mask as reading, so views in a clean group keep their current
        // text.
        if ((dirtyFlags & 0x5L) != 0) {

            // TextViewBindingAdapter.setText leaves the view alone when the new text equals the
            // current one.
            TextViewBindingAdapter.setText(this.mboundView1, pointOfSaleName);
            TextViewBindingAdapter.setText(this.mboundView2, pointOfSaleAddress);
            TextViewBindingAdapter.setText(this.mboundView3, pointOfSalePostalCodeCity);
            TextViewBindingAdapter.setText(this.mboundView4, pointOfSalePhones);
            TextViewBindingAdapter.setText(this.mboundView5, pointOfSaleWebsite);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // Both account texts are written together whenever bit 0x2 or 0x4 is set.
            TextViewBindingAdapter.setText(this.mboundView6, merchantAccountMail);
            TextViewBindingAdapter.setText(this.mboundView7, merchantAccountExpiration);
        }
    }

    /* flag mapping
        flag 0 (0x1L): pointOfSale
        flag 1 (0x2L): merchantAccount
        flag 2 (0x4L): null
    flag mapping end*/
}
