package com.evvador.dialogs;

import android.content.Context;
import android.view.View;

/**
 * A question with two answers: the positive button closes the dialog and calls onValid, the
 * negative one closes it and calls onCancel.
 */
public abstract class ConfirmDialog extends MyAlertDialog {

    public ConfirmDialog(int positive, int negative, String title, String message, Context context) {
        this(positive, negative, title, message, context, false);
    }

    /**
     * A cancelable dialog also closes on a back press or a touch outside, which calls onCancel.
     */
    public ConfirmDialog(int positive, int negative, String title, String message, Context context, boolean cancelable) {
        super(title, message, context, null, cancelable);

        setPositiveButton(positive, null);
        setNegativeButton(negative, null);
        setNegativeVisibility(View.VISIBLE);

        setPositiveListener(v -> {
            dismiss();
            onValid();
        });
        setNegativeListener(v -> {
            dismiss();
            onCancel();
        });
        setOnCancelListener(dialog -> onCancel());
    }

    public abstract void onValid();

    public abstract void onCancel();
}
