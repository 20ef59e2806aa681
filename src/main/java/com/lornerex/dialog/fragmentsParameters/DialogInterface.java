package com.lornerex.dialog.fragmentsParameters;

import org.json.JSONObject;

/**
 * The CCV settings dialog, as its pages see it.
 */
public interface DialogInterface {

    void reset();

    void goToAdministrationFragment();

    void goToConfigurationFragment();

    /**
     * The settings as they stand on the pages.
     */
    JSONObject getPreferences();

    /**
     * Prints the tickets of an administration request: merchant, customer, end of day.
     */
    void print(String title, String subTitle, String description);

    void valid();
}
