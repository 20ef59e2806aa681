/*
 * Runs one phone-number action for a cashless card client inside a dialog fragment the user cannot
 * dismiss. The STATE_DIALOG given at construction decides whether the number field shows and what
 * the valid button does. The two states without a number send their request as soon as the view is
 * created. Work goes through searchByNumber, update and transfer: each runs an API call, toggles
 * the progress bar and buttons with setWorking, and shows failures under the field or as a toast.
 * Success closes the dialog and reports through one callback method.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evvador.R;
import com.evvador.datas.clients.Client;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.Synchronization;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.interfaces.asknumberphone.CallbackForAskNumberPhone;
import com.evvador.utility.Debug;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone number of a cashless card client. Depending on the state it blocks or unblocks a card
 * (a client whose archive is not 0 is blocked), records or changes the client's mobile number, or
 * moves a new card to the client who already owns the number typed. The result goes to the
 * callback; every server change is made through /clients.
 */
public class ClientNumberManagement extends DialogFragment {

    public static final String TAG = "ClientNumberManagement";

    /** How many clients a phone search asks for. */
    private static final int SEARCH_LIMIT = 10;

    public enum STATE_DIALOG {
        /** Asks a number, then blocks or unblocks the card of the client owning it (or of the given client when the number matches). */
        BLOCK_CARD_WITH_NUMBER,
        /** Blocks the given client's card at once. */
        BLOCK_CARD_WITHOUT_NUMBER,
        /** Changes the given client's mobile number. */
        MODIFY_CLIENT_NUMBER,
        /** Asks the number of a new card client: the card goes to the client owning it, or the number is recorded. */
        GET_NUMBER_FROM_CLIENT,
        /** Unblocks the given client's card at once. */
        DEBLOCK_CARD
    }

    private final Activity activity;
    private final STATE_DIALOG state;
    private final Client client;
    private final CallbackForAskNumberPhone callback;

    /**
     * These views are bound in onViewCreated. setWorking and showError use them, so neither may
     * run before the view exists.
     */
    private TextInputLayout phoneLayout;
    private ProgressBar progressBar;
    private Button validButton, cancelButton;

    // Used by the system when the fragment is recreated; without a callback the dialog closes.
    public ClientNumberManagement() {
        this.activity = null;
        this.state = null;
        this.client = null;
        this.callback = null;
    }

    public ClientNumberManagement(Activity activity, STATE_DIALOG state, Client client, CallbackForAskNumberPhone callback) {
        this.activity = activity;
        this.state = state;
        this.client = client;
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_client_number, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (this.callback == null) {
            dismiss();
            return;
        }
        // Back presses and taps outside cannot close the dialog while a request runs. The cancel
        // button is the only way out without a result, and it reports onCancel.
        setCancelable(false);

        TextView title = view.findViewById(R.id.title);
        TextView message = view.findViewById(R.id.message);
        phoneLayout = view.findViewById(R.id.phoneLayout);
        progressBar = view.findViewById(R.id.progressBar);
        validButton = view.findViewById(R.id.validButton);
        cancelButton = view.findViewById(R.id.cancelButton);

        // With no client, the generic block-card title is used, read from the activity passed in.
        title.setText(client != null ? client.toString() : activity.getString(R.string.block_card));
        cancelButton.setOnClickListener(v -> {
            dismiss();
            callback.onCancel();
        });
        validButton.setOnClickListener(v -> onValid());

        // The states without a number hide the field and send the request right away. If that
        // request fails, the valid button sends the same request again through onValid.
        switch (state) {
            case BLOCK_CARD_WITHOUT_NUMBER:
                message.setText(R.string.datascreens_number_blocking);
                phoneLayout.setVisibility(View.GONE);
                setBlocked(client, true);
                break;
            case DEBLOCK_CARD:
                message.setText(R.string.datascreens_number_unblocking);
                phoneLayout.setVisibility(View.GONE);
                setBlocked(client, false);
                break;
            case BLOCK_CARD_WITH_NUMBER:
                // Only the question text depends on whether a client was given. onValid branches
                // on the same condition to choose the action.
                message.setText(client != null ? R.string.datascreens_number_ask_unblock : R.string.datascreens_number_ask_block);
                break;
            case MODIFY_CLIENT_NUMBER:
                message.setText(R.string.datascreens_number_ask_modify);
                // The field is prefilled with the current number, so it can be edited instead of
                // retyped.
                if (phoneLayout.getEditText() != null && client != null && client.getMobile() != null)
                    phoneLayout.getEditText().setText(client.getMobile());
                break;
            case GET_NUMBER_FROM_CLIENT:
                message.setText(R.string.datascreens_number_ask_new);
                break;
        }
    }

