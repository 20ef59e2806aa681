package com.evvador.utility;

/**
 * Row events of the booking list.
 */
public interface ClickBookingAdapterListener {
    void onRowClicked(int position);

    void onRowLongClicked(int position);

    /**
     * A booking's level was changed from the list.
     */
    void onLevelChange();
}
