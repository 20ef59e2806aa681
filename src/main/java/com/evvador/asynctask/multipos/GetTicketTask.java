/*
 * Sends a "get ticket" request over the multi-till socket on a client till and reads the "note" of
 * the reply on the UI thread; otherwise it reads the note table synchronously. It shows no
 * progress dialog, and onError carries no message.
 */
package com.evvador.asynctask.multipos;

import android.app.Activity;

import com.evvador.datas.NoteTicket;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Loads a closed ticket, from the multi-till server when this till is a client (the tickets are
 * stored there), otherwise from the local database.
 */
public abstract class GetTicketTask {
    private static final String TAG = "GetTicketTask";

    private JsonObject getTicket(long idTicket) {
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("action", "get");
            jsonObject.addProperty("type", "ticket");
            jsonObject.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
            jsonObject.addProperty("id_ticket", idTicket);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        return jsonObject;
    }

    public void launch(Activity activity, long idTicket) {
        Debug.d(TAG, "launch() is called / idTicket = " + idTicket);
        if (MultiPosClientService.isMultiposClientActive(activity)) {
            WebSocketTask webSocketTask = new WebSocketTask(getTicket(idTicket)) {
                @Override
                public void onResponseCallback(JsonObject jsonObject) {
                    // Runs on the UI thread because the socket thread delivers the reply, so
                    // callers may update views directly.
                    activity.runOnUiThread(() -> {
                        try {
                            // The ticket comes back under "note". A null reply or a missing
                            // "response" throws, a missing "note" gives null, and both fall
                            // through to onError.
                            NoteTicket ticket = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(jsonObject.getAsJsonObject("response").get("note"), NoteTicket.class);
                            if (ticket != null) {
                                onSuccess(ticket);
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
            // Reads noteHelper, not the sharedNoteHelper used for open notes, and reports before
            // launch returns.
            NoteTicket ticket = MyApplication.getInstance().getDatabase().noteHelper.get(idTicket);
            if (ticket != null)
                onSuccess(ticket);
            else
                onError();
        }
    }

    public abstract void onSuccess(NoteTicket noteTicket);

    public abstract void onError();
}
