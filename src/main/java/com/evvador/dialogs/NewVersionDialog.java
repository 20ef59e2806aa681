/*
 * Builds and immediately shows an alert giving the installed version name with its long version
 * code. The subtitle tells whether UpdateLink.getUpdate returns an update for this context. When
 * it does, the neutral button is relabelled, made visible and wired to close the dialog and then
 * launch that update.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.pm.PackageInfoCompat;

import com.evvador.R;
import com.evvador.datas.UpdateLink;
import com.evvador.utility.Debug;

/**
 * "What's new": gives the installed version and, when the back office offers a newer one for this
 * device, a button that installs it. The dialog shows itself.
 */
public class NewVersionDialog extends MyAlertDialog {
    public static final String TAG = "NewVersionDialog";

    public NewVersionDialog(Context context) {
        super(context.getString(R.string.whats_new_title), getText(context), context, null, true);

        UpdateLink update = UpdateLink.Companion.getUpdate(context);
        if (update != null) {
            setSubTitle(R.string.whats_new_update_available);
            setNeutralButton(R.string.update_version, null);
            setNeutralVisibility(View.VISIBLE);
            // The dialog is dismissed first, then the update's launch gets the same context the
            // dialog was built with.
            setNeutralListener(v -> {
                dismiss();
                update.launch(context);
            });
        } else {
            setSubTitle(R.string.whats_new_up_to_date);
        }

        // The constructor shows the dialog itself, so creating the object is enough to put it on
        // screen.
        show();
    }

    private static String getText(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For a versionName of 2.3 and a version code of 230, the body reads the about_version
            // label followed by " : 2.3 (230)".
            return context.getString(R.string.about_version) + " : " + packageInfo.versionName + " (" + PackageInfoCompat.getLongVersionCode(packageInfo) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Debug.e(TAG, "NameNotFoundException", e);
            // If the package lookup fails, the body is empty and the dialog still opens.
            return "";
        }
    }
}
