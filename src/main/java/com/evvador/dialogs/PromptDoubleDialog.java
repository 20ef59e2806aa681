/*
 * Asks for two values through a view binding. Each field gets a hint, an input type and an
 * optional starting value. The first field starts selected and focused, with the keyboard forced
 * open. Both the positive button and the Done action of the second field call submit. submit hands
 * both texts to onOkClicked and dismisses only when it returns true.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.evvador.databinding.PromptDoubleDialogBinding;

/**
 * Asks for two values, each under its own hint. The dialog closes when onOkClicked returns true.
 */
public abstract class PromptDoubleDialog extends MyDialog {

    public static final String TAG = "PromptDoubleDialog";

    private final PromptDoubleDialogBinding binding;

    public PromptDoubleDialog(Context context, String title, String hint1, String hint2,
                              String defaultValue1, String defaultValue2, int inputType1, int inputType2) {
        // The binding is inflated first so the private constructor can pass its root view to
        // MyDialog and keep the same binding to reach the fields.
        this(context, PromptDoubleDialogBinding.inflate(LayoutInflater.from(context)), title, hint1, hint2,
                defaultValue1, defaultValue2, inputType1, inputType2);
    }

    private PromptDoubleDialog(Context context, PromptDoubleDialogBinding binding, String title, String hint1, String hint2,
                               String defaultValue1, String defaultValue2, int inputType1, int inputType2) {
        super(context, binding.getRoot());
        this.binding = binding;

        setTitle(title);

        binding.textInputLayout1.setHint(hint1);
        binding.textInputLayout2.setHint(hint2);
        binding.editText1.setInputType(inputType1);
        binding.editText2.setInputType(inputType2);
        if (defaultValue1 != null)
            binding.editText1.setText(defaultValue1);
        if (defaultValue2 != null)
            binding.editText2.setText(defaultValue2);
        // With the whole text selected, typing replaces the default value at once.
        binding.editText1.selectAll();
        binding.editText1.requestFocus();

        setPositiveListener(v -> submit());
        setNegativeListener(v -> dismiss());

        // Done on the second field answers like the positive button.
        binding.editText2.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });

        // The keyboard is forced visible on open, and the window resizes so both fields stay above
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void submit() {
        // The texts are passed as typed, not trimmed. A false result keeps the dialog open, for
        // example while the subclass reports an invalid value.
        if (onOkClicked(binding.editText1.getText().toString(), binding.editText2.getText().toString()))
            dismiss();
    }

    public abstract boolean onOkClicked(String input, String input2);
}
