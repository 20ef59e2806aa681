package com.torterio.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.torterio.Controller;
import com.torterio.RequestParameters;
import com.torterio.Result;
import com.torterio.utility.ConcertModel;
import com.evvador.R;
import com.evvador.dialogs.MyDialogFragment;

/**
 * Collects an optional SMS phone number and email, then starts a payment or refund on the
 * terminal. After that it shows the in-progress layout until CallbackForTransaction delivers a
 * result and closes it.
 */
public class DialogTransaction extends MyDialogFragment {
    private final String TAG = "DialogTransaction";

    private Controller controller;
    private final Result callback;
    private final Activity activity;
    private final CallbackDialogTransaction callbackDialogTransaction;

    private final String jsonVivaWalletParams;
    private final String ipAddress;
    private final String portAddress;
    private final ConcertModel modelTpe;
    private final boolean getLogs;
    private final String currency;
    /**
     * Holds a rounded absolute value; payment or refund is carried only by the refund flag.
     */
    private int amountInInteger = 0;
    private boolean refund = false;
    private EditText phoneNumberEditText;
    private EditText emailEditText;
    private final String phoneNumber;
    private final String email;
    /**
     * Both flags start true and are read once in onViewCreated, so setGestionSms and
     * setGestionMail must be called before the view is created.
     */
    private boolean gestionSms = true;
    private boolean gestionMail = true;
    private LinearLayout phoneField;
    private LinearLayout mailField;
    private Switch isWantToSendSmsSwitch;

    private DialogTransaction(Activity activity, String ip, String port, String phoneNumber, String email, ConcertModel model, float amount, long currencyCode, String jsonVivaWalletParams, boolean getLogs, CallbackDialogTransaction callbackDialogTransaction) throws NullPointerException {
        // A missing ip, port or model, or a currency code of zero or less, throws
        // NullPointerException. This happens even when nothing is null, as with currencyCode 0.
        if(ip == null || ip.isEmpty() || port == null || port.isEmpty() || model == null || currencyCode <= 0) {
            throw new NullPointerException();
        }
        this.callbackDialogTransaction = callbackDialogTransaction;
        this.jsonVivaWalletParams = jsonVivaWalletParams;
        this.ipAddress = ip;
        this.portAddress = port;
        this.modelTpe = model;
        this.getLogs = getLogs;
        // The currency code is sent as its decimal text, e.g. 250 becomes "250".
        this.currency = String.valueOf(currencyCode);
        this.phoneNumber = phoneNumber;
        this.email = email;
        // Sign is dropped, then Math.round(float) gives an int: -12.5f becomes 13, and 12.4f
        // becomes 12.
        this.amountInInteger = Math.round(Math.abs(amount));
        this.activity = activity;
        // This callback holds the dialog itself, so each result dismisses this dialog before
        // reaching callbackDialogTransaction.
        this.callback = new CallbackForTransaction(this);


    }

    // Used by the system when the fragment is recreated; without a callback the dialog closes.
    public DialogTransaction() {
        this.callback = null;
        this.activity = null;
        this.callbackDialogTransaction = null;
        this.jsonVivaWalletParams = null;
        this.ipAddress = null;
        this.portAddress = null;
        this.modelTpe = null;
        this.getLogs = false;
        this.currency = null;
        this.phoneNumber = null;
        this.email = null;
    }

    public static DialogTransaction newInstance (Activity activity, String ip, String port, String phoneNumber, String email, ConcertModel model, float amount, long currencyCode, String jsonVivaWalletParams, boolean getLogs, CallbackDialogTransaction callbackDialogTransaction) {
        DialogTransaction calFrag = new DialogTransaction(activity, ip, port, phoneNumber, email, model, amount, currencyCode, jsonVivaWalletParams, getLogs, callbackDialogTransaction);
        // Add Argument for the customization of your MyDialogFragment
        Bundle args = new Bundle();
        // The layout to display into the MyDialogFragment
        args.putInt("layout", R.layout.dialog_transaction_parameters);

        // Display the MyDialogFragment at the top
        args.putInt("gravity", Gravity.TOP);
        // Add Argument to your MyDialogFragment
        calFrag.setArguments(args);
        return calFrag;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (this.callbackDialogTransaction == null) {
            dismiss();
            return;
        }

        // Set your title
        setTitle(R.string.concert_protocol);
        // (View.visible/gone/other) To visible of gone your Neutral button.
        setNeutralVisibility(View.GONE);

        // (Boolean) The MyDialogFragment can be cancelled when back pressed ot when touch outside the fragment
        setCancelable(false);

        this.phoneField = view.findViewById(R.id.phone_field);
        this.mailField = view.findViewById(R.id.mail_field);

        this.phoneNumberEditText = view.findViewById(R.id.phone_number);
        this.isWantToSendSmsSwitch = view.findViewById(R.id.is_want_to_send_sms);
        // The switch only enables or disables the phone field. getPhoneNumberString checks the
        // switch again, so no number is sent while it is off.
        this.isWantToSendSmsSwitch.setOnClickListener(this::setShowAskPhone);
        this.emailEditText = view.findViewById(R.id.email);

        if(this.phoneNumber != null && !this.phoneNumber.isEmpty()) {
            this.phoneNumberEditText.setText(this.phoneNumber);
        } else {
            this.phoneNumberEditText.setText("");
        }
        if(this.email != null && !this.email.isEmpty()) {
            this.emailEditText.setText(this.email);
        } else {
            this.emailEditText.setText("");
        }

        // (View.Visible/Gone/other) To visible of gone your Negative button
        setNegativeVisibility(View.VISIBLE);

        // Set your Negative button
        setNegativeButton(R.string.action_cancel);

        // Set the call back on click on your Negative button
        setNegativeListener(clickv -> dismiss());

        // (View.Visible/Gone/other) To visible of gone your Positive button
        setPositiveVisibility(View.VISIBLE);

        // Set your Positive button
        setPositiveButton(R.string.valid);

        // Set the call back on click on your Positive button
        setPositiveListener(this::onValid);

        if (gestionSms) {
            this.phoneField.setVisibility(View.VISIBLE);
        } else {
            this.phoneField.setVisibility(View.GONE);
        }

        if (gestionMail) {
            this.mailField.setVisibility(View.VISIBLE);
        } else {
            this.mailField.setVisibility(View.GONE);
        }

        // Nothing to ask the user, start the transaction directly
        if(!gestionSms && !gestionMail) {
            // With nothing to ask, the request starts as soon as the view exists; v is null, and
            // onValid does not use it.
            onValid(null);
        }

    }

