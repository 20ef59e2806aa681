/*
 * Builds the day report in one background call. Pending tickets are sent first, then three
 * statistics requests for the single service date go over the same connection, and the three
 * replies are printed together. The ProgressDialog comes from the caller and may already be
 * showing: it is retitled, shown if needed and dismissed at the end. Any failure, whether a
 * refused reply or a throwable, ends in onPostExecute(null), which shows a toast only for a manual
 * run.
 */
package com.evvador.asynctask;

import android.app.Activity;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._TicketSync;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * End of day: sends the pending tickets, then fetches the day's sales, payments and taxes of this
 * point of sale and prints them as the day report (Z).
 */
public class EndDayTask {

    public static final String TAG = "EndDayTask";

    private final Activity activity;
    private final ProgressDialog progressDialog;
    private final String date;
    private final boolean manual;

    /**
     * @param date   the service date, yyyy-MM-dd
     * @param manual true when asked from the menu: failures are then shown to the user
     */
    public EndDayTask(Activity activity, ProgressDialog progressDialog, String date, boolean manual) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.date = date;
        this.manual = manual;
    }

    public void execute() {
        Debug.d(TAG, "execute() is called / date = " + date + " / manual = " + manual);
        // The dialog is optional; with null, no progress is shown.
        if (progressDialog != null) {
            progressDialog.setTitle(activity.getString(R.string.http_end_of_day));
            if (!progressDialog.isShowing())
                progressDialog.show();
        }
        Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            onPostExecute(null);
            return Unit.INSTANCE;
        });
    }

    private JSONObject[] doInBackground() {
        MyHttpConnection connection = new MyHttpConnection(activity);
        // Ticket sending comes before the statistics requests, so tickets it manages to send can
        // be part of the report. Its outcome is not checked, so a failed send does not stop the
        // report.
        _TicketSync.send(activity, connection, null);

        JSONObject params = new JSONObject();
        try {
            // Using the same date for both bounds limits the report to one day.
            params.put("from_date", date);
            params.put("to_date", date);
            // Without a known point of sale, the filter is left out of the parameters.
            if (MyApplication.getPointOfSaleInfos() != null)
                params.put("id_point_of_sale", String.valueOf(MyApplication.getPointOfSaleInfos().getId()));
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return null;
        }

        ApiFulleApps api = new ApiFulleApps(activity);
        JSONObject general = connection.apiFulleApps(activity, api.getStatisticGeneral(params));
        JSONObject payments = connection.apiFulleApps(activity, api.getStatisticPayments(params));
        JSONObject taxes = connection.apiFulleApps(activity, "GET", "/taxes/statistics", params);
        // One refused or missing reply discards all three, so a partial report is never printed.
        if (!accepted(general) || !accepted(payments) || !accepted(taxes))
            return null;
        return new JSONObject[]{general, payments, taxes};
    }

    /**
     * A reply without "code" counts as accepted; only a null reply or an explicit code below 1 is
     * rejected.
     */
    private static boolean accepted(JSONObject reply) {
        return reply != null && reply.optInt("code", 1) >= 1;
    }

    private Unit onPostExecute(JSONObject[] report) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (report == null) {
            Debug.e(TAG, "day report not available");
            if (manual)
                Toast.makeText(activity.getApplicationContext(), R.string.http_end_of_day_error, Toast.LENGTH_LONG).show();
            return Unit.INSTANCE;
        }
        // The array order (general, payments, taxes) matches the order in which statistic takes
        // its arguments.
        MyApplication.getInstance().getPrintService().statistic(report[0], report[1], report[2]);
        return Unit.INSTANCE;
    }
}
