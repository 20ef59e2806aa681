/*
 * Lets the user pick a start and an end time from one hour slot list and hands the choice to the
 * subclass through onValid. The positive button stores both slot values in fromHour and toHour
 * before calling onValid, so getFromHour and getToHour reflect the choice from that callback on;
 * before the first press they are empty strings.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.utility.Values;

import java.util.ArrayList;

public abstract class HourRangeDialog extends MyDialog {
    public static final String TAG = "HourRangeDialog";

    private final Spinner hourFromSpinner;
    private final Spinner hourToSpinner;

    private String fromHour, toHour;

    protected HourRangeDialog(Context ctx) {
        super(ctx, View.inflate(ctx, R.layout.dialog_hour_range, null),
                R.string.valid, R.string.back, R.string.valid,
                Gravity.CENTER);

        setTitle(R.string.hour);
        fromHour = "";
        toHour = "";

        hourFromSpinner = getView().findViewById(R.id.hourFromSpinner);
        hourToSpinner = getView().findViewById(R.id.hourToSpinner);

        // Both spinners share this list, so a spinner position is also an index into it.
        ArrayList<Values.HourSlot> hourSlot = Values.INSTANCE.getHourSlot30();

        ArrayAdapter<Values.HourSlot> hourFromAdapter = new ArrayAdapter<Values.HourSlot>(ctx, android.R.layout.simple_spinner_item, hourSlot);
        hourFromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hourFromSpinner.setAdapter(hourFromAdapter);

        ArrayAdapter<Values.HourSlot> hourToAdapter = new ArrayAdapter<Values.HourSlot>(ctx, android.R.layout.simple_spinner_item, hourSlot);
        hourToAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hourToSpinner.setAdapter(hourToAdapter);

        setNegativeListener(v -> dismiss());

        setPositiveListener(v -> {
            // Position 0 on either spinner clears both hours, so the pair is either both set or
            // both empty.
            if(hourFromSpinner.getSelectedItemPosition() > 0 && hourToSpinner.getSelectedItemPosition() > 0) {
                fromHour = hourSlot.get(hourFromSpinner.getSelectedItemPosition()).getValue();
                toHour = hourSlot.get(hourToSpinner.getSelectedItemPosition()).getValue();
            } else {
                fromHour = "";
                toHour = "";
            }
            onValid();
        });
    }

    public abstract void onValid();

    public String getFromHour() {
        return fromHour;
    }

    public String getToHour() {
        return toHour;
    }
}
