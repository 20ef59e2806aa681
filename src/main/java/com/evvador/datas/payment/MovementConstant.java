package com.evvador.datas.payment;

import android.content.Context;

import com.evvador.R;
import com.evvador.preferences.LocalPreferenceManager;

import java.util.ArrayList;

/**
 * The built-in payment means, known by fixed negative ids. Their use on this device is set by
 * the preferences "enable_payment_<id>", "favorite_payment_<id>" and "drawer_payment_<id>".
 */
public class MovementConstant {

    public static final long CASH = -10L;
    public static final long COIN_ACCEPTOR = -9L;
    public static final long CARD = -18L;
    public static final long SUM_UP = -39L;
    public static final long ASSET = -20L;
    public static final long CLIENT_ACCOUNT = -15L;
    public static final long CREDIT = -30L;
    public static final long PMS_TRANSFER = -49L;
    public static final long ONLINE = -13L;
    public static final long CHANGE_COIN_ACCEPTOR = -46L;
    public static final long WEBSHOP_ONLINE = -42L;
    public static final long WEBSHOP_ONLINE_CAPTURED = -43L;

    private MovementConstant() {
    }

    /**
     * The built-in means offered for payment, in button order.
     *
     * @param withCash          include cash and the coin acceptor
     * @param onlyEnabled       keep only the means whose "enable_payment_<id>" preference is on
     * @param onlyFavorites     keep only the means whose "favorite_payment_<id>" preference is on
     * @param withClientMeans   include client account, credit and asset
     */
    public static ArrayList<PaymentMean> getStatic(Context context, boolean withCash, boolean onlyEnabled, boolean onlyFavorites, boolean withClientMeans) {
        ArrayList<Long> ids = new ArrayList<>();
        if (withCash) {
            ids.add(CASH);
            ids.add(COIN_ACCEPTOR);
        }
        ids.add(CARD);
        ids.add(SUM_UP);
        if (withClientMeans) {
            ids.add(ASSET);
            ids.add(CLIENT_ACCOUNT);
            ids.add(CREDIT);
        }
        ids.add(PMS_TRANSFER);

        LocalPreferenceManager preferences = LocalPreferenceManager.getInstance(context);
        ArrayList<PaymentMean> list = new ArrayList<>();
        for (long id : ids) {
            if (onlyEnabled && !preferences.getBoolean("enable_payment_" + id, false))
                continue;
            if (onlyFavorites && !preferences.getBoolean("favorite_payment_" + id, false))
                continue;
            list.add(getStaticPaymentMean(context, id));
        }
        return list;
    }

    /**
     * A new instance of the built-in mean with this id. An unknown id gives a mean with an empty
     * name, which the caller may rename.
     */
    public static PaymentMean getStaticPaymentMean(Context context, long id) {
        int name;
        if (id == CASH) name = R.string.models_pm_cash;
        else if (id == COIN_ACCEPTOR) name = R.string.models_pm_coin_acceptor;
        else if (id == CARD) name = R.string.models_pm_card;
        else if (id == SUM_UP) name = R.string.models_pm_sum_up;
        else if (id == ASSET) name = R.string.models_pm_asset;
        else if (id == CLIENT_ACCOUNT) name = R.string.models_pm_client_account;
        else if (id == CREDIT) name = R.string.models_pm_credit;
        else if (id == PMS_TRANSFER) name = R.string.models_pm_pms_transfer;
        else if (id == ONLINE || id == WEBSHOP_ONLINE || id == WEBSHOP_ONLINE_CAPTURED) name = R.string.models_pm_online;
        else if (id == CHANGE_COIN_ACCEPTOR) name = R.string.models_pm_change;
        else return new PaymentMean(id, "");

        // Cash opens the drawer unless the preference says otherwise; other means only when asked.
        boolean drawer = LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_" + id, id == CASH);
        return new PaymentMean(id, context.getString(name), drawer);
    }

    public static PaymentMean getClientAccount(Context context) {
        return getStaticPaymentMean(context, CLIENT_ACCOUNT);
    }

    public static PaymentMean getOnline(Context context) {
        return getStaticPaymentMean(context, ONLINE);
    }

    public static PaymentMean getPmsTransfer(Context context) {
        return getStaticPaymentMean(context, PMS_TRANSFER);
    }

    public static PaymentMean getSumUp(Context context) {
        return getStaticPaymentMean(context, SUM_UP);
    }
}
