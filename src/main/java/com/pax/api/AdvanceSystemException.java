/*
 * Maps advance system service error codes to English messages; they are stored as bytes, from -101
 * to -125, plus 98, 99 and 100. The String constructor treats its argument as a possible number:
 * it starts from a default, switches to 100 for a not-supported message, then overrides that with
 * the integer parsed from the text and narrowed to a byte. That parse runs twice, once in
 * searchMessageStr for the text and once in the constructor for exceptionCode, and the two start
 * from different defaults.
 */
package com.pax.api;

/**
 * Exception carrying an advance system service error code.
 */
public class AdvanceSystemException extends BaseException {
    private static final long serialVersionUID = 1L;

    /**
     * RPC 通信错误 IO 错误
     */
    public static final byte CONN_ERROR = 99;

    /**
     * 参数无效
     */
    public static final byte ERR_INVALID_ARGUMENT = 98;

    /**
     * 不支持该功能
     */
    public static final byte NO_SUPPORT_ERROR = 100;


    /**
     * 公钥无效
     */
    public static final byte INVALIDKEY = -111;

    /**
     * 算法不存在
     */
    public static final byte NOSUCHALGORITHM = -110;

    /**
     * 字节长度无效
     */
    public static final byte IllegalBlockSize = -112;

    /**
     * 获取SN失败
     */
    public static final byte READSN_ERROR = -109;

    /**
     * 数据验证错误
     */
    public static final byte VER_DATA_ERR = -114;

    /**
     * 填充错误
     */
    public static final byte BadPadding = -113;

    /**
     * 没有支持数据填充模式
     */
    public static final int NoSuchPaddingException = -115;

    /**
     * SN校验无效
     */
    public static final byte VERIFY_SN_ERR = -103;

    /**
     * 数据解密错误
     */
    public static final byte DECRYPT_DATA_ERR = -102;

    /**
     * 公钥验证失败
     */
    public static final byte PUK_VERIFY_SIG_ERR = -101;

    /**
     * 服务未开启
     */
    public static final byte SERVICE_NOT_AVAILABLE = -108;

    /**
     * APP没有权限禁用
     */
    public static final byte PACKAGE_NO_PERMISSION_ERR = -107;

    /**
     * APP不存在
     */
    public static final byte NO_PACKAGE_ERR = -106;

    /**
     * 验证所有者失败
     */
    public static final byte VERIFY_OWNER_ERR = -105;

    /**
     * 验证随机数出错
     */
    public static final byte VERIFY_RANDOMS_ERR = -104;

    /**
     * From here on the codes are int constants; they still fit in a byte, so searchMessage(byte)
     * matches them after the byte widens.
     */
    public static final int GET_PUBKEY_OWNER_ERR = -116;

    public static final int UNINSTALL_FILE_SIG_ERROR = -117;

    public static final int UNINSTALL_FILE_SAVE_ERROR = -118;

    public static final int SET_SETTTINGS_PASSWORD_ERROR = -119;

    public static final int PASSWORD_STR_ERROR = -120;

    public static final int ISOCERT_NOT_EXIST = -121;

    public static final int READ_CERT_EXCEPTION = -122;

    /**
     * -123 is also the value of DELETE_CERT_EXCEPTION, so searchMessage returns "Delete
     * certificate exception" for this code.
     */
    public static final int WRITE_CERT_EXCEPTION = -123;

    public static final int DELETE_CERT_EXCEPTION = -123;

    public static final int VERIFY_CERT_ERROR = -124;

    public static final int VERIFY_CERT_EXCEPTION = -125;

    /**
     * Stored as a byte, so a code passed in as text keeps only its low eight bits.
     */
    public byte exceptionCode;

    /**
     * 构造函数。
     *
     * @param message 异常的描述信息。
     */
    public AdvanceSystemException(String message) {
        // The text comes from searchMessageStr, not from the argument itself; for example the
        // string "-107" yields "No permission to disable/enable".
        super(searchMessageStr(message));
        // Starts at -1, becomes 100 for a not-supported message, and is then replaced by the
        // parsed number if the whole string is an integer; for example "300" becomes (byte) 300,
        // which is 44.
        exceptionCode = -1;
        //determine whether is unsupport exception
        if (BaseException.isNoSupportMessage(message)) {
            exceptionCode = NO_SUPPORT_ERROR;
        }
        try {
            // A non-numeric string throws NumberFormatException, which is ignored, so the value
            // set earlier stands.
            exceptionCode = (byte) Integer.parseInt(message);
        } catch (NumberFormatException e) {

        }
    }

