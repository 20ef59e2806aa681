/*
 * Writes three values into one list row: a kind label chosen from two string resources, the
 * reference and the amount. Each setter stores its value, sets its own dirty bit (reference 0x1,
 * amount 0x2, gift-card flag 0x4), notifies its id and requests a rebind; invalidateAll sets 0x8.
 * executeBindings then takes the bits under the lock and updates only the text views whose mask
 * meets them, so changing one value leaves the other two views untouched.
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

/**
 * Fills one asset row: the kind (gift card or credit note), the reference and the amount.
 */
public class ItemHistoricAssetFragmentAdapterBindingImpl extends ItemHistoricAssetFragmentAdapterBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No view needs an id lookup; the root and the three texts are all found by their binding
        // tags.
        sViewsWithIds = null;
    }

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    private final TextView mboundView1;

    @NonNull
    private final TextView mboundView2;

    @NonNull
    private final TextView mboundView3;

    /**
     * All bits set until the constructor's invalidateAll replaces them with 0x8.
     */
    private long mDirtyFlags = -1L;

    public ItemHistoricAssetFragmentAdapterBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // Four slots: the root at 0 and the kind, reference and amount texts at 1 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private ItemHistoricAssetFragmentAdapterBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Zero local fields, so onFieldChange is never asked about an observed object.
        super(bindingComponent, root, 0);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        // Schedules the first pass so all three texts are written even if no setter is called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is in every mask of executeBindings.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 56 is reference, 17 creditAmount and 7 assetIsGiftCard. A null assetIsGiftCard throws
        // NullPointerException when unboxed.
        if (56 == variableId) {
            setReference((String) variable);
        }
        else if (17 == variableId) {
            setCreditAmount((String) variable);
        }
        else if (7 == variableId) {
            setAssetIsGiftCard((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setReference(@Nullable String Reference) {
        this.mReference = Reference;
        synchronized(this) {
            // Bit 0x1 feeds only mask 0x9, so a new reference rewrites just the reference text.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(56);
        super.requestRebind();
    }

    @Override
    public void setCreditAmount(@Nullable String CreditAmount) {
        this.mCreditAmount = CreditAmount;
        synchronized(this) {
            // Bit 0x2 feeds only mask 0xa, the amount text.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }

    @Override
    public void setAssetIsGiftCard(boolean AssetIsGiftCard) {
        this.mAssetIsGiftCard = AssetIsGiftCard;
        synchronized(this) {
            // Bit 0x4 feeds only mask 0xc, the kind label.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Swapping under the lock lets a setter that runs mid-pass set a fresh bit and trigger
            // its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String reference = mReference;
        String creditAmount = mCreditAmount;
        boolean assetIsGiftCard = mAssetIsGiftCard;
        String assetIsGiftCardText = null;

        // Mask 0xc is the gift-card bit or a full invalidate; after only setCreditAmount the word
        // is 0x2, 0x2 & 0xc = 0, so no string resource is read.
        if ((dirtyFlags & 0xcL) != 0) {

                if ((dirtyFlags & 0xcL) != 0) {
                    if(assetIsGiftCard) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }
                // read assetIsGiftCard ? @string/historic_asset_gift_card : @string/historic_asset_credit_note
                assetIsGiftCardText = ((assetIsGiftCard) ? (mboundView1.getResources().getString(R.string.historic_asset_gift_card)) : (mboundView1.getResources().getString(R.string.historic_asset_credit_note)));
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // Written only when the label was chosen above with the same mask.
            TextViewBindingAdapter.setText(this.mboundView1, assetIsGiftCardText);
        }
        // Mask 0x9 is reference or invalidate; with 0x2 alone, 0x2 & 0x9 = 0 and the reference
        // text is left as is.
        if ((dirtyFlags & 0x9L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView2, reference);
        }
        // Mask 0xa is amount or invalidate; 0x2 & 0xa = 0x2, so the amount text is set to
        // creditAmount as given, null included.
        if ((dirtyFlags & 0xaL) != 0) {

            TextViewBindingAdapter.setText(this.mboundView3, creditAmount);
        }
    }

    /* flag mapping
        flag 0 (0x1L): reference
        flag 1 (0x2L): creditAmount
        flag 2 (0x4L): assetIsGiftCard
        flag 3 (0x8L): null
        flag 4 (0x10L): assetIsGiftCard ? @string/historic_asset_gift_card : @string/historic_asset_credit_note
        flag 5 (0x20L): assetIsGiftCard ? @string/historic_asset_gift_card : @string/historic_asset_credit_note
    flag mapping end*/
}
