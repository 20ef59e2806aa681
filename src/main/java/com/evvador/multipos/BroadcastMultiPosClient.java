/*
 * Turns each broadcast from the client side of the multi-till link into one call on the listener.
 * The call is chosen by the string extra EXTRA_TYPE and its arguments come from that type's other
 * extras. The receiver keeps no state besides the listener, so a screen can register and
 * unregister it with its own lifecycle. An intent with no type, or with a type not listed here, is
 * dropped without a call.
 */
package com.evvador.multipos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvador.activities.BroadcastMultiPosClientInterface;
import com.evvador.utility.Debug;

/**
 * Receives the events MultiPosClientService broadcasts (action ACTION, extra EXTRA_TYPE plus the
 * fields of that type) and hands them to the listener on the main thread.
 */
public class BroadcastMultiPosClient extends BroadcastReceiver {
    private static final String TAG = "BroadcastMultiPosClient";

    /**
     * The sender builds its intents with this action and limits them to this app's package, so
     * registering for this action is enough to get them.
     */
    public static final String ACTION = "com.service.MultiPosClientService";

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_HANDLING = "handling";
    public static final String EXTRA_ID_NOTE = "id_note";
    public static final String EXTRA_LOCKED = "locked";
    public static final String EXTRA_SERVER_NAME = "server_name";
    public static final String EXTRA_SERVER_ID = "server_id";

    /**
     * Values of EXTRA_TYPE; each one selects exactly one listener method in onReceive.
     */
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_ERROR = "error";
    public static final String TYPE_HANDLING = "handling";
    public static final String TYPE_LOCK = "lock";
    public static final String TYPE_REGISTERED = "registered";
    public static final String TYPE_NOTIFY_NOTES = "notify_notes";
    public static final String TYPE_SYNC = "sync";
    public static final String TYPE_PRINTERS = "printers";
    public static final String TYPE_SETTINGS = "settings";

    private final BroadcastMultiPosClientInterface listener;

    public BroadcastMultiPosClient(Context ctx, BroadcastMultiPosClientInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        Debug.d(TAG, "onReceive " + type);
        // An intent with this action but no type has nothing to dispatch, and switching on a null
        // String would throw a NullPointerException.
        if (type == null)
            return;
        switch (type) {
            case TYPE_MESSAGE:
                listener.onMultiposClientMessage(intent.getStringExtra(EXTRA_MESSAGE));
                break;
            case TYPE_ERROR:
                // Missing extras fall back to -1 for the code and null for the message.
                listener.onMultiposClientError(intent.getIntExtra(EXTRA_CODE, -1), intent.getStringExtra(EXTRA_MESSAGE));
                break;
            case TYPE_HANDLING:
                listener.onMultiposHandling(intent.getBooleanExtra(EXTRA_HANDLING, false));
                break;
            case TYPE_LOCK:
                // The default note id -99 is the same value the server side passes to mean "no
                // note open".
                listener.onMultiposClientLockNote(intent.getLongExtra(EXTRA_ID_NOTE, -99L), intent.getBooleanExtra(EXTRA_LOCKED, false));
                break;
            case TYPE_REGISTERED:
                // A missing server id gives 0, which is also what the server sends when it has no
                // point of sale.
                listener.onMultiposClientRegistered(intent.getStringExtra(EXTRA_SERVER_NAME), intent.getLongExtra(EXTRA_SERVER_ID, 0L));
                break;
            case TYPE_NOTIFY_NOTES:
                listener.onMultiposClientNotifyNotes();
                break;
            case TYPE_SYNC:
                listener.onMultiposClientSync();
                break;
            case TYPE_PRINTERS:
                listener.onMultiposClientPrintersSync();
                break;
            case TYPE_SETTINGS:
                listener.onMultiposClientSettingsSync();
                break;
        }
    }
}
