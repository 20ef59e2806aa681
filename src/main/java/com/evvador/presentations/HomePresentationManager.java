package com.evvador.presentations;

import android.app.Presentation;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.utility.MyApplication;

/**
 * The customer display of the home screen: a welcome under the point of sale's name.
 */
public class HomePresentationManager extends SplashPresentationManager {

    public HomePresentationManager(HomeActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayout() {
        return R.layout.presentation_home;
    }

    @Override
    protected void onCreatePresentation(Presentation presentation) {
        TextView title = presentation.findViewById(R.id.presentationTitle);
        PointOfSale pointOfSale = MyApplication.getPointOfSaleInfos();
        title.setText(pointOfSale != null ? pointOfSale.getName() : activity.getString(R.string.app_name));
        TextView welcome = presentation.findViewById(R.id.presentationWelcome);
        welcome.setText(R.string.screens_presentation_welcome);
    }

    /**
     * The home screen is destroyed: the presentation goes with it.
     */
    public void dismiss() {
        hide();
    }
}
