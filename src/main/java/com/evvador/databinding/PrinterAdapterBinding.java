/*
 * Declares the view references and the two bindable variables, log and printer, for the
 * printer_adapter layout. A subclass implements the setters that push values into the views. The
 * static inflate and bind factories build an instance either by inflating that layout or by
 * wrapping an already inflated view. The overloads without a component argument pass
 * DataBindingUtil's default component through to the deprecated ones.
 */
package com.evvador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evvador.R;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.logs.UserLog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

public abstract class PrinterAdapterBinding extends ViewDataBinding {
  @NonNull
  public final TextView PrinterConnection;

  @NonNull
  public final TextView PrinterName;

  @NonNull
  public final TextView PrinterType;

  @NonNull
  public final MaterialCardView cv;

  @NonNull
  public final MaterialButton deleteLog;

  @NonNull
  public final MaterialButton editLog;

  @NonNull
  public final MaterialSwitch switchEnable;

  @NonNull
  public final MaterialButton syncLog;

  /**
   * Subclasses write these fields in their setters; the getters only read them back.
   */
  @Bindable
  protected UserLog mLog;

  @Bindable
  protected MyPrinter mPrinter;

  protected PrinterAdapterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView PrinterConnection, TextView PrinterName, TextView PrinterType,
      MaterialCardView cv, MaterialButton deleteLog, MaterialButton editLog,
      MaterialSwitch switchEnable, MaterialButton syncLog) {
    super(_bindingComponent, _root, _localFieldCount);
    this.PrinterConnection = PrinterConnection;
    this.PrinterName = PrinterName;
    this.PrinterType = PrinterType;
    this.cv = cv;
    this.deleteLog = deleteLog;
    this.editLog = editLog;
    this.switchEnable = switchEnable;
    this.syncLog = syncLog;
  }

  public abstract void setLog(@Nullable UserLog log);

  @Nullable
  public UserLog getLog() {
    return mLog;
  }

  public abstract void setPrinter(@Nullable MyPrinter printer);

  @Nullable
  public MyPrinter getPrinter() {
    return mPrinter;
  }

  /**
   * With attachToRoot false, root only supplies layout parameters and the new view is not added to
   * it.
   */
  @NonNull
  public static PrinterAdapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PrinterAdapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Each inflate path ends here with the printer_adapter layout id, so every instance is built
    // from that one layout.
    return ViewDataBinding.<PrinterAdapterBinding>inflateInternal(inflater, R.layout.printer_adapter, root, attachToRoot, component);
  }

  @NonNull
  public static PrinterAdapterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PrinterAdapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null parent and false means the inflated view has no layout parameters from a
    // container.
    return ViewDataBinding.<PrinterAdapterBinding>inflateInternal(inflater, R.layout.printer_adapter, null, false, component);
  }

  public static PrinterAdapterBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PrinterAdapterBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from printer_adapter; a view from another layout
    // would not yield this type.
    return (PrinterAdapterBinding)bind(component, view, R.layout.printer_adapter);
  }
}
