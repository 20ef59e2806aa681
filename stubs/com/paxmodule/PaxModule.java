/*
 * Stand-in for PaxModule of the paxmodule device library (PAX terminals; no registry serves it):
 * the link to the terminal's system services, reopened after the payment app hands back control.
 * Off a PAX device there is no system service to bind, so connect() has nothing to open.
 */
package com.paxmodule;

import android.app.Activity;

public class PaxModule {

    private final Activity activity;

    public PaxModule(Activity activity) {
        this.activity = activity;
    }

    public void connect() {
        // No PAX system services off the terminal.
    }
}
