/*
 * Defines PED and TRSYS error codes as negative int constants and turns a code into readable text
 * through searchMessage, whose default branch returns the code's decimal string for any unlisted
 * value. Each constructor fixes exceptionCode: the string constructor uses 0x63, the int
 * constructor stores the given code and looks up its text, and the two-argument one keeps the
 * caller's text unchanged. getPedException derives both code and text from a message string. The
 * exception can also carry output data, which the protected save methods store for the thrower so
 * the catcher can read it from the public eOutput fields.
 */
package com.pax.api;

public class PedException extends BaseException {
    private static final long serialVersionUID = 1L;

    /**
     * -300 and -500 bracket the PED codes and both have their own texts in searchMessage; the
     * TRSYS codes -401 to -412 also lie numerically between them, so a range test on these two
     * bounds alone cannot tell the groups apart.
     */
    public final static int PED_RET_ERR_START = -300;

    /**
     * Codes are declared out of numeric order (-301 sits further down), and searchMessage looks
     * them up by value, so declaration order does not matter.
     */
    public final static int PED_RET_ERR_KEYIDX_ERR = -302;      //Key index error, parameter index is not in the range.

    public final static int PED_RET_ERR_DERIVE_ERR = -303;      //When key is written, the source key level is lower than
    //the destination level.

    public final static int PED_RET_ERR_NO_KEY = -301;          //Key does not exist.

    public final static int PED_RET_ERR_KEY_LEN_ERR = -314;     //Key length error.

    public final static int PED_RET_ERR_CHECK_KEY_FAIL = -304; //Key verification failed.

    public final static int PED_RET_ERR_NO_PIN_INPUT = -305;    //no PIN input.

    public final static int PED_RET_ERR_WAIT_INTERVAL = -307;   //Calling function interval is less than minimum
    //interval time.

    public final static int PED_RET_ERR_INPUT_CANCEL = -306;    //Cancel to enter PIN.

    public final static int PED_RET_ERR_INPUT_TIMEOUT = -315;   //Input timeout.

    public final static int PED_RET_ERR_NO_ICC = -316;          //IC card does not exist.

    public final static int PED_RET_ERR_ICC_NO_INIT = -317;     //IC card is not initialized.

    public final static int PED_RET_ERR_CHECK_MODE_ERR = -308;  //Check value mode error, do not support.

    public final static int PED_RET_ERR_NO_RIGHT_USE = -309;    //Not allowed to use the key. When key label is not
    //correct or source key type is bigger than destination key
    //type, PED will return this code.

    public final static int PED_RET_ERR_KEY_TYPE_ERR = -310;    //Key type error.

    public final static int PED_RET_ERR_EXPLEN_ERR = -311;      //Expected PIN length string error

    public final static int PED_RET_ERR_DSTKEY_IDX_ERR = -312;  //Destination key index error.

    public final static int PED_RET_ERR_SRCKEY_IDX_ERR = -313;  //Source key index error.

    public final static int PED_RET_ERR_GROUP_IDX_ERR = -318;   //DUKPT index error.

    public final static int PED_RET_ERR_PARAM_PTR_NULL = -319;  //Pointer parameter error.

    public final static int PED_RET_ERR_LOCKED = -320;          //PED is locked.

    public final static int PED_RET_ERROR = -321;               //PED general error.

    public final static int PED_RET_ERR_NOMORE_BUF = -322;      //No free buffer.

    public final static int PED_RET_ERR_NEED_ADMIN = -323;      //Not administration.

    public final static int PED_RET_ERR_DUKPT_OVERFLOW = -324;  //DUKPT overflow.

    public final static int PED_RET_ERR_KCV_CHECK_FAIL = -325;  //KCV check error.

    public final static int PED_RET_ERR_SRCKEY_TYPE_ERR = -326;  //When key is written, the ID of source key does not
    //match the type of source key.

    public final static int PED_RET_ERR_UNSPT_CMD = -327;

    public final static int PED_RET_ERR_COMM_ERR = -328;        //Communication error.

    /**
     * searchMessage reports this code as a missing user authentication public key.
     */
    public final static int PED_RET_ERR_NO_UAPUK = -329;

    public final static int PED_RET_ERR_ADMIN_ERR = -330;       //Administration error.

    public final static int PED_RET_ERR_DOWNLOAD_INACTIVE = -331; //PED download inactive.

