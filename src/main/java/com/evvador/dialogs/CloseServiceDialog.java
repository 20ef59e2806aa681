package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;

import com.evvador.R;
import com.evvador.datas.Service;

/**
 * Asks how the service ends: closing only this service, or closing the day (end of day, with its
 * daily report). The choice goes to onCloseService, which asks for the final confirmation.
 */
public abstract class CloseServiceDialog extends MyAlertDialog {
    public static final String TAG = "CloseServiceDialog";

    public CloseServiceDialog(Activity context, Service service) {
        super(service.getLabel(context), context.getString(R.string.close_service_choice), context, null, false);

        setPositiveButton(R.string.close_service_only, null);
        setNeutralButton(R.string.close_service_end_of_day, null);
        setNegativeButton(R.string.back, null);
        setNeutralVisibility(View.VISIBLE);
        setNegativeVisibility(View.VISIBLE);
        setButtonsVertical();

        setPositiveListener(v -> {
            dismiss();
            onCloseService(service, false);
        });
        setNeutralListener(v -> {
            dismiss();
            onCloseService(service, true);
        });
    }

    public abstract void onCloseService(Service service, boolean endOfDay);
}
