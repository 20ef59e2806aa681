package com.evvador.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;

/**
 * A spinning wheel with a line of text, shown while a task runs. A back press closes it unless
 * setCancelable(false) was called; a touch outside does not.
 */
public class ProgressDialog extends Dialog {

    private final TextView textView;
    private final ImageView iconView;
    private String title;

    public ProgressDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        setCanceledOnTouchOutside(false);

        textView = findViewById(R.id.text);
        iconView = findViewById(R.id.icon);
        setTitle(message);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Replaces the text; null or empty text hides it.
     */
    public void setTitle(String text) {
        title = text;
        textView.setText(text);
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int id) {
        setTitle(getContext().getString(id));
    }

    /**
     * Shows a drawable beside the wheel, for example the logo of the device being waited for.
     */
    public ProgressDialog withIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
        iconView.setVisibility(View.VISIBLE);
        return this;
    }
}
