/*
 * Shows a non-cancellable settings dialog whose one container swaps between two child fragments: a
 * connection page (ip and port) and an administration page (printer status and close-day flag).
 * The constructor reads the current values from the PreferencesManager and seeds both children
 * before the dialog is shown. The children call back through the DialogInterface methods to switch
 * pages, forward a print request, or finish. On finish, valid merges their preferences into one
 * JSON string for the callback, while reset reports an empty string. The container is only found
 * in onViewCreated, so page switching works only after the view exists.
 */
package com.lornerex.dialog;

import CCVCH.OPI.Message.PrinterStatus;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.lornerex.R;
import com.lornerex.dialog.fragmentsParameters.AdministrationsDialogInterface;
import com.lornerex.dialog.fragmentsParameters.DialogInterface;
import com.lornerex.dialog.fragmentsParameters.IpPortDialogInterface;
import com.lornerex.utility.PreferencesManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogParameters extends DialogFragment implements DialogInterface {

    private final String TAG = "DialogParameters";
    private final Activity ctx;
    /**
     * Stays empty if the manager throws before it is read, and is then passed to the connection
     * page as empty.
     */
    private String ip = "";
    private String port = "";
    private final IpPortDialogInterface ipPortDialogInterface;
    private final AdministrationsDialogInterface administrationsDialogInterface;
    /**
     * Null until onViewCreated; both goTo methods read its id, so they must not run before the
     * view is created.
     */
    private FrameLayout fragment;
    private final DialogParametersInterface callback;

    // Used by the system when the fragment is recreated; without a callback the dialog closes.
    public DialogParameters() {
        this.ctx = null;
        this.ipPortDialogInterface = null;
        this.administrationsDialogInterface = null;
        this.callback = null;
    }

    public DialogParameters(Activity ctx, PreferencesManager manager, DialogParametersInterface callback) {
        this.ctx = ctx;
        ipPortDialogInterface = new IpPortDialogInterface(ctx, this);
        administrationsDialogInterface = new AdministrationsDialogInterface(ctx, this);
        this.callback = callback;

        // These defaults survive only for values not read yet when an exception ends the try
        // block; for example, if getPort throws, ip keeps the read value while port stays "",
        // printerStatus null and the flag false.
        PrinterStatus printerStatus = null;
        boolean isClosedAutomatically = false;
        try {
            ip = manager.getIp();
            port = manager.getPort();
            printerStatus = manager.getPrinterStatus();
            isClosedAutomatically = manager.isCloseDayAutomatically();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try block even when reading failed, so the children always receive a
        // value, possibly a default.
        ipPortDialogInterface.setIp(ip);
        ipPortDialogInterface.setPort(port);
        administrationsDialogInterface.setPrinterStatus(printerStatus);
        administrationsDialogInterface.setIsCloseDayAutomatically(isClosedAutomatically);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style has to be in place before the dialog is built.
        this.setStyle(STYLE_NORMAL, R.style.CCVAlertDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Back and outside touches do not close it; only reset or valid dismiss it.
        this.setCancelable(false);
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return inflater.inflate(R.layout.ccv_dialog_parameters, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a window the size and position are left as the system chose.
        final Window window = getDialog().getWindow();
        if (window == null)
            return;

        final Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        WindowManager.LayoutParams params = window.getAttributes();

        // The width is a percentage of the screen width; with a 1080 px screen and a resource
        // value of 90 this gives 1080 * 0.9 = 972 px.
        int percent = getResources().getInteger(R.integer.width_dialog_percent);
        params.width = (int) (size.x * (((float) percent) / 100));
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Pinned to the top, 5 px down, with the activity behind dimmed by half.
        params.gravity = Gravity.TOP;
        params.dimAmount = 0.50f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.y = 5;

        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An instance made by the no-arg constructor has no callback to report to, so it closes
        // right away.
        if (this.callback == null) {
            dismiss();
            return;
        }

        fragment = view.findViewById(R.id.fragment_child);
        // The dialog always opens on the connection page.
        goToConfigurationFragment();
    }

    @Override
    public void reset() {
        this.dismiss();
        // The caller gets an empty string here rather than JSON, which tells a reset apart from a
        // validated result.
        callback.onValid("");
    }

    @Override
    public void goToAdministrationFragment() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // replace removes whichever page is shown; commit is asynchronous, so the swap happens on
        // a later frame.
        fragmentTransaction.replace(fragment.getId(), administrationsDialogInterface);
        fragmentTransaction.commit();
    }

    @Override
    public void goToConfigurationFragment() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(fragment.getId(), ipPortDialogInterface);
        fragmentTransaction.commit();
    }

    @Override
    public JSONObject getPreferences() {
        // Copies only the connection entries whose value is non-empty, and adds administration
        // entries only if at least one connection entry was kept; for example, ip set and port
        // empty gives {ip, admin keys}, while both empty gives {}. Administration values are
        // copied even when empty and overwrite an equal key.
        JSONObject jsonResult = new JSONObject();
        final JSONObject ipPortResult = ipPortDialogInterface.getPreferences();
        final JSONObject administrationResult = administrationsDialogInterface.getPreferences();

        Iterator<String> keys = ipPortResult.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // getString throws for a missing or null value; that key is skipped and the loop
                // goes on.
                String value = ipPortResult.getString(key);
                if (!value.isEmpty())
                    jsonResult.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonResult.length() > 0) {
            keys = administrationResult.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    jsonResult.put(key, administrationResult.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonResult;
    }

    @Override
    public void print(String title, String subTitle, String description) {
        callback.toPrint(title, subTitle, description);
    }

    @Override
    public void valid() {
        // Preferences are read before dismissing; the callback then gets the JSON text, which is
        // "{}" when no connection value was set.
        final JSONObject result = getPreferences();
        this.dismiss();
        callback.onValid(result.toString());
    }
}
