/*
 * Shows four switches for the iZettle settings, each filled from the local preferences with false
 * as its default. All four are written back only when the save button is pressed; then the iZettle
 * setup of the application runs again with the current activity and the dialog closes. Closing the
 * dialog any other way leaves the stored values as they were.
 */
package com.izettle.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.MyApplication;

/**
 * iZettle settings: whether cards are paid with iZettle (MyApplication.initIZettle), and whether
 * its card payment screen offers tips and instalments and lets the merchant log in, read by
 * CreditCardPaymentManager for each payment.
 */
public class DialogIZettleParameters extends DialogFragment {

    // Used by the system when the fragment is recreated: the dialog reads its own activity.
    public DialogIZettleParameters() {
    }

    public DialogIZettleParameters(Activity activity) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.izettle_dialog_parameters, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back or a touch outside closes the dialog without saving, because the values are written
        // only in the save listener.
        setCancelable(true);

        // The manager comes from the hosting activity, so this must run while the fragment is
        // attached; requireActivity throws otherwise.
        final LocalPreferenceManager preferences = LocalPreferenceManager.getInstance(requireActivity());
        final CompoundButton enable = view.findViewById(R.id.izettle_enable);
        final CompoundButton tipping = view.findViewById(R.id.izettle_tipping);
        final CompoundButton instalments = view.findViewById(R.id.izettle_instalments);
        final CompoundButton login = view.findViewById(R.id.izettle_login);
        // A key that was never written reads as false, so on a first opening every switch is off.
        enable.setChecked(preferences.getBoolean(LocalPreferenceConstant.IZETTLE_GESTION, false));
        tipping.setChecked(preferences.getBoolean(LocalPreferenceConstant.IZETTLE_ENABLE_TIPPING, false));
        instalments.setChecked(preferences.getBoolean(LocalPreferenceConstant.IZETTLE_ENABLE_INSTALLMENTS, false));
        login.setChecked(preferences.getBoolean(LocalPreferenceConstant.IZETTLE_ENABLE_LOGIN, false));

        view.findViewById(R.id.save_button).setOnClickListener(v -> {
            // All four values are stored before initIZettle is called, so the setup runs after the
            // stored values match what the switches show.
            preferences.putBoolean(LocalPreferenceConstant.IZETTLE_GESTION, enable.isChecked());
            preferences.putBoolean(LocalPreferenceConstant.IZETTLE_ENABLE_TIPPING, tipping.isChecked());
            preferences.putBoolean(LocalPreferenceConstant.IZETTLE_ENABLE_INSTALLMENTS, instalments.isChecked());
            preferences.putBoolean(LocalPreferenceConstant.IZETTLE_ENABLE_LOGIN, login.isChecked());
            MyApplication.getInstance().initIZettle(requireActivity());
            // Dismissing comes last, after requireActivity above has been used while the fragment
            // is still attached.
            dismiss();
        });
    }
}
