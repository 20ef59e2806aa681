/*
 * Sends a note's information as "update note_information" over the multi-till socket on a client
 * till and takes the note returned by the server as the result. Otherwise it updates the
 * shared-note row and, when a server service exists, has it call dispatch_all_notes. Outcomes go
 * to onSuccess with the note or to onError.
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
import com.google.gson.JsonObject;

/**
 * Saves the information of a note (comment, table, people and the other attributes) without the
 * rest of the note: on the multi-till server when this till is a client, otherwise in the local
 * database. A note not stored yet keeps them until it is saved.
 */
public abstract class InsertNoteInformationTask {
    private static final String TAG = "InsertNoteInformationTask";

    private final ProgressDialog progressDialog;

    public InsertNoteInformationTask(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    private JsonObject getNoteInformation(NoteTicket noteTicket) {
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("action", "update");
            jsonObject.addProperty("type", "note_information");
            jsonObject.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
            // The whole note is serialized, keeping only @Expose fields, the same filter used when
            // reading the reply.
            jsonObject.add("note", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(noteTicket).getAsJsonObject());
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        return jsonObject;
    }

    public void launch(Activity activity, NoteTicket noteTicket) {
        Debug.d(TAG, "launch() is called");
        // An id of 0 or less means the note has no row yet: it is handed back unchanged, with no
        // request and no write.
        if (noteTicket.getIdNote() <= 0) {
            onSuccess(noteTicket);
            return;
        }
        if (MultiPosClientService.isMultiposClientActive(activity)) {
            progressDialog.setTitle(null);
            progressDialog.withIcon(R.drawable.ic_multipos);
            progressDialog.show();

            WebSocketTask webSocketTask = new WebSocketTask(getNoteInformation(noteTicket)) {
                @Override
                public void onResponseCallback(JsonObject jsonObject) {
                    activity.runOnUiThread(() -> {
                        if (!activity.isDestroyed() && progressDialog.isShowing())
                            progressDialog.dismiss();
                        try {
                            // The note sent back by the server, not the local object, is passed to
                            // onSuccess; a null reply or a missing "note" ends in onError.
                            NoteTicket note = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(jsonObject.getAsJsonObject("response").get("note"), NoteTicket.class);
                            if (note != null) {
                                onSuccess(note);
                                return;
                            }
                        } catch (Exception e) {
                            Debug.e(TAG, "Exception " + e.getMessage());
                        }
                        onError();
                    });
                }
            };
            MyApplication.getInstance().getMultiposClientservice().sendTask(activity.getApplicationContext(), webSocketTask);
        } else {
            // updateNoteInformations returns a count compared with 0: when no row is updated, for
            // example because none has that id, onError is called.
            if (MyApplication.getInstance().getDatabase().sharedNoteHelper.updateNoteInformations(noteTicket) > 0) {
                // The server's clients reload the note.
                if (MyApplication.getInstance().getMultiposServerService() != null)
                    MyApplication.getInstance().getMultiposServerService().dispatch_all_notes();
                // Locally, the caller's own object is returned as it was written.
                onSuccess(noteTicket);
            } else {
                onError();
            }
        }
    }

    public abstract void onSuccess(NoteTicket noteTicket);

    public abstract void onError();
}
