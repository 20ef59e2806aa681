/*
 * Looks a note up by id and reports through onSuccess or onError, which subclasses implement. On a
 * client till, the request built by getNote goes through MultiPosClientService while the progress
 * dialog is shown, and the reply is handled on the UI thread. Otherwise the shared-note table is
 * read synchronously inside launch, with no dialog, and the lock check asks the server service
 * which device holds the note.
 */
package com.evvador.asynctask.multipos;

import android.app.Activity;

import com.evvador.R;
import com.evvador.datas.NoteTicket;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.multipos.DeviceMultipos;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Loads an open note, from the multi-till server when this till is a client, otherwise from the
 * local database. With lockNote the note is opened for editing: it is refused while another till
 * has it open, and on a server it is then locked for the other tills.
 */
public abstract class GetNoteTask {
    private static final String TAG = "GetNoteTask";

    private final ProgressDialog progressDialog;
    /**
     * Sent to the server as "lock_note" and, locally, decides whether the other-device check runs.
     */
    private final boolean lockNote;

    public GetNoteTask(ProgressDialog progressDialog, boolean lockNote) {
        this.progressDialog = progressDialog;
        this.lockNote = lockNote;
    }

    private JsonObject getNote(long idNote) {
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("action", "get");
            jsonObject.addProperty("type", "note");
            jsonObject.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
            jsonObject.addProperty("id_note", idNote);
            jsonObject.addProperty("lock_note", lockNote);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        return jsonObject;
    }

    public void launch(Activity activity, long idNote) {
        Debug.d(TAG, "launch() is called / idNote = " + idNote);
        if (MultiPosClientService.isMultiposClientActive(activity)) {
            progressDialog.setTitle(null);
            progressDialog.withIcon(R.drawable.ic_multipos);
            progressDialog.show();

            WebSocketTask webSocketTask = new WebSocketTask(getNote(idNote)) {
                @Override
                public void onResponseCallback(JsonObject jsonObject) {
                    // The socket thread delivers the reply, so the dialog and the callbacks are
                    // handled on the UI thread.
                    activity.runOnUiThread(() -> {
                        // The dialog is dismissed only while the activity is alive and the dialog
                        // is still up, so a late reply does not touch a closed screen.
                        if (!activity.isDestroyed() && progressDialog.isShowing())
                            progressDialog.dismiss();

                        // A null reply means the request was not sent or the link dropped; the
                        // connection-lost text is reported without trying to parse.
                        if (jsonObject == null) {
                            onError(activity.getString(R.string.multipos_error_connection_lost));
                            return;
                        }
                        try {
                            // Without "note" the server refused it or did not find it, and says
                            // why in "message".
                            NoteTicket note = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(jsonObject.getAsJsonObject("response").get("note"), NoteTicket.class);
                            if (note != null) {
                                onSuccess(note);
                                return;
                            }
                        } catch (Exception e) {
                            Debug.e(TAG, "Exception " + e.getMessage());
                        }
                        // Reached when parsing threw or "note" was absent or null: the server's
                        // "message" is preferred over the generic not-found text.
                        onError(jsonObject.has("message") ? jsonObject.get("message").getAsString() : activity.getString(R.string.multipos_error_note_not_found));
                    });
                }
            };
            MyApplication.getInstance().getMultiposClientservice().sendTask(activity.getApplicationContext(), webSocketTask);
        } else {
            NoteTicket note = MyApplication.getInstance().getDatabase().sharedNoteHelper.get(idNote);
            if (note == null) {
                onError(activity.getString(R.string.multipos_error_note_not_found));
                return;
            }
            // When the server service is null, the note is returned without checking other
            // devices.
            if (lockNote && MyApplication.getInstance().getMultiposServerService() != null) {
                DeviceMultipos device = MyApplication.getInstance().getMultiposServerService().isOpenedOnAnotherDevice(idNote);
                if (device != null) {
                    // The holder is named as "deviceName / nLog", for example "Till 2 / Bar".
                    onError(activity.getString(R.string.multipos_error_note_used, device.deviceName + " / " + device.nLog));
                    return;
                }
            }
            onSuccess(note);
        }
    }

    public abstract void onSuccess(NoteTicket noteTicket);

    public abstract void onError(String message);
}
