package com.evvador.dialogs;

import android.content.Context;

import com.evvador.R;
import com.evvador.utility.Debug;

import java.util.concurrent.Callable;

/**
 * Shortcuts that build and show a MyAlertDialog or a ConfirmDialog in one call.
 */
public class AlertView {

    private static final String TAG = "AlertView";

    /**
     * The callback, when not null, runs after the "ok" button closed the alert.
     */
    public static void showAlert(String title, String message, Context context, Callable<Void> callback) {
        new MyAlertDialog(title, message, context, callback).show();
    }

    public static void showError(int message, Context context) {
        showError(context.getString(message), context);
    }

    public static void showError(String message, Context context) {
        showAlert(context.getString(R.string.error), message, context, null);
    }

    /**
     * Asks a question; onValid runs on the positive button and onCancel, when not null, on the
     * negative one.
     */
    public static void confirmAlert(int positive, int negative, String title, String message, Context context,
                                    Callable<Void> onValid, Callable<Void> onCancel) {
        new ConfirmDialog(positive, negative, title, message, context) {
            @Override
            public void onValid() {
                call(onValid);
            }

            @Override
            public void onCancel() {
                call(onCancel);
            }
        }.show();
    }

    private static void call(Callable<Void> callback) {
        if (callback == null)
            return;
        try {
            callback.call();
        } catch (Exception e) {
            Debug.e(TAG, "Exception", e);
        }
    }
}
