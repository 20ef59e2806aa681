/*
 * Turns smart-card reader status codes into exceptions whose message comes from a one-byte code.
 * Callers either pass a code directly, or hand a string to getIccException, which reduces it to a
 * code through the inherited string lookup and then builds the message from that code.
 */
package com.pax.api;

public class IccException extends BaseException{

    private static final long serialVersionUID = 1L;

    public byte exceptionCode;
    /**
     * This constructor is private, so text-only instances come only from getIccException, which
     * replaces the 0x63 default with the looked-up code.
     */
    private IccException(String message) {
        super(message);
        exceptionCode = (byte) 0x63;//RPC I/O Exception
    }
    public IccException(byte e) {
        super(searchMessage(e));
        exceptionCode = e;
    }

    public static IccException getIccException(String s) {
        // The narrowing cast keeps only the low 8 bits of the inherited lookup's result, so 0x163
        // would become 0x63 and -1 becomes NOT_CALL.
        byte e = (byte) searchMessage(s);
        String str = searchMessage(e);
        IccException ex = new IccException(str);
        ex.exceptionCode = e;

        return ex;
    }

    public IccException(byte e, String s) {
        super(s);
        exceptionCode = e;
    }
    
    public static final byte NOT_CALL = (byte) 0xff;
    public static final byte TIMEOUT = 0x01;
    public static final byte PULLOUT_CARD = 0x02;
    public static final byte PARITY_ERR = 0x03;
    public static final byte CHANNEL_ERR = 0x04;
    public static final byte DATA_LEN_OUT = 0x05;
    public static final byte PROTOCOL_ERR = 0x06;
    public static final byte NO_RESET_CARD = 0x07;

    /**
     * Codes with no case yield the signed decimal of the byte, for example 0x80 gives "-128".
     * Codes 0x62 to 0x66 report parameter, RPC and permission failures rather than card events.
     */
    private static String searchMessage(byte e) {
        String str = "" + e;
        switch (e) {
        case NOT_CALL:
            str = "Cannot establish communication or no power";
            break;
        case TIMEOUT:
            str = "Communication timeout";
            break;
        case PULLOUT_CARD:
            str = "Card removed during transaction";
            break;
        case PARITY_ERR:
            str = "Parity error";
            break;
        case CHANNEL_ERR:
            str = "Slot selection error";
            break;
        case DATA_LEN_OUT:
            str = "Data sent too long";
            break;
        case PROTOCOL_ERR:
            str = "Card protocol error";
            break;
        case NO_RESET_CARD:
            str = "Card reset failure";
            break;
        case 0x62: // parameter invalid
            str = "parameter invalid";
            break;
        case 0x63: // RPC I/O error
            str = "RPC I/O error";
            break;
        case 0x64: // not supported
            str = "Not Support for this device";
            break;
        case 0x65: // no permission
            str = "Not Permission for icc";
            break;
        case 0x66: // RPC busy
            str = "Rpc busy";
            break;
        default:
            break;
        }

        return str;
    }
}
