package com.evvador.interfaces;

/**
 * A screen that can reload its bookings when a booking notification arrives.
 */
public interface BookingHandlerInterface {
    void onNewNotification();
}
