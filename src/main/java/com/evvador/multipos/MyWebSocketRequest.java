package com.evvador.multipos;

import com.evvador.utility.MyApplication;
import com.google.gson.JsonObject;

/**
 * Builds the multi-till requests that are sent without waiting for a reply.
 */
public class MyWebSocketRequest {

    /**
     * A print of a note: the server adds one to the note's print counter and records the
     * signature. typePrint 0 is the note counter (NB_PRINT_N).
     */
    public JsonObject getDuplicataTask(int typePrint, long idNote) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", "update");
        jsonObject.addProperty("type", "duplicata");
        jsonObject.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
        jsonObject.addProperty("type_print", typePrint);
        jsonObject.addProperty("id_note", idNote);
        return jsonObject;
    }
}
