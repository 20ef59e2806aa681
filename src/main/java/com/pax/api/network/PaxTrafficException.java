/*
 * Builds traffic exceptions that pair a one-byte code with a message from a small table, where 1,
 * 98 and 100 have text and any other code gets an empty string. A string argument yields only code
 * 100, when isNoSupportMessage accepts it, or code 1 otherwise, and the string itself is never
 * used as the message.
 */
package com.pax.api.network;

import com.pax.api.BaseException;

public class PaxTrafficException extends BaseException{

    /**
     * The constant SERVICE_NOT_AVAILABLE.
     */
    public static final byte SERVICE_NOT_AVAILABLE = 1;

    private static final long serialVersionUID = 1L;

    /**
     * The Exception code.
     */
    public byte exceptionCode;

    /**
     * Instantiates a new Pax traffic exception.
     *
     * @param msg the msg
     */
    public PaxTrafficException(String msg) {
        super(searchMessageStr(msg));
        exceptionCode = SERVICE_NOT_AVAILABLE;

        // This overrides the default set just above and must match the choice made in
        // searchMessageStr; otherwise the code and the message would disagree.
        if (BaseException.isNoSupportMessage(msg))
            exceptionCode = (byte) 100;
    }

    /**
     * Instantiates a new Pax traffic exception.
     *
     * @param code the code
     */
    public PaxTrafficException(byte code) {
        super(searchMessage(code));
        this.exceptionCode = code;
    }

    private static String searchMessageStr(String msg){
        return searchMessage(BaseException.isNoSupportMessage(msg) ? (byte) 100
                : SERVICE_NOT_AVAILABLE);
    }

    private static String searchMessage(byte type) {
        // With the empty default, code 98 passed to the byte constructor still gets text, but 99
        // yields an empty message.
        String msg = "";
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
}
