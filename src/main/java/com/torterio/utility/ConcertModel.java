package com.torterio.utility;

/**
 * Terminal models that speak the Concert protocol. The name is what the settings store and what
 * the model spinner shows; VIVAWALLET terminals also receive the private data of the request.
 */
public enum ConcertModel {
    INGENICO("Ingenico"),
    VERIFONE("Verifone"),
    PAX("Pax"),
    VIVAWALLET("Viva Wallet");

    private final String name;

    ConcertModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The model stored under this name (or enum constant name); INGENICO for an unknown or empty
     * one.
     */
    public static ConcertModel fromString(String name) {
        if (name != null) {
            for (ConcertModel model : values()) {
                if (model.name.equalsIgnoreCase(name.trim()) || model.name().equalsIgnoreCase(name.trim()))
                    return model;
            }
        }
        return INGENICO;
    }

    @Override
    public String toString() {
        return name;
    }
}
