/*
 * Builds each dialog from the shared my_dialog layout: the subclass's view goes into main_layout,
 * between a top block for title and subtitle and a row of three buttons. Every constructor chains
 * to the six-argument one, which hides the top block, the subtitle and the neutral button, sets
 * the labels and makes the negative button dismiss by default. Subclasses then fill in the title,
 * the buttons and their listeners. setWrapContent must be called before show, because show reads
 * the flag to size, place and dim the window each time it runs.
 */
package com.evvador.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvador.R;
import com.evvador.utility.Debug;
import com.google.android.material.button.MaterialButton;

/**
 * Base dialog, the android.app.Dialog sibling of MyDialogFragment: a hidden title bar, an optional
 * subtitle, the content view given by the subclass and three buttons. The neutral button stays
 * hidden until setNeutralVisibility(View.VISIBLE) is called.
 */
public class MyDialog extends Dialog {

    public static final String TAG = "MyDialog";

    private final View mainView;
    private final TextView titleTextView, subtitleTextView;
    private final LinearLayout topLayout, buttonsLayout;
    protected final MaterialButton positiveButton, negativeButton, neutralButton;
    /**
     * Fixed at construction and applied to the window only in show.
     */
    private final int gravity;
    /**
     * Read only in show, so setting it after the dialog is shown has no effect until the next
     * show.
     */
    private boolean wrapContent;

    public MyDialog(Context context, View view) {
        // Defaults: Valid and Back labels, the neutral button keeps its layout text, and the
        // window sits at the top of the screen.
        this(context, view, R.string.valid, R.string.back, 0, Gravity.TOP);
    }

    public MyDialog(Context context, View view, int gravity) {
        this(context, view, R.string.valid, R.string.back, 0, gravity);
    }

    public MyDialog(Context context, View view, int positive, int negative, int neutral) {
        this(context, view, positive, negative, neutral, Gravity.TOP);
    }

    /**
     * The gravity places the window on the screen; a label id of 0 keeps the default text.
     */
    public MyDialog(Context context, View view, int positive, int negative, int neutral, int gravity) {
        super(context);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_dialog);

        // Back presses and outside touches cannot close this dialog unless a caller allows it.
        setCancelable(false);

        this.mainView = view;
        this.gravity = gravity;

        LinearLayout mainLayout = findViewById(R.id.main_layout);
        topLayout = findViewById(R.id.top_layout);
        buttonsLayout = findViewById(R.id.buttons_layout);
        titleTextView = findViewById(R.id.txt_dia);
        subtitleTextView = findViewById(R.id.txt_sub_dia);
        positiveButton = findViewById(R.id.positive);
        negativeButton = findViewById(R.id.negative);
        neutralButton = findViewById(R.id.neutral);

