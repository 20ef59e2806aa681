/*
 * send() is the positive action. It trims both fields and stops at the first empty one with an
 * error on that field. Otherwise it posts the title and description as JSON through
 * ApiFulleAppsAsyncTask while a progress dialog is shown. The reply's code field decides the
 * outcome: above zero closes the dialog with a confirmation toast, and anything else shows the
 * server's message or a retry text.
 */
package com.evvador.dialogs.helpdesk;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a support request: a subject and a description, posted to the back office helpdesk. The
 * dialog stays open until the request is accepted, so nothing typed is lost on an error.
 */
public class AskSupportDialog extends MyDialog {
    public static final String TAG = "AskSupportDialog";

    private final EditText subject;
    private final EditText description;

    public AskSupportDialog(Context context) {
        super(context, View.inflate(context, R.layout.dialog_ask_support, null), R.string.send_support_request, R.string.back, 0);
        setTitle(R.string.support_ask);

        subject = getView().findViewById(R.id.subject);
        description = getView().findViewById(R.id.description);

        setNegativeListener(v -> dismiss());
        setPositiveListener(v -> send());

        // Keeps the keyboard up and resizes the window so both fields stay in view above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void send() {
        String title = subject.getText().toString().trim();
        String text = description.getText().toString().trim();
        // The subject is checked before the description, so with both empty only the subject shows
        // the error. Input made only of spaces counts as empty after trim.
        if (title.isEmpty()) {
            subject.setError(getContext().getString(R.string.error_field_required));
            return;
        }
        if (text.isEmpty()) {
            description.setError(getContext().getString(R.string.error_field_required));
            return;
        }

        JSONObject params = new JSONObject();
        // If the body cannot be built, nothing is sent and the dialog stays open.
        try {
            params.put("title", title);
            params.put("description", text);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return;
        }

        // Held in a local so the anonymous task's callbacks below can use it.
        Context context = getContext();
        new ApiFulleAppsAsyncTask(context) {
            @Override
            public void onSuccess(JSONObject result) {
                // optInt returns 0 when code is missing or not a number, so such a reply counts as
                // a refusal. The retry text is used only when message is absent.
                if (result.optInt("code") > 0) {
                    Toast.makeText(context.getApplicationContext(), R.string.support_request_sent, Toast.LENGTH_LONG).show();
                    dismiss();
                } else {
                    Toast.makeText(context.getApplicationContext(), result.optString("message", context.getString(R.string.error_retry)), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError() {
                // On a network failure the dialog stays open with its text, so the user can send
                // again.
                Toast.makeText(context.getApplicationContext(), R.string.error_synchronize, Toast.LENGTH_LONG).show();
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/helpdesk", params),
                new ProgressDialog(context, context.getString(R.string.is_handling)));
    }
}
