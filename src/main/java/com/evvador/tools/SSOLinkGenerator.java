/*
 * Fetches the token asynchronously through an ApiFulleAppsAsyncTask that shows a progress dialog,
 * then either passes the finished link to the subclass's onSuccess or shows an error alert on the
 * same context. Subclasses supply onSuccess and start the request with getCustomToken.
 */
package com.evvador.tools;

import android.content.Context;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a single sign-on link to the back office: a custom token is asked from the server
 * (POST /token) and appended to the back-office login page. onSuccess gets the link.
 */
public abstract class SSOLinkGenerator {

    private static final String TAG = "SSOLinkGenerator";

    /** Back-office login page; the URL-encoded token is appended. */
    public static final String BACK_OFFICE_LOGIN_URL = "https://portal.example/login/#!/?token=";

    private final Context ctx;

    public SSOLinkGenerator(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Called only when the server reply holds a usable token; every failure path shows an alert
     * instead.
     */
    public abstract void onSuccess(String url);

    public void getCustomToken() {
        Debug.d(TAG, "getCustomToken() is called");

        new ApiFulleAppsAsyncTask(ctx) {
            @Override
            public void onSuccess(JSONObject result) {
                // A reply without "code" defaults to 0, so it counts as a failure.
                if (result.optInt("code", 0) > 0) {
                    try {
                        String token = result.getString("token");
                        // The token is URL-encoded so characters such as '+' or '&' do not break
                        // the link's query.
                        SSOLinkGenerator.this.onSuccess(BACK_OFFICE_LOGIN_URL + URLEncoder.encode(token, "UTF-8"));
                    } catch (JSONException | UnsupportedEncodingException e) {
                        Debug.e(TAG, "Exception " + e.getMessage());
                        // A success reply lacking "token" lands here and shows a generic API
                        // error.
                        AlertView.showError(MyHttpConnectionError.getErrorAPI(ctx, ""), ctx);
                    }
                } else {
                    // optString gives "" when the server sent no message.
                    AlertView.showError(MyHttpConnectionError.getErrorAPI(ctx, result.optString("message")), ctx);
                }
            }

            @Override
            public void onError() {
                AlertView.showError(R.string.sso_link_error_network, ctx);
            }
        }.executeRoutine(new ApiFulleApps(ctx).getCustomToken(), new ProgressDialog(ctx, ctx.getString(R.string.sso_link_loading)));
    }
}
