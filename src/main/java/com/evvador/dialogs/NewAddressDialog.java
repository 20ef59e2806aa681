/*
 * Creates a new address for a client, or edits an existing one, and sends the result to the
 * server. The constructor fills the fields from the given Addresse, or for a new address sets the
 * title and pre-fills the device region's country. The positive button builds or updates the
 * Addresse from the fields and passes it to edit. edit sends it with the client id through
 * Synchronization.operateNewAPI as an ADD or an UPDATE. Server replies arrive through a
 * main-looper Handler built on EditDataHandler, which closes the progress dialog and then either
 * dismisses and calls onAddressAdded, or shows an alert and calls onAddressAddError.
 */
package com.evvador.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evvador.R;
import com.evvador.datas.clients.Addresse;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.utility.Debug;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to add or edit an address of a client
 *
 */

public abstract class NewAddressDialog extends MyDialog{

    protected EditText inputCity;
    protected EditText inputCountry;
    protected EditText inputPostalCode;
    protected EditText inputAddress;
    protected EditText inputDenomination;
    protected EditText inputComment;
    protected CheckBox checkBoxProfessionnal;
    protected CheckBox checkBoxDefaultBilling;
    protected AlertDialog dialog;
    protected Handler handler;
    protected ProgressDialog progressDialog;

    protected Context activity;

    /**
     * Null for a new address until the first save. After that the same object is reused, so a
     * later click updates it instead of building another.
     */
    protected Addresse address;
    /**
     * Added as id_client to every request sent by edit.
     */
    protected long argumentIdClient;

