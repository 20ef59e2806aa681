package com.evvador.dialogs;

import android.content.Context;

import com.evvador.R;

/**
 * Tells that a feature is not part of the merchant's licence. The message names the feature; an
 * option adds that it can be bought on its own rather than with a higher licence.
 */
public class LicenceRestrictedDialog extends MyAlertDialog {

    public LicenceRestrictedDialog(Context context, int message) {
        this(context, message, false);
    }

    public LicenceRestrictedDialog(Context context, int message, boolean option) {
        super(context.getString(R.string.licence_restricted_title), context.getString(message), context, null, true);
        setSubTitle(option ? R.string.licence_restricted_option : R.string.licence_restricted_upgrade);
    }
}
