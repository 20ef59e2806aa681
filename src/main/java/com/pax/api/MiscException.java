package com.pax.api;

/**
 * This class represents Exception could be thrown for various miscellaneous class. Misc.
 */
public class MiscException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Positive codes 0x01 to 0x05 and the high-byte update and install codes share one signed byte
     * with 0x62 and 0x64, and none of them overlap.
     */
    public static final byte SERVICE_NOT_AVAILABLE = 0x01;
    public static final byte INSTALL_FAIL = 0x02;
    public static final byte TIMEOUT_ERR = 0x03;
    /** Read file data fail */
    public static final byte READ_DATA_FAIL = 0x04;
    public static final byte NO_USBSECURITY_PERMISSION = 0x05;

    public static final byte UPDATE_PACKAGE_ERR = (byte) 0xff;
    public static final byte UPDATE_UNZIP_ERR = (byte) 0xfe;
    public static final byte UPDATE_VERIFY_ERR = (byte) 0xfd;
    public static final byte UPDATE_RPC_OPEN_ERR = (byte) 0xfc;
    public static final byte UPDATE_WRITE_SP_IMG_ERR = (byte) 0xfb;
    public static final byte UPDATE_WRITE_PUK_ERR = (byte) 0xfa;
    public static final byte UPDATE_CUSTOMER_ERR = (byte) 0xf9;
    /** Update modem error */
    public static final byte UPDATE_MODEM_ERR = (byte) 0xf8;
    public static final byte GET_SUBID_ERROR = (byte) 0xf5;
    /** Get OTA package version information error */
    public static final byte UPDATE_OTA_VERSION_ERR = (byte) 0xf6;
    /**
     * Update unknown error.
     */
    public static final byte UPDATE_UNKNOWN_ERR = (byte) 0x9b;
    
    /**
     * The client doesn't have sufficient permission to perform the requested operation.
     */
    public static final byte UPDATE_PERMISSION_ERROR = (byte)0x9d;
    
    /**
     * The file is not readable or does not exist.
     */
    public static final byte FILE_NOT_READ_EXIST = (byte)0xeb;
    
    /**
     * New package couldn't be installed because the verification did not succeed.
     */
    public static final byte INSTALL_FAILED_VERIFICATION_FAILURE = (byte)0xea;
   
    /**
     * New package has an older version code than the currently installed package.
     */
    public static final byte INSTALL_FAILED_VERSION_DOWNGRADE = (byte)0xe7;
    
    /**
     * Package name or class name error.
     */
    public static final byte PKG_OR_CLASS_NAME_ERROR = (byte)0xce;

    public byte exceptionCode;

    /**
     * Constructor
     * @param message Error message
     */
    public MiscException(String message) {
        // The message and the code are derived separately. A decimal message such as "-3" sets
        // both to 0xfd (Update verify error). Other text gives code and message 0x01, unless the
        // text reads as not-supported, which gives 0x64 for both.
        super(searchMessageStr(message));
        exceptionCode = SERVICE_NOT_AVAILABLE;
        if (isNoSupportMessage(message)) {
            exceptionCode = (byte) 0x64;
        }
        try {
            // A number keeps only its low byte, so "300" gives code 44. Non-numeric text leaves
            // the code as set above.
            exceptionCode = (byte) Integer.parseInt(message);
        } catch (NumberFormatException e) {
        }
    }
    /**
     * Constructor
     * @param e Code of exception
     */
    public MiscException(byte e) {
        super(searchMessage(e));
        exceptionCode = e;
    }

    /**
     * The full int goes into the text but only its low byte is kept. For example, 300 reads
     * "execptionCode: 300" while the code is 44.
     */
    public MiscException(String message, int e) {
        super(message + ", execptionCode: " + e);
        exceptionCode = (byte) e;
    }

    private static String searchMessage(byte e) {
        String str = "" + e;
        switch (e) {
        case SERVICE_NOT_AVAILABLE:
            str = "Service not available";
            break;
        case INSTALL_FAIL:
            str = "Install failed";
            break;
        case TIMEOUT_ERR:
            str = "Timeout error";
            break;
        case READ_DATA_FAIL:
            str = "Read data error";
            break;
        case UPDATE_PACKAGE_ERR:
            str = "Update package error";
            break;
        case UPDATE_UNZIP_ERR:
            str = "Unzip error";
            break;
        case UPDATE_VERIFY_ERR:
            str = "Update verify error";
            break;
        case UPDATE_RPC_OPEN_ERR:
            str = "Rpc open error";
            break;
        case UPDATE_WRITE_SP_IMG_ERR:
            str = "Write SP image error";
            break;
        case UPDATE_WRITE_PUK_ERR:
            str = "Write PUK error";
            break;
        case UPDATE_CUSTOMER_ERR:
            // One code covers two outcomes, which are told apart only by a mode known to the
            // caller.
            str = "If the mode is 0, it means update customer error. If the mode"
                + " is 1, a previously installed package of the same name has a different signature "
                + "than the new package (and the old package's data was not removed)";
            break;
        case UPDATE_MODEM_ERR:
            str = "Update modem error";
            break;
        case UPDATE_OTA_VERSION_ERR:
            str = "OTA package version information error";
            break;
        case GET_SUBID_ERROR:
            str = "Get subId error";
            break;
        case 0x64: // not supported
            str = "Not Support for this device";
            break;
        case 0x62: // parameter invalid
            str = "Parameter invalid";
            break;
        case NO_USBSECURITY_PERMISSION:
            str = "No usb security permission error";
            break;
        case UPDATE_UNKNOWN_ERR:
            str = "Update unknown error";
            break;
        case UPDATE_PERMISSION_ERROR:
            str = "Not Permission for update";
            break;
        case FILE_NOT_READ_EXIST:
            str = "File is not readable or does not exist";
            break;
        case INSTALL_FAILED_VERIFICATION_FAILURE:
            str = "New package couldn't be installed because the verification did not succeed";
            break;
        case INSTALL_FAILED_VERSION_DOWNGRADE:
            str = "New package has an older version code than the currently installed package";
            break;
        // There is no break here. The default case only breaks, so this text is still the one
        // returned.
        case PKG_OR_CLASS_NAME_ERROR:
            str = "Package name or class name error";
        default:
            break;
        }
        
        return str;
    }

    private static String searchMessageStr(String str) {
        // Defaults to 0x01 unless the text reads as not-supported. A decimal number overrides
        // both.
        byte e = isNoSupportMessage(str) ? (byte) 0x64 : (byte) 0x01;
        try {
            e = (byte) Integer.parseInt(str);
        } catch (NumberFormatException o) {
        }
        return searchMessage(e);
    }
}
