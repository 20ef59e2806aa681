package com.solvovex.utility.preference;

import org.json.JSONObject;

/**
 * Settings of one cash machine, read from its JSON. The address of the machine is common to every
 * model; subclasses read and write their own fields in preferences.
 */
public abstract class ReadWritePreference {

    protected JSONObject preferences;

    private final String ipServerAddress;
    private final String portServerAddress;

    public ReadWritePreference(JSONObject preferences) {
        this.preferences = preferences;
        ipServerAddress = preferences.optString(PreferenceFieldConstant.IPSERVERADDRESS.toString(), "");
        portServerAddress = preferences.optString(PreferenceFieldConstant.PORTSERVERADDRESS.toString(), "");
    }

    /**
     * Copies the subclass's values into preferences.
     */
    public abstract void getAllPreferences();

    public String getIpServerAddress() {
        return ipServerAddress;
    }

    public String getPortServerAddress() {
        return portServerAddress;
    }
}
