/*
 * Shows a caller-chosen content layout inside a shared frame that has a title bar, a subtitle and
 * three buttons, as a dialog that cannot be cancelled by back or an outside touch. onCreate reads
 * the layout id and the three button string ids from the arguments and inflates the content.
 * onCreateView then binds the frame, labels the buttons and adds the content, and onResume sizes
 * the window as a share of the screen width. The setters act on views bound in onCreateView, so
 * they only work after it. Visibility setters check for null and the label setters catch
 * exceptions, but the title, subtitle and listener setters assume the views exist.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evvador.R;
import com.evvador.utility.Debug;

public class MyDialogFragment extends DialogFragment {

    public static final String TAG = "MyDialogFragment";
    private TextView titleTextView, subtitleTextView;
    protected Button positiveButton, negativeButton, neutralButton;
    protected View mainView;
    private LinearLayout mainLayout, topLayout;
    private int positive, negative, neutral;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.d(TAG, "onCreate() is called");
        super.onCreate(savedInstanceState);

        // The platform title is suppressed; the frame's own top layout serves as the title bar
        // instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);

        // Without arguments, mainView stays null and the three button ids stay 0. setText with a 0
        // id throws, and the label setters catch and log that.
        if (getArguments() != null) {
            mainView = View.inflate(getContext(), getArguments().getInt("layout"), null);
            positive = getArguments().getInt("positive");
            negative = getArguments().getInt("negative");
            neutral = getArguments().getInt("neutral");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.d(TAG, "onCreateView() is called");
        View view = inflater.inflate(R.layout.dialog_fragment_main_view, container, false);

        // The dialog can only be closed through code, such as a button listener that dismisses it.
        setCancelable(false);
        context = getActivity();
        mainLayout = view.findViewById(R.id.main_layout);
        topLayout = view.findViewById(R.id.top_layout);
        // The title bar stays hidden until setTitle receives non-blank text.
        topLayout.setVisibility(View.GONE);
        positiveButton = view.findViewById(R.id.positive);
        negativeButton = view.findViewById(R.id.negative);
        neutralButton = view.findViewById(R.id.neutral);
        titleTextView = view.findViewById(R.id.txt_dia);
        subtitleTextView = view.findViewById(R.id.txt_sub_dia);
        // Labels are applied here because the buttons only exist once this layout is inflated,
        // while their ids were read in onCreate.
        setNegativeButton(negative);
        setPositiveButton(positive);
        setNeutralButton(neutral);

        mainLayout.addView(mainView);

        // Resizes the window when the soft keyboard opens, so that fields in the content are not
        // covered.
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return view;
    }

    /**
     * Replaces the current content; it needs onCreateView to have run so that mainLayout is bound.
     */
    protected void setLayout(View view) {
        mainLayout.removeAllViews();
        mainView = view;
        mainLayout.addView(mainView);
    }

    public void setNegativeButton(int id) {
        try {
            negativeButton.setText(id);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }

    public void setPositiveButton(int id) {
        try {
            positiveButton.setText(id);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }

    public void setNeutralButton(int id) {
        try {
            neutralButton.setText(id);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Unlike the id variant, this one has no try, so an unbound button throws.
     */
    public void setNeutralButton(String text) {
        neutralButton.setText(text);
    }

    public void setSubTitle(CharSequence text) {
        // Null or blank text, such as "  ", is ignored, so the previous text and visibility are
        // kept. The subtitle is only ever made visible here, never hidden.
        if (text != null && !text.toString().trim().isEmpty()) {
            subtitleTextView.setText(text);
            subtitleTextView.setVisibility(View.VISIBLE);
        }
    }

    public void setSubTitle(int id) {
        // context is assigned in onCreateView, so this overload needs that to have run first.
        setSubTitle(context.getString(id));
    }

    public void setTitle(CharSequence text) {
        if (text != null && !text.toString().trim().isEmpty()) {
            titleTextView.setText(text);
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(int id) {
        setTitle(context.getString(id));
    }

    public void setPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setNeutralListener(View.OnClickListener listener) {
        neutralButton.setOnClickListener(listener);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }

    public void setPositiveVisibility(int visibility) {
        if(positiveButton != null)
            positiveButton.setVisibility(visibility);
    }

    public void setNegativeVisibility(int visibility) {
        if(negativeButton != null)
            negativeButton.setVisibility(visibility);
    }

    public void setNeutralVisibility(int visibility) {
        if(neutralButton != null)
            neutralButton.setVisibility(visibility);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sizing happens here because the dialog window exists by now. It is applied again on
        // every resume, for example after rotation.
        if (getDialog() == null)
            return;

        Window window = getDialog().getWindow();
        if (window == null)
            return;

        Point size = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(size);

        // Get existing layout params for the window
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        // Width is a percentage of the screen, or the full screen when requested
        boolean width = getArguments() != null && getArguments().getBoolean("full_width");
        // The cast to float comes before the division, so a resource value of 80 gives 0.8 rather
        // than integer 0. On a 1280 px wide screen that makes the width 1024 px, or 1280 px with
        // full_width.
        float d = (float) getResources().getInteger(R.integer.width_dialog_percent) /100;
        params.width = (int) ((width?1:d)*size.x);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        params.dimAmount = 0.5f;
        // Sets the flag explicitly so that the 0.5 dim amount actually darkens the screen behind
        // the dialog.
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // With centre gravity, y shifts the dialog 5 px from the exact centre.
        params.y = 5;
        window.setAttributes(params);
    }

    public DialogFragment get() {
        return this;
    }
}
