/*
 * Stand-in for IScannerHwTester of the paxmodule device library (PAX terminals; no registry serves
 * it): one read of the built-in barcode scanner, reported to onRead on a background thread. Off a
 * PAX device there is no scanner, so the read reports an empty code.
 */
package com.paxmodule;

import android.app.Activity;

public abstract class IScannerHwTester {

    private final Activity activity;

    public IScannerHwTester(Activity activity) {
        this.activity = activity;
    }

    public abstract void onRead(String data);

    public void start() {
        new Thread(() -> onRead(""), "IScannerHwTester").start();
    }
}
