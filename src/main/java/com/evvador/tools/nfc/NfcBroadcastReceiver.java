package com.evvador.tools.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.evvador.utility.Debug;

/**
 * Receives the tag broadcast that NfcManager's foreground dispatch sends (action
 * "com.evvador.tools.nfc") and hands the tag UID to the fragment, as upper-case hex without
 * spaces, e.g. "04A1B2C3D4E5F6".
 */
public class NfcBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "NfcBroadcastReceiver";

    private final NfcFragment fragment;

    public NfcBroadcastReceiver(NfcFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        Debug.d(TAG, "onReceive() is called / action = " + intent.getAction());

        // A broadcast without a tag id is not a card read.
        if (id == null) {
            return;
        }

        StringBuilder uid = new StringBuilder();
        for (byte b : id) {
            uid.append(String.format("%02X", b));
        }
        fragment.onTagRead(uid.toString());
    }
}