    /**
     * 构造函数。
     *
     * @param exceptionCode 错误码
     */
    public AdvanceSystemException(byte exceptionCode) {
        super(searchMessage(exceptionCode));
        this.exceptionCode = exceptionCode;
    }

    /**
     * 构造函数。
     *
     * @param exceptionCode 错误码.
     * @param message       异常的描述信息。
     */
    public AdvanceSystemException(byte exceptionCode, String message) {
        // Uses the given text as is; the code and the text are set independently.
        super(message);
        this.exceptionCode = exceptionCode;
    }

    /**
     * 查找错误消息。
     *
     * @param message 异常信息。
     * @return 异常码对应的异常的描述信息字符串。
     */
    private static String searchMessageStr(String message) {
        // This default differs from the constructor's -1: a string that is neither numeric nor a
        // not-supported message gets the text "The AdvanceSystemService not available", while
        // exceptionCode stays -1.
        byte code = SERVICE_NOT_AVAILABLE;
        //determine whether is unsupport exception
        if (BaseException.isNoSupportMessage(message)) {
            code = NO_SUPPORT_ERROR;
        }
        try {
            code = (byte) Integer.parseInt(message);
        } catch (NumberFormatException e) {

        }
        return searchMessage(code);
    }

    /**
     * 查找错误消息。
     *
     * @param code 异常码。
     * @return 异常码对应的异常的描述信息字符串。
     */
    private static String searchMessage(byte code) {
        // Unmatched codes fall back to their decimal value, so -126 gives "-126"; the chain is
        // tested from the top and the first match wins.
        String message = "" + code;

        if (code == ERR_INVALID_ARGUMENT) {
            message = "Invalid params";
        } else if (code == CONN_ERROR) {
            message = "Connect service  error";
        } else if (code == NO_SUPPORT_ERROR) {
            message = "No support error";
        } else if (code == SERVICE_NOT_AVAILABLE) {
            message = "The AdvanceSystemService not available";
        } else if (code == PACKAGE_NO_PERMISSION_ERR) {
            message = "No permission to disable/enable";
        } else if (code == NO_PACKAGE_ERR) {
            message = "Disable/Enable app not exist";
        } else if (code == VERIFY_OWNER_ERR) {
            message = "Verify owner error";
        } else if (code == VERIFY_RANDOMS_ERR) {
            message = "Verify randoms error";
        } else if (code == VERIFY_SN_ERR) {
            message = "Verify SN error";
        } else if (code == DECRYPT_DATA_ERR) {
            message = "Decrypt data error";
        } else if (code == PUK_VERIFY_SIG_ERR) {
            message = "PubKey Verify error";
        } else if (code == VER_DATA_ERR) {
            message = "Verify data error";
        } else if (code == BadPadding) {
            message = "BadPadding error";
        } else if (code == IllegalBlockSize) {
            message = "IllegalBlockSize error";
        } else if (code == INVALIDKEY) {
            message = "The PubKey invalid";
        } else if (code == NOSUCHALGORITHM) {
            message = "NoSuchAlgorithm error";
        } else if (code == READSN_ERROR) {
            message = "Get SN error";
        } else if (code == NoSuchPaddingException) {
            message = "No Such Padding error";
        } else if (code == GET_PUBKEY_OWNER_ERR) {
            message = "Get public key owner error";
        } else if (code == UNINSTALL_FILE_SIG_ERROR) {
            message = "Unintall file sign error";
        } else if (code == UNINSTALL_FILE_SAVE_ERROR) {
            message = "Uninstall file save error";
        } else if (code == SET_SETTTINGS_PASSWORD_ERROR) {
            message = "Set settings password error";
        } else if (code == PASSWORD_STR_ERROR) {
            message = "Invalid password";
        } else if (code == ISOCERT_NOT_EXIST) {
            message = "ISOCertificate not exist";
        } else if (code == READ_CERT_EXCEPTION) {
            message = "Read certificate exception";
        } else if (code == DELETE_CERT_EXCEPTION) {
            message = "Delete certificate exception";
        } else if (code == VERIFY_CERT_ERROR) {
            message = "Verify certificate error";
        } else if (code == VERIFY_CERT_EXCEPTION) {
            message = "Verify certificate exception";
        }

        return message;
    }
}
