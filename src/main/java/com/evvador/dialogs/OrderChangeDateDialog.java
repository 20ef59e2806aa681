/*
 * Lets the user pick a new date and hour for an order and posts them to the back office from a
 * centred dialog. The constructor seeds a date picker and a 24-hour time picker from the order's
 * execution calendar. The positive button calls send, which builds a Calendar from both pickers,
 * formats it into two JSON fields and posts them to /orders/date/{id} while a ProgressDialog
 * shows. On success only onValid runs; this class never dismisses the dialog after a post.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.Order;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Moves the execution date and hour of an order, for orders that can no longer be edited in full.
 * The pickers start on the current execution date, or now when the order has none. onValid runs
 * once the back office accepted the change.
 */
public abstract class OrderChangeDateDialog extends MyDialog {
    public static final String TAG = "OrderChangeDateDialog";

    private final Activity activity;
    private final Order order;
    private final DatePicker datePicker;
    private final TimePicker timePicker;

    protected OrderChangeDateDialog(Activity activity, Order order) {
        // Gravity.CENTER replaces MyDialog's default of TOP. A neutral id of 0 keeps the neutral
        // label, and that button stays hidden.
        super(activity, View.inflate(activity, R.layout.dialog_order_change_date, null), R.string.valid, R.string.back, 0, Gravity.CENTER);
        this.activity = activity;
        this.order = order;

        setTitle(R.string.order_change_date);
        setSubTitle(order.getPrefixedReference());

        datePicker = getView().findViewById(R.id.datePicker);
        timePicker = getView().findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        Calendar execution = order.getDateCalendarExecution();
        // Without an execution date, the pickers open on the current date and time.
        if (execution == null)
            execution = Calendar.getInstance();
        // Calendar.MONTH and DatePicker both count months from zero, so the value passes through
        // unchanged.
        datePicker.updateDate(execution.get(Calendar.YEAR), execution.get(Calendar.MONTH), execution.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(execution.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(execution.get(Calendar.MINUTE));

        setNegativeListener(v -> dismiss());
        setPositiveListener(v -> send());
    }

    private void send() {
        Calendar calendar = Calendar.getInstance();
        // Seconds are set to 0; the milliseconds left by getInstance never reach the request,
        // which carries only the formatted date and hour strings.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute(), 0);

        JSONObject params = new JSONObject();
        long id;
        try {
            // id is read after the try, where the return in the catch guarantees it was assigned.
            id = order.getId();
            // Both strings are formatted from the same Calendar, so the date and the hour always
            // describe one moment.
            params.put("date_execution", new SimpleDateFormat(Tools.DATE_PATTERN, Locale.getDefault()).format(calendar.getTime()));
            params.put("hour_execution", new SimpleDateFormat(Tools.HOUR_PATTERN, Locale.getDefault()).format(calendar.getTime()));
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return;
        }

        new ApiFulleAppsAsyncTask(activity) {
            @Override
            public void onSuccess(JSONObject result) {
                // A code above zero means the order now carries the new date.
                if (result.optInt("code") > 0) {
                    onValid();
                } else {
                    // The server's message is shown when present, else the generic retry text; the
                    // dialog stays open so the user can try again.
                    Toast.makeText(activity.getApplicationContext(), result.optString("message", activity.getString(R.string.error_retry)), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError() {
                // A failed request only raises a toast; the dialog and its pickers remain as they
                // were.
                Toast.makeText(activity.getApplicationContext(), R.string.error_synchronize, Toast.LENGTH_LONG).show();
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/orders/date/" + id, params),
                new ProgressDialog(activity, activity.getString(R.string.is_handling)));
    }

    /**
     * Runs only on the success path; dismissing the dialog and refreshing the order is up to the
     * subclass.
     */
    public abstract void onValid();
}
