package com.pax.api;

/**
 * Raised on the till side when the link to the PAX system services (RpcClient) cannot be made.
 */
public class PosSideException extends BaseException {

    private static final long serialVersionUID = 1L;

    public PosSideException(String message) {
        super(message);
    }
}
