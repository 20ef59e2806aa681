/*
 * A subclass supplies onValid and onSaved, and search is the entry point. A found card is shown
 * with its reference, then its amount and expiration in a used or balance message, and is passed
 * to onValid. A missing card opens an amount prompt. A valid amount is posted with the reference.
 * A reply with a positive code goes to onSaved, while any other reply or a network failure shows
 * an error.
 */
package com.evvador.manager;

import android.app.Activity;
import android.text.InputType;

import com.evvador.R;
import com.evvador.asynctask.assets.GetAssetTask;
import com.evvador.datas.Asset;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks a scanned card (gift cheque) up: a known card shows its balance and goes to onValid. An
 * unknown one can be registered with an amount (POST /assets {reference, amount}); the accepted
 * reply goes to onSaved.
 */
public abstract class CheckCardManager {

    public static final String TAG = "CheckCardManager";

    private final Activity activity;

    public CheckCardManager(Activity activity) {
        this.activity = activity;
    }

    public abstract void onSaved(JSONObject result);

    public abstract void onValid(Asset asset);

    public void search(String reference) {
        new GetAssetTask(activity, reference, GetAssetTask.GET_ALL, false) {
            @Override
            public void onSuccess(Asset asset) {
                // An empty expiration is shown as '-' so the message never gets a blank date.
                String expiration = asset.getExpiration().isEmpty() ? "-" : asset.getExpiration();
                // The used flag chooses between the used and balance messages; both get the
                // rounded amount and the expiration.
                AlertView.showAlert(asset.getReference(),
                        activity.getString(asset.isUsed() ? R.string.http_card_used : R.string.http_card_balance, Tools.roundDecimals(activity, asset.getAmount()), expiration),
                        activity, null);
                // onValid runs right after the alert is shown, whether or not the card is used.
                onValid(asset);
            }

            @Override
            public void onNotFound(String reference) {
                // An unknown reference goes to the amount prompt, which keeps the scanned
                // reference for the save.
                askAmount(reference);
            }
        }.execute();
    }

    private void askAmount(String reference) {
        new PromptDialog(activity, R.string.http_card_register, null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0) {
            @Override
            public boolean onOkClicked(String input, boolean checked) {
                float amount;
                try {
                    // A comma is accepted as the decimal separator, so '12,50' is parsed as 12.5;
                    // input that still does not parse returns false and nothing is saved.
                    amount = Float.parseFloat(input.replace(',', '.'));
                } catch (NumberFormatException e) {
                    return false;
                }
                // Zero or negative amounts, such as '0' or '-5', are refused too.
                if (amount <= 0)
                    return false;
                save(reference, amount);
                return true;
            }
        }.show();
    }

    private void save(String reference, float amount) {
        JSONObject params = new JSONObject();
        try {
            params.put("reference", reference);
            params.put("amount", amount);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        new ApiFulleAppsAsyncTask(activity) {
            @Override
            public void onSuccess(JSONObject result) {
                // Only a positive code counts as registered; code 0, a missing code or a negative
                // code shows the API's error message.
                if (result.optInt("code", 0) > 0)
                    onSaved(result);
                else
                    AlertView.showError(MyHttpConnectionError.getErrorAPI(activity, result.optString("message")), activity);
            }

            @Override
            public void onError() {
                AlertView.showError(R.string.http_error_network, activity);
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/assets", params), new ProgressDialog(activity, activity.getString(R.string.http_loading)));
    }
}
