package com.pax.api;

/**
 * The Exception Class of Mag
 */
public class MagException extends BaseException{

    private static final long serialVersionUID = 1L;

    public byte exceptionCode;

    
    /**
     * Constructor
     * @param message Error message
     */
    public MagException(String message) {
        // Unlike the message constructors of the other classes, this keeps the caller's text, and
        // the code is always 0x63.
        super(message);
        exceptionCode = (byte) 0x63;//RPC I/O Exception
    }
    /**
     * Constructor
     * @param e Code of exception
     */
    public MagException(byte e) {
        super(searchMessage(e));
        exceptionCode = e;
    }
    protected static MagException getMagException(String s){
        // The inherited lookup's result is narrowed to a byte. The 0x63 set by the constructor
        // below is then replaced with it.
        byte e = (byte) searchMessage(s);
        String str = searchMessage(e);
        MagException ex = new MagException(str);
        ex.exceptionCode = e;

        return ex;
    }

    /**
     * Constructor
     * @param e Code of exception
     * @param s Error message
     */
    public MagException(byte e, String s) {
        super(s);
        exceptionCode = e;
    }

    /**
     * 0x62 to 0x66 are the codes shared with the other exceptions. Anything else reads as its
     * decimal text.
     */
    private static String searchMessage(byte e) {
        String str = "" + e;
        switch (e) {
        case 0x62: // parameter is null
            str = "parameter cannot be null";
            break;
        case 0x63: // RPC I/O error
            str = "RPC I/O error";
            break;
        case 0x64: // not supported
            str = "Not Support for this device";
            break;
        case 0x65: // no permission
            str = "Not Permission for mag";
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
