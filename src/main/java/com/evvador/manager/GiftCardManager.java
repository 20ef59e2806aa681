package com.evvador.manager;

import android.app.Activity;

import com.evvador.R;
import com.evvador.asynctask.assets.GetAssetTask;
import com.evvador.datas.Asset;
import com.evvador.dialogs.AlertView;
import com.evvador.tools.Tools;

/**
 * Uses a scanned gift card: it is looked up on the server, checked (not used, not expired on the
 * given date), and after confirmation marked as used. onSetUsed follows a use, onSaved gets the
 * reason when the card cannot be used.
 */
public abstract class GiftCardManager {

    public static final String TAG = "GiftCardManager";

    private final Activity activity;

    public GiftCardManager(Activity activity) {
        this.activity = activity;
    }

    public abstract void onSetUsed();

    public abstract void onSaved(String error);

    /**
     * @param date the day of use, yyyy-MM-dd, compared with the card's expiration
     */
    public void execute(String code, String date) {
        new GetAssetTask(activity, code, GetAssetTask.GET_ALL, false) {
            @Override
            public void onSuccess(Asset asset) {
                check(asset, date);
            }

            @Override
            public void onNotFound(String reference) {
                refuse(activity.getString(R.string.http_gift_card_unknown, reference));
            }
        }.execute();
    }

    private void check(Asset asset, String date) {
        if (asset.isUsed()) {
            refuse(activity.getString(R.string.http_gift_card_used, asset.getReference()));
            return;
        }
        String expiration = asset.getExpiration();
        if (!expiration.isEmpty() && date != null && expiration.substring(0, Math.min(10, expiration.length())).compareTo(date) < 0) {
            refuse(activity.getString(R.string.http_gift_card_expired, asset.getReference(), expiration));
            return;
        }
        AlertView.confirmAlert(R.string.http_use, R.string.http_cancel, asset.getReference(),
                activity.getString(R.string.http_gift_card_confirm, Tools.roundDecimals(activity, asset.getAmount())),
                activity, () -> {
                    setUsed(asset.getReference());
                    return null;
                }, null);
    }

    private void setUsed(String reference) {
        new GetAssetTask(activity, reference, GetAssetTask.GET_ALL, true) {
            @Override
            public void onSuccess(Asset asset) {
                onSetUsed();
            }

            @Override
            public void onNotFound(String reference) {
                refuse(activity.getString(R.string.http_gift_card_unknown, reference));
            }
        }.execute();
    }

    private void refuse(String error) {
        AlertView.showError(error, activity);
        onSaved(error);
    }
}
