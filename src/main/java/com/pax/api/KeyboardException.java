package com.pax.api;

/**
 * The Exception Class of Keyboard.
 */
public class KeyboardException extends BaseException{

    private static final long serialVersionUID = 1L;

    public byte exceptionCode;

    /**
     * Constructor
     * @param message Error message
     */
    public KeyboardException(String message) {
        // The caller's text is discarded. Only whether it reads as not-supported decides between
        // 0x63 and 0x64.
        super(searchMessageStr(message));
        exceptionCode = (byte) 0x63;//RPC I/O Exception
        if (isNoSupportMessage(message)) {
            exceptionCode = (byte) 0x64;
        }
    }
    /**
     * Constructor
     * @param e Code of exception
     */
    public KeyboardException(byte e) {
        super(searchMessage(e));
        exceptionCode = e;
    }

    /**
     * Constructor
     * @param e Code of exception
     * @param message Error message
     */
    public KeyboardException(byte e, String message) {
        super(message);
        exceptionCode = e;
    }

    /**
     * Only 0x62 to 0x64 have text. Any other code comes back as its decimal form, e.g. 0x65 reads
     * "101".
     */
    private static String searchMessage(byte e) {
        String str = "" + e;
        switch (e) {
        case 0x62: // parameter is null
           str = "parameter cannot be null" ;
           break;
        case 0x63: // RPC I/O error
            str = "RPC I/O error";
            break;
        case 0x64: // not supported
            str = "Not Support for this device";
            break;
        default:
            break;
        }

        return str;
    }
    
    private static String searchMessageStr(String str) {
        byte e = isNoSupportMessage(str) ? (byte) 0x64 : (byte) 0x63;

        return searchMessage(e);
     }
}
