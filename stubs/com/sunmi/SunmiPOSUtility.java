/*
 * Stand-in for SunmiPOSUtility of the Sunmi device library (no registry serves it), which binds
 * the Sunmi terminal's payment and device services. Off a Sunmi device there is no service to
 * bind; it keeps the application context between connect() and disconnect().
 */
package com.sunmi;

import android.content.Context;

public class SunmiPOSUtility {

    private static SunmiPOSUtility instance;

    private Context context;

    private SunmiPOSUtility() {
    }

    public static synchronized SunmiPOSUtility getInstance() {
        if (instance == null)
            instance = new SunmiPOSUtility();
        return instance;
    }

    public void connect(Context context) {
        this.context = context.getApplicationContext();
    }

    public void disconnect() {
        context = null;
    }
}
