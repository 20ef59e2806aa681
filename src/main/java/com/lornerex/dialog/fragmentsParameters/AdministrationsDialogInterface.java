/*
 * Holds the printer status and the day-closing flag as fields, set through the setters and changed
 * by the spinner and the switch, and returns them as JSON from getPreferences. Running an action
 * asks the dialog interface for the settings of all pages and builds a DialogTransaction with
 * amount 0 on them. It shows that dialog and sends the chosen administration request; the tickets
 * go on to the interface's print, and the outcome is shown as a toast. The back and validate
 * buttons also defer to that interface.
 */
package com.lornerex.dialog.fragmentsParameters;

import CCVCH.OPI.Message.PrinterStatus;
import CCVCH.OPI.Message.ServiceResponse;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lornerex.R;
import com.lornerex.dialog.DialogTransaction;
import com.lornerex.dialog.DialogTransactionInterface;
import com.lornerex.utility.PreferencesManager;
import com.lornerex.utility.RepeatLastMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second page of the CCV settings: whether the till's printer takes the terminal's receipts,
 * automatic day closing, and the terminal's administration requests (run on the settings as they
 * stand on the pages; their tickets are printed through the dialog).
 */
public class AdministrationsDialogInterface extends Fragment {

    /**
     * Order of the action spinner; the selected item is cast back to a request type when the
     * action runs.
     */
    private static final ServiceResponse.RequestType[] ACTIONS = {
            ServiceResponse.RequestType.Login,
            ServiceResponse.RequestType.Logoff,
            ServiceResponse.RequestType.FinalBalance,
            ServiceResponse.RequestType.ContactTMS,
            ServiceResponse.RequestType.TransmitTransactions,
            ServiceResponse.RequestType.Reprint,
            ServiceResponse.RequestType.Status,
            ServiceResponse.RequestType.RestartTerminal
    };

    private final Activity activity;
    private final DialogInterface dialogInterface;
    /**
     * Kept in the fragment rather than in the views, so values survive the view being rebuilt.
     */
    private PrinterStatus printerStatus = PrinterStatus.Available;
    private boolean closeDayAutomatically = false;

    // Used by the system when the fragment is recreated; the dialog holding it then closes.
    public AdministrationsDialogInterface() {
        this.activity = null;
        this.dialogInterface = null;
    }

    public AdministrationsDialogInterface(Activity activity, DialogInterface dialogInterface) {
        this.activity = activity;
        this.dialogInterface = dialogInterface;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ccv_fragment_administration, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without the dialog interface, as after a recreation, the page stays unwired.
        if (this.dialogInterface == null) {
            return;
        }

        Spinner printerSpinner = view.findViewById(R.id.ccv_printer_status);
        ArrayAdapter<PrinterStatus> printerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, PrinterStatus.values());
        printerSpinner.setAdapter(printerAdapter);
        // The spinner lists every enum value, so getPosition finds the current status and the
        // spinner opens on it.
        printerSpinner.setSelection(printerAdapter.getPosition(printerStatus));
        printerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                printerStatus = printerAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        CompoundButton closeDaySwitch = view.findViewById(R.id.ccv_close_day);
        closeDaySwitch.setChecked(closeDayAutomatically);
        closeDaySwitch.setOnCheckedChangeListener((button, checked) -> closeDayAutomatically = checked);

        Spinner actionSpinner = view.findViewById(R.id.ccv_admin_action);
        actionSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, ACTIONS));
        // The action is read when the button is clicked, not when it is selected.
        view.findViewById(R.id.ccv_run_action).setOnClickListener(v -> run((ServiceResponse.RequestType) actionSpinner.getSelectedItem()));

        view.findViewById(R.id.ccv_back).setOnClickListener(v -> dialogInterface.goToConfigurationFragment());
        view.findViewById(R.id.ccv_valid).setOnClickListener(v -> dialogInterface.valid());
    }

    public void setPrinterStatus(PrinterStatus printerStatus) {
        // A null status falls back to Available, so getPreferences can always call name().
        this.printerStatus = printerStatus == null ? PrinterStatus.Available : printerStatus;
    }

    public void setIsCloseDayAutomatically(boolean closeDayAutomatically) {
        this.closeDayAutomatically = closeDayAutomatically;
    }

    public JSONObject getPreferences() {
        JSONObject preferences = new JSONObject();
        try {
            preferences.put(PreferencesManager.KEY_PRINTER_STATUS, printerStatus.name());
            preferences.put(PreferencesManager.KEY_CLOSE_DAY_AUTOMATICALLY, closeDayAutomatically);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return preferences;
    }

    private void run(ServiceResponse.RequestType requestType) {
        JSONObject preferences = dialogInterface.getPreferences();
        // An empty object means there are no settings to run on, so a toast shows and no
        // transaction starts.
        if (preferences.length() == 0) {
            Toast.makeText(activity.getApplicationContext(), R.string.payments_ccv_no_address, Toast.LENGTH_LONG).show();
            return;
        }
        // Amount 0 hides the amount line. The manager is built from the values on the pages, so a
        // request can be tried before validating.
        DialogTransaction transaction = new DialogTransaction(activity, new PreferencesManager(preferences.toString()), 0);
        transaction.setCallbackResult(new DialogTransactionInterface() {
            @Override
            public void onPayment(float totalAmount, String currencyIso, String receiptCard, String receiptClient, String pan, String transactionReferenceNumber) {
            }

            @Override
            public void toPrint(String toPrintCard, String toPrintClient, String canceled) {
                // A final balance is the end of day ticket, which the terminal sends to the
                // merchant's (journal) printer.
                if (requestType == ServiceResponse.RequestType.FinalBalance)
                    dialogInterface.print("", toPrintCard, toPrintClient);
                else
                    dialogInterface.print(toPrintClient, toPrintCard, "");
            }

            @Override
            public void onSuccess() {
                // onPayment, onCancel and onRepeatLastMessage do nothing here; only success and
                // failure are shown.
                Toast.makeText(activity.getApplicationContext(), R.string.payments_ccv_done, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onRepeatLastMessage(RepeatLastMessageResponse lastMessageResponse) {
            }

            @Override
            public void onFailed(int code, String details) {
                Toast.makeText(activity.getApplicationContext(), details, Toast.LENGTH_LONG).show();
            }
        });
        // Shown before the request is sent; the child fragment manager ties the transaction dialog
        // to this page.
        transaction.show(getChildFragmentManager(), "lornerex_dialog_administration");
        // Sent at once, before the dialog's view exists; the dialog's first refresh after
        // onViewCreated shows the request's state.
        transaction.sendAdministration(requestType);
    }
}
