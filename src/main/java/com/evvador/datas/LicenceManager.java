package com.evvador.datas;

import android.content.Context;

import com.evvador.datas.account.MerchantAccount;
import com.evvador.utility.Debug;

/**
 * Which features the merchant's licence grants. Licence levels rank "basic" < "standard" <
 * "premium"; any other level (such as "backoffice") grants nothing, and so does an account that
 * is not activated or cannot be read. Stock management is an account option instead.
 */
public class LicenceManager {
    private static final String TAG = "LicenceManager";

    private static final int NONE = 0;
    private static final int BASIC = 1;
    private static final int STANDARD = 2;
    private static final int PREMIUM = 3;

    private LicenceManager() {
    }

    /**
     * Rank of the licence of an activated account, NONE otherwise.
     */
    private static int rank() {
        try {
            MerchantAccount account = MerchantAccount.Companion.getInstance();
            if (account.getActivate() < 2)
                return NONE;
            String level = account.getLicence().getLevel();
            if ("premium".equals(level))
                return PREMIUM;
            if ("standard".equals(level))
                return STANDARD;
            if ("basic".equals(level))
                return BASIC;
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        return NONE;
    }

    public static boolean hasStatisticAccess(Context context) {
        return rank() >= STANDARD;
    }

    public static boolean hasBackOfficeManagement(Context context) {
        return rank() >= STANDARD;
    }

    public static boolean hasCashFlowManagement(Context context) {
        return rank() >= STANDARD;
    }

    public static boolean hasMailTicketsAccess(Context context) {
        return rank() >= STANDARD;
    }

    public static boolean hasTicketNoPriceMangement(Context context) {
        return rank() >= STANDARD;
    }

    public static boolean hasJoinNoteMangement(Context context) {
        return rank() >= STANDARD;
    }

    public static boolean hasAdvancePaymentManagement(Context context) {
        return rank() >= PREMIUM;
    }

    public static boolean hasCreditManagement(Context context) {
        return rank() >= PREMIUM;
    }

    public static boolean hasNotePictureMangement(Context context) {
        return rank() >= PREMIUM;
    }

    public static boolean hasRoomPlanMangement(Context context) {
        return rank() >= PREMIUM;
    }

    /**
     * Needs an activated account holding the STOCK_GESTION option.
     */
    public static boolean hasStockMangement(Context context) {
        try {
            MerchantAccount account = MerchantAccount.Companion.getInstance();
            return account.getActivate() >= 2 && account.hasStockOption();
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
            return false;
        }
    }
}
