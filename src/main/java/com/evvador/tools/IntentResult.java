package com.evvador.tools;

/**
 * The outcome of a camera barcode scan: the code read, or null contents when the scan was
 * cancelled.
 */
public final class IntentResult {

    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
