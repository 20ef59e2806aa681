/*
 * The constructor builds the dialog without showing it and fires GET /helpdesk/{id} straight away.
 * The success callback fills the title, subtitle and description from the first element of the
 * reply's list, and only then calls show. When that element is missing or the request fails, only
 * a toast appears and the dialog never shows. The positive button is hidden, leaving the negative
 * one to close the dialog.
 */
package com.evvador.dialogs.helpdesk;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import org.json.JSONObject;

/**
 * One support request as the back office holds it: subject as title, date as subtitle and its
 * text, which may carry HTML. The dialog shows itself once the request has been loaded.
 */
public class OverViewHelpdeskDialog extends MyDialog {
    public static final String TAG = "OverViewHelpdeskDialog";

    public OverViewHelpdeskDialog(Context context, long id) {
        super(context, View.inflate(context, R.layout.dialog_overview_helpdesk, null));

        TextView description = getView().findViewById(R.id.description);
        setPositiveVisibility(View.GONE);
        setNegativeListener(v -> dismiss());

        new ApiFulleAppsAsyncTask(context) {
            @Override
            public void onSuccess(JSONObject result) {
                // Like the other reads by id, the reply carries the request as list[0].
                JSONObject helpdesk = result.optJSONArray("list") != null ? result.optJSONArray("list").optJSONObject(0) : null;
                // No list, an empty list, or a first element that is not an object all end here,
                // and the dialog is never shown.
                if (helpdesk == null) {
                    Debug.e(TAG, "no helpdesk in " + result);
                    Toast.makeText(context.getApplicationContext(), R.string.error_retry, Toast.LENGTH_SHORT).show();
                    return;
                }
                setTitle(helpdesk.optString("title"));
                // If the date conversion throws, the subtitle is left unset and the dialog still
                // shows.
                try {
                    setSubTitle(Tools.datePatternToPattern(helpdesk.optString("date"), Tools.DEFAULT_DATE_PATTERN, Tools.STRING_DATE_PATTERN));
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }
                // The description is rendered from HTML, so tags in the stored text appear as
                // formatting rather than raw markup.
                description.setText(Tools.fromHtml(helpdesk.optString("description")));
                show();
            }

            @Override
            public void onError() {
                Toast.makeText(context.getApplicationContext(), R.string.error_synchronize, Toast.LENGTH_SHORT).show();
            }
        }.executeRoutine(new ApiFulleAppsRequest("GET", "/helpdesk/" + id, new JSONObject()),
                new ProgressDialog(context, context.getString(R.string.is_handling)));
    }
}