    public final static int PED_RET_ERR_KCV_ODD_CHECK_FAIL = -332;  // KCV parity check fail.

    public final static int PED_RET_ERR_PED_DATA_RW_FAIL = -333;    //Read PED data fail.

    public final static int PED_RET_ERR_ICC_CMD_ERR = -334;         //ICC operation fail

    /**
     * No constants exist for -335 to -338, so searchMessage returns such a value as its bare
     * number, for example "-336".
     */
    public final static int PED_RET_ERR_INPUT_CLEAR = -339;

    /**
     * -340 to -342 are likewise unnamed and come back from searchMessage as plain numbers.
     */
    public final static int PED_RET_ERR_NO_FREE_FLASH = -343;

    public final static int PED_RET_ERR_DUKPT_NEED_INC_KSN = -344;

    public final static int PED_RET_ERR_KCV_MODE_ERR = -345;

    public final static int PED_RET_ERR_DUKPT_NO_KCV = -346;

    /**
     * searchMessage turns this code into a prompt to press the FN/ATM4 key for PIN input rather
     * than an error sentence.
     */
    public final static int PED_RET_ERR_PIN_BYPASS_BYFUNKEY = -347;

    public final static int PED_RET_ERR_MAC_ERR = -348;     //Mac error

    public final static int PED_RET_ERR_CRC_ERR = -349;     //CRC error

    public final static int PED_RET_ERR_PARAM_INVALID = -350;       //Parameter error.

    public final static int PED_RET_ERR_END = -500;         //The end error code.


    /**
     * TRSYS codes form a second group from -401 to -412; each one's text in searchMessage starts
     * with "TRSYS", and the text for -401 has a leading space.
     */
    public final static int TRSYS_RET_PARAM_INVALID = -401;     // Invalid param

    public final static int TRSYS_RET_KEY_PRESENT = -402;       // Key already exists

    public final static int TRSYS_RET_ERROR = -403;             // Common Error

    public final static int TRSYS_RET_TAMPERED = -404;          // TERMINAL TAMPERED


    public final static int TRSYS_RET_NO_RSA_KEY = -405;

    public final static int TRSYS_RET_NO_RSA_CERT = -406;

    public final static int TRSYS_RET_RSA_PADDING_ERROR = -407;

    public final static int TRSYS_RET_VERIFY_KEY_FAIL = -408;

    public final static int TRSYS_RET_CERT_FORMAT_ERR = -409;

    public final static int TRSYS_RET_KCV_MODE_ERR = -410;

    public final static int TRSYS_RET_KCV_CHECK_FAIL = -411;

    public final static int TRSYS_RET_BUF_TOO_SMALL = -412;     //Buf is too small


    /**
     * Public and writable: the string constructor sets 0x63, the int constructors store the given
     * code, and getPedException overwrites the 0x63 with the code it derives.
     */
    public int exceptionCode;
    //所有的输出参数均设置为null，只有进行相应的的操作的时候才会对其初始化
    public PedManager.PinDukptOutput eOutput_GetPinDukpt = null;
    /**
     * The save methods below fill these with copies, so the catcher's view does not change if the
     * thrower later reuses its buffer.
     */
    public byte eOutput_GetPinBlock[] = null;
    public byte eOutput_ReGenPinBlock[] = null;
    public byte eOutput_VerifyPlainPin[] = null;
    public byte eOutput_VerifyCipherPin[] = null;


    /**
     * Keeps strMsg as the message with no lookup and sets code 0x63, which is 99, the value
     * searchMessage maps to "RPC I/O error".
     */
    public PedException(String strMsg) {
        super(strMsg);
        exceptionCode = 0x63;
    }

    /**
     * The message comes from searchMessage, e.g. -302 gives the key index text and an unlisted
     * -336 gives "-336".
     */
    public PedException(int nErrCode) {
        super(searchMessage(nErrCode));
        exceptionCode = nErrCode;
    }

    /**
     * The code taken from strMsg is cast to byte, so only values from -128 to 127 pass through
     * unchanged, and is widened back to int for the text lookup; the result's exceptionCode and
     * message are therefore built from the same number, replacing the 0x63 the constructor sets.
     */
    protected static PedException getPedException(String strMsg) {
        byte code = (byte) searchMessage(strMsg);
        String strerr = searchMessage(code);
        PedException exception = new PedException(strerr);
        exception.exceptionCode = code;
        return exception;
    }

