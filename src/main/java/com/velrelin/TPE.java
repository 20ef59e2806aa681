package com.velrelin;

/**
 * One row of the payment terminal settings: the terminal type, its texts and icon (anything Glide
 * loads), whether it is the terminal the payments go to and whether it has a settings dialog.
 */
public class TPE {

    private final CreditCardPaymentManager.CreditCardType id;
    private final String name;
    private final String description;
    private final Object icon;
    private final boolean used;
    private final boolean settings;

    public TPE(CreditCardPaymentManager.CreditCardType id, String name, String description, Object icon, boolean used, boolean settings) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.used = used;
        this.settings = settings;
    }

    public CreditCardPaymentManager.CreditCardType getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Object getIcon() {
        return icon;
    }

    public boolean isUsed() {
        return used;
    }

    public boolean hasSettings() {
        return settings;
    }
}
