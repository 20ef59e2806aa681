package com.evvador.dialogs;

import android.content.Context;

/**
 * Read-only list of the level history of order id: the booking history list, read from /orders/level/{id}.
 */
public class HistoryOrderDialog extends HistoryBookingDialog {

    public HistoryOrderDialog(Context activity, long id) {
        super(activity, id, "/orders/level/");
    }
}
