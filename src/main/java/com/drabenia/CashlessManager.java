/*
 * Recognises a card reference as a MIFARE one after removing spaces and uppercasing it.
 */
package com.drabenia;

import com.evvador.utility.Debug;

public class CashlessManager {

    protected static String TAG = "CashlessManager";
    /**
     * True only for 14 characters starting with "04", so "04 a1 b2 c3 d4 e5 f6" becomes
     * "04A1B2C3D4E5F6" and passes; a null reference throws.
     */
    public static boolean isMifare(String reference) {
        Debug.d(TAG, "isMifareUltralight is called = " + reference);
        String formattedReference = formatMifareReference(reference);
        if (formattedReference.length() == 14)
            return formattedReference.startsWith("04");
        else
            return false;
    }

    private static String formatMifareReference(String reference) {
        return reference.replace(" ", "").toUpperCase();
    }
}
