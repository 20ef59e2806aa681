/*
 * preCreateInvoice is the entry point. It needs a client on the note and a confirmation; then
 * create shows a progress dialog and runs doInBackground through Observable.fromCallable.
 * onPostExecute handles the result, or null after an exception. doInBackground first makes sure
 * the ticket has a cloud id, sending tickets when it has none. onPostExecute checks the reply,
 * parses its object into the note and the note-client table, and calls onSuccess.
 */
package com.evvador.manager;

import android.app.Activity;
import android.content.ContentValues;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.database.shared_tickets.NoteClientHelper;
import com.evvador.datas.NoteTicket;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http._TicketSync;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the invoice of a closed ticket for its client: the back office numbers and signs it
 * (POST /tickets/invoice/{cloud id} {id_client}) and answers with the invoice information
 * ("object", NoteClientInformation keys), which is kept with the ticket. A ticket not yet sent is
 * sent first.
 */
public abstract class InvoiceManagement {

    public static final String TAG = "InvoiceManagement";

    private final Activity activity;
    private final NoteTicket note;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Set by create and dismissed by onPostExecute once the request ends.
     */
    private ProgressDialog progressDialog;

    public InvoiceManagement(Activity activity, NoteTicket note) {
        this.activity = activity;
        this.note = note;
    }

    public abstract void onSuccess();

    public void preCreateInvoice() {
        // Without a client there is no id_client to send, so only an error is shown.
        if (note.getClient() == null) {
            AlertView.showError(R.string.http_invoice_needs_client, activity);
            return;
        }
        AlertView.confirmAlert(R.string.http_create, R.string.http_cancel, activity.getString(R.string.http_invoice_title),
                activity.getString(R.string.http_invoice_confirm, note.getClient().getFullName()), activity, () -> {
                    create();
                    return null;
                }, null);
    }

    private void create() {
        progressDialog = new ProgressDialog(activity, activity.getString(R.string.http_loading));
        progressDialog.show();
        Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            // A thrown exception is handled like a missing reply: the dialog closes and a network
            // error is shown.
            return onPostExecute(null);
        });
    }

    private JSONObject doInBackground() {
        MyHttpConnection connection = new MyHttpConnection(activity);
        long cloudId = note.getCloudId();
        // A cloud id of zero or less means the back office has no copy of this ticket yet.
        if (cloudId <= 0) {
            _TicketSync.send(activity, connection, null);
            // After sending, the cloud id is read from the ticket stored under the same local id;
            // if none is found or it is still zero or less, null leads to a network error.
            NoteTicket stored = MyApplication.getInstance().getDatabase().noteHelper.get(note.getIdTicket());
            cloudId = stored != null ? stored.getCloudId() : 0;
            if (cloudId <= 0) {
                Debug.e(TAG, "ticket " + note.getIdTicket() + " not sent");
                return null;
            }
            // The note object takes the new cloud id so it matches the stored ticket.
            note.setCloudId(cloudId);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("id_client", note.getClient().getId());
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        // For example, cloud id 42 posts to /tickets/invoice/42; the returned JSON becomes
        // onPostExecute's input.
        return connection.apiFulleApps(activity, "POST", "/tickets/invoice/" + cloudId, params);
    }

    private Unit onPostExecute(JSONObject result) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (result == null) {
            AlertView.showError(R.string.http_error_network, activity);
            return Unit.INSTANCE;
        }
        JSONObject object = result.optJSONObject("object");
        // Both a positive code and an object are required; otherwise the API's message is shown as
        // an error.
        if (result.optInt("code", 0) <= 0 || object == null) {
            AlertView.showError(MyHttpConnectionError.getErrorAPI(activity, result.optString("message")), activity);
            return Unit.INSTANCE;
        }
        NoteTicket.NoteClientInformation information;
        try {
            // Any parse failure is caught and shown as an API error, leaving the note and the
            // table unchanged.
            information = gson.fromJson(object.toString(), NoteTicket.NoteClientInformation.class);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
            AlertView.showError(R.string.http_error_api, activity);
            return Unit.INSTANCE;
        }
        // The note holds the information before the row is written and before onSuccess runs, so
        // the callback sees the invoice.
        note.setNoteClientInformation(information);
        store(information);
        onSuccess();
        return Unit.INSTANCE;
    }

    /**
     * Same row as the ticket helper writes when a ticket is closed with its invoice.
     */
    private void store(NoteTicket.NoteClientInformation information) {
        String[] args = {String.valueOf(note.getIdTicket())};
        // Deleting any row for this ticket first keeps a single invoice row per ticket when the
        // invoice is made again.
        MyApplication.getInstance().getDatabase().myDataBase.delete(NoteClientHelper.TABLE, "ID_NOTE = ?", args);
        ContentValues values = new ContentValues();
        values.put("ID_NOTE", note.getIdTicket());
        values.put("JSON", gson.toJson(information));
        MyApplication.getInstance().getDatabase().myDataBase.insert(NoteClientHelper.TABLE, null, values);
    }
}
