package com.evvador.multipos;

import com.google.gson.annotations.Expose;

/**
 * A till of the multi-till link: a client connected to the server, or the server itself. It is
 * carried in NoteTicket.blockedDevice, so its fields are exposed to Gson.
 */
public class DeviceMultipos {

    @Expose
    public String model;

    @Expose
    public String ip;

    @Expose
    public String deviceName;

    /** Name of the operator logged on the till, taken from its last request. */
    @Expose
    public String nLog;

    public DeviceMultipos(String model, String ip, String deviceName) {
        this.model = model;
        this.ip = ip;
        this.deviceName = deviceName;
    }
}
