package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

/**
 * MaterialButtonToggleGroup whose checked-state listeners receive this class, so they can use it
 * without a cast. Listeners added here are removed by clearOnButtonCheckedListeners like the
 * others.
 */
public class MyMaterialButtonToggleGroup extends MaterialButtonToggleGroup {

    public interface OnButtonCheckedListener {
        void onButtonChecked(MyMaterialButtonToggleGroup group, @IdRes int checkedId, boolean isChecked);
    }

    public MyMaterialButtonToggleGroup(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnButtonCheckedListener(@NonNull OnButtonCheckedListener listener) {
        super.addOnButtonCheckedListener((group, checkedId, isChecked) -> listener.onButtonChecked(this, checkedId, isChecked));
    }
}
