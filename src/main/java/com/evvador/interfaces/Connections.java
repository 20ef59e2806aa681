package com.evvador.interfaces;

/**
 * Result of a connection attempt to a device.
 */
public interface Connections {
    void onSuccessConnection();

    void onErrorConnection();
}
