package com.evvador.http;

import android.content.Context;
import android.os.Handler;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the account's clients into the local table (a full re-import).
 */
public class _ClientSync {

    public static String TAG = "_ClientSync";

    /**
     * Inside the full synchronization (notify false) nothing is downloaded while clients are read
     * live from the server (GET_CLIENT_API). With notify, the handler gets 11 (progress) and then
     * 2 with the reply; a failure is thrown so the caller can report it (50).
     *
     * @throws JSONException when no reply came back, the server refused (code below 1) or the
     *                       reply has no list
     */
    public static void execute(Context context, MyHttpConnection conn, Handler handler, boolean notify) throws JSONException {
        Debug.d(TAG, "execute() is called / notify = " + notify);

        if (!notify && LocalPreferenceManager.getInstance(context).getBoolean(LocalPreferenceConstant.GET_CLIENT_API, false)) {
            Debug.d(TAG, "clients are read from the server, nothing to download");
            return;
        }

        if (handler != null)
            handler.sendMessage(handler.obtainMessage(11, R.string.http_synchronize_clients));

        MyHttpConnection connection = conn == null ? new MyHttpConnection(context) : conn;
        JSONObject response = connection.apiFulleApps(context, "GET", "/clients", new JSONObject());
        if (response == null)
            throw new JSONException("no reply for /clients");
        if (response.optInt("code", 1) < 1)
            throw new JSONException("clients refused: " + response.optString("message"));

        JSONArray list = response.getJSONArray("list");
        MyApplication.getInstance().getDatabase().clientHelper.insert(list);
        Debug.d(TAG, "clients = " + list.length());

        if (notify && handler != null)
            handler.sendMessage(handler.obtainMessage(2, response));
    }
}
