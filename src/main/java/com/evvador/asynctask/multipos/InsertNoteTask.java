/*
 * Saves a note ticket, either by sending it to the multi-POS server over a websocket or by writing
 * it to the local database, then reports the stored note through onSuccess or onError. launch puts
 * the note in the noteTicket field, where getSaveNote serializes it, and the field is later
 * replaced by the copy returned by the server or read back from the database. Locally, a note
 * above the PAYABLE level is written both as a shared note and as a note, may be logged as an
 * NF525 audit event and triggers a ticket sync. Lower levels are stored only as a shared note. A
 * multi-POS server service, when present, is then told to dispatch all notes.
 */
package com.evvador.asynctask.multipos;

import android.app.Activity;

import com.evvador.R;
import com.evvador.datas.NoteTicket;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._TicketSync;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.HashMap;

public abstract class InsertNoteTask {
    private static final String TAG = "InsertNoteTask";

    /**
     * The note being saved, replaced by the returned copy once the save completes.
     */
    private NoteTicket noteTicket;
    private ProgressDialog progressDialog;
    private boolean unlockNote;

    private InsertNoteTask() {
        super();
    }

    /**
     * progressDialog is used only on the multi-POS path, where show is called on it without a null
     * check. unlockNote is sent only in the websocket request.
     */
    public InsertNoteTask(ProgressDialog progressDialog, boolean unlockNote) {
        this.progressDialog = progressDialog;
        this.unlockNote = unlockNote;
    }

    private JsonObject getSaveNote() {
        JsonObject jsonObject = new JsonObject();

        try {
            jsonObject.addProperty("action", "add");
            jsonObject.addProperty("type", "note");
            jsonObject.addProperty("unlock_note", unlockNote);
            jsonObject.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
            // Only @Expose fields are serialized, and the same Gson setup parses the response
            // below.
            jsonObject.add("note", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(noteTicket).getAsJsonObject());
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        return jsonObject;
    }

    public void launch(Activity activity, NoteTicket noteTicket) {
        Debug.d(TAG, "launch() is called");
        this.noteTicket = noteTicket;

        if (MultiPosClientService.isMultiposClientActive(activity)) {
            progressDialog.setTitle(null);
            progressDialog.withIcon(R.drawable.ic_multipos);
            progressDialog.show();

            WebSocketTask webSocketTask = new WebSocketTask(getSaveNote()) {

                @Override
                public void onResponseCallback(JsonObject jsonObject) {
                    activity.runOnUiThread(() -> {

                        // Dismissing a dialog of a destroyed activity is avoided by checking the
                        // activity state first.
                        if (!activity.isDestroyed() && progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        try {
                            Debug.d(TAG, jsonObject.toString());

                            // A missing "response" object throws and ends in onError, while a null
                            // parse result is handled by the branch below.
                            NoteTicket note = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(jsonObject.getAsJsonObject("response").toString(), NoteTicket.class);

                            if(note != null) {
                                InsertNoteTask.this.noteTicket = note;

                                InsertNoteTask.this.onSuccess(InsertNoteTask.this.noteTicket);
                            } else
                                InsertNoteTask.this.onError();
                        } catch (Exception e) {
                            Debug.e(TAG, "Exception " + e.getMessage());
                            InsertNoteTask.this.onError();
                        }
                    });
                }
            };

            MyApplication.getInstance().getMultiposClientservice().sendTask(activity.getApplicationContext(), webSocketTask);
        } else {
            // Notes above PAYABLE go to both tables, and notes at or below it go only to the
            // shared note table.
            if(this.noteTicket.getLevel() > NoteTicket.PAYABLE) {
                long idSharedNote = MyApplication.getInstance().getDatabase().sharedNoteHelper.insert(activity, this.noteTicket);
                // A new note closed at once takes the id of the shared note just written, so its
                // ticket is linked to it (and finds again what is kept by note, the PMS booking).
                if (this.noteTicket.getIdNote() <= 0 && idSharedNote > 0)
                    this.noteTicket.setIdNote(idSharedNote);

                // When nbPrintN is -1 and no ticket id is set yet, the note's rNote value is
                // recorded as data_1 of an NF525 audit line.
                if (this.noteTicket.getNbPrintN() == -1 && this.noteTicket.getIdTicket() <= 0) {
                    Debug.d(TAG, "AUDIT_NOT_PRINTING_NOTE");
                    HashMap<String, String> map = new HashMap<>();
                    map.put("data_1", String.valueOf(this.noteTicket.getrNote()));
                    MyApplication.getInstance().getTracing().addNF525Operation(activity, NF525_Events.AUDIT_NOT_PRINTING_NOTE, TracingDatabaseManager.getJsonLine(activity, NF525_Events.AUDIT_NOT_PRINTING_NOTE, map).toString());
                }

                // The ticket id read after this insert is used below to load the note back.
                MyApplication.getInstance().getDatabase().noteHelper.insert(activity, this.noteTicket);
                Debug.d(TAG, "idNote = " + this.noteTicket.getIdNote());
                Debug.d(TAG, "idTicket = " + this.noteTicket.getIdTicket());

                // With a positive orderId the sync runs on the calling thread before launch
                // continues. Otherwise it runs on a new thread, and launch does not wait for it.
                if (this.noteTicket.orderId > 0) {
                    Debug.d(TAG, "ticketToEdit.orderId > 0");
                    _TicketSync.send(activity, new MyHttpConnection(activity), null);
                } else {
                    Debug.d(TAG, "_TicketSync Thread");
                    new Thread(() -> _TicketSync.send(activity, new MyHttpConnection(activity), null)).start();
                }
            } else {
                // The id from the shared note table becomes the note id, used below to read the
                // note back.
                long idNote = MyApplication.getInstance().getDatabase().sharedNoteHelper.insert(activity, this.noteTicket);
                Debug.d(TAG, "idNote = " + idNote);
                this.noteTicket.setIdNote(idNote);
            }

            long level, idNote, idTicket;
            level = this.noteTicket.getLevel();
            idNote = this.noteTicket.getIdNote();
            idTicket = this.noteTicket.getIdTicket();

            // Rereads the note from the table it was written to, by ticket id for higher levels
            // and by note id otherwise, and a failed read leads to onError.
            if (level > NoteTicket.PAYABLE)
                this.noteTicket = MyApplication.getInstance().getDatabase().noteHelper.get(idTicket);
            else
                this.noteTicket = MyApplication.getInstance().getDatabase().sharedNoteHelper.get(idNote);


            // Runs before the callbacks, so other devices are sent the notes whether the reread
            // succeeds or not.
            if (MyApplication.getInstance().getMultiposServerService() != null) {
                MyApplication.getInstance().getMultiposServerService().dispatch_all_notes();
            }

            // On the local path the callbacks run on the thread that called launch, before launch
            // returns.
            if(this.noteTicket != null)
                onSuccess(this.noteTicket);
            else {
                Debug.d(TAG, "ticketToEdit == null");
                onError();
            }
        }
    }

    public abstract void onSuccess(NoteTicket noteTicket);
    public abstract void onError();
}
