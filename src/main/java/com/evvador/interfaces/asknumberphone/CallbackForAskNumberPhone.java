/*
 * Callbacks reporting the phone-number dialog's outcome: a chosen client, a cancel, or a transfer,
 * update, block or unblock of clients.
 */
package com.evvador.interfaces.asknumberphone;

import com.evvador.datas.clients.Client;

/**
 * Outcome of the client phone-number dialog.
 */
public interface CallbackForAskNumberPhone {
    void onGetClient(Client client);

    void onCancel();

    void onTransfer(Client transmitter, Client recipient);

    void onUpdate(Client client);

    void onBlock(Client client);

    void onDeblock(Client client);
}
