/*
 * Edits a booking inside a dialog fragment. onCreateView fills the pickers and fields from the
 * booking's JSON values, and the positive button runs save. save checks the people count, puts the
 * new date, hour, count and comment into a JSON object and posts it to /bookings/{id}. Only a
 * positive reply code copies those same keys into the booking and closes the dialog. Any other
 * reply shows its message and leaves the dialog open for another try.
 */
package com.evvador.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.bookings.Booking;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.tools.DateFormatter;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * Edits a booking: its date and hour, the number of people and the comment. The changes are
 * posted to the back office and, once accepted, copied into the booking itself.
 */
public class CreateBookingDialog extends MyDialogFragment {

    public static final String TAG = "CreateBookingDialog";

    /**
     * Shared with the caller: on success, save writes the new values straight into this object.
     */
    private final Booking booking;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private EditText people;
    private EditText comment;

    // Used by the system when the fragment is recreated; without a booking the dialog closes.
    public CreateBookingDialog() {
        this.booking = null;
    }

    public CreateBookingDialog(Booking booking) {
        this.booking = booking;
        Bundle args = new Bundle();
        // Arguments survive recreation but the booking does not, so the no-argument constructor
        // leaves it null.
        args.putInt("layout", R.layout.dialog_edit_booking);
        args.putInt("positive", R.string.valid);
        args.putInt("negative", R.string.back);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lookups below read mainView, so this super call comes first.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (this.booking == null) {
            dismiss();
            return null;
        }

        setTitle("#" + booking.getReference());

        datePicker = mainView.findViewById(R.id.datePicker);
        timePicker = mainView.findViewById(R.id.timePicker);
        people = mainView.findViewById(R.id.people);
        comment = mainView.findViewById(R.id.comment);
        timePicker.setIs24HourView(true);

        // If the stored date or hour is missing or unreadable, the error is logged and the pickers
        // start on the current date and time.
        Calendar execution = Calendar.getInstance();
        try {
            execution.setTime(DateFormatter.parse(DateFormatter.DATETIME, booking.getString("date_execution") + " " + booking.getString("hour_execution")));
        } catch (JSONException | ParseException e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        // Calendar months count from 0, as DatePicker expects, so March passes through as 2 with
        // no shift.
        datePicker.updateDate(execution.get(Calendar.YEAR), execution.get(Calendar.MONTH), execution.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(execution.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(execution.get(Calendar.MINUTE));
        people.setText(String.valueOf(booking.getN_people()));
        comment.setText(booking.optString("comment"));

        setNeutralVisibility(View.GONE);
        setNegativeListener(v -> dismiss());
        setPositiveListener(v -> save());

        return view;
    }

    private void save() {
        int nPeople;
        try {
            // The text is trimmed and parsed; an empty or non-numeric count such as "4a" marks the
            // field and keeps the dialog open.
            nPeople = Integer.parseInt(people.getText().toString().trim());
        } catch (NumberFormatException e) {
            people.setError(getString(R.string.error_entry));
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // Seconds are zeroed, and only the date and hour patterns are sent.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute(), 0);

        JSONObject params = new JSONObject();
        long id;
        try {
            id = booking.getId();
            params.put("date_execution", new SimpleDateFormat(Tools.DATE_PATTERN, Locale.getDefault()).format(calendar.getTime()));
            params.put("hour_execution", new SimpleDateFormat(Tools.HOUR_PATTERN, Locale.getDefault()).format(calendar.getTime()));
            params.put("n_people", nPeople);
            params.put("comment", comment.getText().toString());
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return;
        }

        new ApiFulleAppsAsyncTask(requireContext()) {
            @Override
            public void onSuccess(JSONObject result) {
                // The reply can arrive after the dialog is gone; without a context, getString and
                // Toast cannot run, so the reply is dropped.
                if (getContext() == null)
                    return;
                // optInt gives 0 for a missing code, so only a code above zero counts as accepted.
                if (result.optInt("code") > 0) {
                    // The list shows the booking object, so it takes the new values at once.
                    try {
                        Iterator<String> keys = params.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            booking.put(key, params.get(key));
                        }
                    } catch (JSONException e) {
                        Debug.e(TAG, "JSONException " + e.getMessage());
                    }
                    dismiss();
                } else {
                    // Shows the server's message when there is one, otherwise a generic retry
                    // text; the booking is left untouched.
                    Toast.makeText(getContext().getApplicationContext(), result.optString("message", getString(R.string.error_retry)), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError() {
                // Network failure: nothing is written to the booking and the dialog stays open.
                if (getContext() != null)
                    Toast.makeText(getContext().getApplicationContext(), R.string.error_synchronize, Toast.LENGTH_LONG).show();
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/bookings/" + id, params),
                new ProgressDialog(requireContext(), getString(R.string.is_handling)));
    }
}
