/*
 * Maps single-byte status codes to messages for a failing service call; the byte constructor looks
 * its code up, while the string constructor ignores the text itself and settles on one of two
 * codes through isNoSupportMessage.
 */
package com.pax.api;

public class PedestalException extends BaseException {
    private static final long serialVersionUID = 1L;
    public final static byte SERVICE_NOT_AVAILABLE = 0x01;

    /**
     * The casts store 0xFF as -1, 0xFE as -2 and so on; the switch compares the same signed bytes,
     * so the cases still match.
     */
    public final static byte FTO_RET_SIG_ERR = (byte) 0xFF;
    public final static byte FTO_RET_FILE_NO_EXIST = (byte) 0xFE;
    public final static byte FTO_RET_PARAM_ERR = (byte) 0xF4;
    public final static byte FTO_RET_WRITE_FILE_ERR = (byte) 0xF9;
    public final static byte FTO_RET_READ_FILE_ERR = (byte) 0xF8;
    public final static byte FTO_RET_COMM_TIME_OUT = (byte) 0xFC;
    public final static byte FTO_RET_APP_TYPE_ERR = (byte) 0xFA;
    public final static byte FTO_RET_FILE_TOOBIG = (byte) 0xF2;
    /**
     * 0x9D and 0x9C have their own texts in searchMessage; as bytes they are -99 and -100,
     * distinct from the positive 98 and 100 cases.
     */
    public final static byte FTO_RET_GET_CFG_ERROR = (byte) 0x9D;
    public static final byte FTO_RET_NOT_SUPPORT_CFG_KEY = (byte) 0x9C;            //Not Support for this config key

    /**
     * A byte, so a code passed in keeps its sign, e.g. 0xF4 reads back as -12.
     */
    public byte exceptionCode;

    /**
     * The message is chosen only by isNoSupportMessage(strMsg), giving "Not Support for this
     * device" or "Service not available", and the text of strMsg is not kept. exceptionCode is
     * 0x64 or SERVICE_NOT_AVAILABLE, matching the chosen message.
     */
    public PedestalException(String strMsg) {
        super(searchMessageStr(strMsg));
        exceptionCode = SERVICE_NOT_AVAILABLE;
        if (isNoSupportMessage(strMsg)) {
            exceptionCode = 0x64;
        }
    }

    /**
     * Unknown codes come back as signed decimal text, e.g. (byte) 0xAB gives "-85".
     */
    public PedestalException(byte nErrCode) {
        super(searchMessage(nErrCode));
        exceptionCode = nErrCode;
    }

    private static String searchMessage(final byte nError) {
        String message = nError + "";
        switch (nError) {

            case FTO_RET_SIG_ERR:
                message = "File signature error";
                break;
            case FTO_RET_FILE_NO_EXIST:
                message = "File Not exist";
                break;
            case FTO_RET_WRITE_FILE_ERR:
                message = "Write file error";
                break;
            case FTO_RET_READ_FILE_ERR:
                message = "Read file error";
                break;
            case FTO_RET_PARAM_ERR:
                message = "Param error";
                break;
            case FTO_RET_APP_TYPE_ERR:
                message = "File type error";
                break;
            case FTO_RET_FILE_TOOBIG:
                message = "File too big";
                break;
            case SERVICE_NOT_AVAILABLE:
                message = "Service not available";
                break;
            case FTO_RET_COMM_TIME_OUT:
                message = "Communication timeout";
                break;
            // 100 equals 0x64, the code the string constructor chooses for a no-support message,
            // so both paths give the same text.
            case 100:
                message = "Not Support for this device";
                break;
            case FTO_RET_GET_CFG_ERROR:
                message = "Get config value error";
                break;
            case FTO_RET_NOT_SUPPORT_CFG_KEY:
                message = "Not Support for this config key";
                break;
            case 98:
                message = "Parameter invalid";
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Returns one of exactly two texts: the one for code 100 when isNoSupportMessage(strMsg)
     * holds, otherwise the one for SERVICE_NOT_AVAILABLE (1).
     */
    private static String searchMessageStr(String strMsg) {
        byte code = isNoSupportMessage(strMsg) ? (byte) 100 : SERVICE_NOT_AVAILABLE;
        return searchMessage(code);
    }
}
