/*
 * Keeps four edit texts and a CreateBarcode in step in both directions. Data reaches the views
 * through executeBindings. That pass runs after setCreateBarcode, a nameProduct notification or
 * invalidateAll sets bits in mDirtyFlags. Text typed by the user goes back through one
 * InverseBindingListener per edit text, and each listener writes to whatever mCreateBarcode holds
 * at that moment. The first pass, started by invalidateAll in the constructor, also installs the
 * text watchers that call those listeners. The spinner and the two text input layouts are only
 * looked up here and handed to the parent.
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.evvador.R;
import com.evvador.fragments.printbarcodedialog.CreateBarcodeFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Ties the four fields of create_barcode_fragment two ways to a CreateBarcode: barcode, product
 * name, quantity and price. Only nameProduct notifies its changes, so the other fields are
 * re-read on a new CreateBarcode or a full rebind.
 */
public class CreateBarcodeFragmentBindingImpl extends CreateBarcodeFragmentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The map gives mapBindings the array index for each view found by id, so those views land
        // after the tagged ones.
        sViewsWithIds = new SparseIntArray();
        // Indexes 5 to 7 come after the root and the four bound fields (0 to 4).
        sViewsWithIds.put(R.id.spinnerTemplates, 5);
        sViewsWithIds.put(R.id.barcode, 6);
        sViewsWithIds.put(R.id.quantity, 7);
    }

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    private final TextInputEditText mboundView1;

    @NonNull
    private final TextInputEditText mboundView2;

    @NonNull
    private final TextInputEditText mboundView3;

    @NonNull
    private final TextInputEditText mboundView4;

    // Inverse Binding Event Handlers
    private InverseBindingListener mboundView1androidTextAttrChanged = new InverseBindingListener() {
        // Called by the installed text watcher after each text change. It reads the view's current
        // text as a String and pushes it into the model.
        @Override
        public void onChange() {
            // Inverse of createBarcode.barcode
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView1);
            // Copied once into a local, so the null check and the setter see the same object.
            CreateBarcodeFragment.Companion.CreateBarcode createBarcode = mCreateBarcode;

            // An edit made while no CreateBarcode is set is dropped.
            if (createBarcode != null) {
                createBarcode.setBarcode(callbackArg_0);
            }
        }
    };
    /**
     * Writing nameProduct back can make the model notify id 44, which schedules a rebind that sets
     * the same text. setText skips equal text, so the round trip stops there.
     */
    private InverseBindingListener mboundView2androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of createBarcode.nameProduct
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView2);
            CreateBarcodeFragment.Companion.CreateBarcode createBarcode = mCreateBarcode;

            if (createBarcode != null) {
                createBarcode.setNameProduct(callbackArg_0);
            }
        }
    };
    /**
     * The text is passed back unparsed, and an emptied field arrives as an empty string.
     */
    private InverseBindingListener mboundView3androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of createBarcode.quantityString
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView3);
            CreateBarcodeFragment.Companion.CreateBarcode createBarcode = mCreateBarcode;

            if (createBarcode != null) {
                createBarcode.setQuantityString(callbackArg_0);
            }
        }
    };
    /**
     * priceString is not observed, so an edit here never schedules a rebind of its own.
     */
    private InverseBindingListener mboundView4androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of createBarcode.priceString
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView4);
            CreateBarcodeFragment.Companion.CreateBarcode createBarcode = mCreateBarcode;

            if (createBarcode != null) {
                createBarcode.setPriceString(callbackArg_0);
            }
        }
    };

    /**
     * -1 sets every bit, but invalidateAll in the constructor overwrites it with 0x4.
     */
    private long mDirtyFlags = -1L;

    public CreateBarcodeFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // 8 slots: the root, the four edit texts at 1 to 4, then the spinner and the two layouts
        // at 5 to 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private CreateBarcodeFragmentBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // One observed slot: slot 0 holds the CreateBarcode.
        super(bindingComponent, root, 1
            , (TextInputLayout) bindings[6]
            , (TextInputLayout) bindings[7]
            , (Spinner) bindings[5]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextInputEditText) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextInputEditText) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextInputEditText) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextInputEditText) bindings[4];
        this.mboundView4.setTag(null);
        // Stores this binding on the root view so the binding can later be found from the view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is in every mask of executeBindings, so all fields refresh and the text
                // watchers are installed.
                mDirtyFlags = 0x4L;
        }
        // Only schedules the pass; until it runs, hasPendingBindings reports true.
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
        // 16 is createBarcode. Any other id returns false.
        if (16 == variableId) {
            setCreateBarcode((CreateBarcodeFragment.Companion.CreateBarcode) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCreateBarcode(@Nullable CreateBarcodeFragment.Companion.CreateBarcode CreateBarcode) {
        // Watches the new object in slot 0 and drops the old one, so only the current
        // CreateBarcode can mark nameProduct dirty.
        updateRegistration(0, CreateBarcode);
        this.mCreateBarcode = CreateBarcode;
        synchronized(this) {
            // Bit 0x1 lies in both the 0x5 and the 0x7 masks, so all four texts are refreshed from
            // the new object. 0x4 stays clear, so the watchers are not installed again.
            mDirtyFlags |= 0x1L;
        }
        // Lets outside observers of this binding see that the variable changed.
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Only slot 0 is registered, so other slots fall through to false.
                return onChangeCreateBarcode((CreateBarcodeFragment.Companion.CreateBarcode) object, fieldId);
        }
        return false;
    }

    private boolean onChangeCreateBarcode(CreateBarcodeFragment.Companion.CreateBarcode CreateBarcode, int fieldId) {
        // fieldId 0 means every property changed; 44 is nameProduct, the only notified property.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 44) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // Any other property id is ignored, so barcode, quantity and price show new model values
        // only after setCreateBarcode or invalidateAll.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are swapped out under the lock; bits set while the pass runs are kept for the
        // next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        CreateBarcodeFragment.Companion.CreateBarcode createBarcode = mCreateBarcode;
        String createBarcodeBarcode = null;
        String createBarcodeNameProduct = null;
        String createBarcodeQuantityString = null;
        String createBarcodePriceString = null;

        // Example: after a nameProduct notification the flags are 0x2; 0x2 & 0x7 is nonzero and
        // 0x2 & 0x5 is zero, so only getNameProduct runs and only the name view is written.
        if ((dirtyFlags & 0x7L) != 0) {


            // 0x5 = new CreateBarcode or full rebind: the unobserved fields are re-read.
            if ((dirtyFlags & 0x5L) != 0) {

                    if (createBarcode != null) {
                        // read createBarcode.barcode
                        createBarcodeBarcode = createBarcode.getBarcode();
                        // read createBarcode.quantityString
                        createBarcodeQuantityString = createBarcode.getQuantityString();
                        // read createBarcode.priceString
                        createBarcodePriceString = createBarcode.getPriceString();
                    }
            }

                // nameProduct is read for every bit in 0x7, because its view must refresh on a new
                // object as well as on its own notification.
                if (createBarcode != null) {
                    // read createBarcode.nameProduct
                    createBarcodeNameProduct = createBarcode.getNameProduct();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // With a null CreateBarcode the three values stay null, so these views are emptied.
            TextViewBindingAdapter.setText(this.mboundView1, createBarcodeBarcode);
            TextViewBindingAdapter.setText(this.mboundView3, createBarcodeQuantityString);
            TextViewBindingAdapter.setText(this.mboundView4, createBarcodePriceString);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView2, createBarcodeNameProduct);
        }
        // Example: the constructor's pass has flags 0x4, which matches 0x5, 0x7 and 0x4. All four
        // texts are set before any watcher exists, so those first setText calls do not reach the
        // listeners.
        if ((dirtyFlags & 0x4L) != 0) {

            // The watchers read mCreateBarcode at each change, so they follow a later
            // setCreateBarcode without being installed again.
            TextViewBindingAdapter.setTextWatcher(this.mboundView1, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView1androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView2, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView2androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView3, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView3androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView4, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView4androidTextAttrChanged);
        }
    }

    /* flag mapping
        flag 0 (0x1L): createBarcode
        flag 1 (0x2L): createBarcode.nameProduct
        flag 2 (0x4L): null
    flag mapping end*/
}
