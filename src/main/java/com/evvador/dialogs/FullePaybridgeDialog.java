/*
 * Edits the PayBridge address and port kept in local preferences. The fields open on the saved
 * values, with an empty address and port 7070 by default. The positive button checks both values,
 * saves them and switches the payment terminal on. The neutral button resets both values to their
 * defaults.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;

/**
 * PayBridge settings: the address and port of the box on the LAN. Saving an address turns the
 * terminal link on; reset forgets the address, which takes PayBridge out of the terminals used.
 */
public class FullePaybridgeDialog extends MyDialog {

    public static final String DEFAULT_PORT = "7070";

    public FullePaybridgeDialog(Activity activity) {
        super(activity, View.inflate(activity, R.layout.paybridge_dialog, null), R.string.valid, R.string.back, R.string.payments_reset);
        setTitle(R.string.payments_paybridge);
        setCancelable(true);

        final LocalPreferenceManager preferences = LocalPreferenceManager.getInstance(activity);
        View view = getView();
        final EditText ipField = view.findViewById(R.id.paybridge_ip);
        final EditText portField = view.findViewById(R.id.paybridge_port);
        final TextView errorView = view.findViewById(R.id.paybridge_error);
        ipField.setText(preferences.getString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_IP_ADDRESS, ""));
        portField.setText(preferences.getString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_PORT, DEFAULT_PORT));
        // The error line stays hidden until a save attempt fails.
        errorView.setVisibility(View.GONE);

        setPositiveListener(v -> {
            String ip = ipField.getText().toString().trim();
            String port = portField.getText().toString().trim();
            // The port must be one to five digits and at most 65535, so "8080" passes while
            // "99999" or "70a" show the error and keep the dialog open; the five-digit cap also
            // keeps parseInt from overflowing.
            if (ip.isEmpty() || !port.matches("\\d{1,5}") || Integer.parseInt(port) > 65535) {
                errorView.setVisibility(View.VISIBLE);
                return;
            }
            preferences.putString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_IP_ADDRESS, ip);
            preferences.putString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_PORT, port);
            preferences.putBoolean(LocalPreferenceConstant.activatePaymentTerminal, true);
            dismiss();
        });

        setNeutralVisibility(View.VISIBLE);
        setNeutralListener(v -> {
            // Only the address and port are reset; the terminal switch keeps its value.
            preferences.putString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_IP_ADDRESS, "");
            preferences.putString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_PORT, DEFAULT_PORT);
            dismiss();
        });
    }
}
