/*
 * Shows a form dialog for a point of sale's owner details, a business activity choice and the
 * point of sale's invoicing terms. The constructor builds a PointOfSale from a JSON object and
 * adds one text input per invoicing term. When the positive button passes isValid, syncDatas
 * copies the form into the PointOfSale and rebuilds the terms from the inputs' tags. It then runs
 * updatePointOfSale through Observable.fromCallable, which sends two POST requests in turn.
 * onPostExecutePointOfSale receives both responses and, only when both succeed, dismisses the
 * dialog and calls the subclass's onValid.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.MyDataAdapter;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.Activities;
import com.evvador.datas.MyDataMenu;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.datas.point_of_sale.PointOfSaleCountry;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.utility.Debug;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AskInformationsDialog extends MyDialog {
    public static final String TAG = "AskInformationsDialog";

    // MODEL
    private final PointOfSale pointOfSale;
    private final String currentLogin;

    // UI
    private final Context ctx;
    private final EditText denomination;
    private final EditText lastname;
    private final EditText firstname;
    private final EditText phone;
    private final EditText mobile;

    private final EditText address;
    private final EditText postal;
    private final EditText city;
    private final Spinner spinnerActivities;
    private final LinearLayout invoicingTermsLayout;
    private final LinearLayout invoicingTermsLayoutForm;
    private final ArrayList<TextInputLayout> invoiceTermsTransmitter;

    private final ArrayList<MyDataMenu> activities;

    /**
     * Throws JSONException when the object lacks any key read below, such as "country" or
     * "invoicing_terms". A currentIdActivity above zero locks the activity spinner to that
     * activity; zero or less leaves it free to choose.
     */
    protected AskInformationsDialog(Context ctx, int currentIdActivity, JSONObject object, String currentLogin) throws JSONException {
        super(ctx, View.inflate(ctx, R.layout.ask_informations_dialog, null));

        setTitle(R.string.personal_information);

        Gson gson = new Gson();

        // The nested country is turned into a string and parsed again so the org.json value
        // becomes the Gson JsonObject that PointOfSaleCountry takes.
        JsonObject jsonCountry = gson.fromJson(object.getJSONObject("country").toString(), JsonObject.class);

        pointOfSale = new PointOfSale(
                object.getLong("id"),
                object.getString("name"),
                object.getString("address"),
                object.getString("postal"),
                object.getString("city"),
                object.getString("phone_2"),
                object.getString("phone"),
                object.getString("website"),
                object.getString("reference"),
                object.getInt("mandatory_client") == 1,
                object.getString("logo_base64"),
                true,
                object.getInt("close_day"),
                object.getInt("close_month"),
                object.getInt("enable_order") == 1,
                new PointOfSaleCountry(jsonCountry)
        );

        // Each element of this array must be an object with "name" and "value", since newEditText
        // reads both for every term.
        pointOfSale.setInvoicingTerms(gson.fromJson(object.getJSONArray("invoicing_terms").toString(), JsonArray.class));


        this.currentLogin = currentLogin;


        this.ctx = ctx;

        this.denomination = getView().findViewById(R.id.denomination);
        this.lastname = getView().findViewById(R.id.lastname);
        this.firstname = getView().findViewById(R.id.firstname);
        this.phone = getView().findViewById(R.id.phone);
        this.mobile = getView().findViewById(R.id.mobile);


        this.address = getView().findViewById(R.id.address);
        this.postal = getView().findViewById(R.id.postal_code);
        this.city = getView().findViewById(R.id.city);
        this.spinnerActivities = getView().findViewById(R.id.spinnerActivities);
        this.invoicingTermsLayout = getView().findViewById(R.id.InvoicingTermsLayout);
        this.invoicingTermsLayoutForm = getView().findViewById(R.id.InvoicingTermsLayoutForm);
        this.invoiceTermsTransmitter = new ArrayList<>();

        this.activities = Activities.getActivities(ctx);

        setPositiveVisibility(View.VISIBLE);

        spinnerActivities.setAdapter(new MyDataAdapter(ctx, activities));

        // mode upgrade (activity already defined)
        if(currentIdActivity > 0) {

            // If no activity matches the given id, the spinner keeps its default selection but
            // still stays disabled.
            spinnerActivities.setEnabled(false);

            for(int i = 0 ; i < activities.size() ; ++i) {
                // Each menu item's id is an object that holds the numeric activity id compared
                // here.
                if (currentIdActivity == ((MyDataMenu.DataMenuItemActivities) activities.get(i).getId()).getId()) {
                    spinnerActivities.setSelection(i);
                    break;
                }
            }

        }



        // The dialog is not dismissed here; it closes only in onPostExecutePointOfSale once both
        // requests succeed, so it stays open after a failure and the user can retry.
        setPositiveListener(v -> {
            if(!isValid()) {
                AlertView.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.indicate_mandatory_pos), ctx, null);
                return;
            }

            syncDatas();

        });

        setNegativeListener(v -> {
            dismiss();
        });

        Debug.d(TAG, pointOfSale.getInvoicingTerms().toString());

        // Inputs are added in the same order as the terms array, and invoiceTermsTransmitter keeps
        // that order, so syncDatas rebuilds the terms in their original order.
        if(pointOfSale.getInvoicingTerms().size() > 0) {
            invoicingTermsLayout.setVisibility(View.VISIBLE);
            invoicingTermsLayoutForm.removeAllViews();

            try {
                // dynamically create inputs
                for (int i = 0; i < pointOfSale.getInvoicingTerms().size(); ++i) {
                    final JsonObject data = pointOfSale.getInvoicingTerms().get(i).getAsJsonObject();
                    final TextInputLayout edt = newEditText(data);
                    invoicingTermsLayoutForm.addView(edt);
                    invoiceTermsTransmitter.add(edt);
                }
            }
            catch (JSONException e) {
                Debug.e(TAG, "JSONException = " + e.getMessage());
            }
        }
        else {
            // With no terms the section is hidden and invoiceTermsTransmitter stays empty, so
            // syncDatas sends an empty "invoicing_terms" array.
            invoicingTermsLayout.setVisibility(View.GONE);
        }


    }


    /**
     * Runs as the callable given to Observable.fromCallable and makes two requests in turn: the
     * point of sale first, then the account. Returns both responses in that order, or null on a
     * JSONException or when the selected activity id is zero or less. The point-of-sale request is
     * already sent before that activity check, so a null result can follow a completed
     * point-of-sale update.
     */
    private JSONObject[] updatePointOfSale () {
        try {
            JSONObject posBody = new JSONObject();
            posBody.put("id", pointOfSale.getId());
            posBody.put("name", pointOfSale.getName());
            posBody.put("address", pointOfSale.getAddress());
            posBody.put("postal", pointOfSale.getPostalCode());
            posBody.put("city", pointOfSale.getCity());
            // The server's "phone" takes the mobile field and "phone_2" takes the phone field.
            posBody.put("phone", pointOfSale.getMobile());
            posBody.put("phone_2", pointOfSale.getPhone());
            // Gson's JsonArray is turned into a string and parsed again to get the org.json
            // JSONArray that this body needs.
            posBody.put("invoicing_terms", new JSONArray(pointOfSale.getInvoicingTerms().toString()));


            // The id goes into the path, so a point of sale with id 42 is posted to
            // "/points_of_sale/42".
            JSONObject responsePos = new MyHttpConnection(ctx).apiFulleAppsNOSECURE(currentLogin, "POST", "/points_of_sale/"+pointOfSale.getId(), posBody);
            JSONObject infosBody = new JSONObject();
            // Reads the spinner's current position, so the activity sent is the one chosen when
            // the request runs.
            final int currentIdActivity = ((MyDataMenu.DataMenuItemActivities) activities.get(spinnerActivities.getSelectedItemPosition()).getId()).getId();

            if(currentIdActivity <= 0) {
                return null;
            }

            infosBody.put("id_activity", currentIdActivity);
            infosBody.put("denomination", denomination.getText().toString());
            infosBody.put("firstname", firstname.getText().toString());
            infosBody.put("lastname", lastname.getText().toString());
            infosBody.put("address", address.getText().toString());
            infosBody.put("postal", postal.getText().toString());
            infosBody.put("city", city.getText().toString());
            infosBody.put("phone", phone.getText().toString());
            infosBody.put("mobile", mobile.getText().toString());

            JSONObject responseInfos = new MyHttpConnection(ctx).apiFulleAppsNOSECURE(currentLogin, "POST", "/account", infosBody);
            return new JSONObject[]{responsePos, responseInfos};
        }
        catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns Unit so it can serve as the Kotlin success callback. Both "code" values above zero
     * mean success; otherwise a negative point-of-sale code is reported ahead of a negative
     * account code. When a code is zero and neither is negative, no branch runs and the dialog
     * stays open with no message. A missing "code" or "message" key throws, and the catch shows
     * the generic retry alert.
     */
    private Unit onPostExecutePointOfSale (JSONObject[] responses) {
        if(responses == null) {
            AlertView.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.error_synchronize), ctx, null);
        }
        else {
            try {

                if(responses[0].getInt("code") > 0 && responses[1].getInt("code") > 0) {
                    dismiss();
                    onValid();
                }
                else if(responses[0].getInt("code") < 0) {
                    Debug.e(TAG,  responses[0].toString());
                    AlertView.showAlert(ctx.getString(R.string.error), MyHttpConnectionError.getErrorPointOfSaleAPI(ctx, responses[0].getString("message")), ctx, null);
                }
                else if(responses[1].getInt("code") < 0) {
                    Debug.e(TAG,  responses[1].toString());
                    AlertView.showAlert(ctx.getString(R.string.error), MyHttpConnectionError.getErrorAPI(ctx, responses[1].getString("message")), ctx, null);
                }
            }
            catch (Exception e) {
                AlertView.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.error_retry), ctx, null);
            }
        }

        return null;
    }

    /**
     * Name, address, postal code, city and both phones come from the form; the first name, last
     * name and activity are sent only in the account request.
     */
    private void syncDatas() {
        pointOfSale.setName(denomination.getText().toString());
        pointOfSale.setAddress(address.getText().toString());
        pointOfSale.setPostalCode(postal.getText().toString());
        pointOfSale.setCity(city.getText().toString());
        pointOfSale.setPhone(phone.getText().toString());
        pointOfSale.setMobile(mobile.getText().toString());

        JsonArray newData = new JsonArray();

        for(int i = 0 ; i < invoiceTermsTransmitter.size() ; ++i) {
            // The tag is the term object that newEditText received, so adding "value" changes it
            // in place and keeps its other keys, such as "name".
            JsonObject invoiceTerm = (JsonObject) invoiceTermsTransmitter.get(i).getTag();
            invoiceTerm.addProperty("value", invoiceTermsTransmitter.get(i).getEditText().getText().toString());
            newData.add(invoiceTerm);
        }

        pointOfSale.setInvoicingTerms(newData);

        // The first function runs the requests, the second handles their result, and any Throwable
        // from the callable reaches the third, which shows a short sync error toast.
        Observable.Companion.fromCallable(this::updatePointOfSale, this::onPostExecutePointOfSale, t -> {
            Toast.makeText(ctx, R.string.error_synchronize, Toast.LENGTH_SHORT).show();
            Debug.e(TAG, "Throwable "+t.getMessage());
            return null;
        });

    }

    /**
     * Phone and the invoicing term inputs are optional; every other text field must be non-empty.
     * Text made only of spaces still counts as filled.
     */
    private boolean isValid() {
        return !denomination.getText().toString().isEmpty() && !firstname.getText().toString().isEmpty() &&
                !lastname.getText().toString().isEmpty() && !address.getText().toString().isEmpty() &&
                !postal.getText().toString().isEmpty() && !city.getText().toString().isEmpty() &&
                !mobile.getText().toString().isEmpty();

    }

    // Invoicing Terms dynamic inputs
    private TextInputLayout newEditText(JsonObject data) throws JSONException {
        // Gson's get returns null for a missing key, so a term lacking "value" or "name" makes the
        // getAsString call fail.
        TextInputEditText edittext = new TextInputEditText(ctx);

        // Create LinearLayout.LayoutParams with width and height
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        TextInputLayout newLayout = new TextInputLayout(ctx);
        LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // The term's current value is shown as the input's text, and its name is shown as the
        // hint.
        edittext.setText(data.get("value").getAsString());
        newLayout.setLayoutParams(paramsLayout);
        newLayout.addView(edittext, params);
        newLayout.setHint(data.get("name").getAsString());
        // keep the term data to rebuild it on sync
        newLayout.setTag(data);
        return newLayout;
    }

    /**
     * Called after the dialog has been dismissed and both the point-of-sale and account requests
     * returned positive codes.
     */
    public abstract void onValid();
}
