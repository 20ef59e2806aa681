/*
 * Builds exceptions that carry a one-byte code and a fixed English message looked up from that
 * code. The string constructor does not use its text as the message. It only tests the text with
 * isNoSupportMessage, choosing code 100 on a match and SERVICE_NOT_AVAILABLE otherwise. The byte
 * constructor takes the code as given.
 */
package com.pax.api.customer;

import com.pax.api.BaseException;

/**
 * The type Custom exception.
 */
public class CustomException extends BaseException{

    /**
     * The constant SERVICE_NOT_AVAILABLE.
     */
    public static final byte   SERVICE_NOT_AVAILABLE         = 1;

    private static final long serialVersionUID               = 1L;

    /**
     * The Exception code.
     */
    public byte exceptionCode;


    /**
     * Instantiates a new Custom exception.
     *
     * @param msg the msg
     */
    public CustomException(String msg) {
        // super must run first, so a static helper picks the message before the code field is set;
        // it repeats the test below so the message and the code agree.
        super(searchMessageStr(msg));
        exceptionCode = SERVICE_NOT_AVAILABLE;

        if (isNoSupportMessage(msg))
            exceptionCode = (byte) 100;
    }

    /**
     * Instantiates a new Custom exception.
     *
     * @param code the code
     */
    public CustomException(byte code) {
        super(searchMessage(code));
        this.exceptionCode = code;
    }

    private static String searchMessage(byte type) {
        // Unknown codes fall through to the default and keep the decimal text of the code, so code
        // 5 gives the message "5" and (byte) -1 gives "-1".
        String msg = "" + (int) type;
        switch (type) {
            case SERVICE_NOT_AVAILABLE:
                msg = "Service not available";
                break;

            case 98:
                msg = "Parameter invalid";
                break;

            case 100:
                msg = "Not Support for this device";
                break;
            default:
                break;
        }
        return msg;
    }

    private static String searchMessageStr(String msg) {
        return searchMessage(isNoSupportMessage(msg) ? (byte) 100
                : (byte) SERVICE_NOT_AVAILABLE);
    }
}
