/*
 * Uploads modified services to /ticket_services and then unsynchronized total periods to
 * /total_period, stopping with false at the first request that fails or is rejected, so later
 * items wait for another run. For each total period the server accepts, an NF525 AUDIT_DATA_EXPORT
 * event carrying the period is added to the tracing log before the record is marked synchronized.
 * Unlike the ticket upload, there is no guard against concurrent calls, and conn is used directly,
 * so it must not be null.
 */
package com.evvador.http;

import android.content.Context;
import android.os.Handler;

import com.evvador.R;
import com.evvador.datas.Service;
import com.evvador.datas.TotalPeriod;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronisation des services et des totaux des périodes de services
 * au serveur http.
 */
public class _TotalPeriodSync {

    // Nom du log
    public static String TAG = "_TotalPeriodSync";

    /** Envoi les totaux non synchronisés.
     *
     * @return boolean - Commande réalisée avec succès ?
     **/
    public static boolean send(Context context, MyHttpConnection conn, Handler loadingHandler) {
        Debug.d(TAG, "send() is called");
        // Envoi des modifications des services
        for (Service service: MyApplication.getInstance().getDatabase().serviceHelper.getNotSync()) {
            JSONObject responseObject;
            try {
                responseObject = conn.apiFulleApps(context, "POST", "/ticket_services", service.toJSON());
                // A null response throws a NullPointerException on this line, which the handler
                // below turns into false.
                Debug.d(TAG, responseObject.toString());
                int code = responseObject.getInt("code");
                if(code > 0) // Response : OK
                    MyApplication.getInstance().getDatabase().serviceHelper.updateSynchronized(service.getId());
                else
                    return false;   // Stop synchronize
            } catch (NullPointerException e) {
                Debug.e(TAG, "NullPointerException : " + e.getMessage());
                return false;   // Stop synchronize
            } catch (Exception e) {
                Debug.e(TAG, "Exception : " + e.getMessage());
                return false;   // Stop synchronize
            }
        }
        // This is read only after every service has been accepted, because any service failure has
        // already returned.
        ArrayList<TotalPeriod> totalPeriods = MyApplication.getInstance().getDatabase().totalPeriodHelper.get(false, null, null);

        // The progress message is sent only when there is at least one total to upload.
        if(loadingHandler != null && !totalPeriods.isEmpty())
            loadingHandler.sendMessage(loadingHandler.obtainMessage(11, R.string.synchronize_total_period));

        // On envoie chacun des totaux
        for (TotalPeriod tp: totalPeriods) {
            JSONObject responseObject;
            try {
                responseObject = conn.apiFulleApps(context, "POST", "/total_period", tp.getParameters(context));
                if(responseObject != null && responseObject.getInt("code") > 0) {
                    Debug.d(TAG, "response = " + responseObject);
                    HashMap<String, String> map = new HashMap<>();
                    // The period string goes into the tracing line under the key data_1.
                    map.put("data_1", tp.getPeriod());
                    MyApplication.getInstance().getTracing().addNF525Operation(context, NF525_Events.AUDIT_DATA_EXPORT, TracingDatabaseManager.getJsonLine(context, NF525_Events.AUDIT_DATA_EXPORT, map).toString());
                    // The row to mark is taken from the "local_id" that the server echoes back in
                    // "object", not from tp, so the server must return the local id it was sent.
                    MyApplication.getInstance().getDatabase().totalPeriodHelper.setSync(responseObject.getJSONObject("object").getLong("local_id"));
                } else {
                    return false;   // Stop synchronize
                }
            } catch (JSONException e) {
                Debug.e(TAG, e.getMessage());
                return false;   // Stop synchronize
            }
        }

        return true;
    }
}
