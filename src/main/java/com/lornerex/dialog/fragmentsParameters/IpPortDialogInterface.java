/*
 * Holds the ip and port as plain strings that outlive the page's views. setIp and setPort seed
 * them, onViewCreated copies them into the two fields, and a Watcher on each field writes every
 * edit back, so getPreferences reads the latest text without touching the views. The three buttons
 * only forward to the DialogInterface that holds the page. A value set after the view exists
 * changes the string but not the text on screen.
 */
package com.lornerex.dialog.fragmentsParameters;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lornerex.R;
import com.lornerex.utility.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First page of the CCV settings: the terminal's ip and port, with reset, administration and save.
 * The values live in the page, so getPreferences() answers whether the page is shown or not.
 */
public class IpPortDialogInterface extends Fragment {

    private final Activity activity;
    private final DialogInterface dialogInterface;
    private String ip = "";
    private String port = "";

    // Used by the system when the fragment is recreated; the dialog holding it then closes.
    public IpPortDialogInterface() {
        this.activity = null;
        this.dialogInterface = null;
    }

    public IpPortDialogInterface(Activity activity, DialogInterface dialogInterface) {
        this.activity = activity;
        this.dialogInterface = dialogInterface;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ccv_fragment_ip_port, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText ipField = view.findViewById(R.id.ccv_ip);
        EditText portField = view.findViewById(R.id.ccv_port);
        // The fields are filled before the watchers are attached, so only later edits reach ip and
        // port through the setters.
        ipField.setText(ip);
        portField.setText(port);
        // Each change stores the field's whole current text, untrimmed; trimming waits for
        // getPreferences.
        ipField.addTextChangedListener(new Watcher(text -> ip = text));
        portField.addTextChangedListener(new Watcher(text -> port = text));

        view.findViewById(R.id.ccv_reset).setOnClickListener(v -> dialogInterface.reset());
        view.findViewById(R.id.ccv_administration).setOnClickListener(v -> dialogInterface.goToAdministrationFragment());
        view.findViewById(R.id.ccv_valid).setOnClickListener(v -> dialogInterface.valid());
    }

    public void setIp(String ip) {
        // A null becomes "", so trim() in getPreferences never meets null.
        this.ip = ip == null ? "" : ip;
    }

    public void setPort(String port) {
        this.port = port == null ? "" : port;
    }

    /**
     * ip and port, trimmed; empty when not filled in.
     */
    public JSONObject getPreferences() {
        JSONObject preferences = new JSONObject();
        try {
            preferences.put(PreferencesManager.KEY_IP, ip.trim());
            preferences.put(PreferencesManager.KEY_PORT, port.trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return preferences;
    }

    interface TextSetter {
        void set(String text);
    }

    /**
     * Adapts Android's three-callback TextWatcher to the single TextSetter call; only
     * afterTextChanged acts, once per change.
     */
    static class Watcher implements TextWatcher {
        private final TextSetter setter;

        Watcher(TextSetter setter) {
            this.setter = setter;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The Editable is turned into a String so the page keeps a copy of the text, not the
            // field's live buffer.
            setter.set(s.toString());
        }
    }
}
