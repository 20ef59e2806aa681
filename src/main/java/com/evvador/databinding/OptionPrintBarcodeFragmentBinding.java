/*
 * Gives typed access to the three views with ids in the option_print_barcode_fragment layout and
 * holds the bound OptionPrintBarcode value. As with LayoutEditProductBinding, callers get an
 * instance only through inflate or bind. Both route through ViewDataBinding to a concrete subclass
 * that implements setOptionPrintBarcode.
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
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.fragments.printbarcodedialog.OptionPrintBarcodeFragment;
import com.google.android.material.textfield.TextInputLayout;

public abstract class OptionPrintBarcodeFragmentBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView listPricePerSalesMethod;

  /**
   * This is the TextInputLayout wrapper, not the edit field inside it, so the entered text is read
   * through its getEditText().
   */
  @NonNull
  public final TextInputLayout quantity;

  @NonNull
  public final Spinner spinnerTemplates;

  /**
   * Stays null until setOptionPrintBarcode runs, and getOptionPrintBarcode returns it as stored.
   */
  @Bindable
  protected OptionPrintBarcodeFragment.Companion.OptionPrintBarcode mOptionPrintBarcode;

  /**
   * _localFieldCount is passed through so the base class can size its table of observed objects.
   */
  protected OptionPrintBarcodeFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RecyclerView listPricePerSalesMethod, TextInputLayout quantity,
      Spinner spinnerTemplates) {
    super(_bindingComponent, _root, _localFieldCount);
    this.listPricePerSalesMethod = listPricePerSalesMethod;
    this.quantity = quantity;
    this.spinnerTemplates = spinnerTemplates;
  }

  public abstract void setOptionPrintBarcode(
      @Nullable OptionPrintBarcodeFragment.Companion.OptionPrintBarcode optionPrintBarcode);

  @Nullable
  public OptionPrintBarcodeFragment.Companion.OptionPrintBarcode getOptionPrintBarcode() {
    return mOptionPrintBarcode;
  }

  /**
   * Uses the default component; attachToRoot decides whether the inflated tree is added to root.
   */
  @NonNull
  public static OptionPrintBarcodeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static OptionPrintBarcodeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<OptionPrintBarcodeFragmentBinding>inflateInternal(inflater, R.layout.option_print_barcode_fragment, root, attachToRoot, component);
  }

  /**
   * Inflates with no root and no attachment, so the caller must add getRoot() to its container.
   */
  @NonNull
  public static OptionPrintBarcodeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static OptionPrintBarcodeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<OptionPrintBarcodeFragmentBinding>inflateInternal(inflater, R.layout.option_print_barcode_fragment, null, false, component);
  }

  /**
   * Binds a view that is already inflated instead of inflating again. The cast assumes the view
   * came from option_print_barcode_fragment.
   */
  @NonNull
  public static OptionPrintBarcodeFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static OptionPrintBarcodeFragmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (OptionPrintBarcodeFragmentBinding)bind(component, view, R.layout.option_print_barcode_fragment);
  }
}
