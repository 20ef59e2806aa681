package com.evvador.activities;

/**
 * Screens that act on the volume keys; MyAppCompatActivity passes the key code.
 */
public interface VolumeHandlerInterface {
    void _handleVolume(int keyCode);
}
