/*
 * Shows the Viva Wallet state and the tip setting. On opening, it checks whether any installed app
 * handles the payment URI. It then shows a green or red status icon with the matching text and the
 * store number, and binds the tips switch to local preferences.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;

/**
 * Viva Wallet settings: a picture of the link with the Viva Wallet app, whether that app answers
 * payment requests on this device, the store the payments go to, and whether tips are offered.
 */
public class ImageViewDialog extends MyDialog {

    public static final String VIVA_WALLET_PAYMENT_URI = "vivapayclient://pay/v1";

    public ImageViewDialog(Activity activity) {
        super(activity, View.inflate(activity, R.layout.image_view_dialog, null), R.string.valid, R.string.back, 0);
        setTitle(R.string.payments_viva_wallet);
        setCancelable(true);
        // Only the positive button remains, and it just closes the dialog.
        setNegativeVisibility(View.GONE);

        View view = getView();
        ImageView imageView = view.findViewById(R.id.image_view_dialog_image);
        TextView textView = view.findViewById(R.id.image_view_dialog_text);
        CompoundButton tips = view.findViewById(R.id.image_view_dialog_tips);

        // resolveActivity returns null when no app can open vivapayclient URIs, which is read as
        // the Viva Wallet app being absent.
        boolean installed = new Intent(Intent.ACTION_VIEW, Uri.parse(VIVA_WALLET_PAYMENT_URI)).resolveActivity(activity.getPackageManager()) != null;
        imageView.setImageResource(installed ? android.R.drawable.presence_online : android.R.drawable.presence_busy);
        textView.setText(activity.getString(installed ? R.string.payments_viva_wallet_ready : R.string.payments_viva_wallet_missing,
                activity.getResources().getInteger(R.integer.viva_wallet_store)));

        final LocalPreferenceManager preferences = LocalPreferenceManager.getInstance(activity);
        tips.setChecked(preferences.getBoolean(LocalPreferenceConstant.VIVAWALLET_TIPS_ENABLE, false));
        // The tip setting is saved on each toggle, so it is kept however the dialog is closed.
        tips.setOnCheckedChangeListener((button, checked) -> preferences.putBoolean(LocalPreferenceConstant.VIVAWALLET_TIPS_ENABLE, checked));

        setPositiveListener(v -> dismiss());
    }
}
