package com.pax.api.collector;

import com.pax.api.BaseException;

/**
 * The type Device usage exception.
 */
public class DeviceUsageException extends BaseException{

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
     * Instantiates a new Device usage exception.
     *
     * @param msg the msg
     */
    public DeviceUsageException(String msg) {
        // The caller's text is only used to choose between two fixed messages and is not kept in
        // the exception.
        super(searchMessageStr(msg));
        exceptionCode = SERVICE_NOT_AVAILABLE;

        if (BaseException.isNoSupportMessage(msg))
            exceptionCode = (byte) 100;
    }

    /**
     * Instantiates a new Device usage exception.
     *
     * @param code the code
     */
    public DeviceUsageException(byte code) {
        super(searchMessage(code));
        this.exceptionCode = code;
    }

    /**
     * Messages matching isNoSupportMessage map to the message for code 100; any other text maps to
     * the SERVICE_NOT_AVAILABLE message.
     */
    private static String searchMessageStr(String msg) {
        return searchMessage(BaseException.isNoSupportMessage(msg) ? (byte) 100
                : SERVICE_NOT_AVAILABLE);
    }

    /**
     * Codes without a case, such as 99, give an empty message.
     */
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
