/*
 * Prefills a prompt with the booking client's mail when there is one. It accepts an input
 * containing '@' and posts it, trimmed, behind a progress dialog. The reply's code picks the toast
 * text. The constructor's context and booking serve both steps, and sendMail starts them.
 */
package com.evvador.manager;

import android.content.Context;
import android.text.InputType;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.bookings.Booking;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user enter an address and asks the API to mail this booking (POST /bookings/mail/{id}
 * {mail}). The outcome is reported with a toast.
 */
public class BookingMailManager {

    public static final String TAG = "BookingMailManager";

    private final Context ctx;
    private final Booking booking;

    public BookingMailManager(Context ctx, Booking booking) {
        this.ctx = ctx;
        this.booking = booking;
    }

    public void sendMail() {
        Debug.d(TAG, "sendMail() is called");
        // A missing client, or a null or empty mail, leaves the prompt without a prefilled
        // address.
        String mail = booking.getClient() != null && booking.getClient().getMail() != null && !booking.getClient().getMail().isEmpty()
                ? booking.getClient().getMail() : null;
        new PromptDialog(ctx, R.string.http_send_by_mail, mail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0) {
            @Override
            public boolean onOkClicked(String input, boolean checked) {
                // A null input, or one without '@' such as 'name.domain', returns false and posts
                // nothing; only a posted address returns true.
                if (input == null || !input.contains("@"))
                    return false;
                post(input.trim());
                return true;
            }
        }.show();
    }

    private void post(String mail) {
        long id;
        JSONObject params = new JSONObject();
        // If building the parameters throws, the user gets an API-error toast and no request is
        // made.
        try {
            id = booking.getId();
            params.put("mail", mail);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            Toast.makeText(ctx.getApplicationContext(), R.string.http_error_api, Toast.LENGTH_SHORT).show();
            return;
        }
        new ApiFulleAppsAsyncTask(ctx) {
            @Override
            public void onSuccess(JSONObject result) {
                // For example, code 1 shows the server message through getMessageAPI, while code 0
                // or a missing code shows it through getErrorAPI.
                String text = result.optInt("code", 0) > 0
                        ? MyHttpConnectionError.getMessageAPI(ctx, result.optString("message"))
                        : MyHttpConnectionError.getErrorAPI(ctx, result.optString("message"));
                Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                Toast.makeText(ctx.getApplicationContext(), R.string.http_error_network, Toast.LENGTH_SHORT).show();
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/bookings/mail/" + id, params), new ProgressDialog(ctx, ctx.getString(R.string.http_loading)));
    }
}
