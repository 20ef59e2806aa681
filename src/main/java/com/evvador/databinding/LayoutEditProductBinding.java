/*
 * Holds the typed handle for the product editing screen: one final field per view that has an id
 * in the layout_edit_product layout, plus the bound Product variable. The static inflate and bind
 * methods all end in ViewDataBinding, which builds the concrete subclass and hands the resolved
 * views to the protected constructor, so callers never construct the class directly. Callers then
 * pass a Product to setProduct, which the subclass implements to push its values into the views.
 * getProduct returns whatever was last set, or null before any call.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.Product;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

public abstract class LayoutEditProductBinding extends ViewDataBinding {
  @NonNull
  public final Button addDetailFormula;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final FloatingActionButton btnItemValid;

  @NonNull
  public final MaterialButton buttonPrintBarcode;

  @NonNull
  public final CheckBox checkBox1;

  @NonNull
  public final CheckBox checkBoxBlocked;

  @NonNull
  public final CheckBox checkBoxOptionalSelection;

  @NonNull
  public final TextInputEditText editText1;

  @NonNull
  public final TextInputEditText editText2;

  @NonNull
  public final TextInputEditText editText3;

  @NonNull
  public final TextInputEditText editTextExpiration;

  @NonNull
  public final EditText editTextMinimumStock;

  @NonNull
  public final TextInputEditText editTextOrderName;

  @NonNull
  public final TextView fidelityPointTextDescription;

  @NonNull
  public final TextView fidelityPointValueTextDescription;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final LinearLayout linearLayoutBarcode;

  @NonNull
  public final LinearLayout linearLayoutBarcodeInputLayout;

  @NonNull
  public final LinearLayout linearLayoutFidelity;

  @NonNull
  public final LinearLayout linearLayoutFormula;

  @NonNull
  public final LinearLayout linearLayoutGeneral;

  @NonNull
  public final LinearLayout linearLayoutOptions;

  @NonNull
  public final LinearLayout linearLayoutPrice;

  /**
   * Despite the linearLayout prefix, this field holds a ListView, so it needs a ListAdapter and
   * not child views added by hand.
   */
  @NonNull
  public final ListView linearLayoutSections;

  @NonNull
  public final LinearLayout linearLayoutStock;

  @NonNull
  public final ListView listViewOptions;

  /**
   * Despite the listView prefix, this is a RecyclerView, so it needs both an adapter and a layout
   * manager before it shows anything.
   */
  @NonNull
  public final RecyclerView listViewSaleMethods;

  @NonNull
  public final EditText pointFidelity;

  @NonNull
  public final EditText pointValueFidelity;

  @NonNull
  public final Spinner spinner1;

  @NonNull
  public final Spinner spinnerKitchenLevel;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView warningRubric;

  @Bindable
  protected Product mProduct;

  /**
   * Stores every view that the subclass has already located. _localFieldCount tells the base class
   * how many observable objects the binding tracks, and the implementation passes 1. The arguments
   * must follow the field order exactly: many parameters share a type, so two swapped arguments
   * would still compile and bind the wrong views.
   */
  protected LayoutEditProductBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button addDetailFormula, AppBarLayout appBarLayout, FloatingActionButton btnItemValid,
      MaterialButton buttonPrintBarcode, CheckBox checkBox1, CheckBox checkBoxBlocked,
      CheckBox checkBoxOptionalSelection, TextInputEditText editText1, TextInputEditText editText2,
      TextInputEditText editText3, TextInputEditText editTextExpiration,
      EditText editTextMinimumStock, TextInputEditText editTextOrderName,
      TextView fidelityPointTextDescription, TextView fidelityPointValueTextDescription,
      ImageView imageView1, LinearLayout layoutContent, LinearLayout linearLayoutBarcode,
      LinearLayout linearLayoutBarcodeInputLayout, LinearLayout linearLayoutFidelity,
      LinearLayout linearLayoutFormula, LinearLayout linearLayoutGeneral,
      LinearLayout linearLayoutOptions, LinearLayout linearLayoutPrice,
      ListView linearLayoutSections, LinearLayout linearLayoutStock, ListView listViewOptions,
      RecyclerView listViewSaleMethods, EditText pointFidelity, EditText pointValueFidelity,
      Spinner spinner1, Spinner spinnerKitchenLevel, TabLayout tabLayout, MaterialToolbar toolbar,
      TextView warningRubric) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addDetailFormula = addDetailFormula;
    this.appBarLayout = appBarLayout;
    this.btnItemValid = btnItemValid;
    this.buttonPrintBarcode = buttonPrintBarcode;
    this.checkBox1 = checkBox1;
    this.checkBoxBlocked = checkBoxBlocked;
    this.checkBoxOptionalSelection = checkBoxOptionalSelection;
    this.editText1 = editText1;
    this.editText2 = editText2;
    this.editText3 = editText3;
    this.editTextExpiration = editTextExpiration;
    this.editTextMinimumStock = editTextMinimumStock;
    this.editTextOrderName = editTextOrderName;
    this.fidelityPointTextDescription = fidelityPointTextDescription;
    this.fidelityPointValueTextDescription = fidelityPointValueTextDescription;
    this.imageView1 = imageView1;
    this.layoutContent = layoutContent;
    this.linearLayoutBarcode = linearLayoutBarcode;
    this.linearLayoutBarcodeInputLayout = linearLayoutBarcodeInputLayout;
    this.linearLayoutFidelity = linearLayoutFidelity;
    this.linearLayoutFormula = linearLayoutFormula;
    this.linearLayoutGeneral = linearLayoutGeneral;
    this.linearLayoutOptions = linearLayoutOptions;
    this.linearLayoutPrice = linearLayoutPrice;
    this.linearLayoutSections = linearLayoutSections;
    this.linearLayoutStock = linearLayoutStock;
    this.listViewOptions = listViewOptions;
    this.listViewSaleMethods = listViewSaleMethods;
    this.pointFidelity = pointFidelity;
    this.pointValueFidelity = pointValueFidelity;
    this.spinner1 = spinner1;
    this.spinnerKitchenLevel = spinnerKitchenLevel;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.warningRubric = warningRubric;
  }

  /**
   * The subclass stores the product, starts observing it for property changes and schedules a
   * rebind. Null is accepted and leaves the views showing defaults.
   */
  public abstract void setProduct(@Nullable Product product);

  @Nullable
  public Product getProduct() {
    return mProduct;
  }

  /**
   * Uses the default binding component. When attachToRoot is true the inflated tree is added to
   * root; otherwise root only supplies layout parameters.
   */
  @NonNull
  public static LayoutEditProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutEditProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and creates the binding for it. The type parameter only
    // fixes the return type, so the layout id passed here must stay layout_edit_product or the
    // cast fails at run time.
    return ViewDataBinding.<LayoutEditProductBinding>inflateInternal(inflater, R.layout.layout_edit_product, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the root view is neither attached nor given container layout
   * parameters; the caller must add getRoot() to its container itself.
   */
  @NonNull
  public static LayoutEditProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutEditProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<LayoutEditProductBinding>inflateInternal(inflater, R.layout.layout_edit_product, null, false, component);
  }

  /**
   * Wraps a view tree that is already inflated instead of inflating a new one. The cast below
   * assumes the view came from layout_edit_product.
   */
  @NonNull
  public static LayoutEditProductBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutEditProductBinding bind(@NonNull View view, @Nullable Object component) {
    return (LayoutEditProductBinding)bind(component, view, R.layout.layout_edit_product);
  }
}
