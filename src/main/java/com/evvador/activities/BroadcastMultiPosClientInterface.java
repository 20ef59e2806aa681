package com.evvador.activities;

import android.app.Activity;

/**
 * Events of the multi-till client service, delivered on the main thread by
 * BroadcastMultiPosClient.
 */
public interface BroadcastMultiPosClientInterface {

    /** A text the server till sent, e.g. why it could not handle a request. */
    void onMultiposClientMessage(String message);

    /**
     * The link failed: -1 the server till cannot be reached, -2 the connection was lost, -7 the
     * two tills do not run the same version.
     */
    void onMultiposClientError(int code, String message);

    /** True while the client connects to the server till. */
    void onMultiposHandling(boolean handling);

    void onMultiposClientLockNote(long idNote, boolean locked);

    void onMultiposClientRegistered(String serverName, long serverId);

    void onMultiposClientNotifyNotes();

    void onMultiposClientSync();

    void onMultiposClientPrintersSync();

    void onMultiposClientSettingsSync();

    Activity getServerContext();
}
