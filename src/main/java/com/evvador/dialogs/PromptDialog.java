package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evvador.R;

/**
 * Asks for one line of text. onOkClicked gets the text and the state of checkBox1 (hidden in the
 * default layout); the dialog closes when it returns true.
 */
public abstract class PromptDialog extends MyDialog {

    public static final String TAG = "PromptDialog";

    public final EditText editText;
    public final CheckBox checkBox1;

    /**
     * A layoutId of 0 takes R.layout.prompt_dialog; another layout must hold editText1 and
     * checkBox1 too.
     */
    public PromptDialog(Context context, int title, String defaultValue, int inputType, int layoutId) {
        super(context, View.inflate(context, layoutId != 0 ? layoutId : R.layout.prompt_dialog, null));

        setTitle(title);

        editText = getView().findViewById(R.id.editText1);
        checkBox1 = getView().findViewById(R.id.checkBox1);

        editText.setInputType(inputType);
        if (defaultValue != null)
            editText.setText(defaultValue);
        editText.selectAll();
        editText.requestFocus();

        setPositiveListener(v -> submit());
        setNegativeListener(v -> dismiss());

        // Done on the keyboard answers like the positive button.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void submit() {
        if (onOkClicked(editText.getText().toString(), checkBox1.isChecked()))
            dismiss();
    }

    public abstract boolean onOkClicked(String input, boolean checked);
}
