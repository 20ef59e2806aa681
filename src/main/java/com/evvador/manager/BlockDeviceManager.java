/*
 * Asks the server again for the point of sale linked to this device, behind a progress dialog that
 * cannot be cancelled. It then decides from the point-of-sale info held by the application. The
 * progressDialog field is shared, so execute must run before onChecked.
 */
package com.evvador.manager;

import android.app.Activity;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import kotlin.Unit;

/**
 * Shown while this device's point of sale is not activated: the status is asked again from the
 * server; the screen restarts when it is now activated, and closes otherwise.
 */
public class BlockDeviceManager {

    public static final String TAG = "BlockDeviceManager";

    private ProgressDialog progressDialog;

    public void execute(Activity activity) {
        progressDialog = new ProgressDialog(activity, activity.getString(R.string.http_check_activation));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Whether the server call returns or throws, onChecked runs next, so a failed request
        // still falls back to the point-of-sale info already held.
        Observable.Companion.fromCallable(() -> {
            Synchronization.getAssociedPointOfSale(activity, new MyHttpConnection(activity));
            return Unit.INSTANCE;
        }, unit -> onChecked(activity), throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            return onChecked(activity);
        });
    }

    private Unit onChecked(Activity activity) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // The activity may have been closed while the request was pending; nothing more is shown
        // on it then.
        if (activity.isFinishing())
            return Unit.INSTANCE;
        PointOfSale pointOfSale = MyApplication.getPointOfSaleInfos();
        if (pointOfSale != null && pointOfSale.isActivated()) {
            // recreate rebuilds the activity so it starts again with the activated point of sale.
            activity.recreate();
            return Unit.INSTANCE;
        }
        // The alert's action finishes the activity, so a device that is not activated does not
        // stay on this screen.
        new MyAlertDialog(activity.getString(R.string.http_device_blocked_title), activity.getString(R.string.http_device_blocked), activity, false, () -> {
            activity.finish();
            return null;
        }).show();
        return Unit.INSTANCE;
    }
}
