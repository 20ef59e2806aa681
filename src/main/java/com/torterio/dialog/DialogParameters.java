package com.torterio.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torterio.Controller;
import com.torterio.utility.ConcertModel;
import com.evvador.R;
import com.evvador.dialogs.MyDialogFragment;

import java.util.List;

/**
 * Dialog to edit the terminal ip, port and model. Values given to the setters before display
 * prefill the fields, and the checked values go back through CallbackDialogParameters.
 */
public class DialogParameters extends MyDialogFragment {
    private final String TAG = "DialogParameters";

    private EditText addressIp;
    private EditText port;
    private Spinner concertModel;
    private TextView ipPortMissing;

    private String ipString = "";
    private String portString = "";
    /**
     * Default model when none is set, and the entry the spinner starts on.
     */
    private ConcertModel modelTpeChoosed = ConcertModel.INGENICO;

    private final CallbackDialogParameters callbackDialogParameters;
    private final ArrayAdapter<ConcertModel> spinnerAdapter;

    private DialogParameters(Context context, CallbackDialogParameters callbackDialogParameters) {
        List<ConcertModel> model = Controller.getModels();
        this.callbackDialogParameters = callbackDialogParameters;
        // The adapter is filled once from Controller.getModels(), so its list stays the same for
        // the life of this instance.
        this.spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, model);

    }

    // Used by the system when the fragment is recreated; without a callback the dialog closes.
    public DialogParameters() {
        this.callbackDialogParameters = null;
        this.spinnerAdapter = null;
    }

    // Used in your application
    public static DialogParameters newInstance (Context context, CallbackDialogParameters callbackDialogParameters) {
        // Instantiation of your MyDialogFragment
        DialogParameters calFrag = new DialogParameters(context, callbackDialogParameters);

        // Add Argument for the customization of your MyDialogFragment
        Bundle args = new Bundle();
        // The layout to display into the MyDialogFragment
        args.putInt("layout", R.layout.dialog_parameters);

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

        if (this.callbackDialogParameters == null) {
            dismiss();
            return;
        }

        // Set your title
        setTitle(R.string.concert_protocol);

        // (View.visible/gone/other) To visible of gone your Neutral button.
        setNeutralVisibility(View.GONE);

        // (Boolean) The MyDialogFragment can be cancelled when back pressed ot when touch outside the fragment
        setCancelable(true);

        // Text View for error in fields
        this.ipPortMissing = view.findViewById(R.id.ip_port_missing);
        this.ipPortMissing.setVisibility(View.GONE);

        // EditText for ip address field
        addressIp = view.findViewById(R.id.address_ip);
        this.addressIp.setText(ipString);

        // Spinner for the selection of the TPE
        this.concertModel = view.findViewById(R.id.concert_model);
        concertModel.setAdapter(this.spinnerAdapter);
        // Select the model TPE currently chosen
        concertModel.setSelection(this.spinnerAdapter.getPosition(this.modelTpeChoosed));

        // EditText for the port
        port = view.findViewById(R.id.port);
        this.port.setText(portString);

        // (View.Visible/Gone/other) To visible of gone your Negative button
        setNegativeVisibility(View.VISIBLE);

        // Set your Negative button
        setNegativeButton(R.string.concert_reset);

        // Set the call back on click on your Negative button
        setNegativeListener(this::reset);

        // (View.Visible/Gone/other) To visible of gone your Positive button
        setPositiveVisibility(View.VISIBLE);

        // Set your Positive button
        setPositiveButton(R.string.valid);

        // Set the call back on click on your Positive button
        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getIpAndPort also stores the trimmed texts in ipString and portString, so
                // onValid receives trimmed values.
                if (getIpAndPort()) {
                    //The fields ip and port are not empty
                    dismiss();
                    // We get the model selected in the spinner
                    modelTpeChoosed = (ConcertModel) concertModel.getSelectedItem();
                    callbackDialogParameters.onValid(ipString, portString, modelTpeChoosed.getName());
                } else {
                    //If one of the fields is empty, we alert the user
                    showTextViewError();
                }
            }
        });
    }

    /**
     * Reset reports three empty strings through the same onValid used for a valid submit, so the
     * receiver sees ip, port and model all as "".
     */
    public void reset(View v) {
        this.addressIp.setText("");
        this.port.setText("");
        this.dismiss();
        this.callbackDialogParameters.onValid("", "", "");
    }

    /**
     * Build IP Address fields
     * @param ipAddress IP Address
     */
    public void setFieldIp(String ipAddress) {
        // Null and empty both become "", so setText never receives null.
        if(ipAddress != null && !ipAddress.isEmpty()) {
            this.ipString = ipAddress;
        } else {
            this.ipString = "";
        }
    }

    /**
     * Build Port fields
     * @param portAddress Port address
     */
    public void setFieldPort(String portAddress) {
        if(portAddress != null && !portAddress.isEmpty()) {
            this.portString = portAddress;
        } else {
            this.portString = "";
        }
    }

    /**
     * Select model in spinner from its name, Ingenico when empty
     * @param modelTpe Model you want selected
     */
    public void setModelTpeChoosed(String modelTpe) {
        // Null or empty falls back to INGENICO, the same default the field starts with.
        if(modelTpe != null && !modelTpe.isEmpty()) {
            this.modelTpeChoosed = ConcertModel.fromString(modelTpe);
        } else {
            this.modelTpeChoosed = ConcertModel.INGENICO;
        }
    }

    /**
     * Read the ip and port fields
     * @return Return true only if the fields ip and port have content
     */
    private boolean getIpAndPort() {
        // get the edit text field
        this.ipString = this.addressIp.getText().toString().trim();
        // Both texts are trimmed, so an entry of only spaces counts as empty.
        this.portString = this.port.getText().toString().trim();
        // we verify if the fields are duly completed
        if(this.ipString == null || this.ipString.isEmpty() || this.portString == null || this.portString.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Display an error in the dialog to alert the user that the fields ip and port are not completed
     */
    private void showTextViewError() {
        // Once shown, the error stays visible: only onViewCreated hides it again.
        this.ipPortMissing.setVisibility(View.VISIBLE);
    }

    /**
     * Your Callback for the parameters, get the field as protocol
     */
    public interface CallbackDialogParameters {
        /**
         * Click on Valid
         * @param ip The ip address field
         * @param port The port address field
         * @param model The model selected
         */
        void onValid(String ip, String port, String model);
    }

}
