/*
 * Implements the product editing binding. It keeps a bit set of pending changes, observes the
 * bound Product, and on each rebind copies the product's short name, name and expiration into
 * three text fields and shows or hides three containers by product type. Edits go the other way
 * through the three InverseBindingListener fields, which write user input back into the product.
 * Changes arrive through setProduct, or from the observed product through onFieldChange and
 * onChangeProduct; all of these only set dirty bits and request a rebind, and executeBindings
 * later uses up those bits. Bit 0x8 stands for a full refresh and is the only trigger for
 * installing the text watchers.
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.evvador.R;

public class LayoutEditProductBindingImpl extends LayoutEditProductBinding  {

    /**
     * There are no included layouts, so mapBindings receives null here.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view id to its slot in the array that mapBindings fills. Slots 0 to 6 are not
     * listed; those are the views whose tags the constructor resets.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.app_bar_layout, 7);
        sViewsWithIds.put(R.id.toolbar, 8);
        sViewsWithIds.put(R.id.tab_layout, 9);
        sViewsWithIds.put(R.id.layoutContent, 10);
        sViewsWithIds.put(R.id.linearLayoutGeneral, 11);
        sViewsWithIds.put(R.id.imageView1, 12);
        sViewsWithIds.put(R.id.editTextOrderName, 13);
        sViewsWithIds.put(R.id.spinner1, 14);
        sViewsWithIds.put(R.id.warning_rubric, 15);
        sViewsWithIds.put(R.id.spinnerKitchenLevel, 16);
        sViewsWithIds.put(R.id.editText3, 17);
        sViewsWithIds.put(R.id.linearLayoutPrice, 18);
        sViewsWithIds.put(R.id.checkBox1, 19);
        sViewsWithIds.put(R.id.checkBoxBlocked, 20);
        sViewsWithIds.put(R.id.listViewSaleMethods, 21);
        sViewsWithIds.put(R.id.linearLayoutStock, 22);
        sViewsWithIds.put(R.id.editTextMinimumStock, 23);
        sViewsWithIds.put(R.id.linearLayoutBarcode, 24);
        sViewsWithIds.put(R.id.button_print_barcode, 25);
        sViewsWithIds.put(R.id.linearLayoutBarcodeInputLayout, 26);
        sViewsWithIds.put(R.id.linearLayoutOptions, 27);
        sViewsWithIds.put(R.id.checkBoxOptionalSelection, 28);
        sViewsWithIds.put(R.id.listViewOptions, 29);
        sViewsWithIds.put(R.id.linearLayoutFormula, 30);
        sViewsWithIds.put(R.id.add_detail_formula, 31);
        sViewsWithIds.put(R.id.linearLayoutSections, 32);
        sViewsWithIds.put(R.id.linearLayoutFidelity, 33);
        sViewsWithIds.put(R.id.fidelityPointTextDescription, 34);
        sViewsWithIds.put(R.id.pointFidelity, 35);
        sViewsWithIds.put(R.id.fidelityPointValueTextDescription, 36);
        sViewsWithIds.put(R.id.pointValueFidelity, 37);
        sViewsWithIds.put(R.id.btnItemValid, 38);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    /**
     * Shown only when the product type is 3; executeBindings sets its visibility.
     */
    @NonNull
    private final com.google.android.material.textfield.TextInputLayout mboundView3;
    /**
     * Shown only when the product type is not 3, together with mboundView6.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView5;
    @NonNull
    private final com.google.android.material.textfield.TextInputLayout mboundView6;
    // Inverse Binding Event Handlers
    private InverseBindingListener editText1androidTextAttrChanged = new InverseBindingListener() {
        // Runs through the text watcher after each edit of editText1. It reads the current text
        // and stores it as the product's short name; an edit made while no product is bound is not
        // kept anywhere.
        @Override
        public void onChange() {
            // Inverse of product.shortName
            //         is product.setShortName((java.lang.String) callbackArg_0)
            String product_ShortNameJavaLangString = TextViewBindingAdapter.getTextString(editText1);
            // product != null
            boolean productJavaLangObjectNull = false;
            // product
            com.evvador.datas.Product product = mProduct;

            productJavaLangObjectNull = (product) != (null);
            if (productJavaLangObjectNull) {




                product.setShortName(((java.lang.String) (product_ShortNameJavaLangString)));
            }
        }
    };
    /**
     * Follows the short-name listener but feeds editText2 into the product's name. Note that
     * editText2 is bindings[1] and shows the name, while editText1 is bindings[2].
     */
    private InverseBindingListener editText2androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of product.name
            //         is product.setName((java.lang.String) callbackArg_0)
            String product_NameJavaLangString = TextViewBindingAdapter.getTextString(editText2);
            // product != null
            boolean productJavaLangObjectNull = false;
            // product
            com.evvador.datas.Product product = mProduct;

            productJavaLangObjectNull = (product) != (null);
            if (productJavaLangObjectNull) {




                product.setName(((java.lang.String) (product_NameJavaLangString)));
            }
        }
    };
    /**
     * Turns the expiration text back into an int through parse, which also receives the current
     * expiration as its second argument. The forward direction in executeBindings shows the int by
     * appending an empty string, so 30 becomes the text 30.
     */
    private InverseBindingListener editTextExpirationandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of (product.expiration) + ("")
            //         is product.setExpiration(parse((java.lang.String) callbackArg_0, product.expiration))
            String productExpirationJavaLangString = TextViewBindingAdapter.getTextString(editTextExpiration);
            // product != null
            boolean productJavaLangObjectNull = false;
            // product
            com.evvador.datas.Product product = mProduct;

            productJavaLangObjectNull = (product) != (null);
            if (productJavaLangObjectNull) {
                // text that is not a number keeps the current expiration
                product.setExpiration(parse(productExpirationJavaLangString, product.getExpiration()));
            }
        }
    };
    // requirement invalidate flags.
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * Resolves 39 slots (indices 0 to 38) from the inflated tree using the id table above, then
     * hands the array to the private constructor.
     */
    public LayoutEditProductBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 39, sIncludes, sViewsWithIds));
    }
    /**
     * The 1 passed to super is the count of observed objects. The product takes local field 0,
     * which matches updateRegistration(0, ...) in setProduct and case 0 in onFieldChange. The slot
     * indices below must agree with sViewsWithIds, so a layout change means updating both.
     */
    private LayoutEditProductBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[31]
            , (com.google.android.material.appbar.AppBarLayout) bindings[7]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[38]
            , (com.google.android.material.button.MaterialButton) bindings[25]
            , (android.widget.CheckBox) bindings[19]
            , (android.widget.CheckBox) bindings[20]
            , (android.widget.CheckBox) bindings[28]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (com.google.android.material.textfield.TextInputEditText) bindings[1]
            , (com.google.android.material.textfield.TextInputEditText) bindings[17]
            , (com.google.android.material.textfield.TextInputEditText) bindings[4]
            , (android.widget.EditText) bindings[23]
            , (com.google.android.material.textfield.TextInputEditText) bindings[13]
            , (android.widget.TextView) bindings[34]
            , (android.widget.TextView) bindings[36]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[24]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.LinearLayout) bindings[33]
            , (android.widget.LinearLayout) bindings[30]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[27]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.ListView) bindings[32]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.ListView) bindings[29]
            , (androidx.recyclerview.widget.RecyclerView) bindings[21]
            , (android.widget.EditText) bindings[35]
            , (android.widget.EditText) bindings[37]
            , (android.widget.Spinner) bindings[14]
            , (android.widget.Spinner) bindings[16]
            , (com.google.android.material.tabs.TabLayout) bindings[9]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[8]
            , (android.widget.TextView) bindings[15]
            );
        // Slots 0 to 6 have no id entry, and their tags are reset here. setRootTag then attaches
        // this binding to the root view, so a later bind call on that view can find it.
        this.editText1.setTag(null);
        this.editText2.setTag(null);
        this.editTextExpiration.setTag(null);
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (com.google.android.material.textfield.TextInputLayout) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView5 = (android.widget.LinearLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (com.google.android.material.textfield.TextInputLayout) bindings[6];
        this.mboundView6.setTag(null);
        setRootTag(root);
        // Schedules the first full bind and replaces the all-ones starting value of mDirtyFlags
        // with the single 0x8 bit.
        invalidateAll();
    }

    /**
     * 0x8 is part of every mask in executeBindings (0xf, 0xd, 0xb, 0x9) and alone guards the text
     * watchers, so it refreshes everything. The flags are assigned rather than ORed because 0x8
     * already covers the other bits.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    /**
     * Returns true from the moment any change sets a bit until executeBindings clears mDirtyFlags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only variable id 53, the same id that setProduct reports through
     * notifyPropertyChanged. Any other id returns false and changes nothing, and a non-Product
     * value for id 53 throws ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (53 == variableId) {
            setProduct((com.evvador.datas.Product) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setProduct(@Nullable com.evvador.datas.Product Product) {
        // Moves observation from the previous product to the new one, or just stops observing when
        // the argument is null. After this, property changes on the old object no longer mark this
        // binding dirty.
        updateRegistration(0, Product);
        this.mProduct = Product;
        synchronized(this) {
            // Bit 0x1 means the whole product changed and matches masks 0x9, 0xb and 0xd, so every
            // text and visibility is recomputed. The watchers, guarded by 0x8 alone, are not
            // installed again.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(53);
        super.requestRebind();
    }

    /**
     * Called when an observed object reports a change. Local field 0, the product, is the only
     * one; the boolean tells the base class whether this binding needs a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeProduct((com.evvador.datas.Product) object, fieldId);
        }
        return false;
    }
    /**
     * Turns a product property id into a dirty bit, and 0 means every property, giving 0x1.
     * Tracing the masks: 43 sets 0x2, which only the 0xb test uses, so only the name in editText2
     * is rewritten. 61 sets 0x4, used only by 0xd, so only the short name in editText1 is
     * rewritten. Any other id returns false, leaving expiration and visibility untouched.
     */
    private boolean onChangeProduct(com.evvador.datas.Product ProductObj, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 43) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 61) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the pending bits under the lock. A change that lands while the views
        // are being updated sets fresh bits and requests another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults apply when product is null: both texts become null, expiration 0 and type
        // 0. As a result the expiration field shows 0 and the type-3 container stays hidden.
        java.lang.String productShortName = null;
        int productExpiration = 0;
        int productType = 0;
        com.evvador.datas.Product product = mProduct;
        java.lang.String productExpirationJavaLangString = null;
        java.lang.String productName = null;
        boolean productTypeEqualsProductTypePLU = false;
        int productTypeEqualsProductTypePLUViewGONEViewVISIBLE = 0;
        int productTypeEqualsProductTypePLUViewVISIBLEViewGONE = 0;

        // 0xf is the union of all four bits, so the reads below are skipped entirely when nothing
        // is pending.
        if ((dirtyFlags & 0xfL) != 0) {



                if ((dirtyFlags & 0xdL) != 0) {

                        if (product != null) {
                            // read product.shortName
                            productShortName = product.getShortName();
                        }
                }
                if ((dirtyFlags & 0xbL) != 0) {

                        if (product != null) {
                            // read product.name
                            productName = product.getName();
                        }
                }
                // Expiration and type are read only for a new product (0x1) or a full refresh
                // (0x8); property ids 43 and 61 never reach this block.
                if ((dirtyFlags & 0x9L) != 0) {

                        if (product != null) {
                            // read product.expiration
                            productExpiration = product.getExpiration();
                            // read product.type
                            productType = product.getType();
                        }


                        // read (product.expiration) + ("")
                        productExpirationJavaLangString = (productExpiration) + ("");
                        // read product.type == 3
                        productTypeEqualsProductTypePLU = (productType) == (3);


                        if((dirtyFlags & 0x9L) != 0) {
                                if(productTypeEqualsProductTypePLU) {
                                        dirtyFlags |= 0x20L;
                                }
                                else {
                                        dirtyFlags |= 0x10L;
                                }
                        }
                        if((dirtyFlags & 0x9L) != 0) {
                                if(productTypeEqualsProductTypePLU) {
                                        dirtyFlags |= 0x40L;
                                }
                                else {
                                        dirtyFlags |= 0x80L;
                                }
                        }


                        // read product.type == 3 ? View.GONE : View.VISIBLE
                        productTypeEqualsProductTypePLUViewGONEViewVISIBLE = ((productTypeEqualsProductTypePLU) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                        // read product.type == 3 ? View.VISIBLE : View.GONE
                        productTypeEqualsProductTypePLUViewVISIBLEViewGONE = ((productTypeEqualsProductTypePLU) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                }
        }
        // Mask 0xd is 0x1, 0x4 or 0x8: a new product, property id 61, or a full refresh.
        // TextViewBindingAdapter.setText leaves the view untouched when the text has not changed.
        if ((dirtyFlags & 0xdL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editText1, productShortName);
        }
        // Watchers are attached only on a full refresh. Each one calls the matching
        // InverseBindingListener above after the text changes.
        if ((dirtyFlags & 0x8L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editText1, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, editText1androidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editText2, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, editText2androidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editTextExpiration, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, editTextExpirationandroidTextAttrChanged);
        }
        // Mask 0xb is 0x1, 0x2 or 0x8: a new product, property id 43, or a full refresh.
        if ((dirtyFlags & 0xbL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editText2, productName);
        }
        // For example, type 3 makes mboundView3 VISIBLE and hides mboundView5 and mboundView6. Any
        // other type, including 0 for a null product, does the reverse.
        if ((dirtyFlags & 0x9L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editTextExpiration, productExpirationJavaLangString);
            this.mboundView3.setVisibility(productTypeEqualsProductTypePLUViewVISIBLEViewGONE);
            this.mboundView5.setVisibility(productTypeEqualsProductTypePLUViewGONEViewVISIBLE);
            this.mboundView6.setVisibility(productTypeEqualsProductTypePLUViewGONEViewVISIBLE);
        }
    }
}
