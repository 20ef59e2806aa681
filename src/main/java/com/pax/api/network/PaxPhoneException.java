/*
 * Builds phone exceptions with a one-byte code and a fixed message. The string constructor reduces
 * its text to either code 100 or SERVICE_NOT_AVAILABLE. The byte constructor uses the code as
 * given, and codes other than 1, 98 and 100 get an empty message.
 */
package com.pax.api.network;

import com.pax.api.BaseException;

public class PaxPhoneException extends BaseException{

    /**
     * The constant SERVICE_NOT_AVAILABLE.
     */
    public static final byte SERVICE_NOT_AVAILABLE = 1;

    private static final long serialVersionUID = 1L;

    /**
     * The Exception code.
     */
    public byte exceptionCode;

    public PaxPhoneException(String msg) {
        // The message is chosen before super runs and the code is set after it; both use the same
        // isNoSupportMessage test, so they stay in step.
        super(searchMessageStr(msg));
        exceptionCode = SERVICE_NOT_AVAILABLE;

        if (BaseException.isNoSupportMessage(msg))
            exceptionCode = (byte) 100;
    }

    public PaxPhoneException(byte code) {
        super(searchMessage(code));
        this.exceptionCode = code;
    }

    private static String searchMessageStr(String msg){
        return searchMessage(BaseException.isNoSupportMessage(msg) ? (byte) 100
                : SERVICE_NOT_AVAILABLE);
    }

    private static String searchMessage(byte type) {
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