    private void setShowAskPhone(View v) {
        if (this.getIsWantToSendSms()) {
            this.phoneNumberEditText.setEnabled(true);
        } else {
            this.phoneNumberEditText.setEnabled(false);
        }
    }

    /**
     * Valid the transaction and send it to controller withe the callback
     */
    private void onValid(View v){
        // Every call builds a new request and a new Controller, so each call sends another request
        // to the terminal.
        RequestParameters parameters = new RequestParameters();
        parameters.setIpAddress(this.ipAddress);
        parameters.setPort(this.portAddress);
        parameters.setModelTpe(modelTpe);
        parameters.setEmail(getEmailString());
        parameters.setPhoneNumber(getPhoneNumberString());
        parameters.setAmount(this.amountInInteger);
        parameters.setRefund(refund);
        parameters.setCurrency(this.currency);
        // Private data is attached only for VIVAWALLET; for other models jsonVivaWalletParams is
        // not sent.
        if(this.modelTpe.equals(ConcertModel.VIVAWALLET)) {
            parameters.setPrivateData(this.jsonVivaWalletParams);
        }
        controller = new Controller(activity, parameters, this.callback, getLogs);
        controller.sendRequest();
        // The layout is swapped and both buttons hidden after sending. Together with
        // setCancelable(false), the user can no longer cancel or resubmit from the dialog, and
        // closing is left to CallbackForTransaction.
        super.setLayout(View.inflate(activity, R.layout.dialog_in_transaction, null));
        this.setNegativeVisibility(View.GONE);
        this.setPositiveVisibility(View.GONE);
    }


    private boolean getIsWantToSendSms() {
        return this.isWantToSendSmsSwitch.isChecked();
    }

    private String getEmailString() {
        // Email is sent only when its field is shown and holds text. A hidden field gives "", and
        // an entry of only spaces also ends as "" after trim.
        if (this.mailField == null || this.mailField.getVisibility() != View.VISIBLE || this.emailEditText.getText().toString()  == null || this.emailEditText.getText().toString().isEmpty()) {
            return "";
        } else {
            return this.emailEditText.getText().toString().trim();
        }
    }

    private String getPhoneNumberString() {
        // A phone number is sent only when its field is shown, the SMS switch is on and the field
        // holds text; otherwise "".
        if (this.phoneField == null || this.phoneField.getVisibility() != View.VISIBLE || !getIsWantToSendSms() || this.phoneNumberEditText.getText().toString()  == null || this.phoneNumberEditText.getText().toString().isEmpty()) {
            return "";
        } else {
            return this.phoneNumberEditText.getText().toString().trim();
        }
    }

    /**
     * Set if it is a transaction or a refund
     */
    public void setRefund(Boolean refund) {
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        this.refund = refund;
    }

    /**
     * Get if it is a transaction or a refund
     */
    public boolean isRefund() {
        return this.refund;
    }

    public void setGestionSms(boolean gestion) {
        this.gestionSms = gestion;
    }

    public void setGestionMail(boolean gestion) {
        this.gestionMail = gestion;
    }


    /**
     * Use to transmit the result to the application
     */
    public CallbackDialogTransaction getCallbackDialogTransaction() {
        return this.callbackDialogTransaction;
    }

    /**
     * Your Callback for the transaction
     */
    public interface CallbackDialogTransaction {

        /**
         * This method is executed when the transaction succeeded
         * @param amount Amount of the transaction
         * @param currencyCode Currency code of the transaction
         * @param reference Reference of the transaction
         */
        void payment(float amount, String currencyCode, String reference);

        /**
         * This method is executed when the transaction is cancelled
         */
        void cancel();

        /**
         * This method is executed when the transaction failed
         * @param reasonCode Code of the failure
         * @param reason Reason of the failure
         */
        void error(int reasonCode, String reason);
    }
}
