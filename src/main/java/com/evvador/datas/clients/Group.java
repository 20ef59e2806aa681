package com.evvador.datas.clients;

import java.io.Serializable;

/**
 * A client group (tariff or marketing group) as stored by ClientGroupHelper.
 */
public class Group implements Serializable {
    private final long id;
    private final String name;
    private final int discount;
    private final int archive;
    /** Amount the group's clients may spend beyond their account credit. */
    private float creditExcess;

    public Group(long id, String name) {
        this(id, name, 0, 0);
    }

    public Group(long id, String name, int discount, int archive) {
        this.id = id;
        this.name = name;
        this.discount = discount;
        this.archive = archive;
    }

    public long getId() {
        return id;
    }

    public float getCreditExcess() {
        return creditExcess;
    }

    @Override
    public String toString() {
        return name;
    }
}
