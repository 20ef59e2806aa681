/*
 * Binds a quantity text field in both directions to an observable print-barcode option object.
 * Setting the object, or a property change reported by it, sets bits in mDirtyFlags and requests a
 * rebind. executeBindings then copies the object's quantityString into the edit text. The inverse
 * listener writes text typed by the user back through setQuantityString. The constructor must
 * finish with invalidateAll so that the first pass also attaches the text watcher that drives that
 * inverse path.
 */
package com.evvador.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.evvador.R;

public class OptionPrintBarcodeFragmentBindingImpl extends OptionPrintBarcodeFragmentBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // These entries give binding-array slots 2, 3 and 4 to views found by resource id; slots 0
        // and 1 come from the layout's binding tags instead.
        sViewsWithIds.put(R.id.spinnerTemplates, 2);
        sViewsWithIds.put(R.id.quantity, 3);
        sViewsWithIds.put(R.id.list_price_per_sales_method, 4);
    }
    // views
    @NonNull
    private final androidx.core.widget.NestedScrollView mboundView0;
    @NonNull
    private final com.google.android.material.textfield.TextInputEditText mboundView1;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener mboundView1androidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Runs when the edit text changes. It copies mOptionPrintBarcode into a local first, so a
        // concurrent setter cannot turn the field null between the check and the call.
        @Override
        public void onChange() {
            // Inverse of optionPrintBarcode.quantityString
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mboundView1);
            // localize variables for thread safety
            com.evvador.fragments.printbarcodedialog.OptionPrintBarcodeFragment.Companion.OptionPrintBarcode optionPrintBarcode = mOptionPrintBarcode;

            if (optionPrintBarcode != null) {
                optionPrintBarcode.setQuantityString(callbackArg_0);
            }
        }
    };

    /**
     * Asks mapBindings for five slots, matching the highest index used here (4) plus one; changing
     * the layout's view count means changing this number.
     */
    public OptionPrintBarcodeFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private OptionPrintBarcodeFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count of 1 reserves one observable slot, slot 0, which setOptionPrintBarcode
        // registers the bound object into.
        super(bindingComponent, root, 1
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (com.google.android.material.textfield.TextInputLayout) bindings[3]
            , (android.widget.Spinner) bindings[2]
            );
        this.mboundView0 = (androidx.core.widget.NestedScrollView) bindings[0];
        // Clearing the tags removes the layout's binding markers once each view has been captured.
        this.mboundView0.setTag(null);
        this.mboundView1 = (com.google.android.material.textfield.TextInputEditText) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, replacing the all-ones start value with just the
                // full-refresh bit 0x4. The executeBindings mask 0x7 still covers it, so every
                // view is refreshed.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (46 == variableId) {
            setOptionPrintBarcode((com.evvador.fragments.printbarcodedialog.OptionPrintBarcodeFragment.Companion.OptionPrintBarcode) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setOptionPrintBarcode(@Nullable com.evvador.fragments.printbarcodedialog.OptionPrintBarcodeFragment.Companion.OptionPrintBarcode OptionPrintBarcode) {
        // Registering in slot 0 replaces any earlier registration, so property changes from a
        // previously bound object no longer reach onFieldChange.
        updateRegistration(0, OptionPrintBarcode);
        this.mOptionPrintBarcode = OptionPrintBarcode;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(46);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeOptionPrintBarcode((com.evvador.fragments.printbarcodedialog.OptionPrintBarcodeFragment.Companion.OptionPrintBarcode) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOptionPrintBarcode(com.evvador.fragments.printbarcodedialog.OptionPrintBarcodeFragment.Companion.OptionPrintBarcode OptionPrintBarcode, int fieldId) {
        // Field id 0 means the whole object changed (bit 0x1). Field id 55 sets bit 0x2, which the
        // flag mapping lists as quantityString. Any other id returns false, so no rebind is
        // requested.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 55) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshots and clears the flags under the lock, so a change that arrives during this
            // pass sets fresh bits and schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.evvador.fragments.printbarcodedialog.OptionPrintBarcodeFragment.Companion.OptionPrintBarcode optionPrintBarcode = mOptionPrintBarcode;
        java.lang.String javaLangStringQuantity = null;

        // Any of the three bits re-reads the text. For example, after setOptionPrintBarcode the
        // flags are 0x1, and 0x1 & 0x7 is nonzero, so setText runs. With a null object,
        // javaLangStringQuantity stays null.
        if ((dirtyFlags & 0x7L) != 0) {



                if (optionPrintBarcode != null) {
                    // read optionPrintBarcode.quantityString
                    javaLangStringQuantity = optionPrintBarcode.getQuantityString();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, javaLangStringQuantity);
        }
        // The watcher is attached only when bit 0x4 is set, which happens in invalidateAll. A
        // later setOptionPrintBarcode (0x1) refreshes the text without re-attaching it.
        if ((dirtyFlags & 0x4L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView1, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView1androidTextAttrChanged);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): optionPrintBarcode
        flag 1 (0x2L): optionPrintBarcode.quantityString
        flag 2 (0x4L): null
    flag mapping end*/
}
