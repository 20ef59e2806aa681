package com.evvador.tools;

import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Reads the reply of the camera scanner opened by Tools.takePhoto.
 */
public final class BarCodeScannerIntent {

    private BarCodeScannerIntent() {
    }

    /**
     * Null when the request code is not the scanner's (IntentIntegrator.REQUEST_CODE, 49374).
     * A cancelled scan gives a result whose contents are null.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        com.google.zxing.integration.android.IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result == null) {
            return null;
        }
        return new IntentResult(result.getContents());
    }
}
