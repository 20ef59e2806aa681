/*
 * Pairs an Ethernet failure message with a one-byte status code. It extends Exception directly. A
 * byte-only constructor gets its text from searchMessage, while the other constructors keep the
 * caller's message as given.
 */
package com.pax.api;

public class EthernetException extends Exception {

    private static final long serialVersionUID = 1L;

    public byte exceptionCode;

    public EthernetException(String message) {
        super(message);
        // 0xc9 equals the private NET_ERR_OTHER code, but the caller's message is kept rather than
        // "other error".
        exceptionCode = (byte) 0xc9;
    }
    public EthernetException(byte e) {
        super(searchMessage(e));
        exceptionCode = e;
    }

    public EthernetException(byte e, String message) {
        super(message);
        exceptionCode = e;
    }

    public static final byte NET_ERR_FAIL = (byte) 0xff;

    // Establish connection failed.
    public static final byte NET_ERR_ABRT = (byte) 0xfd;

    public static final byte NET_ERR_CLSD = (byte) 0xfb;

    //Parameter error
    public static final byte NET_ERR_ARG = (byte) 0xf8;
    
    public static final byte CONN_ERROR = (byte) 0x63;
    public static final byte NO_SUPPORT_ERROR = (byte) 0x64;

    private static final byte NET_ERR_OTHER = (byte) 0xc9;

    /**
     * NET_ERR_FAIL and any unlisted code, such as CONN_ERROR or NO_SUPPORT_ERROR, yield an empty
     * string.
     */
    private static String searchMessage(byte e) {
        String str = "";
        switch (e) {
        case NET_ERR_FAIL:
            str = "";
            break;
        case NET_ERR_ABRT:
            str = "Establish connection failed";
            break;
        case NET_ERR_CLSD:
            str = "Connection closed";
            break;
        case NET_ERR_ARG:
            str = "Parameter invalid";
            break;
        case NET_ERR_OTHER:
            str = "other error";
            break;
        default:
            break;
        }

        return str;
    }

}
