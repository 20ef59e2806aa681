// Stand-in for the five-star rating dialog library (com.fivestarrating, not served here). Asks
// for a 1 to 5 star rating once the app has been started a given number of times. A rating at
// or above the upper bound (or any rating in force mode) opens the app's store page; a lower one
// goes to the negative review listener, or to a mail to the support address when there is none.
// "Later" starts the count again; "never" and any rating stop the dialog for good.
package com.fivestarrating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class FiveStarsDialog {

    private static final String SP_NAME = "fivestars";
    private static final String SP_NUM_OF_ACCESS = "numOfAccess";
    private static final String SP_DISABLED = "disabled";
    /**
     * The threshold is fixed at 4 stars in this stub, unlike the five-stars dialog library, which
     * lets the caller change it with setUpperBound. Here a rating of 4 or 5 opens the store page,
     * and a rating of 1 to 3 goes to the negative path.
     */
    private static final int UPPER_BOUND = 4;

    public interface ReviewListener {
        void onReview(int stars);
    }

    public interface NegativeReviewListener {
        void onNegativeReview(int stars);
    }

    private final Context context;
    private final String supportEmail;
    private final int positiveText;
    private final int laterText;
    private final int neverText;
    private final SharedPreferences sharedPreferences;
    private String title;
    private String rateText;
    private boolean forceMode = false;
    private ReviewListener reviewListener;
    private NegativeReviewListener negativeReviewListener;

    public FiveStarsDialog(Context context, String supportEmail, int positiveText, int laterText, int neverText) {
        this.context = context;
        this.supportEmail = supportEmail;
        this.positiveText = positiveText;
        this.laterText = laterText;
        this.neverText = neverText;
        this.sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    public FiveStarsDialog setReviewListener(ReviewListener reviewListener) {
        this.reviewListener = reviewListener;
        return this;
    }

    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener negativeReviewListener) {
        this.negativeReviewListener = negativeReviewListener;
        return this;
    }

    /**
     * Counts this start and shows the dialog once the count reaches numberOfAccess, unless it was
     * stopped for good.
     */
    public void showAfter(int numberOfAccess) {
        if (sharedPreferences.getBoolean(SP_DISABLED, false))
            return;
        int numOfAccess = sharedPreferences.getInt(SP_NUM_OF_ACCESS, 0) + 1;
        sharedPreferences.edit().putInt(SP_NUM_OF_ACCESS, numOfAccess).apply();
        if (numOfAccess >= numberOfAccess)
            show();
    }

    private void show() {
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);

        TextView textView = new TextView(context);
        textView.setText(rateText);
        layout.addView(textView);

        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(positiveText, (dialog, which) -> onRated((int) ratingBar.getRating()))
                .setNeutralButton(laterText, (dialog, which) -> sharedPreferences.edit().putInt(SP_NUM_OF_ACCESS, 0).apply())
                .setNegativeButton(neverText, (dialog, which) -> disable())
                .show();
    }

    private void onRated(int stars) {
        if (stars >= UPPER_BOUND || forceMode) {
            openMarket();
        } else if (negativeReviewListener != null) {
            negativeReviewListener.onNegativeReview(stars);
        } else if (supportEmail != null && !supportEmail.isEmpty()) {
            sendEmail();
        }
        if (reviewListener != null)
            reviewListener.onReview(stars);
        disable();
    }

    private void disable() {
        sharedPreferences.edit().putBoolean(SP_DISABLED, true).apply();
    }

    private void openMarket() {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
