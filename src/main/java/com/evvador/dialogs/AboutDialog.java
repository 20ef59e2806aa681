/*
 * Builds the text of an alert for support, titled with the application name. The text has one
 * "label : value" line each for version and build code, login, licence, point of sale and serial
 * number. The text is computed once, in the constructor, so values that change while the dialog is
 * open are not refreshed.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

/**
 * What support asks for first: application version, account login, licence, point of sale and
 * the device serial number.
 */
public class AboutDialog extends MyAlertDialog {
    public static final String TAG = "AboutDialog";

    public AboutDialog(Activity activity) {
        // getText must be static because it runs inside the super(...) call, before this instance
        // exists.
        super(MyApplication.getInstance().getAppName(), getText(activity), activity, null, true);
    }

    private static String getText(Activity activity) {
        String version = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode returns the full version code on every API level, so the line
            // reads "name (code)".
            version = packageInfo.versionName + " (" + PackageInfoCompat.getLongVersionCode(packageInfo) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // The version then stays empty, and its line ends right after "label : ".
            Debug.e(TAG, "NameNotFoundException", e);
        }

        StringBuilder text = new StringBuilder();
        text.append(activity.getString(R.string.about_version)).append(" : ").append(version);
        text.append("\n").append(activity.getString(R.string.about_login)).append(" : ").append(MyApplication.getInstance().getLogin());
        // The account may not be loaded yet, before the first synchronization.
        try {
            text.append("\n").append(activity.getString(R.string.about_licence)).append(" : ").append(MerchantAccount.Companion.getInstance().getLicence().getName());
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        // The whole point-of-sale line is left out while no point of sale is loaded, rather than
        // printing an empty value.
        if (MyApplication.getPointOfSaleInfos() != null)
            text.append("\n").append(activity.getString(R.string.about_point_of_sale)).append(" : ").append(MyApplication.getPointOfSaleInfos().getName());
        text.append("\n").append(activity.getString(R.string.about_serial_number)).append(" : ").append(Tools.getSerialNumber());
        return text.toString();
    }
}
