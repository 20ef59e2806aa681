package com.pax.api;

/**
 * Error codes are ints: 98 (parameter invalid), 99 (RPC I/O error) and 102 (RPC busy), plus -1001
 * to -1024 for E2EE results. Callers read the public exceptionCode field directly.
 */
public class E2EEException extends BaseException {

    private static final long serialVersionUID = 1L;
    public int exceptionCode;

    /**
     * A free-text error carries code 99. The text is kept as given and is not looked up in the
     * table.
     */
    public E2EEException(String message) {
        super(message);
        exceptionCode = 99;// RPC I/O Exception
    }

    /**
     * The message comes from the table below. A code without an entry gets its decimal text, so 5
     * gives "5".
     */
    public E2EEException(int e) {
        super(searchMessage(e));
        exceptionCode = e;
    }

    protected static E2EEException getE2EEException(String message) {
        // The inherited string lookup's result is kept as an int, so E2EE codes such as -1006 are
        // stored whole.
        int e = (int) searchMessage(message);
        String str = searchMessage(e);
        E2EEException ex = new E2EEException(str);
        // Replaces the 99 that the String constructor has just set.
        ex.exceptionCode = e;
        return ex;
    }

   //E2EE Exception Code
    public static final int E2EE_VP_ERR_NULL_ARG = -1001; // Unexpected NULL argument
    public static final int E2EE_VP_ERR_INVALID_WORK_MODE = -1002; // Invalid work mode
    public static final int E2EE_VP_ERR_INVALID_BIN_TABLE = -1003; // Invalid BIN exception table
    public static final int E2EE_VP_ERR_INVALID_ENCRYPT_FLAG = -1004; // Invalid encryption flag
    public static final int E2EE_VP_ERR_INVALID_KEY_INDEX = -1005; // Invalid key index
    public static final int E2EE_VP_ERR_KEY_NOT_EXIST = -1006; // The Key is not exist
    public static final int E2EE_VP_ERR_INVALID_KEY = -1007; // Bad FPE key given
    public static final int E2EE_VP_ERR_BUFFER_TOO_SMALL = -1008; // Buffer is too small
    public static final int E2EE_VP_ERR_INVALID_DATA_TYPE = -1009; // Invalid data type
    public static final int E2EE_VP_ERR_FILE_NOT_EXIST = -1010; // File is not exist
    public static final int E2EE_VP_ERR_FILE_RW_ERROR = -1011; // Error when read/write file
    public static final int E2EE_VP_ERR_INVALID_IDENTITY_STRING = -1012; // Identity string is longer than 255 characters in length
    public static final int E2EE_VP_ERR_INVALID_IDENTITY_DATE = -1013; // Invalid identity date
    public static final int E2EE_VP_ERR_INVALID_PARAMS_DATA = -1014; // Invalid BB params data
    public static final int E2EE_VP_ERR_FILE_AUTHENTICATE_FAIL = -1015;
    public static final int E2EE_VP_ERR_INVALID_BIN_EXCEPTIONS = -1016; // E2EE_VP_ERR_INVALID_BIN_EXCEPTIONS
    public static final int E2EE_VP_ERR_READ_TRACK_DATA = -1017; //Error when read magnetic card
    public static final int E2EE_VP_ERR_PAN_TIME_OUT = -1018; //Time out when enter PAN
    public static final int E2EE_VP_ERR_PAN_INPUT_CANCEL = -1019; //User cancel the PAN entry
    public static final int E2EE_VP_ERR_INTERNAL_ERROR = -1020; //Internal error
    public static final int E2EE_VP_ERR_SHOULD_INIT_CONTEXT = -1021; //should initialize an E2EE context before encryption
    public static final int E2EE_VP_ERR_INVALID_CARD_DATA = -1022; //Invalid clear card data format
    public static final int E2EE_TA_ERR_INVALID_CARD_DATA_LEN = -1023; //Invalid clear data length
    public static final int E2EE_TA_ERR_INVALID_PUB_KEY = -1024; //Invalid X509 public key
    /**
     * Maps a code to its message. Unknown codes fall back to their decimal text, so the result is
     * never null or empty.
     */
    private static String searchMessage(int e) {
        String str = "" + e;
        switch (e) {
        case 98: // parameter invalid
            str = "parameter invalid";
            break;
        case 99: // RPC I/O error
            str = "RPC I/O error";
            break;
        case 102: // RPC busy
            str = "Rpc busy";
            break;
        case E2EE_VP_ERR_NULL_ARG:
            str = "Unexpected null argument";
            break;
        case E2EE_VP_ERR_INVALID_WORK_MODE:
            str = "Invalid work mode of MSR";
            break;
        case E2EE_VP_ERR_INVALID_BIN_TABLE:
            str = "Invalid BIN exception table";
            break;
        case E2EE_VP_ERR_INVALID_ENCRYPT_FLAG:
            str = "Invalid encryption flag";
            break;
        case E2EE_VP_ERR_INVALID_KEY_INDEX:
            str = "Invalid key index";
            break;
        case E2EE_VP_ERR_KEY_NOT_EXIST:
            str = "The Key is not exist";
            break;
        case E2EE_VP_ERR_INVALID_KEY:
            str = "Bad FPE key given";
            break;
        case E2EE_VP_ERR_BUFFER_TOO_SMALL:
            str = "Buffer is too small";
            break;
        case E2EE_VP_ERR_INVALID_DATA_TYPE:
            str = "E2EE_VP_ERR_INVALID_DATA_TYPE";
            break;
        case E2EE_VP_ERR_FILE_NOT_EXIST:
            str = "File not exist";
            break;
        case E2EE_VP_ERR_FILE_RW_ERROR:
            str = "Error when reading from or writing into file";
            break;
        case E2EE_VP_ERR_INVALID_IDENTITY_STRING:
            str = "Identity string longer than 255 chars";
            break;
        case E2EE_VP_ERR_INVALID_IDENTITY_DATE:
            str = "Invalid identity date used";
            break;
        case E2EE_VP_ERR_INVALID_PARAMS_DATA:
            str = "Invalid BB params data";
            break;
        case E2EE_VP_ERR_FILE_AUTHENTICATE_FAIL:
            str = "File authentication failed";
            break;
        case E2EE_VP_ERR_INVALID_BIN_EXCEPTIONS:
            str = "E2EE_VP_ERR_INVALID_BIN_EXCEPTIONS";
            break;
        case E2EE_VP_ERR_READ_TRACK_DATA:
            str = "Error when reading magnetic card";
            break;
        case E2EE_VP_ERR_PAN_TIME_OUT:
            str = "Time out when entering PAN";
            break;
        case E2EE_VP_ERR_PAN_INPUT_CANCEL:
            str = "User cancels the PAN entry";
            break;
        case E2EE_VP_ERR_INTERNAL_ERROR:
            str = "Internal error";
            break;
        case E2EE_VP_ERR_SHOULD_INIT_CONTEXT:
            str = "should initialize an E2EE context before encryption";
            break;
        case E2EE_VP_ERR_INVALID_CARD_DATA:
            str = "Invalid clear card data, does not correspond to proper format";
            break;
        case E2EE_TA_ERR_INVALID_CARD_DATA_LEN:
           str = "Invalid clear data length";
           break;
        case E2EE_TA_ERR_INVALID_PUB_KEY:
           str = "Invalid X509 public key";
           break;
        default:
            break;
        }

        return str;
    }

    /**
     * Keeps the caller's code and text exactly as given. There is no table lookup, so the two need
     * not agree.
     */
    public E2EEException(int e, String str) {
        super(str);
        exceptionCode = e;
    }

}
