/*
 * A registration form hosted in LoginActivity that collects email, password twice, a country and,
 * when shown, register_resaler_code, then hands them to the activity's doRegister. The country
 * spinner lists the keys of the ListCountry map as names and is preselected from the device
 * locale. When registering, the chosen name is turned back into its code through the same map.
 * attemptRegister checks the fields in order and stops at the first problem, focusing that field
 * instead of registering.
 */
package com.evvador.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.evvador.R;
import com.evvador.activities.LoginActivity;
import com.evvador.datas.views.ListCountry;
import com.evvador.utility.Debug;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Set;

public class RegisterFragment extends Fragment {

    private static final String TAG = "RegisterFragment";
    private String countryCode=null;
    private LoginActivity loginActivity;
    private Spinner spinnerCountry;
    private EditText mRegisterEmailView;
    private EditText mRegisterPasswordView;
    private EditText mRegisterRepeatPasswordView;
    private EditText register_resaler_code;
    private TextInputLayout register_resaler_code_layout;
    private ListCountry listCountry;
    private ArrayAdapter spinnerAdapter;
    public RegisterFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        // The cast means this fragment must be hosted by LoginActivity, or a ClassCastException is
        // thrown here.
        loginActivity = ((LoginActivity)getActivity());

        mRegisterEmailView = view.findViewById(R.id.register_email);
        spinnerCountry = view.findViewById(R.id.spinnerCountry);
        mRegisterPasswordView = view.findViewById(R.id.register_password);
        mRegisterRepeatPasswordView = view.findViewById(R.id.register_repeat_password);
        register_resaler_code = view.findViewById(R.id.register_resaler_code);
        register_resaler_code_layout = view.findViewById(R.id.register_resaler_code_layout);
        // The code field is hidden when display_create_account is true, and the same flag decides
        // in attemptRegister whether the code is required.
        register_resaler_code_layout.setVisibility(getResources().getBoolean(R.bool.display_create_account) ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.register_button).setOnClickListener(v -> attemptRegister());
        // Enter submits only on key up, but both key down and key up return true, so neither event
        // reaches the field.
        mRegisterRepeatPasswordView.setOnKeyListener((view1, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    attemptRegister();
                }
                return true;
            }
            return false;
        });

        listCountry = new ListCountry(getContext());

        // The map's keys are country names shown in the spinner, and its values are codes, as the
        // containsValue lookup and the get at registration show.
        Set<String> keySet = listCountry.getAllCountries().keySet();
        String[] countryNames = keySet.toArray(new String[keySet.size()]);

        spinnerAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, countryNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(spinnerAdapter);



        // Runs after the adapter is set, because getPosition looks names up in the adapter's
        // items.
        setPositionSpinner();

        return view;
    }

    private void setPositionSpinner(){

        int spinner_position;

        // get the current country from configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, the first locale of the configuration's locale list is used.
            countryCode = getResources().getConfiguration().getLocales().get(0).getCountry();
            Debug.d(TAG, "Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");
        } else {
            countryCode = getResources().getConfiguration().locale.getCountry();
            Debug.d(TAG, "Build.VERSION.SDK_INT < Build.VERSION_CODES.N");
        }
        // An empty or missing country in the locale falls back to "FR".
        if ( countryCode==null || countryCode.isEmpty()) {
            countryCode="FR";
        }

        Debug.d(TAG, countryCode);
        // if the current country exist in list, we set the position on this position, else we set to french
        if (listCountry.getAllCountries().containsValue(countryCode)) {
            String countryName = listCountry.getCountryByCode(countryCode);
            spinner_position =spinnerAdapter.getPosition(countryName);
        }else{
            String countryName = getResources().getString(R.string.country_french);
            spinner_position =spinnerAdapter.getPosition(countryName);
        }


        spinnerCountry.setSelection(spinner_position);
    }

    private void attemptRegister() {

        // Reset errors.
        mRegisterEmailView.setError(null);
        mRegisterPasswordView.setError(null);

        // Store values at the time of the register attempt.
        String email = mRegisterEmailView.getText().toString();
        String password = mRegisterPasswordView.getText().toString();
        String passwordRepeat = mRegisterRepeatPasswordView.getText().toString();
        String code = register_resaler_code.getText().toString().trim();


        // cancel and focusView are always set together, so focusView is non-null whenever cancel
        // is true.
        boolean cancel = false;
        View focusView = null;

        // The else-if chain reports only the first failure: an email without "@" shows
        // invalid_email, and the password is not checked in that case.
        if (TextUtils.isEmpty(email)) {
            mRegisterEmailView.setError(getString(R.string.error_field_required));
            focusView = mRegisterEmailView;
            cancel = true;
        } else if (!email.contains("@")) {
            mRegisterEmailView.setError(getString(R.string.invalid_email));
            focusView = mRegisterEmailView;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
                mRegisterPasswordView.setError(getString(R.string.error_field_required));
                focusView = mRegisterPasswordView;
                cancel = true;
        } else if( !getResources().getBoolean(R.bool.display_create_account) && TextUtils.isEmpty(code)){
            register_resaler_code.setError(getString(R.string.invalid_resaler_code));
            focusView = register_resaler_code;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {

            // passwordRepeat is passed on without being compared here, and the selected spinner
            // name is turned back into its country code through the map.
            loginActivity.doRegister(email, password, passwordRepeat,
                    (String) listCountry.getAllCountries().get(spinnerCountry.getSelectedItem().toString()),
                    code);
        }
    }

}
