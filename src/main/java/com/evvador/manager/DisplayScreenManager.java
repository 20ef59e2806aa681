/*
 * Keeps one Presentation and its WebView in static fields shared by every call. home rereads the
 * saved file through init each time, then creates, reuses or replaces the presentation and loads
 * the HTML into it. dismiss clears both fields. A presentation is reused only while it has the
 * same owner activity and the same first presentation display.
 */
package com.evvador.manager;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.evvador.http.Synchronization;
import com.evvador.utility.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen set for this device in the back office (the HTML the synchronization saves in
 * screens_html.json), shown on the customer display when the device has one.
 */
public class DisplayScreenManager {

    public static final String TAG = "DisplayScreenManager";

    private static String homeHtml;
    private static Presentation presentation;
    private static WebView webView;

    /**
     * Reads the saved home screen; an absent or unreadable file gives none.
     */
    public static void init(Context context) {
        // homeHtml is reset first, so a missing file or a read or parse failure leaves it empty
        // and home then closes the screen.
        homeHtml = "";
        // The file sits in the app's external files directory, named by the synchronization
        // constant plus '.json'.
        File file = new File(context.getExternalFilesDir(null), Synchronization.FILE_SYNC_SCREENS_HTML + ".json");
        if (!file.exists())
            return;
        try {
            StringBuilder text = new StringBuilder();
            // try-with-resources closes the reader even when a read fails; lines are joined back
            // with newlines before JSON parsing.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null)
                    text.append(line).append('\n');
            }
            JSONObject json = new JSONObject(text.toString());
            // A file without home_screen_html gives an empty string, which home treats as no home
            // screen.
            homeHtml = json.optString("home_screen_html", "");
        } catch (IOException | JSONException e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Shows the home screen on the first presentation display; without home screen or display,
     * whatever was shown is closed.
     */
    public static void home(Context context) {
        init(context);
        // A Presentation is given an owner activity here, so a context that is not an activity
        // closes what was shown, as an empty home screen does.
        if (!(context instanceof Activity) || homeHtml.isEmpty()) {
            dismiss();
            return;
        }
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Only displays in the presentation category count; without a DisplayManager the list is
        // empty and the screen is closed.
        Display[] displays = displayManager != null ? displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION) : new Display[0];
        if (displays.length == 0) {
            dismiss();
            return;
        }
        // A presentation owned by another activity or on another display is closed, so the block
        // below builds one for this activity and displays[0].
        if (presentation != null && (presentation.getOwnerActivity() != context || presentation.getDisplay() != displays[0]))
            dismiss();
        try {
            if (presentation == null) {
                presentation = new Presentation(context, displays[0]);
                presentation.setOwnerActivity((Activity) context);
                webView = new WebView(presentation.getContext());
                presentation.setContentView(webView);
            }
            // The HTML is reloaded on every call, even into a reused WebView, so a changed home
            // screen shows up.
            webView.loadDataWithBaseURL(null, homeHtml, "text/html", "UTF-8", null);
            // show runs only when the presentation is not already showing, so repeated calls just
            // refresh the content.
            if (!presentation.isShowing())
                presentation.show();
        } catch (WindowManager.InvalidDisplayException e) {
            Debug.e(TAG, "InvalidDisplayException " + e.getMessage());
            // When the display rejects the window, both fields are cleared so the next call starts
            // from scratch.
            presentation = null;
            webView = null;
        }
    }

    private static void dismiss() {
        if (presentation != null && presentation.isShowing())
            presentation.dismiss();
        // The fields are cleared even when nothing was showing, so the next home builds a new
        // presentation.
        presentation = null;
        webView = null;
    }
}
