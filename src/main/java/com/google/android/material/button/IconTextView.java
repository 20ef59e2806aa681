package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.evvador.R;

/**
 * A small icon followed by a text, on one line. The icon comes from the layout (app:icon) and
 * keeps its colours until setIconColor tints it.
 */
public class IconTextView extends LinearLayout {

    private final ImageView iconView;
    private final TextView textView;

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        View.inflate(context, R.layout.view_icon_text, this);
        iconView = findViewById(R.id.icon_text_icon);
        textView = findViewById(R.id.icon_text_text);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
        try {
            if (a.hasValue(R.styleable.IconTextView_icon))
                iconView.setImageDrawable(a.getDrawable(R.styleable.IconTextView_icon));
            else
                iconView.setVisibility(GONE);
            textView.setText(a.getText(R.styleable.IconTextView_android_text));
        } finally {
            a.recycle();
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * @param size in sp
     */
    public void setTextSize(int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setIconColor(@ColorRes int color) {
        iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), color)));
    }

    /**
     * @param style a Typeface style (Typeface.BOLD, ITALIC ...); it replaces the previous one
     */
    public void setTypeface(int style) {
        textView.setTypeface(Typeface.create(textView.getTypeface(), style));
    }
}
