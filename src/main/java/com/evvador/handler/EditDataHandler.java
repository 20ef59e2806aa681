/*
 * Routes Handler messages by their what code to the abstract callbacks a subclass supplies. It
 * passes the message object when it is a JSONObject and null otherwise. Code 47 without a JSON
 * reply is handled here, with the progress dialog dismissed and a network error toast shown,
 * unless forwardErrors is set.
 */
package com.evvador.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.utility.Debug;

import org.json.JSONObject;

/**
 * Dispatches the messages of Synchronization.operateNewAPI / synchronize and of the _*Sync classes
 * to callbacks: 11 progress (string resource id), 2 synchronized, 50 synchronize error, 3 added or
 * updated, 4 deleted, 49 refused by the server (code below 1), 47 no usable reply.
 */
public abstract class EditDataHandler implements Handler.Callback {

    public static final String TAG = "EditDataHandler";

    /**
     * Used for the network error toast, through its application context.
     */
    protected final Context ctx;
    /**
     * May be null; it is dismissed here only when it is showing.
     */
    protected final ProgressDialog progressDialog;
    /** When set, a 47 without reply still goes to onAddError (with null). */
    private final boolean forwardErrors;

    public EditDataHandler(Context ctx, ProgressDialog progressDialog) {
        // By default an empty 47 is handled here instead of being forwarded.
        this(ctx, progressDialog, false);
    }

    public EditDataHandler(Context ctx, ProgressDialog progressDialog, boolean forwardErrors) {
        this.ctx = ctx;
        this.progressDialog = progressDialog;
        this.forwardErrors = forwardErrors;
    }

    public abstract void onAdded(JSONObject result);

    public abstract void onDeleted(JSONObject result);

    public abstract void onAddError(JSONObject result);

    public abstract void onSynchronized(JSONObject result);

    public abstract void onSynchronizeError(JSONObject result);

    public abstract void onShowMessage(int message);

    @Override
    public boolean handleMessage(Message msg) {
        // Any object that is not a JSONObject gives null, so every callback below must accept
        // null.
        JSONObject result = msg.obj instanceof JSONObject ? (JSONObject) msg.obj : null;
        Debug.d(TAG, "handleMessage " + msg.what);
        switch (msg.what) {
            case 11:
                // Without an Integer object the message is consumed and nothing is shown.
                if (msg.obj instanceof Integer)
                    onShowMessage((Integer) msg.obj);
                break;
            case 2:
                onSynchronized(result);
                break;
            case 50:
                onSynchronizeError(result);
                break;
            case 3:
                onAdded(result);
                break;
            case 4:
                onDeleted(result);
                break;
            case 49:
                onAddError(result);
                break;
            case 47:
                // A 47 that carries a JSON reply always goes to onAddError.
                if (result != null || forwardErrors) {
                    onAddError(result);
                } else {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(ctx.getApplicationContext(), R.string.http_error_network, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // Returning false lets the Handler run its own handleMessage for codes not listed
                // here.
                return false;
        }
        return true;
    }
}
