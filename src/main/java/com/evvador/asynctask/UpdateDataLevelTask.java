/*
 * Changes the level of an order or a booking on the server and reports the outcome. execute builds
 * the request body into the nvps field and shows a progress dialog. Observable.fromCallable then
 * runs doInBackground, which posts that body, and passes the response to onPostExecute.
 * onPostExecute dismisses the dialog, shows success or error feedback and calls onPostRequest.
 */
package com.evvador.asynctask;

import android.content.Context;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class UpdateDataLevelTask {

    public static final String TAG = "UpdateOrderLevelTask";

    public static final int TYPE_ORDER = 0;
    public static final int TYPE_BOOKING = 1;

    private final Context context;

    private final int type;
    private final long id;
    private final long level;
    private final int reason;
    private final String comment;
    private final ArrayList<Integer> locations;

    /**
     * Filled by execute and read by doInBackground, so it only holds the request body once execute
     * has run.
     */
    private JSONObject nvps;

    private final ProgressDialog progressDialog;

    public UpdateDataLevelTask(Context c, long id, long level, String comment, int type) {
        // Shorter form with reason 0 and no locations, so neither of those keys is sent.
        this(c, id, level, comment, type, 0, null);
    }

    public UpdateDataLevelTask(Context c, long id, long level, String comment, int type, int reason, ArrayList<Integer> locations) {
        Debug.d(TAG, "UpdateOrderLevelTask is called");

        this.id = id;
        this.level = level;
        this.type = type;
        this.reason = reason;
        this.context = c;
        this.comment = comment;
        this.locations = locations;

        this.progressDialog = new ProgressDialog(c, null);

    }

    public void execute() {

        nvps = new JSONObject();
        try {
            // Any type other than TYPE_ORDER is treated as a booking, both here and in the request
            // path.
            nvps.put(type == TYPE_ORDER ? "id_order_level" : "id_booking_level", level);

            // A reason of 0 or less is left out of the request.
            if(reason > 0) {
                nvps.put("id_reason", reason);

            }

            if(locations != null) {
                // Locations are sent as a single string joined with commas.
                nvps.put("n_location", Tools.implodeInt(",", locations));
            }

            nvps.put("comment", comment);
            // The callback flag is always sent as 1.
            nvps.put("callback", 1);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }

        progressDialog.setTitle(context.getString(R.string.is_handling));
        progressDialog.show();

        Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            return null;
        });
    }

    private JSONObject doInBackground() {

        MyHttpConnection httpConnection = new MyHttpConnection(context);
        String uri = type == TYPE_ORDER ? "/orders/level/" : "/bookings/level/";

        return httpConnection.apiFulleApps(context, "POST", uri + id, nvps);
    }

    private Unit onPostExecute(JSONObject result) {

        progressDialog.dismiss();

        if (result != null) {

            try {

                Debug.d(TAG, result.toString());

                int code = result.getInt("code");

                // A positive code means success. The toast appears only when exactly one row
                // changed, while onPostRequest gets the count in every success case, including 0.
                if (code > 0) {

                   int affectedRows = result.getInt("affected_rows");

                    if (affectedRows == 1) {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.operation_success), Toast.LENGTH_LONG).show();
                    }

                    onPostRequest(result, result.getInt("affected_rows"));
                    return null;
                } else {
                    // A code of 0 or less shows the server message, mapped through
                    // MyHttpConnectionError, in an alert.
                    AlertView.showAlert(null, MyHttpConnectionError.getErrorDataLevel(context, result.getString("message")), context, null);
                }

            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }

        } else {

            AlertView.showError(R.string.error_internet_ok, context);
        }

        // Every failure path ends here with onPostRequest(null, 0). For example, a response with
        // code 1 but no "affected_rows" throws while reading it and reaches this call with no
        // alert or toast.
        onPostRequest(null, 0);
        return null;
    }

    abstract public void onPostRequest(JSONObject data, int affectedRows);
}
