package com.evvador.asynctask;

import android.content.Context;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import kotlin.Unit;

/**
 * Reloads the orderables (products and prices for sale) from the database in the background, and
 * calls onSuccess on the main thread once done. It starts as soon as it is built.
 */
public abstract class InitOrderablesTask {

    public static final String TAG = "InitOrderablesTask";

    private ProgressDialog progressDialog;

    public InitOrderablesTask(Context context) {
        this(context, true);
    }

    /**
     * @param showProgress shows a progress dialog while loading
     */
    public InitOrderablesTask(Context context, boolean showProgress) {
        if (showProgress) {
            progressDialog = new ProgressDialog(context, context.getString(R.string.http_loading));
            progressDialog.show();
        }
        Observable.Companion.fromCallable(() -> {
            MyApplication.getInstance().loadOrderables();
            return Unit.INSTANCE;
        }, unit -> {
            dismiss();
            onSuccess();
            return Unit.INSTANCE;
        }, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            dismiss();
            return Unit.INSTANCE;
        });
    }

    private void dismiss() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public abstract void onSuccess();
}