    /**
     * Used when the caller already has a message: no lookup is done, so code and text may differ.
     */
    public PedException(int nErrCode, String strMsg) {
        super(strMsg);
        exceptionCode = nErrCode;
    }

    /**
     * A switch over the constants and four extra positive codes; constant case labels must stay
     * distinct or the class will not compile.
     */
    private static String searchMessage(final int nError) {
        // Default result when no case matches: the signed decimal text of nError, e.g. -341
        // becomes "-341".
        String message = nError + "";
        switch (nError) {
            // START and END are looked up like any other code, so passing a bound to the int
            // constructor gives a descriptive text instead of a number.
            case PED_RET_ERR_START:
                message = "Start value of error code";
                break;
            case PED_RET_ERR_KEYIDX_ERR:
                message = "Key index error, parameter index is not in the range.";
                break;
            case PED_RET_ERR_DERIVE_ERR:
                message = "When key is written, the source key level is lower than the destination level.";
                break;
            case PED_RET_ERR_NO_KEY:
                message = "Key does not exist.";
                break;
            case PED_RET_ERR_KEY_LEN_ERR:
                message = "Key length error";
                break;
            case PED_RET_ERR_CHECK_KEY_FAIL:
                message = "Key verification failed.";
                break;
            case PED_RET_ERR_NO_PIN_INPUT:
                message = "No PIN input";
                break;
            case PED_RET_ERR_WAIT_INTERVAL:
                message = "Calling function interval is less than minimum interval time.";
                break;
            case PED_RET_ERR_INPUT_CANCEL:
                message = "Cancel to enter PIN.";
                break;
            case PED_RET_ERR_INPUT_TIMEOUT:
                message = "PIN input timeout";
                break;
            case PED_RET_ERR_CHECK_MODE_ERR:
                message = "KCV mode error, do not support.";
                break;
            case PED_RET_ERR_NO_RIGHT_USE:
                message = "Not allowed to use the key. When key label is not "
                        + "correct or source key type is bigger than destination key "
                        + "type, PED will return this code.";
                break;
            case PED_RET_ERR_KEY_TYPE_ERR:
                message = "Key type error";
                break;
            case PED_RET_ERR_EXPLEN_ERR:
                message = "Expected PIN length string error";
                break;
            case PED_RET_ERR_DSTKEY_IDX_ERR:
                message = "Destination key index error";
                break;
            case PED_RET_ERR_SRCKEY_IDX_ERR:
                message = "Source key index error";
                break;
            case PED_RET_ERR_NO_ICC:
                message = "IC card does not exist";
                break;
            case PED_RET_ERR_ICC_NO_INIT:
                message = "IC card is not intilized";
                break;
            case PED_RET_ERR_GROUP_IDX_ERR:
                message = "DUKPT index error";
                break;
            case PED_RET_ERR_PARAM_PTR_NULL:
                message = "Pointer parameter error";
                break;
            case PED_RET_ERR_LOCKED:
                message = "PED locked";
                break;
            case PED_RET_ERROR:
                message = "PED general error";
                break;
            case PED_RET_ERR_NOMORE_BUF:
                message = "No free buffer";
                break;
            case PED_RET_ERR_NEED_ADMIN:
                message = "Not administration";
                break;
            case PED_RET_ERR_DUKPT_OVERFLOW:
                message = "DUKPT overflow";
                break;
            case PED_RET_ERR_KCV_CHECK_FAIL:
                message = "KCV check error";
                break;
            case PED_RET_ERR_SRCKEY_TYPE_ERR:
                message = "When key is written, the ID of source key does not match the type of source key.";
                break;
            case PED_RET_ERR_UNSPT_CMD:
                message = "Command not supprt";
                break;
            case PED_RET_ERR_COMM_ERR:
                message = "Communication error";
                break;
            case PED_RET_ERR_NO_UAPUK:
                message = "No user authentication public key";
                break;
            case PED_RET_ERR_ADMIN_ERR:
                message = "Administration error";
                break;
            case PED_RET_ERR_DOWNLOAD_INACTIVE:
                message = "PED download inactive";
                break;
            case PED_RET_ERR_KCV_ODD_CHECK_FAIL:
                message = "KCV parity check fail";
                break;
            case PED_RET_ERR_PED_DATA_RW_FAIL:
                message = "Read PED data fail";
                break;
            case PED_RET_ERR_ICC_CMD_ERR:
                message = "ICC operation fail";
                break;
            case PED_RET_ERR_INPUT_CLEAR:
                message = "Pressing CLEAR to exit input";
                break;
            case PED_RET_ERR_NO_FREE_FLASH:
                message = "PED No enough space";
                break;

            case PED_RET_ERR_DUKPT_NEED_INC_KSN:
                message = "DUKPT need inc ksn";
                break;

            case PED_RET_ERR_KCV_MODE_ERR:
                message = "KCV MODE error";
                break;

            case PED_RET_ERR_DUKPT_NO_KCV:
                message = "NO KCV";
                break;

            case PED_RET_ERR_PIN_BYPASS_BYFUNKEY:
                message = "press FN/ATM4 KEY for PIN input";
                break;

            case PED_RET_ERR_MAC_ERR:
                message = "verify MAC error";
                break;

            case PED_RET_ERR_CRC_ERR:
                message = "verify CRC error";
                break;

            case PED_RET_ERR_PARAM_INVALID:
                message = "Invalid param";
                break;

            // The TRSYS cases follow the PED cases; every TRSYS constant from -401 to -412 has a
            // case.
            case TRSYS_RET_PARAM_INVALID:
                message = " TRSYS Invalid param";
                break;

            case TRSYS_RET_KEY_PRESENT:
                message = "TRSYS Key already exists";
                break;

            case TRSYS_RET_ERROR:
                message = "TRSYS common error";
                break;

            case TRSYS_RET_TAMPERED:
                message = "TRSYS Ped Tampered";
                break;

            case TRSYS_RET_NO_RSA_KEY:
                message = "TRSYS No rsa key";
                break;

            case TRSYS_RET_NO_RSA_CERT:
                message = "TRSYS No rsa cert";
                break;

            case TRSYS_RET_RSA_PADDING_ERROR:
                message = "TRSYS Rsa padding error";
                break;

            case TRSYS_RET_VERIFY_KEY_FAIL:
                message = "TRSYS Verify key fail";
                break;

            case TRSYS_RET_CERT_FORMAT_ERR:
                message = "TRSYS Cert format error";
                break;

            case TRSYS_RET_KCV_MODE_ERR:
                message = "TRSYS Kcv mode error";
                break;

            case TRSYS_RET_KCV_CHECK_FAIL:
                message = "TRSYS Kcv check Fail";
                break;

            case TRSYS_RET_BUF_TOO_SMALL:
                message = "TRSYS Buf too small";
                break;

            case PED_RET_ERR_END:
                message = "End value of error code";
                break;

            // Positive codes 98, 99, 101 and 102 share this switch with the negative PED codes;
            // 100 has no case here and so yields "100".
            case 102:
                message = "Rpc busy";
                break;
            case 101:
                message = "Not Permission for ped";
                break;
            case 99:
                message = "RPC I/O error";
                break;
            case 98:
                message = "parameter invalid";
                break;
            // Unknown codes keep the number text set before the switch, and every case assigns a
            // literal, so searchMessage never returns null.
            default:
                break;
        }
        return message;
    }

