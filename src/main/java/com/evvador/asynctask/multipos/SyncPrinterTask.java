/*
 * Checks a local printer against the multi-till server's printer with the same origin id and
 * applies the answer to the printer table. Only a client till with a copied printer sends the "get
 * printer" request. The reply is handled on the UI thread, where the row is updated or deleted
 * before onUpdate, onDelete or onError runs.
 */
package com.evvador.asynctask.multipos;

import android.app.Activity;

import com.evvador.datas.MyPrinter;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Brings a printer copied from the multi-till server (origin id > 0) in line with the server's
 * printer: its settings are stored over the local copy (onUpdate), or the copy is removed when the
 * server no longer has it (onDelete). A printer of this till only is left as it is.
 */
public abstract class SyncPrinterTask {
    private static final String TAG = "SyncPrinterTask";

    private JsonObject getPrinter(long idPrinter) {
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("action", "get");
            jsonObject.addProperty("type", "printer");
            jsonObject.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
            jsonObject.addProperty("id_printer", idPrinter);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        return jsonObject;
    }

    public void execute(Activity activity, MyPrinter printer) {
        Debug.d(TAG, "execute() is called / originId = " + printer.getOriginId());
        // Nothing to check: the printer goes to onUpdate unchanged and synchronously, with no
        // database write.
        if (printer.getOriginId() <= 0 || !MultiPosClientService.isMultiposClientActive(activity)) {
            onUpdate(printer);
            return;
        }
        // The server is asked by origin id, not by the local id.
        WebSocketTask webSocketTask = new WebSocketTask(getPrinter(printer.getOriginId())) {
            @Override
            public void onResponseCallback(JsonObject jsonObject) {
                activity.runOnUiThread(() -> {
                    try {
                        JsonObject response = jsonObject.getAsJsonObject("response");
                        if (response.has("printer")) {
                            // The Gson element is turned into text and parsed again, because
                            // MyPrinter is built from an org.json object.
                            MyPrinter origin = new MyPrinter(new JSONObject(response.get("printer").toString()));
                            // The row at the local id is overwritten with the server's printer,
                            // and that server copy is what onUpdate receives.
                            MyApplication.getInstance().getDatabase().printerHelper.update(printer.getId(), origin);
                            onUpdate(origin);
                        } else {
                            // A reply without "printer" deletes the local copy; a null or
                            // malformed reply throws instead and leaves the copy in place.
                            MyApplication.getInstance().getDatabase().printerHelper.delete(printer.getId());
                            onDelete();
                        }
                    } catch (Exception e) {
                        Debug.e(TAG, "Exception " + e.getMessage());
                        onError();
                    }
                });
            }
        };
        MyApplication.getInstance().getMultiposClientservice().sendTask(activity.getApplicationContext(), webSocketTask);
    }

    public abstract void onUpdate(MyPrinter printer);

    public abstract void onDelete();

    public abstract void onError();
}
