package com.pax;

/**
 * The Nepting web service the account's terminals log in to (MyApplication.getUrlFromCompte()).
 */
public class NeptingWebService {

    private final String nepWebUrl;

    public NeptingWebService(String nepWebUrl) {
        this.nepWebUrl = nepWebUrl;
    }

    public String getNepWebUrl() {
        return nepWebUrl;
    }
}