    private String getTypedNumber() {
        // The text is trimmed. A layout without an EditText counts as empty text, which onValid
        // rejects.
        return phoneLayout.getEditText() != null ? phoneLayout.getEditText().getText().toString().trim() : "";
    }

    /**
     * Numbers are compared on their digits only, "06 12-34" equals "061234".
     */
    private static boolean sameNumber(String a, String b) {
        if (a == null || b == null)
            return false;
        // A value with no digits never matches, not even itself: "abc" against "abc" gives false.
        String digitsA = a.replaceAll("[^0-9]", "");
        return !digitsA.isEmpty() && digitsA.equals(b.replaceAll("[^0-9]", ""));
    }

    private void setWorking(boolean working) {
        // Disabling both buttons keeps a second tap from starting a parallel request. Each request
        // path ends in showError or setWorking(false), which enables them again.
        progressBar.setVisibility(working ? View.VISIBLE : View.GONE);
        validButton.setEnabled(!working);
        cancelButton.setEnabled(!working);
    }

    private void showError(String error) {
        setWorking(false);
        phoneLayout.setError(error);
        // When the field is hidden, as in the states without a number, an error set on it would
        // not be seen, so a toast shows it too.
        if (phoneLayout.getVisibility() != View.VISIBLE)
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }

    private void onValid() {
        // Clears the error of the previous try before a new one.
        phoneLayout.setError(null);
        if (state == STATE_DIALOG.BLOCK_CARD_WITHOUT_NUMBER || state == STATE_DIALOG.DEBLOCK_CARD) {
            setBlocked(client, state == STATE_DIALOG.BLOCK_CARD_WITHOUT_NUMBER);
            return;
        }
        String number = getTypedNumber();
        // A number without any digit, such as " - ", is refused before any request is sent.
        if (number.replaceAll("[^0-9]", "").isEmpty()) {
            showError(getString(R.string.datascreens_number_invalid));
            return;
        }
        switch (state) {
            case BLOCK_CARD_WITH_NUMBER:
                // With a given client, the number only confirms ownership. The new state inverts
                // the current one: archive 0 gets blocked, and any other value gets unblocked.
                if (client != null) {
                    // The given client must own the number typed.
                    if (sameNumber(number, client.getMobile()))
                        setBlocked(client, client.getArchive() == 0);
                    else
                        showError(getString(R.string.datascreens_number_mismatch));
                } else {
                    // Without a client, the card of whoever owns the number is toggled instead.
                    // The id to skip is passed as -1.
                    searchByNumber(number, -1, found -> {
                        if (found == null)
                            showError(getString(R.string.datascreens_number_unknown));
                        else
                            setBlocked(found, found.getArchive() == 0);
                    });
                }
                break;
            case MODIFY_CLIENT_NUMBER:
                // The number is set on the caller's client object before the request, so that
                // object holds it even if saving fails.
                client.setMobile(number);
                update(client, updated -> {
                    dismiss();
                    callback.onUpdate(updated);
                });
                break;
            case GET_NUMBER_FROM_CLIENT:
                // The client already has this number: nothing to change.
                if (sameNumber(number, client.getMobile())) {
                    dismiss();
                    callback.onGetClient(client);
                    break;
                }
                // The new card client itself is skipped, so it is never found as the owner of its
                // own number.
                searchByNumber(number, client.getId(), found -> {
                    if (found != null) {
                        // Another client owns the number, so the new card moves to that client.
                        transfer(client, found);
                    } else {
                        // No other client owns it, so the number is recorded on the new card
                        // client.
                        client.setMobile(number);
                        update(client, updated -> {
                            dismiss();
                            callback.onUpdate(updated);
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    private interface ClientResult {
        void onResult(Client client);
    }

    /**
     * The first client other than excludedId whose mobile number is the one typed, or null.
     */
    private void searchByNumber(String number, long excludedId, ClientResult result) {
        // result runs only on success, after the buttons are enabled again. Errors end in
        // showError, and result is not called.
        setWorking(true);
        new ApiFulleAppsAsyncTask(activity) {
            @Override
            public void onSuccess(JSONObject response) {
                // Here a missing "code" counts as success (default 1). update and transfer count a
                // missing code as failure (default 0).
                if (response.optInt("code", 1) < 1) {
                    showError(MyHttpConnectionError.getErrorClientAPI(activity, response.optString("message")));
                    return;
                }
                Client found = null;
                JSONArray list = response.optJSONArray("list");
                // The server's results are filtered again so that only equal digits count, and the
                // loop stops at the first match. Only the clients the search returned are checked.
                for (int i = 0; list != null && i < list.length() && found == null; i++) {
                    try {
                        Client candidate = new Client(list.getJSONObject(i));
                        if (candidate.getId() != excludedId && sameNumber(number, candidate.getMobile()))
                            found = candidate;
                    } catch (JSONException e) {
                        // A malformed entry is logged and skipped, and the loop goes on with the
                        // next one.
                        Debug.e(TAG, "JSONException " + e.getMessage());
                    }
                }
                setWorking(false);
                result.onResult(found);
            }

            @Override
            public void onError() {
                showError(getString(R.string.http_error_network));
            }
        }.executeRoutine(new ApiFulleApps(activity).getClients(0, 0, SEARCH_LIMIT, 0, number), null);
    }

    /**
     * Saves the client; the answer's "object" is the saved client.
     */
    private void update(Client toSave, ClientResult result) {
        // When toJSON gives null, the save stops with a retry message and no request is sent.
        JSONObject data = toSave.toJSON();
        if (data == null) {
            showError(getString(R.string.error_retry));
            return;
        }
        setWorking(true);
        new ApiFulleAppsAsyncTask(activity) {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("code", 0) < 1) {
                    showError(MyHttpConnectionError.getErrorClientAPI(activity, response.optString("message")));
                    return;
                }
                // Falls back to the client that was sent when the answer has no "object" or it
                // cannot be read.
                Client saved = toSave;
                try {
                    if (response.optJSONObject("object") != null)
                        saved = new Client(response.getJSONObject("object"));
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }
                setWorking(false);
                result.onResult(saved);
            }

            @Override
            public void onError() {
                showError(getString(R.string.http_error_network));
            }
        }.executeRoutine(new ApiFulleApps(activity).updateOrCreateClient(data), null);
    }

    /**
     * A blocked card is a client with archive 1.
     */
    private void setBlocked(Client target, boolean blocked) {
        // The archive is set on the given object before the request, so that object carries the
        // new state whatever the answer. The callback that runs follows the requested state, not
        // the saved one.
        target.setArchive(blocked ? 1 : 0);
        update(target, updated -> {
            dismiss();
            if (blocked)
                callback.onBlock(updated);
            else
                callback.onDeblock(updated);
        });
    }

    /**
     * The new card client is removed and its card reference goes to the client who owns the
     * number.
     */
    private void transfer(Client transmitter, Client recipient) {
        setWorking(true);
        // The request sends the client id with the synchronization action DELETE, posted to
        // /clients.
        JSONObject data = new JSONObject();
        try {
            data.put("id", transmitter.getId());
            data.put(Synchronization.ACTION, "DELETE");
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        new ApiFulleAppsAsyncTask(activity) {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optInt("code", 0) < 1) {
                    showError(MyHttpConnectionError.getErrorClientAPI(activity, response.optString("message")));
                    return;
                }
                // This runs only once the delete is confirmed. If the following update fails, the
                // transmitter has already been deleted while the recipient is not yet saved with
                // the reference.
                recipient.setReference(transmitter.getReference());
                update(recipient, updated -> {
                    dismiss();
                    // onTransfer receives the deleted client as it was sent and the recipient as
                    // the server saved it.
                    callback.onTransfer(transmitter, updated);
                });
            }

            @Override
            public void onError() {
                showError(getString(R.string.http_error_network));
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/clients", data), null);
    }
}