    //------------------------Save eOutput
    protected void savePinDukptOutput(PedManager.PinDukptOutput mo) {
        // Stores the reference as given, unlike the byte-array savers below, which copy.
        eOutput_GetPinDukpt = mo;
    }

    protected void saveOutput_pedGetPinBlock(byte o[]) {
        // Copies o into a new array of the same length; a null o throws NullPointerException at
        // o.length before any field changes.
        eOutput_GetPinBlock = new byte[o.length];
        System.arraycopy(o, 0, eOutput_GetPinBlock, 0, o.length);
    }

    protected void saveOutput_pedReGenPinBlock(byte o[]) {
        eOutput_ReGenPinBlock = new byte[o.length];
        System.arraycopy(o, 0, eOutput_ReGenPinBlock, 0, o.length);
    }

    protected void saveOutput_pedVerifyPlainPin(byte o[]) {
        eOutput_VerifyPlainPin = new byte[o.length];
        System.arraycopy(o, 0, eOutput_VerifyPlainPin, 0, o.length);
    }

    /**
     * Same copy pattern as the other savers; each call replaces any earlier saved array.
     */
    protected void saveOutput_pedVerifyCipherPin(byte o[]) {
        eOutput_VerifyCipherPin = new byte[o.length];
        System.arraycopy(o, 0, eOutput_VerifyCipherPin, 0, o.length);
    }

}