        // The top block stays hidden until a non-blank title or subtitle is set.
        topLayout.setVisibility(View.GONE);
        subtitleTextView.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);

        setPositiveButton(positive, null);
        setNegativeButton(negative, null);
        setNeutralButton(neutral, null);

        // A view holds a single click listener, so setNegativeListener replaces this default
        // dismiss.
        negativeButton.setOnClickListener(v -> dismiss());

        // The view must not already have a parent, or addView throws; views inflated with a null
        // root have none.
        mainLayout.addView(mainView);

        // The keyboard shrinks the window rather than covering its buttons.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public View getView() {
        return mainView;
    }

    public Dialog get() {
        return this;
    }

    @Override
    public void setTitle(CharSequence text) {
        // Blank text such as "  " is ignored: it neither clears an earlier title nor shows the top
        // block.
        if (text != null && !text.toString().trim().isEmpty()) {
            titleTextView.setText(text);
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTitle(int id) {
        setTitle(getContext().getString(id));
    }

    public void setSubTitle(CharSequence text) {
        if (text != null && !text.toString().trim().isEmpty()) {
            subtitleTextView.setText(text);
            subtitleTextView.setVisibility(View.VISIBLE);
            // A subtitle alone is enough to show the top block.
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setSubTitle(int id) {
        setSubTitle(getContext().getString(id));
    }

    public CharSequence getSubTitle() {
        return subtitleTextView.getText();
    }

    public void setPositiveButton(int id, Object icon) {
        setButton(positiveButton, id, icon);
    }

    public void setNegativeButton(int id, Object icon) {
        setButton(negativeButton, id, icon);
    }

    public void setNeutralButton(int id, Object icon) {
        setButton(neutralButton, id, icon);
    }

    public void setPositiveButton(String text, Object icon) {
        setButton(positiveButton, text, icon);
    }

    public void setNegativeButton(String text, Object icon) {
        setButton(negativeButton, text, icon);
    }

    public void setNeutralButton(String text, Object icon) {
        setButton(neutralButton, text, icon);
    }

    private void setButton(MaterialButton button, int id, Object icon) {
        // A label id of 0 keeps the button's current text.
        if (id != 0) {
            // An unknown resource id throws here; the error is logged, the old text stays and the
            // icon below is still applied.
            try {
                button.setText(id);
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
        }
        // The icon is replaced even when the label id is 0, so passing null removes an icon set
        // earlier.
        setIcon(button, icon);
    }

    private void setButton(MaterialButton button, String text, Object icon) {
        button.setText(text);
        setIcon(button, icon);
    }

    /**
     * The icon is a drawable resource id or a Drawable, drawn before the label; null leaves the
     * button without icon.
     */
    private void setIcon(MaterialButton button, Object icon) {
        Drawable drawable = null;
        // Any other type, for example a String, also leaves the button without an icon.
        if (icon instanceof Integer)
            drawable = ContextCompat.getDrawable(getContext(), (Integer) icon);
        else if (icon instanceof Drawable)
            drawable = (Drawable) icon;
        button.setIcon(drawable);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        // The positive button has no listener of its own, so it does nothing until one is set
        // here.
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }

    public void setNeutralListener(View.OnClickListener listener) {
        neutralButton.setOnClickListener(listener);
    }

    public void setPositiveVisibility(int visibility) {
        positiveButton.setVisibility(visibility);
    }

    public void setNegativeVisibility(int visibility) {
        negativeButton.setVisibility(visibility);
    }

    public void setNeutralVisibility(int visibility) {
        neutralButton.setVisibility(visibility);
    }

    /**
     * Stacks the buttons one under the other, for labels too long to sit side by side.
     */
    public void setButtonsVertical() {
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        // The hidden neutral button is included too; with weight 0 and MATCH_PARENT each button
        // fills the row width instead of sharing it.
        for (MaterialButton button : new MaterialButton[]{neutralButton, negativeButton, positiveButton}) {
            // The cast relies on each button sitting directly in a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.weight = 0;
            button.setLayoutParams(params);
        }
    }

    /**
     * The window then takes the width of its content instead of a share of the screen.
     */
    public void setWrapContent() {
        wrapContent = true;
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();
        // Without a window the dialog keeps the default size and placement.
        if (window == null)
            return;

        Point size = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(size);

        WindowManager.LayoutParams params = window.getAttributes();
        // Same sizing as MyDialogFragment: a value of 80 gives 0.8 of the screen width.
        float d = (float) getContext().getResources().getInteger(R.integer.width_dialog_percent) / 100;
        // With 80 on a 1080-pixel wide screen the width is (int)(0.8 × 1080) = 864 pixels; the
        // float cast above keeps 80 / 100 from rounding down to 0.
        params.width = wrapContent ? WindowManager.LayoutParams.WRAP_CONTENT : (int) (d * size.x);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // TOP for the short constructors, or whatever the subclass passed, such as CENTER.
        params.gravity = gravity;
        params.dimAmount = 0.5f;
        // The 0.5 dim amount only takes effect with FLAG_DIM_BEHIND set.
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Moves the window 5 pixels away from the position set by gravity.
        params.y = 5;
        window.setAttributes(params);
    }
}
