/*
 * Stand-in for NFCFragment of the paxmodule device library (PAX terminals; no registry serves it),
 * which reads a contactless card's UID with the PAX reader. This one uses Android's NFC reader mode
 * while it is shown: the first tag gives its UID in upper-case hex to onRead; no NFC adapter, or
 * the cancel button, gives onFailed.
 */
package com.paxmodule.dialog.fragment.global;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.paxmodule.dialog.interfaces.responses.ResponseToMainDialogGlobal;

public class NFCFragment extends Fragment {

    private static final int FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    private final Context context;
    private final ResponseToMainDialogGlobal response;
    private boolean listening = false;

    public NFCFragment(Context context, ResponseToMainDialogGlobal response) {
        this.context = context;
        this.response = response;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setPadding(24, 24, 24, 24);
        text.setText("NFC");
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || !adapter.isEnabled()) {
            response.onFailed();
            return;
        }
        listening = true;
        adapter.enableReaderMode(activity, this::onTag, FLAGS, null);
    }

    @Override
    public void onPause() {
        onStopNfcListen();
        super.onPause();
    }

    private void onTag(Tag tag) {
        StringBuilder uid = new StringBuilder();
        for (byte b : tag.getId())
            uid.append(String.format("%02X", b));
        Activity activity = getActivity();
        onStopNfcListen();
        if (activity != null)
            activity.runOnUiThread(() -> response.onRead(uid.toString()));
    }

    public void onCancelButton(View view) {
        onStopNfcListen();
        response.onFailed();
    }

    public void onStopNfcListen() {
        if (!listening)
            return;
        listening = false;
        Activity activity = getActivity();
        NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null)
            adapter.disableReaderMode(activity);
    }
}
