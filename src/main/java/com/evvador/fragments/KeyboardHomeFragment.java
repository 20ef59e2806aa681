package com.evvador.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.utility.NumericKeyboardView;

/**
 * The keypad page of the home screen (portrait): a number typed here, a table for instance, goes
 * with the next note started from a sale method button, then the keypad is cleared.
 */
public class KeyboardHomeFragment extends Fragment {

    public static final String TAG = "KeyboardHomeFragment";

    private NumericKeyboardView keyboard;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyboard_home, container, false);
        keyboard = view.findViewById(R.id.keyboardHome);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sale methods may have changed since the page was built.
        if (getActivity() instanceof HomeActivity && getView() != null)
            EmptyHomeFragment.addSaleMethodButtons((HomeActivity) getActivity(), getView().findViewById(R.id.layoutSaleMethods));
    }

    /**
     * The typed number, or -99 when nothing (or no number) was typed.
     */
    public int getValue() {
        if (keyboard == null)
            return -99;
        try {
            return Integer.parseInt(keyboard.getInputText().trim());
        } catch (NumberFormatException e) {
            return -99;
        }
    }

    public void reset() {
        if (keyboard != null)
            keyboard.setInputText("");
    }
}
