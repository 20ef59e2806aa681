/*
 * Stand-in for ResponseToMainDialogGlobal of the paxmodule device library (PAX terminals; no
 * registry serves it): what an NFC read gives back.
 */
package com.paxmodule.dialog.interfaces.responses;

public interface ResponseToMainDialogGlobal {

    void onRead(String response);

    void onFailed();
}
