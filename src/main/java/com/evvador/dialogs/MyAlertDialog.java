package com.evvador.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.utility.Debug;

import java.util.concurrent.Callable;

/**
 * A message with one "ok" button. The button closes the dialog and then runs the callback, when
 * there is one. The negative and neutral buttons stay hidden until a caller shows them.
 */
public class MyAlertDialog extends MyDialog {

    public static final String TAG = "MyAlertDialog";

    private final TextView textView;
    private final ImageView imageView;

    public MyAlertDialog(int title, int message, Context context, Callable<Void> callback) {
        this(context.getString(title), context.getString(message), context, callback, false);
    }

    public MyAlertDialog(int title, String message, Context context, Callable<Void> callback) {
        this(context.getString(title), message, context, callback, false);
    }

    public MyAlertDialog(String title, String message, Context context, Callable<Void> callback) {
        this(title, message, context, callback, false);
    }

    public MyAlertDialog(String title, String message, Context context, boolean cancelable, Callable<Void> callback) {
        this(title, message, context, callback, cancelable);
    }

    /**
     * A cancelable alert also closes on a back press or a touch outside, without the callback.
     */
    public MyAlertDialog(String title, String message, Context context, Callable<Void> callback, boolean cancelable) {
        super(context, View.inflate(context, R.layout.my_alert_dialog, null), R.string.ok, R.string.action_cancel, 0, Gravity.CENTER);

        textView = getView().findViewById(R.id.textView);
        imageView = getView().findViewById(R.id.imageView);

        setTitle(title);
        textView.setText(message);

        setNegativeVisibility(View.GONE);
        setPositiveListener(v -> {
            dismiss();
            if (callback != null) {
                try {
                    callback.call();
                } catch (Exception e) {
                    Debug.e(TAG, "Exception", e);
                }
            }
        });

        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    public TextView getTextView() {
        return textView;
    }

    public void setImageView(int drawableRes) {
        imageView.setImageResource(drawableRes);
        imageView.setVisibility(View.VISIBLE);
    }
}
