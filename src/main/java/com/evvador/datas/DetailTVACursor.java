/*
 * Carries one tax detail row of a ticket line as public fields that Gson writes and reads under
 * single-letter keys. Only @Expose fields take part, so renaming a SerializedName changes the
 * stored or exchanged form.
 */
package com.evvador.datas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One row of nf525_note_detail_tvas: the tax share of a ticket line.
 */
public class DetailTVACursor implements Serializable {
    @Expose
    @SerializedName("a")
    public long id;
    @Expose
    @SerializedName("b")
    public long idNote;
    @Expose
    @SerializedName("c")
    public long idLine;
    @Expose
    @SerializedName("d")
    public long idTva;
    @Expose
    @SerializedName("e")
    public String nTva;
    @Expose
    @SerializedName("f")
    public float rate;
    @Expose
    @SerializedName("g")
    public float repartition;
    @Expose
    @SerializedName("h")
    public float htUnit;
    @Expose
    @SerializedName("i")
    public float ttcUnit;
    @Expose
    @SerializedName("j")
    public float htTotal;
    @Expose
    @SerializedName("k")
    public float ttcTotal;
    @Expose
    @SerializedName("l")
    public float discountTotal;

    /**
     * Empty no-argument constructor; the public fields are filled directly after creation.
     */
    public DetailTVACursor() {
    }
}
