/*
 * Builds a phone-style numeric keypad and keeps the typed digits in a single StringBuilder, which
 * is the only state the display reads from. The constructor inflates the layout, then adds one row
 * of buttons for each row of KEYS, and each button sends its own label to onKey. onKey and
 * setInputText both change the buffer and then call showInput, which hides any error. setErrorText
 * only swaps which line is visible. getInputText reads the buffer, and setmPasswordField changes
 * only how the digits are drawn.
 */
package com.evvador.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.google.android.material.button.MaterialButton;

/**
 * On-screen numeric keypad with its own input line: digits 1 to 9 and 0, a clear key and a
 * backspace key. Every key press calls the listener, after the input has changed. An error text
 * replaces the input line until the next key press.
 */
public class NumericKeyboardView extends LinearLayout {

    public interface OnInputListener {
        void onInputChanged();
    }

    /**
     * Grid read row by row, top to bottom. onKey handles "C" and the last key of the bottom row
     * specially, and appends every other label as a digit.
     */
    private static final String[][] KEYS = {
            {"1", "2", "3"},
            {"4", "5", "6"},
            {"7", "8", "9"},
            {"C", "0", "\u232B"}
    };

    private final TextView inputView;
    private final TextView errorView;
    private final StringBuilder input = new StringBuilder();
    private OnInputListener listener;

    public NumericKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        View.inflate(context, R.layout.view_numeric_keyboard, this);
        inputView = findViewById(R.id.numeric_keyboard_input);
        errorView = findViewById(R.id.numeric_keyboard_error);
        LinearLayout keys = findViewById(R.id.numeric_keyboard_keys);

        for (String[] line : KEYS) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (String key : line) {
                // Passing the outlined-button style attribute as the default style gives each key
                // the outlined look without an XML style.
                MaterialButton button = new MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
                button.setText(key);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                // The lambda captures this key's label, so one shared handler serves all twelve
                // buttons.
                button.setOnClickListener(v -> onKey(key));
                // A width of 0 with weight 1 splits each row evenly among its three keys.
                LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // setMargins takes pixels, so the gap between keys does not scale with screen
                // density.
                params.setMargins(4, 4, 4, 4);
                row.addView(button, params);
            }
            keys.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Shows the empty buffer, so the keypad starts with the input line visible and the error
        // line hidden.
        showInput();
    }

    private void onKey(String key) {
        if (key.equals("C")) {
            input.setLength(0);
        } else if (key.equals("\u232B")) {
            // Backspace on an empty buffer leaves it unchanged, but the listener is still called.
            if (input.length() > 0)
                input.deleteCharAt(input.length() - 1);
        } else {
            input.append(key);
        }
        showInput();
        if (listener != null)
            listener.onInputChanged();
    }

    private void showInput() {
        errorView.setVisibility(View.GONE);
        inputView.setVisibility(View.VISIBLE);
        inputView.setText(input.toString());
    }

    /**
     * Masks the typed digits, for PIN entry.
     */
    public void setmPasswordField() {
        // Only the displayed text is masked; getInputText still returns the plain digits.
        inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        inputView.setTypeface(Typeface.MONOSPACE);
    }

    public void setListener(OnInputListener listener) {
        this.listener = listener;
    }

    public String getInputText() {
        return input.toString();
    }

    /**
     * Replaces the input without calling the listener.
     */
    public void setInputText(String text) {
        input.setLength(0);
        if (text != null)
            input.append(text);
        showInput();
    }

    /**
     * The buffer is kept while the error is shown. After an error, the next key press edits the
     * earlier input rather than starting over.
     */
    public void setErrorText(String text) {
        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
        inputView.setVisibility(View.GONE);
    }
}
