package com.evvador.activities_procedure;

import android.os.Message;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._TicketSync;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * The account logout of the home screen. The back office's answer goes to HomeActivity's handler
 * as message 10, whose obj is the reply (an empty object when the back office could not be
 * reached), and HomeActivity ends the session from it.
 */
public class HomeProcedure {

    public static final String TAG = "HomeProcedure";

    private static final int MESSAGE_LOG_OUT = 10;

    private final HomeActivity activity;

    public HomeProcedure(HomeActivity activity) {
        this.activity = activity;
    }

    public void _askLogOut() {
        new ConfirmDialog(R.string.screens_log_out, R.string.screens_back, activity.getString(R.string.screens_log_out), activity.getString(R.string.screens_log_out_confirm), activity) {
            @Override
            public void onValid() {
                logOut();
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    private void logOut() {
        activity.getProgressDialog().setTitle(activity.getString(R.string.screens_log_out_in_progress));
        activity.getProgressDialog().show();

        Observable.Companion.fromCallable(this::requestLogOut, result -> {
            sendResult(result);
            return Unit.INSTANCE;
        }, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            sendResult(new JSONObject());
            return Unit.INSTANCE;
        });
    }

    /**
     * Closed tickets not yet sent go first, since the local data does not outlive the session.
     */
    private JSONObject requestLogOut() {
        MyHttpConnection connection = new MyHttpConnection(activity);
        _TicketSync.send(activity, connection, null);

        JSONObject params = new JSONObject();
        try {
            params.put("sn", Tools.getSerialNumber());
            params.put("code_device", LocalPreferenceManager.getInstance(activity).getInteger(LocalPreferenceConstant.prefix, 1));
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        JSONObject result = connection.apiFulleApps(activity, "POST", "/logout", params);
        return result != null ? result : new JSONObject();
    }

    private void sendResult(JSONObject result) {
        Debug.d(TAG, "logout result = " + result);
        Message message = activity.getHandler().obtainMessage(MESSAGE_LOG_OUT, result);
        activity.getHandler().sendMessage(message);
    }
}
