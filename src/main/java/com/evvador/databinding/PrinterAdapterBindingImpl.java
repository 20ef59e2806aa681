/*
 * Fills one printer row from an observable MyPrinter. It shows name, connection summary, type text
 * and a switch, and sets the visibility of the edit, sync, delete and other buttons. setPrinter
 * and property callbacks from the printer OR bits into mDirtyFlags. executeBindings reads each
 * dirty bit group and updates only the views that depend on it. The switch is wired both ways: a
 * stored listener forwards check changes to the printer's executeOnStatusChanged, and an inverse
 * listener writes the checked state back through setActivated. setLog only stores its value.
 */
package com.evvador.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class PrinterAdapterBindingImpl extends PrinterAdapterBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // With no id map, all ten views in the binding array are located through layout tags.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final com.google.android.material.button.MaterialButton mboundView6;
    // listeners
    private PrinterAdapterBindingImpl.OnCheckedChangeListenerImpl mPrinterExecuteOnStatusChangedAndroidWidgetCompoundButtonOnCheckedChangeListener;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener switchEnableandroidCheckedAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Reads the switch state and writes it into the printer currently bound. If no printer is
        // bound, the user's toggle is not stored anywhere.
        @Override
        public void onChange() {
            // Inverse of printer.isActivated()
            //         is printer.setActivated((boolean) callbackArg_0)
            boolean callbackArg_0 = switchEnable.isChecked();
            // localize variables for thread safety
            com.evvador.datas.MyPrinter activityPrinter = mPrinter;
            // printer != null
            boolean activityPrinterJavaLangObjectNull = false;

            // Uses the local copy, so the null check and the setActivated call see the same
            // printer.
            activityPrinterJavaLangObjectNull = (activityPrinter) != (null);
            if (activityPrinterJavaLangObjectNull) {

                activityPrinter.setActivated(((boolean) (callbackArg_0)));
            }
        }
    };

    public PrinterAdapterBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Ten slots hold indices 0 through 9. Two of them, 4 and 6, have no public field and are
        // kept below as mboundView4 and mboundView6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private PrinterAdapterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot indices are tied to view order in the layout. For example, slot 0 is the card, 5
        // the switch, 9 the delete button. Reordering the layout requires updating these casts.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (com.google.android.material.card.MaterialCardView) bindings[0]
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (com.google.android.material.materialswitch.MaterialSwitch) bindings[5]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            );
        this.PrinterConnection.setTag(null);
        this.PrinterName.setTag(null);
        this.PrinterType.setTag(null);
        this.cv.setTag(null);
        this.deleteLog.setTag(null);
        this.editLog.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView6 = (com.google.android.material.button.MaterialButton) bindings[6];
        this.mboundView6.setTag(null);
        this.switchEnable.setTag(null);
        this.syncLog.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The constructor ends here, so the first executeBindings sees 0x20. That bit lies
                // in every mask used there (0x21, 0x25, 0x29, 0x31), so all views are set once.
                mDirtyFlags = 0x20L;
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
        if (52 == variableId) {
            setPrinter((com.evvador.datas.MyPrinter) variable);
        }
        else if (34 == variableId) {
            setLog((com.evvador.datas.logs.UserLog) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPrinter(@Nullable com.evvador.datas.MyPrinter Printer) {
        // Slot 0 is the only observable slot; binding a new printer stops callbacks from the
        // previous one.
        updateRegistration(0, Printer);
        this.mPrinter = Printer;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    public void setLog(@Nullable com.evvador.datas.logs.UserLog Log) {
        // Only the field is assigned: no flag, no notifyPropertyChanged and no rebind follow, so
        // setting a log changes no view here.
        this.mLog = Log;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangePrinter((com.evvador.datas.MyPrinter) object, fieldId);
        }
        return false;
    }
    private boolean onChangePrinter(com.evvador.datas.MyPrinter Printer, int fieldId) {
        // Maps printer property ids to bits, which the flag mapping names: 43 sets 0x4 (name), 2
        // sets 0x8 (activated), 47 sets 0x10 (originId), 0 sets 0x1 (the whole printer). Other ids
        // return false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 43) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 47) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and clears the pending bits in one locked step; bits set while views are
            // updated start a new pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.evvador.datas.MyPrinter printer = mPrinter;
        java.lang.String printerName = null;
        java.lang.String printerConnectionText = null;
        java.lang.String printerTypesString = null;
        PrinterAdapterBindingImpl.OnCheckedChangeListenerImpl printerExecuteOnStatusChangedAndroidWidgetCompoundButtonOnCheckedChangeListener = null;
        int printerIsAccessLocalViewVISIBLEViewGONE = 0;
        int printerIsSuperAdminViewVISIBLEViewGONE = 0;
        int printerIsSuperAdminSecuredViewGONEViewVISIBLE = 0;
        int printerIsActivatedViewVISIBLEViewGONE = 0;
        int printerIsActivatedViewGONEViewVISIBLE = 0;
        int printerHasOriginViewGONEViewVISIBLE = 0;
        int printerHasOriginViewVISIBLEViewGONE = 0;
        boolean printerIsActivated = false;

        // 0x3d is bits 0, 2, 3, 4 and 5, the union of all group masks below. Bit 1 has no entry in
        // the flag mapping.
        if ((dirtyFlags & 0x3dL) != 0) {


            if ((dirtyFlags & 0x21L) != 0) {
                boolean printerIsAccessLocal = false;
                java.lang.String printerModel = null;
                java.lang.String printerAddress = null;
                java.lang.String printerConnection = null;
                java.lang.String printerAccess = null;
                long printerIdLog = 0L;

                // A null printer leaves every value at its default: false, null or 0L. For
                // example, idLog 0L means the -999 check is false and the row's mboundView6
                // becomes GONE.
                if (printer != null) {
                    // read printer.isAccessLocal()
                    printerIsAccessLocal = printer.isAccessLocal();
                    // read printer.getTypesString(getRoot().getContext())
                    printerTypesString = printer.getTypesString(getRoot().getContext());
                    // read printer::executeOnStatusChanged
                    printerExecuteOnStatusChangedAndroidWidgetCompoundButtonOnCheckedChangeListener = (((mPrinterExecuteOnStatusChangedAndroidWidgetCompoundButtonOnCheckedChangeListener == null) ? (mPrinterExecuteOnStatusChangedAndroidWidgetCompoundButtonOnCheckedChangeListener = new OnCheckedChangeListenerImpl()) : (mPrinterExecuteOnStatusChangedAndroidWidgetCompoundButtonOnCheckedChangeListener)).setValue(printer));
                    // read printer.getModel()
                    printerModel = printer.getModel();
                    // read printer.getAddress()
                    printerAddress = printer.getAddress();
                    // read printer.getConnection()
                    printerConnection = printer.getConnection();
                    // read printer.idLog
                    printerIdLog = printer.idLog;
                    // read printer.getAccess()
                    printerAccess = printer.getAccess();
                }
                // The bits set on the local dirtyFlags copy here and in the blocks below are not
                // read again later in this method.
                if (printerIsAccessLocal) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
                // read printer.isAccessLocal() ? View.VISIBLE : View.GONE
                printerIsAccessLocalViewVISIBLEViewGONE = ((printerIsAccessLocal) ? (View.VISIBLE) : (View.GONE));

                // read printer.idLog == -999L
                boolean printerIsSuperAdmin = (printerIdLog) == (-999L);
                // read MyPrinter.isSuperAdminSecured(printer.idLog)
                boolean printerIsSuperAdminSecured = com.evvador.datas.MyPrinter.isSuperAdminSecured(printerIdLog);
                // Visibility of mboundView6 depends only on idLog equal to -999L. deleteLog's
                // visibility depends separately on MyPrinter.isSuperAdminSecured for the same id.
                if (printerIsSuperAdmin) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
                if (printerIsSuperAdminSecured) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
                // read printer.idLog == -999L ? View.VISIBLE : View.GONE
                printerIsSuperAdminViewVISIBLEViewGONE = ((printerIsSuperAdmin) ? (View.VISIBLE) : (View.GONE));
                // read MyPrinter.isSuperAdminSecured(printer.idLog) ? View.GONE : View.VISIBLE
                printerIsSuperAdminSecuredViewGONEViewVISIBLE = ((printerIsSuperAdminSecured) ? (View.GONE) : (View.VISIBLE));
                // read connection | address | model | access
                printerConnectionText = printerConnection + " | " + printerAddress + " | " + printerModel + " | " + printerAccess;
            }
            // 0x25 means the printer or its name changed, or a full refresh; only then is
            // PrinterName re-read.
            if ((dirtyFlags & 0x25L) != 0) {
                if(printer != null) {
                    // read printer.getName()
                    printerName = printer.getName();
                }
            }
            // An activated printer shows PrinterType and hides mboundView4, and an inactive one
            // shows the opposite. The same boolean also sets the switch.
            if ((dirtyFlags & 0x29L) != 0) {
                if(printer != null) {
                    // read printer.isActivated()
                    printerIsActivated = printer.isActivated();
                }
                if((dirtyFlags & 0x29L) != 0) {
                    if(printerIsActivated) {
                            dirtyFlags |= 0x80L;
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x10000L;
                    }
                }
                // read printer.isActivated() ? View.VISIBLE : View.GONE
                printerIsActivatedViewVISIBLEViewGONE = ((printerIsActivated) ? (View.VISIBLE) : (View.GONE));
                // read printer.isActivated() ? View.GONE : View.VISIBLE
                printerIsActivatedViewGONEViewVISIBLE = ((printerIsActivated) ? (View.GONE) : (View.VISIBLE));
            }
            // originId above 0 hides editLog and shows syncLog. For example, originId 5 gives
            // editLog GONE and syncLog VISIBLE, while 0 or a negative id gives the reverse.
            if ((dirtyFlags & 0x31L) != 0) {
                long printerOriginId = 0L;
                if(printer != null) {
                    // read printer.getOriginId()
                    printerOriginId = printer.getOriginId();
                }

                // read printer.getOriginId() > 0
                boolean printerHasOrigin = (printerOriginId) > (0L);
                if((dirtyFlags & 0x31L) != 0) {
                    if(printerHasOrigin) {
                            dirtyFlags |= 0x200L;
                            dirtyFlags |= 0x80000L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                            dirtyFlags |= 0x40000L;
                    }
                }
                // read printer.getOriginId() > 0 ? View.GONE : View.VISIBLE
                printerHasOriginViewGONEViewVISIBLE = ((printerHasOrigin) ? (View.GONE) : (View.VISIBLE));
                // read printer.getOriginId() > 0 ? View.VISIBLE : View.GONE
                printerHasOriginViewVISIBLEViewGONE = ((printerHasOrigin) ? (View.VISIBLE) : (View.GONE));
            }
        }
        // Connection text joins four values with " | ". For example, connection "USB", address
        // "A1", model "M2" and access "L" give "USB | A1 | M2 | L". Java string concatenation
        // writes a null part as "null".
        if ((dirtyFlags & 0x21L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.PrinterConnection, printerConnectionText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.PrinterType, printerTypesString);
            this.deleteLog.setVisibility(printerIsSuperAdminSecuredViewGONEViewVISIBLE);
            this.mboundView6.setVisibility(printerIsSuperAdminViewVISIBLEViewGONE);
            this.switchEnable.setVisibility(printerIsAccessLocalViewVISIBLEViewGONE);
            // The forwarding listener is null when no printer is bound, so only the inverse
            // listener remains on the switch in that case.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.switchEnable, (android.widget.CompoundButton.OnCheckedChangeListener) printerExecuteOnStatusChangedAndroidWidgetCompoundButtonOnCheckedChangeListener, switchEnableandroidCheckedAttrChanged);
        }
        if ((dirtyFlags & 0x25L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.PrinterName, printerName);
        }
        // setChecked runs in this block while the listeners attached above are still on the
        // switch.
        if ((dirtyFlags & 0x29L) != 0) {

            this.PrinterType.setVisibility(printerIsActivatedViewVISIBLEViewGONE);
            this.mboundView4.setVisibility(printerIsActivatedViewGONEViewVISIBLE);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.switchEnable, printerIsActivated);
        }
        // Only the origin group touches editLog and syncLog, so a name change (0x4) leaves them as
        // they are.
        if ((dirtyFlags & 0x31L) != 0) {

            this.editLog.setVisibility(printerHasOriginViewGONEViewVISIBLE);
            this.syncLog.setVisibility(printerHasOriginViewVISIBLEViewGONE);
        }
    }
    // Listener Stub Implementations
    public static class OnCheckedChangeListenerImpl implements android.widget.CompoundButton.OnCheckedChangeListener{
        private com.evvador.datas.MyPrinter value;
        /**
         * One instance is reused across rebinds and retargeted to the current printer. It returns
         * null for a null printer, which leaves the switch without this listener.
         */
        public PrinterAdapterBindingImpl.OnCheckedChangeListenerImpl setValue(com.evvador.datas.MyPrinter value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) { 
            // Passes the button and new state straight to the bound printer.
            this.value.executeOnStatusChanged(button, checked); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): printer
        flag 2 (0x4L): printer.name
        flag 3 (0x8L): printer.activated
        flag 4 (0x10L): printer.originId
        flag 5 (0x20L): null
    flag mapping end*/
}
