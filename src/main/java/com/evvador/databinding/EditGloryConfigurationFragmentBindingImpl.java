/*
 * Implements the glory configuration binding. The constructor maps five views (root, status text,
 * ip field, timeout field and the save button found by id) and asks for a full pass. Each setter
 * stores its value, sets its bit, notifies observers by property id and schedules a pass.
 * executeBindings writes the status string and both texts as their bits require, and on a full
 * pass it installs watchers that send typed text back through setIp and setTimeout.
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.evvador.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Ties the ip and timeout fields two ways to the ip and timeout variables, and shows the
 * connection state. Dirty bits: 0x1 ip, 0x2 timeout, 0x4 connected, 0x8 full rebind.
 */
public class EditGloryConfigurationFragmentBindingImpl extends EditGloryConfigurationFragmentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot 4 of the bindings array receives the view with id save_button, which has no binding
        // tag of its own.
        sViewsWithIds.put(R.id.save_button, 4);
    }

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    private final TextView mboundView1;

    @NonNull
    private final TextInputEditText mboundView2;

    @NonNull
    private final TextInputEditText mboundView3;

    // Inverse Binding Event Handlers
    private InverseBindingListener mboundView2androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of ip
            //         is setIp((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView2);
            // Going through the public setter means each keystroke notifies observers of property
            // 30 and schedules a binding pass.
            setIp(callbackArg_0);
        }
    };
    private InverseBindingListener mboundView3androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of timeout
            //         is setTimeout((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView3);
            // Each keystroke replaces mTimeout with the whole current text, which is an empty
            // string once the field is cleared.
            setTimeout(callbackArg_0);
        }
    };

    private long mDirtyFlags = -1L;

    public EditGloryConfigurationFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // Five slots: tags 0 to 3 hold the root, status text and two input fields, and slot 4
        // holds save_button from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private EditGloryConfigurationFragmentBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // No object is observed, so the local field count is 0. Slot 4 goes to the base class's
        // saveButton field.
        super(bindingComponent, root, 0
            , (Button) bindings[4]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextInputEditText) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextInputEditText) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        // The first pass is scheduled here, before any variable is set, so the views start from
        // the default values: null texts and a false connected state.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is in every mask, so it refreshes all views and installs the watchers.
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
        // 30 is ip, 64 timeout and 14 connected. A null connected throws NullPointerException
        // when unboxed.
        if (30 == variableId) {
            setIp((String) variable);
        }
        else if (64 == variableId) {
            setTimeout((String) variable);
        }
        else if (14 == variableId) {
            setConnected((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIp(@Nullable String Ip) {
        this.mIp = Ip;
        synchronized(this) {
            // The value is stored before the bit is set, so a pass that sees bit 0x1 also reads
            // the new ip.
            mDirtyFlags |= 0x1L;
        }
        // 30 is the id setVariable maps to ip, so observers of the binding see the property
        // change.
        notifyPropertyChanged(30);
        super.requestRebind();
    }

    @Override
    public void setTimeout(@Nullable String Timeout) {
        this.mTimeout = Timeout;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(64);
        super.requestRebind();
    }

    @Override
    public void setConnected(boolean Connected) {
        this.mConnected = Connected;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        // 14 matches setVariable's id for connected.
        notifyPropertyChanged(14);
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
            dirtyFlags = mDirtyFlags;
            // The bits are taken and cleared together under the lock, so a setter racing this pass
            // sets fresh bits and triggers another pass.
            mDirtyFlags = 0;
        }
        String ip = mIp;
        String timeout = mTimeout;
        boolean connected = mConnected;
        String connectedText = null;

        // 0xc matches the connected bit or the full bit. Example: setConnected(true) leaves 0x4,
        // so the status becomes the glory_connected string; false gives glory_disconnected.
        if ((dirtyFlags & 0xcL) != 0) {

                if ((dirtyFlags & 0xcL) != 0) {
                    if(connected) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }
                // read connected ? @string/glory_connected : @string/glory_disconnected
                connectedText = ((connected) ? (mboundView1.getResources().getString(R.string.glory_connected)) : (mboundView1.getResources().getString(R.string.glory_disconnected)));
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // The string is resolved against the status view's resources on every pass that hits
            // the mask, not cached.
            TextViewBindingAdapter.setText(this.mboundView1, connectedText);
        }
        // TextViewBindingAdapter.setText skips text that already matches, so the write-back of an
        // edit does not reset the field.
        if ((dirtyFlags & 0x9L) != 0) {

            // Mask 0x9 matches the ip bit 0x1 or the full bit 0x8. On the first pass this fills
            // the field before its watcher exists, so nothing is written back.
            TextViewBindingAdapter.setText(this.mboundView2, ip);
        }
        if ((dirtyFlags & 0x8L) != 0) {

            // Installed only on a full pass. setTextWatcher removes the watcher it installed
            // earlier on that view, so repeated full passes keep one watcher per field.
            TextViewBindingAdapter.setTextWatcher(this.mboundView2, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView2androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView3, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView3androidTextAttrChanged);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            // This text is written after its watcher is installed. On a full pass, a non-empty
            // timeout therefore echoes once through setTimeout, and the pass that echo schedules
            // finds equal text and stops.
            TextViewBindingAdapter.setText(this.mboundView3, timeout);
        }
    }

    /* flag mapping
        flag 0 (0x1L): ip
        flag 1 (0x2L): timeout
        flag 2 (0x4L): connected
        flag 3 (0x8L): null
        flag 4 (0x10L): connected ? @string/glory_connected : @string/glory_disconnected
        flag 5 (0x20L): connected ? @string/glory_connected : @string/glory_disconnected
    flag mapping end*/
}
