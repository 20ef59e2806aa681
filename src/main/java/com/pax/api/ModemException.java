package com.pax.api;

/**
 * The Exception Class of Modem.
 */
public class ModemException extends Exception{

    private static final long serialVersionUID = 1L;

    /**
     * The class extends Exception but reuses BaseException's static not-supported check.
     */
    public byte exceptionCode;

    
    /**
     * Constructor
     * @param s Error message
     */
    public ModemException(String s) {
        // A String argument resolves to the private overload. That overload classifies the text
        // and returns the table message for 0x63 or 0x64, so the caller's text is not kept.
        super(searchMessage(s));
        exceptionCode = (byte) 0x63;//RPC I/O Exception
        // This must pick the same code as searchMessage(String), so that the message and the code
        // agree.
        if (BaseException.isNoSupportMessage(s)) {
            exceptionCode = (byte) 0x64;
        }
    }
    /**
     * Constructor
     * @param e Code of exception
     *
     */
    public ModemException(byte e) {
        // A byte argument resolves to the public table lookup, which callers may also use
        // directly.
        super(searchMessage(e));
        exceptionCode = e;
    }

    /**
     * Constructor
     * @param e Code of exception
     * @param str Error message
     */
    public ModemException(byte e, String str) {
        // Keeps the caller's code and text unchanged, with no table lookup.
        super(str);
        exceptionCode = e;
    }
    /**
     * Sending buffer full
     */
    public static final byte MODEM_SEND_BUF_FULL = 0x01;
    /**
     * Side phone has been occupied
     */
    public static final byte MODEM_TELEPHONE_OCCUPIED = 0x02;
    /**
     * Telephone line is not properly connected, or paralleled line is occupied
     */ 
    public static final byte MODEM_NOT_PROPERLY_CONNECTED = 0x03;
    /**
     * Carrier wave of telephone lost
     */
    public static final byte MODEM_CARRIER_WAVE_LOST = 0x04;
    /**
     * No response for dialing
     */
    public static final byte MODEM_NO_RESPONSE = 0x05;
    /**
     * Start to send numbers
     */
    public static final byte MODEM_HAVE_START_DIALING = 0x06;
    /**
     * Dialing
     */
    public static final byte MODEM_DIAL = 0x0A;
    /**
     * Normal hangup and idle
     */
    public static final byte MDOEM_HANGUP_AND_FREE = 0x0B;
    /**
     * Request of receiving data is denied
     */
    public static final byte MODEM_DATA_REQUEST_DECLINED = 0x0C;
    /**
     * Line busy
     */
    public static final byte MODEM_LINE_BUSY = 0x0D;
    /**
     * Invalid data length(len=0 or len>2048) do not send data
     */
    public static final byte MDOEM_INVALID_DATA_LENGTH = (byte)0xFE;
    /**
     * Press CANCEL key
     */
    public static final byte MODEM_CANCEL_KEY_PRESSED = (byte)0xFD;
    /**
     * No more communication prot available
     */
    public static final byte MODEM_NO_PORT = (byte)0xf0;
    /**
     *Telephone line is not connected
     */
    public static final byte MODEM_UNCONNECTED = (byte)0x33;
    /**
     * Both side telephone and paralleled telephone are not busy
     */
    public static final byte MODEM_BYPASS = (byte)0x83;
    /**
     * Parameter is null.
     */
    public static final byte ERR_NULL_POINT = (byte) 0x62;
    public static final byte NO_SUPPORT_ERROR = (byte) 0x64;
    public static final byte CONN_ERROR = 0x63;

    
    /**
     * Switch Exception to String
     * @param e byte code of Exception instance.
     * @return	The string of Exception.
     */
    public  static String searchMessage(byte e) {
        // Unknown codes fall back to their decimal text. 0xFE, 0xFD and 0xF0 are held as -2, -3
        // and -16.
        String str = "" + e;
        switch (e) {
        case ERR_NULL_POINT:
            str = "parameter cannot be null";
            break;
        case CONN_ERROR:
            str = "RPC I/O error";
            break;
        case NO_SUPPORT_ERROR:
            str = "Not Support for this device";
            break;
        case MODEM_SEND_BUF_FULL:
            str = "Sending buffer full";
            break;
        case MODEM_TELEPHONE_OCCUPIED:
            str = "Side telephone has been occupied";
            break;
        case MODEM_NOT_PROPERLY_CONNECTED:
            str = "Telephone line is not properly connected, or paralleled line is occupied";
            break;
        case MODEM_CARRIER_WAVE_LOST:
            str = "Carrier wave of telephone lost";
            break;
        case MODEM_NO_RESPONSE:
            str = "No response for dialing";
            break;
        case MODEM_HAVE_START_DIALING:
            str = "Start to send numbers";
            break;
        case MODEM_DIAL:
            str = "Dialing";
            break;
        case MDOEM_HANGUP_AND_FREE:
            str = "Normal hangup and idle";
            break;
        case MODEM_DATA_REQUEST_DECLINED:
            str = "Request of receiving data is denied";
            break;
        case MODEM_LINE_BUSY:
            str = "Line busy";
            break;
        case MDOEM_INVALID_DATA_LENGTH:
            str = "Invalid data length(len=0 or len>2048) do not send data";
            break;
        case MODEM_CANCEL_KEY_PRESSED:
            str = "Press CANCEL key";
            break;
        case MODEM_NO_PORT:
            str = "There is no more communication prot available";
            break;
        case MODEM_UNCONNECTED:
            str = "Telephone line is not connected";
            break;
        case MODEM_BYPASS:
            str = "Both side telephone and paralleled telephone are not busy";
            break;
        default:
            break;
        }

        return str;
    }
    
    /**
     * Switch String to Exception message
     * @param str content string.
     * @return The string of Exception.
     */
    private static String searchMessage(String str) {
        // CONN_ERROR already fits a byte, since 0x63 is 99, so this cast changes nothing.
        byte e = BaseException.isNoSupportMessage(str) ? NO_SUPPORT_ERROR : (byte) CONN_ERROR;

        return searchMessage(e);
     }
}
