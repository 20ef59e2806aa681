package com.evvador.tools.nfc;

/**
 * The result of an NFC read: the card's UID, or a failure.
 */
public interface NfcCallback {

    void onSuccess(String uid);

    void onFailed();
}
