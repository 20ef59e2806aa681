package com.pax.api;

/**
 * Base of the PAX API exceptions. A message that says the device lacks a function maps to 100 (no
 * support); any other to 99 (RPC I/O).
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaseException(String message) {
        super(message);
    }

    public static boolean isNoSupportMessage(String message) {
        if (message == null) {
            return false;
        }
        String text = message.toLowerCase();
        return text.contains("not support") || text.contains("no support");
    }

    public static int searchMessage(String message) {
        return isNoSupportMessage(message) ? 100 : 99;
    }
}
