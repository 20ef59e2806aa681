/*
 * Maps magnetic stripe reader error codes -2701 to -2709, plus the shared codes 98 to 101, to
 * English messages. The int constructor looks up its text, the String constructor keeps the given
 * text and sets code 99, and the two-argument constructor takes both as given.
 */
package com.pax.api;

/**
 * Exception carrying an account encryption error code.
 */
public class AccountEncryptException extends BaseException {
	private static final long serialVersionUID = 1L;

    /**
     * 操作失败
     */
    public static final int ERR_MSR_FAILED = -2701;
    /**
     * 磁头起始符号错误
     */
    public static final int ERR_MSR_HEADERR = -2702;
    /**
     * 磁头末尾符号错误
     */
    public static final int ERR_MSR_ENDERR = -2703;
    /**
     * LRC校验出错
     */
    public static final int ERR_MSR_LRCERR = -2704;
    /**
     * 磁道数据检测错误
     */
    public static final int ERR_MSR_PARERR = -2705;
    /**
     * 未刷磁卡
     */
    public static final int ERR_MSR_NOT_SWIPED = -2706;
    /**
     * 刷卡错误无数据
     */
    public static final int ERR_MSR_NO_DATA = -2707;
    /**
     * 数据格式错误
     */
    public static final int ERR_MSR_END_ZEROERR = -2708;
    /**
     * PED解密错误
     */
    public static final int ERR_MSR_PED_DECRYPTERR = -2709;

    /**
     * Public and mutable; each constructor sets it, and it is not checked against the message
     * text.
     */
    public int exceptionCode;

    /**
     * 构造函数。
     *
     * @param message 异常的描述信息。
     */
    public AccountEncryptException(String message) {
        super(message);
        // 0x63 is 99, the code that searchMessage maps to "RPC I/O error", although the message
        // kept here is the caller's own text.
        exceptionCode = 0x63;
    }

    /**
     * 构造函数。
     *
     * @param exceptionCode 错误码
     */
    public AccountEncryptException(int exceptionCode) {
        super(searchMessage(exceptionCode));
        this.exceptionCode = exceptionCode;
    }

    /**
     * 构造函数。
     *
     * @param exceptionCode 错误码.
     * @param message       异常的描述信息。
     */
    public AccountEncryptException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    /**
     * 查找错误消息。
     *
     * @param code 异常码。
     * @return 异常码对应的异常的描述信息字符串。
     */
    private static String searchMessage(int code) {
        // Fallback for unmapped codes is the plain decimal value; for example -2710 gives "-2710".
        String message = "" + code;

        if (code == ERR_MSR_FAILED) {
            message = "Operation failed";
        } else if (code == ERR_MSR_HEADERR) {
            message = "Start symbol unfound";
        } else if (code == ERR_MSR_ENDERR) {
            message = "End symbol unfound";
        } else if (code == ERR_MSR_LRCERR) {
            message = "LRC error";
        } else if (code == ERR_MSR_PARERR) {
            message = "Data check error";
        } else if (code == ERR_MSR_NOT_SWIPED) {
            message = "Not swiped";
        } else if (code == ERR_MSR_NO_DATA) {
            message = "Card has not data";
        } else if (code == ERR_MSR_END_ZEROERR) {
            message = "Data format error";
        } else if (code == ERR_MSR_PED_DECRYPTERR) {
            message = "PED decrypt error";
        } else if (code == 98) {
            // Codes 98 to 101 have no named constant in this class and are matched by their
            // literal values; 101 maps to the permission message.
            message = "parameter invalid";
        } else if (code == 99) {
            message = "RPC I/O error";
        } else if (code == 100) {
            message = "Not Support for this device";
        } else if (code == 101) {
            message = "No Permisson for this device";
        }

        return message;
    }
}
