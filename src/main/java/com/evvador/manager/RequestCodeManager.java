/*
 * Collects the integer request codes that activities pass when starting another activity for a
 * result, asking for permissions or asking to enable Bluetooth, so the matching callback can tell
 * which request came back. All values here are distinct, and a new code must avoid every existing
 * one or two callbacks would take each other's results.
 */
package com.evvador.manager;

public class RequestCodeManager {
    /**
     * Every value stays below 65536; androidx rejects activity and permission request codes that
     * use more than the low 16 bits, so new codes must stay in that range.
     */
    public final static int REQ_CODE_SPEECH_INPUT = 102;
    public final static int SELECT_PHOTO = 100;
    public final static int TAKE_PHOTO = 101;
    public final static int PICK_CLIENT_REQUEST = 9866;
    public final static int EDIT_PRODUCT_REQUEST = 9865;
    public final static int EDIT_CLIENT_REQUEST = 9867;
    public static final int ACCOUNT_CLIENT_REQUEST = 9868;
    public static final int SUBSCRIPTION_REQUEST = 9869;
    public static final int IZETTLE_INTENT_CODE_TRANSCTION = 9505;
    public static final int IZETTLE_INTENT_CODE_REFUND = 9506;
    public static final int ALROTRO_PRINT_REQUEST = 9507;
    public static final int PAY_WITH_ALROTRO_INTENT_CODE = 2222;
    public static final int LOGIN_WITH_ALROTRO_INTENT_CODE = 4444;
    public static final int SPLIT_NOTE_REQUEST = 9870;
    public static final int EDIT_PAYMENT_TICKET = 9871;
    public static final int ORDER_PAYMENT_REQUEST = 9873;
    public static final int NEW_ALLIANCE_RESEAUX_BASKET = 1000;
    public static final int VALID_ALLIANCE_RESEAUX_BASKET = 2000;
    public static final int LOG_WITH_SUMUP_INTENT_CODE = 985;
    public static final int PAY_WITH_SUMUP_INTENT_CODE = 986;
    public static final int PAY_WITH_NEPTING_INTENT_CODE = 987;
    public static final int REFUND_WITH_NEPTING_INTENT_CODE = 988;
    public static final int LOGIN_WITH_SMILE_AND_PAY_INTENT_CODE = 989;
    public static final int PAY_WITH_PAX_INTENT_CODE = 990;

    //Request permissions
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 666;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 667;
    public static final int MY_PERMISSIONS_REQUEST_PHONE = 668;
    public static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 669;
    public static final  int REQUEST_ENABLE_BT = 2;
}
