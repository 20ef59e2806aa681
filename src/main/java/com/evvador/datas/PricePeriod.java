package com.evvador.datas;

/**
 * A named price period (happy hour...) under which a product can carry another price.
 */
public class PricePeriod {
    private final long id;
    private final String name;

    public PricePeriod(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
