package com.evvador.activities;

/**
 * Screens that log the operator out after the AUTOMATIC_LOGOUT delay (MyAppCompatActivity.onStart).
 */
public interface AutomaticLogOutInterface {
    void _logIn();
}