    public NewAddressDialog(Context context, long idClient, Addresse address) {
        super(context, View.inflate(context, R.layout.address_dialog,null));

        this.address = address;
        this.argumentIdClient = idClient;
        this.progressDialog = new ProgressDialog(context, context.getString(R.string.is_handling));
        this.activity = context;

        // The listener is built before the fields are bound below, but it only runs on a click,
        // after those lookups have assigned the fields.
        setPositiveListener(v -> {
            // A new address gets -99 ids, so edit sends it as ADD. Its default flag is false. If
            // that add fails and the user saves again, the same object is updated in place and,
            // since its id is still -99, sent as ADD again.
            if(this.address == null)
                this.address = new Addresse(
                        -99L,
                        -99L,
                        inputDenomination.getText().toString(),
                        inputAddress.getText().toString(),
                        inputPostalCode.getText().toString(),
                        inputCity.getText().toString(),
                        inputCountry.getText().toString(),
                        inputComment.getText().toString(),
                        checkBoxProfessionnal.isChecked(),
                        false
                );
            else {
                // The default-billing checkbox is not read here, so isDefault keeps the value the
                // address already had.
                this.address.setName(inputDenomination.getText().toString());
                this.address.setAddress(inputAddress.getText().toString());
                this.address.setPostal(inputPostalCode.getText().toString());
                this.address.setCity(inputCity.getText().toString());
                this.address.setCountry(inputCountry.getText().toString());
                this.address.setComment(inputComment.getText().toString());
                this.address.setProfessionnal(checkBoxProfessionnal.isChecked());
            }
            edit(this.address);
        });
        setNegativeListener(v -> dismiss());

        checkBoxProfessionnal = getView().findViewById(R.id.checkBoxProfessionnal);
        checkBoxDefaultBilling = getView().findViewById(R.id.checkBoxDefaultBilling);
        inputCity = getView().findViewById(R.id.input_city);
        inputCountry = getView().findViewById(R.id.input_country);
        inputPostalCode = getView().findViewById(R.id.input_postal_code);
        inputAddress = getView().findViewById(R.id.input_address);
        inputDenomination = getView().findViewById(R.id.input_denomination);
        inputComment = getView().findViewById(R.id.input_comment);

        // Hidden by default. It is only shown, already checked, when the address being edited is
        // the default one.
        checkBoxDefaultBilling.setVisibility(View.GONE);

        // ---------------------------------------------------------------------------------------------------

        if(this.address != null) {
            setTitle(this.address.getName());
            inputDenomination.setText(this.address.getName());
            inputAddress.setText(this.address.getAddress());
            inputPostalCode.setText(this.address.getPostal());
            inputCity.setText(this.address.getCity());
            inputCountry.setText(this.address.getCountry());
            inputComment.setText(this.address.getComment());
            checkBoxProfessionnal.setChecked(this.address.isProfessionnal());

            if(this.address.isDefault()) {
                checkBoxDefaultBilling.setChecked(true);
                checkBoxDefaultBilling.setVisibility(View.VISIBLE);
            }
        } else {
            setTitle(R.string.address_new);
            // Locale.getCountry gives a region code such as "FR" rather than a country name, and
            // it can be empty.
            inputCountry.setText(Locale.getDefault().getCountry());
        }

        // Handler on the main looper, so the callbacks can touch views. EditDataHandler also
        // receives the progress dialog.
        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(
                context,
                progressDialog
        ) {
            @Override
            public void onAdded(JSONObject object) {

                // The isShowing check avoids dismissing a progress dialog that is already closed.
                if (NewAddressDialog.this.progressDialog.isShowing())
                    NewAddressDialog.this.progressDialog.dismiss();

                // The address dialog closes before the subclass callback runs.
                NewAddressDialog.this.dismiss();

                Debug.d(TAG, "onAdded" + object.toString());
                NewAddressDialog.this.onAddressAdded();
            }

            @Override
            public void onSynchronized(JSONObject jsonObject) {
                if(NewAddressDialog.this.progressDialog.isShowing())
                    NewAddressDialog.this.progressDialog.dismiss();
            }

            @Override
            public void onAddError(JSONObject jsonObject) {
                if(NewAddressDialog.this.progressDialog.isShowing())
                    NewAddressDialog.this.progressDialog.dismiss();

                try {
                    // Shows the server's "message" field. If that key is absent the JSONException
                    // branch shows a generic retry text.
                    AlertView.showAlert(context.getString(R.string.error),jsonObject.getString("message"), context, null);
                } catch (JSONException e) {
                    AlertView.showAlert(context.getString(R.string.error), context.getString(R.string.error_retry), context, null);
                }

                NewAddressDialog.this.onAddressAddError();
            }

            // Deletion, messages and synchronization errors need no handling in this dialog.
            @Override
            public void onDeleted(JSONObject jsonObject) {
            }

            @Override
            public void onShowMessage(int message) {
            }

            @Override
            public void onSynchronizeError(JSONObject jsonObject) {
            }
        });
    }

    /**
     * add or edit a client's address on the server
     * @param address which will edited/added
     */
    private void edit(Addresse address){
        // A positive id sends UPDATE and anything else sends ADD. For example, id 12 is updated,
        // while a new address with -99 is added. If building the JSON throws, nothing is sent and
        // no progress dialog is shown, because both steps come before show.
        try {
            JSONObject jsonObject = address.toJSON();
            jsonObject.put("id_client", argumentIdClient);

            if(address.getId() > 0) {
                // Edit existing address...
                progressDialog.setTitle(activity.getString(R.string.is_editing));
                progressDialog.show();
                Synchronization.operateNewAPI(activity, "UPDATE", "/client_addresses" , handler, jsonObject, null);
            } else {
                // Add new address to client...
                progressDialog.setTitle(activity.getString(R.string.adding_in_progress));
                progressDialog.show();
                Synchronization.operateNewAPI(activity, "ADD", "/client_addresses" , handler, jsonObject, null);
            }
        } catch (JSONException e){
            Debug.e("MyDialog", "JSONException " + e.getMessage());
        }
    }

    /**
     * Runs after the dialog has been dismissed on a successful add reply.
     */
    public abstract void onAddressAdded();

    /**
     * Runs after the error alert is shown; the address dialog stays open for another try.
     */
    public abstract void onAddressAddError();
}
