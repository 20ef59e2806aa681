/*
 * Declares the binding type for create_barcode_fragment. Three views with ids are exposed as final
 * public fields, filled by the subclass constructor. The bound CreateBarcode is kept in
 * mCreateBarcode for the subclass's setter and text listeners. Instances come from the static
 * inflate and bind methods. The overloads without a component pass DataBindingUtil's default
 * component on, and the inflate methods call ViewDataBinding.inflateInternal with a type argument
 * instead of a cast.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evvador.R;
import com.evvador.fragments.printbarcodedialog.CreateBarcodeFragment;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Typed view holder for create_barcode_fragment. It holds the template spinner, the barcode and
 * quantity fields, plus the bound CreateBarcode value, which is null until set.
 */
public abstract class CreateBarcodeFragmentBinding extends ViewDataBinding {
  /**
   * The subclass binds no expression to these three views; they are exposed so that code can use
   * them directly.
   */
  @NonNull
  public final TextInputLayout barcode;

  @NonNull
  public final TextInputLayout quantity;

  @NonNull
  public final Spinner spinnerTemplates;

  /**
   * Null until setCreateBarcode runs; the subclass's text listeners read it at each edit.
   */
  @Bindable
  protected CreateBarcodeFragment.Companion.CreateBarcode mCreateBarcode;

  protected CreateBarcodeFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextInputLayout barcode, TextInputLayout quantity,
      Spinner spinnerTemplates) {
    super(_bindingComponent, _root, _localFieldCount);
    this.barcode = barcode;
    this.quantity = quantity;
    this.spinnerTemplates = spinnerTemplates;
  }

  /**
   * Implementations store the value, observe it and schedule a rebind. Null is accepted.
   */
  public abstract void setCreateBarcode(
      @Nullable CreateBarcodeFragment.Companion.CreateBarcode createBarcode);

  @Nullable
  public CreateBarcodeFragment.Companion.CreateBarcode getCreateBarcode() {
    return mCreateBarcode;
  }

  @NonNull
  public static CreateBarcodeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CreateBarcodeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The type argument lets the result be returned without an explicit cast.
    return ViewDataBinding.<CreateBarcodeFragmentBinding>inflateInternal(inflater, R.layout.create_barcode_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static CreateBarcodeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CreateBarcodeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent the root is inflated detached, so its layout_ attributes are not turned into
    // layout params.
    return ViewDataBinding.<CreateBarcodeFragmentBinding>inflateInternal(inflater, R.layout.create_barcode_fragment, null, false, component);
  }

  /**
   * The view is expected to be the root of an inflated create_barcode_fragment.
   */
  @NonNull
  public static CreateBarcodeFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CreateBarcodeFragmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Unlike inflate, this path casts, because ViewDataBinding's bind returns a plain
    // ViewDataBinding.
    return (CreateBarcodeFragmentBinding)bind(component, view, R.layout.create_barcode_fragment);
  }
}
