package com.solvovex.utility.preference;

/**
 * Keys of the cash machine settings (the JSON kept by MyApplication.getPreferencesFileCoinAcceptor).
 * toString() is the key written in the JSON.
 */
public enum PreferenceFieldConstant {
    LOGIN_SERVER,
    PASSWORD_SERVER,
    IPSERVERADDRESS,
    PORTSERVERADDRESS,
    SHOP_ID,
    MODEL,
    CURRENCY,
    DEVICE_NAME,
    // seconds the till waits for each answer line of the machine; empty or 0 waits without limit
    TIMEOUT
}
