/*
 * Checks whether any of the given tables is taken by another open note of the same sale method. A
 * client till sends the request built by getTable over the multi-till socket and handles the reply
 * on the UI thread. Otherwise the shared-note table is queried synchronously with issetTable, and
 * the note it finds is loaded by id. Results go to onSuccess, onNotFound or onError.
 */
package com.evvador.asynctask.multipos;

import android.app.Activity;

import com.evvador.R;
import com.evvador.datas.NoteTicket;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Looks for another open note of the sale method at one of the tables: onSuccess with that note,
 * onNotFound when the tables are free. Asks the multi-till server when this till is a client.
 */
public abstract class GetTableTask {
    private static final String TAG = "GetTableTask";

    private final ProgressDialog progressDialog;

    public GetTableTask(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    private JsonObject getTable(long idNote, long idSaleMethod, int[] tables) {
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("action", "get");
            jsonObject.addProperty("type", "table");
            jsonObject.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
            jsonObject.addProperty("id_note", idNote);
            jsonObject.addProperty("id_sale_method", idSaleMethod);
            JsonArray array = new JsonArray();
            // The varargs become a JSON array: launch(a, 12, 3, 3, 4) sends "tables": [3, 4], and
            // no tables gives an empty array.
            for (int table : tables)
                array.add(table);
            jsonObject.add("tables", array);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * idNote is the note being edited (-99 for a new one); it never collides with itself.
     */
    public void launch(Activity activity, long idNote, long idSaleMethod, int... tables) {
        Debug.d(TAG, "launch() is called");
        if (MultiPosClientService.isMultiposClientActive(activity)) {
            progressDialog.setTitle(null);
            progressDialog.withIcon(R.drawable.ic_multipos);
            progressDialog.show();

            WebSocketTask webSocketTask = new WebSocketTask(getTable(idNote, idSaleMethod, tables)) {
                @Override
                public void onResponseCallback(JsonObject jsonObject) {
                    activity.runOnUiThread(() -> {
                        if (!activity.isDestroyed() && progressDialog.isShowing())
                            progressDialog.dismiss();
                        try {
                            // A null or malformed reply throws here and ends in onError; a
                            // "response" without "note" means the tables are free.
                            JsonObject response = jsonObject.getAsJsonObject("response");
                            if (response.has("note"))
                                onSuccess(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(response.get("note"), NoteTicket.class));
                            else
                                onNotFound();
                        } catch (Exception e) {
                            Debug.e(TAG, "Exception " + e.getMessage());
                            onError();
                        }
                    });
                }
            };
            MyApplication.getInstance().getMultiposClientservice().sendTask(activity.getApplicationContext(), webSocketTask);
        } else {
            // The local helper takes a list, so the int varargs are boxed one by one, in the same
            // order.
            ArrayList<Integer> nTables = new ArrayList<>();
            for (int table : tables)
                nTables.add(table);
            // idNote is passed so that the edited note is not counted against itself; -99 is the
            // value compared for nothing found.
            long idFound = MyApplication.getInstance().getDatabase().sharedNoteHelper.issetTable(idSaleMethod, nTables, idNote);
            if (idFound == -99) {
                onNotFound();
                return;
            }
            // A found id whose note can no longer be loaded is reported as an error, not as free
            // tables.
            NoteTicket note = MyApplication.getInstance().getDatabase().sharedNoteHelper.get(idFound);
            if (note != null)
                onSuccess(note);
            else
                onError();
        }
    }

    public abstract void onSuccess(NoteTicket noteTicket);

    /**
     * Called when no other note of that sale method uses any of the tables, whether from the
     * server's reply or from the local query.
     */
    public abstract void onNotFound();

    public abstract void onError();
}
