package com.evvador.tools.nfc;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvador.R;
import com.evvador.utility.Debug;

/**
 * Waits for a card on the device's own NFC reader while it is shown. NfcManager's foreground
 * dispatch brings the tag to an NfcBroadcastReceiver, which hands its UID to onSuccess. No card
 * within TIMEOUT_SECONDS, no usable reader, or the cancel button gives onTimeout.
 */
public class NfcFragment extends Fragment {
    private static final String TAG = "NfcFragment";

    /** How long a card is waited for. */
    public static final int TIMEOUT_SECONDS = 30;

    public interface ResponseToMainDialog {
        void onSuccess(String response);

        void onTimeout();
    }

    private final Activity activity;
    private final ResponseToMainDialog response;

    // Both are set while the fragment listens, and null otherwise.
    private NfcManager nfcManager;
    private Thread timeoutThread;

    // Used by the system when the fragment is recreated; the dialog holding it then closes.
    public NfcFragment() {
        this.activity = null;
        this.response = null;
    }

    public NfcFragment(Activity activity, ResponseToMainDialog response) {
        this.activity = activity;
        this.response = response;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nfc_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.d(TAG, "onResume() is called");

        // Foreground dispatch may only be turned on while the activity is resumed.
        nfcManager = new NfcManager(activity);
        if (!nfcManager.WriteNFCModeOn(this)) {
            closeThreadAndStopManager();
            response.onTimeout();
            return;
        }

        timeoutThread = new Thread(() -> {
            try {
                Thread.sleep(TIMEOUT_SECONDS * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            final Thread self = Thread.currentThread();
            activity.runOnUiThread(() -> {
                // A card read or a cancel may have come first and stopped this thread.
                if (timeoutThread == self) {
                    Debug.d(TAG, "timeout");
                    closeThreadAndStopManager();
                    response.onTimeout();
                }
            });
        }, "NfcFragment-timeout");
        timeoutThread.start();
    }

    @Override
    public void onPause() {
        // Foreground dispatch must be turned off before the activity stops being resumed.
        closeThreadAndStopManager();
        super.onPause();
    }

    /**
     * Called on the UI thread by NfcBroadcastReceiver with the UID of the card read.
     */
    void onTagRead(String uid) {
        Debug.d(TAG, "onTagRead() is called / uid = " + uid);

        if (nfcManager == null) {
            return;
        }
        closeThreadAndStopManager();
        response.onSuccess(uid);
    }

    public void onCancelButton(View view) {
        Debug.d(TAG, "onCancelButton() is called");

        closeThreadAndStopManager();
        response.onTimeout();
    }

    /**
     * Stops the timeout thread and turns foreground dispatch off. Calling it again does nothing.
     */
    public void closeThreadAndStopManager() {
        Debug.d(TAG, "closeThreadAndStopManager() is called");

        if (timeoutThread != null) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }
        if (nfcManager != null) {
            nfcManager.WriteNFCModeOff();
            nfcManager = null;
        }
    }
}
