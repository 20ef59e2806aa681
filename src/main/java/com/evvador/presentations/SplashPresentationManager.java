package com.evvador.presentations;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

/**
 * The customer display (a second screen of the till) while a screen without sale is in front: the
 * point of sale's name and logo. Without a presentation display nothing is shown.
 */
public class SplashPresentationManager {

    public static final String TAG = "PresentationManager";

    protected final Activity activity;
    protected Presentation presentation;

    public SplashPresentationManager(Activity activity) {
        this.activity = activity;
    }

    protected int getLayout() {
        return R.layout.presentation_splash;
    }

    /**
     * Fills the views of a presentation just created.
     */
    protected void onCreatePresentation(Presentation presentation) {
        TextView title = presentation.findViewById(R.id.presentationTitle);
        PointOfSale pointOfSale = MyApplication.getPointOfSaleInfos();
        title.setText(pointOfSale != null ? pointOfSale.getName() : activity.getString(R.string.app_name));
        ImageView logo = presentation.findViewById(R.id.presentationLogo);
        Bitmap bitmap = pointOfSale != null ? pointOfSale.getBitmapLogo() : null;
        if (bitmap != null)
            logo.setImageBitmap(bitmap);
        else
            logo.setVisibility(View.GONE);
    }

    private Display getPresentationDisplay() {
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null)
            return null;
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays.length > 0 ? displays[0] : null;
    }

    /**
     * Shows the presentation on the first presentation display, or hides it.
     */
    public void updatePresentation(boolean show) {
        Display display = getPresentationDisplay();
        if (!show || display == null || activity.isFinishing()) {
            hide();
            return;
        }
        // The display changed (plugged again): the presentation is rebuilt on the new one.
        if (presentation != null && presentation.getDisplay() != display)
            hide();
        try {
            if (presentation == null) {
                presentation = new Presentation(activity, display);
                presentation.setContentView(getLayout());
                onCreatePresentation(presentation);
            }
            if (!presentation.isShowing())
                presentation.show();
        } catch (WindowManager.InvalidDisplayException e) {
            Debug.e(TAG, "InvalidDisplayException " + e.getMessage());
            presentation = null;
        }
    }

    protected void hide() {
        if (presentation != null && presentation.isShowing())
            presentation.dismiss();
        presentation = null;
    }
}
