package com.evvador.manager;

import android.view.KeyEvent;

/**
 * Collects the characters a keyboard-wedge scanner (or badge reader) types; a TAB or ENTER key
 * ends the code.
 */
public class ScannerManager {

    public static final int H_TAB = KeyEvent.KEYCODE_TAB;
    public static final int ENTER = KeyEvent.KEYCODE_ENTER;

    private final StringBuilder sequence = new StringBuilder();

    public StringBuilder getSequence() {
        return sequence;
    }

    public void reset() {
        sequence.setLength(0);
    }
}
