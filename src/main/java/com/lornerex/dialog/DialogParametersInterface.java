package com.lornerex.dialog;

/**
 * What the till hears from the CCV settings dialog.
 */
public interface DialogParametersInterface {

    /**
     * The settings as one JSON string, "" after a reset.
     */
    void onValid(String json);

    /**
     * Tickets of an administration request: merchant, customer and end of day.
     */
    void toPrint(String merchantTicket, String customerTicket, String endOfDayTicket);
}
