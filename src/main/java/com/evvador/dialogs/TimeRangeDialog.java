package com.evvador.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.evvador.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date-range twin of HourRangeDialog: picks a first and a last day and hands them to onValid,
 * from at 00:00:00 and to at 23:59:59. Both pickers start on today.
 */
public abstract class TimeRangeDialog extends MyDialog {
    public static final String TAG = "TimeRangeDialog";

    private final DatePicker fromPicker;
    private final DatePicker toPicker;

    protected TimeRangeDialog(Context ctx) {
        super(ctx, View.inflate(ctx, R.layout.dialog_time_range, null),
                R.string.valid, R.string.back, 0, Gravity.CENTER);

        setTitle(R.string.date);

        fromPicker = getView().findViewById(R.id.datePickerFrom);
        toPicker = getView().findViewById(R.id.datePickerTo);

        setNegativeListener(v -> dismiss());

        setPositiveListener(v -> {
            Date from = getDate(fromPicker, 0, 0, 0);
            Date to = getDate(toPicker, 23, 59, 59);
            // A range that ends before it starts is refused and the dialog stays open.
            if (to.before(from)) {
                Toast.makeText(ctx.getApplicationContext(), R.string.error_entry, Toast.LENGTH_SHORT).show();
                return;
            }
            dismiss();
            onValid(from, to);
        });
    }

    private static Date getDate(DatePicker picker, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public abstract void onValid(Date from, Date to);
}
