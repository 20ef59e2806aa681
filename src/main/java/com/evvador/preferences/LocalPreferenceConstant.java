package com.evvador.preferences;

/**
 * The keys of the local preferences. The reference is the key stored in the default shared
 * preferences, the one the settings screen (R.xml.preferences) uses too. Constants flagged
 * multiposSync are the shared settings: the ones LocalPreferenceManager.getAll() exports to the
 * back office and to the multi-till clients, and that the settings screen locks on a client that
 * takes its settings from the server.
 */
public enum LocalPreferenceConstant {

    // ---------- settings shared by every till of the account ---------- //
    CASHFLOW(false, true),
    CASHFLOW_DAILY(Type.STRING, true),
    CASHFLOW_REPORT(false, true),
    CHANGE_ON_FAST_CASH(false, true),
    FORCE_CHECK_CLIENT_ACCOUNT(false, true),
    HANDLE_CB_MAIL(false, true),
    HANDLE_CB_SMS(false, true),
    MANUAL_KITCHEN_LEVEL(false, true),
    PREFERENCE_CASHLESS_LIST_CLIENTS(false, true),
    PREFERENCE_ENABLE_CASHBACK(false, true),
    PREFERENCE_ENABLE_TIPS(false, true),
    PRINT_AVERAGE_PEOPLE(false, true),
    PRINT_CLIENT_DESCRIPTION(false, true),
    PRINT_COMMENTS(false, true),
    PRINT_TICKET_OPERATOR(false, true),
    PRINT_TICKET_QRCODE(false, true),
    PRINT_ZERO_PRODUCTS(false, true),
    STOCK_GESTION(false, true),
    STOCK_GESTION_SERVICE(false, true),
    AUTOMATIC_LOGOUT(Type.STRING, true),
    LOGO_LAYOUT(Type.STRING, true),
    NB_PRINT_TICKET(Type.STRING, true),
    NOTE_DISPLAY_BY(Type.STRING, true),
    NOTE_SORT_BY(Type.STRING, true),
    PREFERENCE_LIMIT_CLOSE_THE_DAY(Type.STRING, true),
    TICKET_GIFT_TITLE(Type.STRING, true),
    printCstmMsg(Type.STRING, true),
    printPromoMsg(Type.STRING, true),

    // ---------- this device only ---------- //
    COIN_ACCEPTOR_FORCE_RECONNECT(false, false),
    GET_CLIENT_API(false, false),
    HAS_CB_RECEIPT(false, false),
    IS_COIN_ACCEPTOR_ONLINE(false, false),
    IZETTLE_ENABLE_INSTALLMENTS(false, false),
    IZETTLE_ENABLE_LOGIN(false, false),
    IZETTLE_ENABLE_TIPPING(false, false),
    IZETTLE_GESTION(false, false),
    MULTIPOS_MODE(false, false),
    PREFERENCE_MULTIPOS_SYNC_SETTINGS(false, false),
    PRINT_CB_RECEIPT_CLIENT(true, false),
    PRINT_CB_RECEIPT_MERCHANT(true, false),
    PROTOCOL_CCV_IN_TRANSACTION(false, false),
    STOCK_CLOUD_CHECK_NOTE(false, false),
    STOCK_GESTION_STATE_ONLY_MINIMUM(false, false),
    SUM_UP_GESTION(false, false),
    VIVAWALLET_TIPS_ENABLE(false, false),
    activateLogs(false, false),
    activatePaymentTerminal(true, false),
    autoCashDrawer(false, false),
    enableCashDrawer(false, false),

    CURRENT_VERSION(Type.STRING, false),
    DEVICE_NAME(Type.STRING, false),
    LOGIN(Type.STRING, false),
    JUSTIFICATIF_LIBELLE(Type.STRING, false),
    LAST_SYNC_PREFERENCES(Type.STRING, false),
    LIST_COUNTRY(Type.STRING, false),
    MERCHANTID(Type.STRING, false),
    MY_DEVICE_IP(Type.STRING, false),
    PREFERENCE_GEHO_IP(Type.STRING, false),
    PREFERENCE_GEHO_PORT(Type.STRING, false),
    PREFERENCE_PRINT_ORDERS_AUTOMATIC(Type.STRING, false),
    PREFERENCE_PRINT_ORDERS_TYPE(Type.STRING, false),
    PROTOCOL_CCV_IN_TRANSACTION_AMOUNT(Type.STRING, false),
    PROTOCOL_CCV_PREFERENCES(Type.STRING, false),
    PROTOCOL_CONCERT_IP_ADDRESS(Type.STRING, false),
    PROTOCOL_CONCERT_MODEL_TPE(Type.STRING, false),
    PROTOCOL_CONCERT_PORT(Type.STRING, false),
    PROTOCOL_PAYBRIDGE_IP_ADDRESS(Type.STRING, false),
    PROTOCOL_PAYBRIDGE_PORT(Type.STRING, false),
    SMILE_AND_PAY_CASHIER_ID(Type.STRING, false),
    SMILE_AND_PAY_STORE_ID(Type.STRING, false),
    SMILE_AND_PAY_TOKEN(Type.STRING, false),
    STATISTIC_FROM(Type.STRING, false),
    STATISTIC_TO(Type.STRING, false),
    VIVAWALLET_JSONRESULT(Type.STRING, false),
    lastSynchronization(Type.STRING, false),
    lastSynchronizationPointOfSale(Type.STRING, false),
    lastSynchronizationProducts(Type.STRING, false),

    BARCODE_TEMPLATE_ID(Type.INTEGER, false),
    CLOUD_PRINT_MEDIA_SIZE(Type.INTEGER, false),
    CURRENT_SELECT_KITCHEN_LEVEL(Type.INTEGER, false),
    STATISTIC_POS_FILTER(Type.INTEGER, false),
    /** The device code written on the documents (CODE_DEVICE). */
    prefix(Type.INTEGER, false),

    PROTOCOL_CCV_IN_TRANSACTION_NOTES(Type.LONG, false),
    TAX_GROUPING_PROCESSING_FEES(Type.LONG, false),
    VIVAWALLET_NOTEID(Type.LONG, false),
    /** Prefix of the keys ROOM_PLAN_TYPE_SM_ + form type: the sale method of a room plan form. */
    ROOM_PLAN_TYPE_SM_(Type.LONG, false),
    ;

    /** How a value is stored in the shared preferences. */
    enum Type {
        BOOLEAN, STRING, INTEGER, LONG
    }

    private final String reference;
    private final Type type;
    private final boolean booleanDefaultValue;
    private final boolean multiposSync;

    LocalPreferenceConstant(boolean booleanDefaultValue, boolean multiposSync) {
        this(Type.BOOLEAN, booleanDefaultValue, multiposSync);
    }

    LocalPreferenceConstant(Type type, boolean multiposSync) {
        this(type, false, multiposSync);
    }

    LocalPreferenceConstant(Type type, boolean booleanDefaultValue, boolean multiposSync) {
        this.reference = name();
        this.type = type;
        this.booleanDefaultValue = booleanDefaultValue;
        this.multiposSync = multiposSync;
    }

    /**
     * The key in the shared preferences.
     */
    public String getReference() {
        return reference;
    }

    public boolean isMultiposSync() {
        return multiposSync;
    }

    /**
     * The default of a boolean preference, the one the settings screen shows before any change.
     */
    public boolean getBooleanDefaultValue() {
        return booleanDefaultValue;
    }

    Type getType() {
        return type;
    }

    /**
     * The key, so that a constant can be used as a JSON key or a key prefix.
     */
    @Override
    public String toString() {
        return reference;
    }
}
