/*
 * Binds a Client to a form of fifteen text fields and two check boxes in both directions.
 * setClient registers a change listener on the client, sets the new-client bit and schedules a
 * pass. The client's property notices arrive through onFieldChange, where onChangeClient turns
 * each known property id into one dirty bit. executeBindings takes and clears the bits, calls only
 * the getters whose mask matches and writes those values into their views. On a full pass it also
 * installs listeners that send each edit to the matching Client setter.
 */
package com.evvador.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.evvador.R;
import com.evvador.datas.clients.Client;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Ties the general client form two ways to a Client: names, society, mails, phones, address,
 * reference, company numbers, description, and the marketing and supplier check boxes. Each field
 * has its own dirty bit, set when the client notifies that property; 0x1 is a new client and
 * 0x40000 a full rebind.
 */
public class FragmentEditClientGeneralBindingImpl extends FragmentEditClientGeneralBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot 18 receives the attributes container, found by id after the eighteen tagged views
        // in slots 0 to 17.
        sViewsWithIds.put(R.id.linear_layout_attributes, 18);
    }

    /**
     * The root scroll view, which holds every form field; no value is bound to it.
     */
    @NonNull
    private final NestedScrollView mboundView0;

    /**
     * Last-name field: refreshed under mask 0x40003, and its edits go to setLastName.
     */
    @NonNull
    private final TextInputEditText mboundView1;

    /**
     * First-name field: mask 0x40005, edits to setFirstName.
     */
    @NonNull
    private final TextInputEditText mboundView2;

    /**
     * Society field: mask 0x40009, edits to setSociety.
     */
    @NonNull
    private final TextInputEditText mboundView3;

    /**
     * Main mail field: mask 0x40011, edits to setMail.
     */
    @NonNull
    private final TextInputEditText mboundView4;

    /**
     * Secondary mail field: mask 0x40021, edits to setSecondaryMail.
     */
    @NonNull
    private final TextInputEditText mboundView5;

    /**
     * Mobile field: mask 0x40041, edits to setMobile.
     */
    @NonNull
    private final TextInputEditText mboundView6;

    /**
     * Phone field: mask 0x40081, edits to setPhone.
     */
    @NonNull
    private final TextInputEditText mboundView7;

    /**
     * Address field: mask 0x40101, edits to setAddress.
     */
    @NonNull
    private final TextInputEditText mboundView8;

    /**
     * Postal code field: mask 0x40201, edits to setPostalCode.
     */
    @NonNull
    private final TextInputEditText mboundView9;

    /**
     * City field: mask 0x40401, edits to setCity.
     */
    @NonNull
    private final TextInputEditText mboundView10;

    /**
     * Reference field: mask 0x40801, edits to setReference.
     */
    @NonNull
    private final TextInputEditText mboundView11;

    /**
     * Siret field: mask 0x41001, edits to setSiret.
     */
    @NonNull
    private final TextInputEditText mboundView12;

    /**
     * Tva field: mask 0x42001, edits to setTva.
     */
    @NonNull
    private final TextInputEditText mboundView13;

    /**
     * Naf field: mask 0x44001, edits to setNaf.
     */
    @NonNull
    private final TextInputEditText mboundView14;

    /**
     * Description field: mask 0x48001, edits to setDescription.
     */
    @NonNull
    private final TextInputEditText mboundView15;

    /**
     * Marketing check box: ticked from getEnableMarketing under mask 0x50001, and its changes go
     * to setEnableMarketing.
     */
    @NonNull
    private final CheckBox mboundView16;

    /**
     * Supplier check box: ticked from getIsSupplier under mask 0x60001, and its changes go to
     * setIsSupplier.
     */
    @NonNull
    private final CheckBox mboundView17;

    // Inverse Binding Event Handlers
    private InverseBindingListener mboundView1androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.lastName
            //         is client.setLastName((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView1);
            // mClient is read when the change happens, not captured earlier, so edits reach
            // whichever client was set last.
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // If setLastName notifies property 33, onChangeClient marks 0x2. The pass this
                // schedules writes back text equal to the field's, and setText skips it.
                client.setLastName(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView2androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.firstName
            //         is client.setFirstName((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView2);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A first-name notice from the client, if sent, comes back as id 26 and refreshes
                // only this field.
                client.setFirstName(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView3androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.society
            //         is client.setSociety((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView3);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A society notice, if sent, returns as id 63 and bit 0x8.
                client.setSociety(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView4androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.mail
            //         is client.setMail((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView4);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A mail notice, if sent, returns as id 35 and bit 0x10.
                client.setMail(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView5androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.secondaryMail
            //         is client.setSecondaryMail((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView5);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A secondary mail notice, if sent, returns as id 58 and bit 0x20.
                client.setSecondaryMail(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView6androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.mobile
            //         is client.setMobile((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView6);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A mobile notice, if sent, returns as id 39 and bit 0x40.
                client.setMobile(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView7androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.phone
            //         is client.setPhone((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView7);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A phone notice, if sent, returns as id 48 and bit 0x80.
                client.setPhone(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView8androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.address
            //         is client.setAddress((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView8);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // An address notice, if sent, returns as id 3 and bit 0x100.
                client.setAddress(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView9androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.postalCode
            //         is client.setPostalCode((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView9);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A postal code notice, if sent, returns as id 50 and bit 0x200.
                client.setPostalCode(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView10androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.city
            //         is client.setCity((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView10);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A city notice, if sent, returns as id 11 and bit 0x400.
                client.setCity(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView11androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.reference
            //         is client.setReference((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView11);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A reference notice, if sent, returns as id 56 and bit 0x800.
                client.setReference(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView12androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.siret
            //         is client.setSiret((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView12);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A siret notice, if sent, returns as id 62 and bit 0x1000.
                client.setSiret(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView13androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.tva
            //         is client.setTva((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView13);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A tva notice, if sent, returns as id 65 and bit 0x2000.
                client.setTva(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView14androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.naf
            //         is client.setNaf((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView14);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A naf notice, if sent, returns as id 42 and bit 0x4000.
                client.setNaf(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView15androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.description
            //         is client.setDescription((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(mboundView15);
            Client client = mClient;

            // An edit made while no client is set is dropped.
            if (client != null) {
                // A description notice, if sent, returns as id 19 and bit 0x8000.
                client.setDescription(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView16androidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.enableMarketing
            //         is client.setEnableMarketing((boolean) callbackArg_0)
            boolean callbackArg_0 = mboundView16.isChecked();
            Client client = mClient;

            // With no client, the tick stays on the box but is not stored. The next pass with a
            // client bit set replaces it with the client's value.
            if (client != null) {
                client.setEnableMarketing(callbackArg_0);
            }
        }
    };
    private InverseBindingListener mboundView17androidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of client.isSupplier
            //         is client.setIsSupplier((boolean) callbackArg_0)
            boolean callbackArg_0 = mboundView17.isChecked();
            // Read at change time, so a toggle reaches the client set most recently.
            Client client = mClient;

            if (client != null) {
                // A supplier notice, if sent, returns as id 32 and bit 0x20000, and setChecked
                // then finds the box already matching.
                client.setIsSupplier(callbackArg_0);
            }
        }
    };

    /**
     * Nineteen bits are in use, 0x1 through 0x40000. The constructor's invalidateAll replaces the
     * all-ones start value with 0x40000.
     */
    private long mDirtyFlags = -1L;

    public FragmentEditClientGeneralBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // Nineteen slots: tags 0 to 17 hold the root scroll view, fifteen text fields and two
        // check boxes, and slot 18 holds the attributes container from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }

    private FragmentEditClientGeneralBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Slot 0 observes the client.
        super(bindingComponent, root, 1
            , (LinearLayout) bindings[18]
            );
        this.mboundView0 = (NestedScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextInputEditText) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextInputEditText) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextInputEditText) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextInputEditText) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (TextInputEditText) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (TextInputEditText) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (TextInputEditText) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (TextInputEditText) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (TextInputEditText) bindings[9];
        this.mboundView9.setTag(null);
        this.mboundView10 = (TextInputEditText) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (TextInputEditText) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (TextInputEditText) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView13 = (TextInputEditText) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView14 = (TextInputEditText) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView15 = (TextInputEditText) bindings[15];
        this.mboundView15.setTag(null);
        this.mboundView16 = (CheckBox) bindings[16];
        this.mboundView16.setTag(null);
        this.mboundView17 = (CheckBox) bindings[17];
        this.mboundView17.setTag(null);
        setRootTag(root);
        // The first pass is scheduled here, before any client is set, so the fields start empty
        // and both boxes unticked.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40000 is in every mask of executeBindings, so every field refreshes and the
                // watchers are installed.
                mDirtyFlags = 0x40000L;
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
        // 13 is client. Any other id returns false.
        if (13 == variableId) {
            // A non-Client value throws ClassCastException here; null clears the client.
            setClient((Client) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setClient(@Nullable Client Client) {
        // Moves the change listener from the previous client to the new one before storing it.
        // Passing null only removes the old registration.
        updateRegistration(0, Client);
        this.mClient = Client;
        synchronized(this) {
            // Bit 0x1 is part of all seventeen per-field masks, so a new client, or null,
            // refreshes every text field and both check boxes.
            mDirtyFlags |= 0x1L;
        }
        // 13 is the id setVariable maps to client, so observers of the binding learn the whole
        // client changed.
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the one registration this binding makes, the client from setClient.
                return onChangeClient((Client) object, fieldId);
        }
        return false;
    }

    /**
     * fieldId 0 re-reads every field; a property id re-reads only its own field. Ids no field
     * shows return false, so no rebind is scheduled.
     */
    private boolean onChangeClient(Client ClientObj, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Setting 0x1 re-reads every getter in the next pass, like a new client does.
                    mDirtyFlags |= 0x1L;
            }
            // Returning true tells the runtime a bit was marked, and it then schedules a pass.
            return true;
        }
        else if (fieldId == 33) {
            synchronized(this) {
                    // Property 33 marks 0x2. Mask 0x40003 then runs only getLastName and the
                    // last-name field.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 26) {
            synchronized(this) {
                    // Property 26 marks 0x4, refreshing only the first-name field through mask
                    // 0x40005.
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 63) {
            synchronized(this) {
                    // Property 63 marks 0x8, so only getSociety runs under mask 0x40009.
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 35) {
            synchronized(this) {
                    // Property 35 marks 0x10, refreshing the mail field under mask 0x40011.
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 58) {
            synchronized(this) {
                    // Property 58 marks 0x20 for the secondary mail field, mask 0x40021.
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 39) {
            synchronized(this) {
                    // Property 39 marks 0x40 for the mobile field, mask 0x40041.
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 48) {
            synchronized(this) {
                    // Property 48 marks 0x80 for the phone field, mask 0x40081.
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    // Property 3 marks 0x100 for the address field, mask 0x40101.
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 50) {
            synchronized(this) {
                    // Property 50 marks 0x200 for the postal code field, mask 0x40201.
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 11) {
            synchronized(this) {
                    // Property 11 marks 0x400 for the city field, mask 0x40401.
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == 56) {
            synchronized(this) {
                    // Property 56 marks 0x800 for the reference field, mask 0x40801.
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        else if (fieldId == 62) {
            synchronized(this) {
                    // Property 62 marks 0x1000 for the siret field, mask 0x41001.
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == 65) {
            synchronized(this) {
                    // Property 65 marks 0x2000 for the tva field, mask 0x42001.
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        else if (fieldId == 42) {
            synchronized(this) {
                    // Property 42 marks 0x4000 for the naf field, mask 0x44001.
                    mDirtyFlags |= 0x4000L;
            }
            return true;
        }
        else if (fieldId == 19) {
            synchronized(this) {
                    // Property 19 marks 0x8000 for the description field, mask 0x48001.
                    mDirtyFlags |= 0x8000L;
            }
            return true;
        }
        else if (fieldId == 21) {
            synchronized(this) {
                    // Property 21 marks 0x10000, re-ticking the marketing box under mask 0x50001.
                    mDirtyFlags |= 0x10000L;
            }
            return true;
        }
        else if (fieldId == 32) {
            synchronized(this) {
                    // Property 32 marks 0x20000, re-ticking the supplier box under mask 0x60001.
                    mDirtyFlags |= 0x20000L;
            }
            return true;
        }
        // Any other property id marks nothing, and returning false schedules no pass.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The bits are taken and cleared together under the lock. A notice or setter arriving
            // during this pass sets fresh bits and causes another pass instead of being lost.
            mDirtyFlags = 0;
        }
        // The client is read once, so every getter in this pass talks to the same object even if
        // setClient runs meanwhile.
        Client client = mClient;
        String clientLastName = null;
        String clientFirstName = null;
        String clientSociety = null;
        String clientMail = null;
        String clientSecondaryMail = null;
        String clientMobile = null;
        String clientPhone = null;
        String clientAddress = null;
        String clientPostalCode = null;
        String clientCity = null;
        String clientReference = null;
        String clientSiret = null;
        String clientTva = null;
        String clientNaf = null;
        String clientDescription = null;
        boolean clientEnableMarketing = false;
        boolean clientIsSupplier = false;

        // 0x7ffff covers all nineteen bits, so any pending bit enters the read phase.
        if ((dirtyFlags & 0x7ffffL) != 0) {

            // Each mask is the field's own bit, plus 0x1 for a new client and 0x40000 for a full
            // pass. Example: a lastName notice gives 0x2; 0x2 & 0x40003 is nonzero while the other
            // masks miss, so only getLastName runs.
            if ((dirtyFlags & 0x40003L) != 0) {

                    // With no client, the value stays null and the field is cleared to empty text.
                    if (client != null) {
                        // read client.lastName
                        clientLastName = client.getLastName();
                    }
            }
            // A first-name notice gives 0x4; 0x4 & 0x40005 is nonzero, so this getter runs.
            if ((dirtyFlags & 0x40005L) != 0) {

                    if (client != null) {
                        // read client.firstName
                        clientFirstName = client.getFirstName();
                    }
            }
            // Example: 0x8 & 0x40009 = 0x8, so a society notice reads only getSociety.
            if ((dirtyFlags & 0x40009L) != 0) {

                    if (client != null) {
                        // read client.society
                        clientSociety = client.getSociety();
                    }
            }
            if ((dirtyFlags & 0x40011L) != 0) {

                    if (client != null) {
                        // read client.mail
                        clientMail = client.getMail();
                    }
            }
            if ((dirtyFlags & 0x40021L) != 0) {

                    if (client != null) {
                        // read client.secondaryMail
                        clientSecondaryMail = client.getSecondaryMail();
                    }
            }
            if ((dirtyFlags & 0x40041L) != 0) {

                    if (client != null) {
                        // read client.mobile
                        clientMobile = client.getMobile();
                    }
            }
            if ((dirtyFlags & 0x40081L) != 0) {

                    if (client != null) {
                        // read client.phone
                        clientPhone = client.getPhone();
                    }
            }
            if ((dirtyFlags & 0x40101L) != 0) {

                    if (client != null) {
                        // read client.address
                        clientAddress = client.getAddress();
                    }
            }
            if ((dirtyFlags & 0x40201L) != 0) {

                    if (client != null) {
                        // read client.postalCode
                        clientPostalCode = client.getPostalCode();
                    }
            }
            if ((dirtyFlags & 0x40401L) != 0) {

                    if (client != null) {
                        // read client.city
                        clientCity = client.getCity();
                    }
            }
            if ((dirtyFlags & 0x40801L) != 0) {

                    if (client != null) {
                        // read client.reference
                        clientReference = client.getReference();
                    }
            }
            if ((dirtyFlags & 0x41001L) != 0) {

                    if (client != null) {
                        // read client.siret
                        clientSiret = client.getSiret();
                    }
            }
            if ((dirtyFlags & 0x42001L) != 0) {

                    if (client != null) {
                        // read client.tva
                        clientTva = client.getTva();
                    }
            }
            if ((dirtyFlags & 0x44001L) != 0) {

                    if (client != null) {
                        // read client.naf
                        clientNaf = client.getNaf();
                    }
            }
            if ((dirtyFlags & 0x48001L) != 0) {

                    if (client != null) {
                        // read client.description
                        clientDescription = client.getDescription();
                    }
            }
            // Without a client the value stays false, so the marketing box is unticked.
            if ((dirtyFlags & 0x50001L) != 0) {

                    if (client != null) {
                        // read client.enableMarketing
                        clientEnableMarketing = client.getEnableMarketing();
                    }
            }
            // Without a client the supplier box is unticked as well.
            if ((dirtyFlags & 0x60001L) != 0) {

                    if (client != null) {
                        // read client.isSupplier
                        clientIsSupplier = client.getIsSupplier();
                    }
            }
        }
        // The write masks repeat the read masks exactly, so a field is written only in a pass
        // where its getter ran, or where the client was null.
        if ((dirtyFlags & 0x40003L) != 0) {

            // setText leaves the field alone when the text already matches, which keeps the cursor
            // in place after a write-back from typing.
            TextViewBindingAdapter.setText(this.mboundView1, clientLastName);
        }
        if ((dirtyFlags & 0x40005L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView2, clientFirstName);
        }
        if ((dirtyFlags & 0x40009L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView3, clientSociety);
        }
        if ((dirtyFlags & 0x40011L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView4, clientMail);
        }
        if ((dirtyFlags & 0x40021L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView5, clientSecondaryMail);
        }
        if ((dirtyFlags & 0x40041L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView6, clientMobile);
        }
        if ((dirtyFlags & 0x40081L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView7, clientPhone);
        }
        if ((dirtyFlags & 0x40101L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView8, clientAddress);
        }
        if ((dirtyFlags & 0x40201L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView9, clientPostalCode);
        }
        if ((dirtyFlags & 0x40401L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView10, clientCity);
        }
        if ((dirtyFlags & 0x40801L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView11, clientReference);
        }
        if ((dirtyFlags & 0x41001L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView12, clientSiret);
        }
        if ((dirtyFlags & 0x42001L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView13, clientTva);
        }
        if ((dirtyFlags & 0x44001L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView14, clientNaf);
        }
        if ((dirtyFlags & 0x48001L) != 0) {

            // Example: setClient(c) gives 0x1, and 0x1 & 0x48001 is nonzero, so the description is
            // rewritten along with every other field.
            TextViewBindingAdapter.setText(this.mboundView15, clientDescription);
        }
        if ((dirtyFlags & 0x50001L) != 0) {

            // setChecked only changes the box when its state differs, so a value pushed back from
            // a toggle does not fire the listener again.
            CompoundButtonBindingAdapter.setChecked(this.mboundView16, clientEnableMarketing);
        }
        if ((dirtyFlags & 0x60001L) != 0) {

            // Mask 0x60001 matches only the supplier bit, a new client or a full pass.
            CompoundButtonBindingAdapter.setChecked(this.mboundView17, clientIsSupplier);
        }
        if ((dirtyFlags & 0x40000L) != 0) {

            // Watchers and listeners are installed once, on a full rebind. They read mClient at
            // each change, so they follow a later setClient.
            TextViewBindingAdapter.setTextWatcher(this.mboundView1, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView1androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView2, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView2androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView3, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView3androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView4, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView4androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView5, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView5androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView6, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView6androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView7, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView7androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView8, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView8androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView9, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView9androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView10, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView10androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView11, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView11androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView12, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView12androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView13, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView13androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView14, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView14androidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.mboundView15, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, mboundView15androidTextAttrChanged);
            // setListeners routes each check change to the inverse listener. No other check
            // listener is passed, so only the write-back runs.
            CompoundButtonBindingAdapter.setListeners(this.mboundView16, (android.widget.CompoundButton.OnCheckedChangeListener)null, mboundView16androidCheckedAttrChanged);
            // Installed in the same full pass as the text watchers, after the values were written,
            // so the initial ticks do not send values back.
            CompoundButtonBindingAdapter.setListeners(this.mboundView17, (android.widget.CompoundButton.OnCheckedChangeListener)null, mboundView17androidCheckedAttrChanged);
        }
    }

    /* flag mapping
        flag 0 (0x1L): client
        flag 1 (0x2L): client.lastName
        flag 2 (0x4L): client.firstName
        flag 3 (0x8L): client.society
        flag 4 (0x10L): client.mail
        flag 5 (0x20L): client.secondaryMail
        flag 6 (0x40L): client.mobile
        flag 7 (0x80L): client.phone
        flag 8 (0x100L): client.address
        flag 9 (0x200L): client.postalCode
        flag 10 (0x400L): client.city
        flag 11 (0x800L): client.reference
        flag 12 (0x1000L): client.siret
        flag 13 (0x2000L): client.tva
        flag 14 (0x4000L): client.naf
        flag 15 (0x8000L): client.description
        flag 16 (0x10000L): client.enableMarketing
        flag 17 (0x20000L): client.isSupplier
        flag 18 (0x40000L): null
    flag mapping end*/
}
