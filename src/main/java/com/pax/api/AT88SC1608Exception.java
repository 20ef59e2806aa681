/*
 * Maps AT88SC1608 card error codes to exceptions with readable English messages. The negative
 * codes -1 to -10 come from card operations, while 98, 99 and 100 stand for bad arguments, a
 * communication failure and an unsupported device. The int constructor looks up its text through
 * searchMessage(int). The String constructor uses its argument only to test for the not-supported
 * marker, so it can yield only code 99 or code 100. The two-argument constructor takes both code
 * and text as given.
 */
package com.pax.api;

/**
 * This exception is thrown by APIs of {@link com.pax.api.AT88SC1608Manager}.
 */
public class AT88SC1608Exception extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * 写响应错误
     */
    public static final int AT88SC1608_WR_NACK = -1;
    /**
     * 器件复位失败
     */
    public static final int AT88SC1608_RESET_ERR = -2;
    /**
     * 卡不存在
     */
    public static final int AT8SC1608_CARD_NOEXIST = -3;
    /**
     * 通道操作错误
     */
    public static final int AT88SC1608_CHANNEL_ERR = -4;
    /**
     * 地址错误
     */
    public static final int AT88SC1608_ADDR_ROLL_ERR = -5;
    /**
     * 密码索引号错误
     */
    public static final int AT88SC1608_SC_INDEX_ERR = -6;
    /**
     * 回复错误
     */
    public static final int AT88SC1608_POLL_ANSWER_ERR = -7;
    /**
     * 卡未激活
     */
    public static final int AT88SC1608_CARD_NOACTIVED = -8;
    /**
     * 密码验证失败
     */
    public static final int AT88SC1608_VER_SC_ERR = -9;
    /**
     * 认证验证失败
     */
    public static final int AT88SC1608_AUTHEN_ERR = -10;
    /**
     * RPC 通信错误 IO 错误
     */
    public static final int CONN_ERROR = 99;

    /**
     * 参数无效
     */
    public static final int ERR_INVALID_ARGUMENT = 98;

    /**
     * 不支持该功能
     */
    public static final byte NO_SUPPORT_ERROR = 100;

    /**
     * Public and mutable; holds whatever code the constructor that ran chose, either one of the
     * constants above or any other int passed in by the caller.
     */
    public int exceptionCode;

    /**
     * 构造函数。
     *
     * @param message 异常的描述信息。
     */
    public AT88SC1608Exception(String message) {
        // The text given to Exception is the looked-up message, not the caller's string: either
        // "RPC I/O error" or "Not Support for this device".
        super(searchMessage(message));
        // Defaults to 99 and becomes 100 only when BaseException.isNoSupportMessage accepts the
        // text, which matches the choice searchMessage(String) makes for the message.
        exceptionCode = CONN_ERROR;
        //determine whether is unsupport exception
        if (BaseException.isNoSupportMessage(message)) {
            exceptionCode = NO_SUPPORT_ERROR;
        }
    }

    /**
     * 构造函数。
     *
     * @param exceptionCode 错误码
     */
    public AT88SC1608Exception(int exceptionCode) {
        super(searchMessage(exceptionCode));
        this.exceptionCode = exceptionCode;
    }

    /**
     * 构造函数。
     *
     * @param exceptionCode 错误码.
     * @param message       异常的描述信息。
     */
    public AT88SC1608Exception(int exceptionCode, String message) {
        // Keeps the caller's message as is, with no lookup, so the code and the text are set
        // independently of each other.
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
        // Fallback for codes that have no case below: the decimal code with a leading space, so
        // for example code 7 gives the message " 7".
        String message = " " + code;

        switch (code) {
            case AT88SC1608_WR_NACK:
                message = "WR NACK error";
                break;

            case AT88SC1608_RESET_ERR:
                message = "Reset failed";
                break;

            case AT8SC1608_CARD_NOEXIST:
                message = "Card not exist";
                break;

            case AT88SC1608_CHANNEL_ERR:
                message = "Channel error";
                break;

            case AT88SC1608_ADDR_ROLL_ERR:
                message = "Address error";
                break;

            case AT88SC1608_SC_INDEX_ERR:
                message = "Index error";
                break;

            case AT88SC1608_POLL_ANSWER_ERR:
                message = "Poll answer error";
                break;

            case AT88SC1608_CARD_NOACTIVED:
                message = "Card is not actived";
                break;

            case AT88SC1608_VER_SC_ERR:
                message = "Password verify failed";
                break;

            case AT88SC1608_AUTHEN_ERR:
                message = "Authentication verify failed";
                break;

            case CONN_ERROR:
                message = "RPC I/O error";
                break;

            case ERR_INVALID_ARGUMENT:
                message = "Invalid params";
                break;

            // NO_SUPPORT_ERROR is declared as a byte, but as a compile-time constant it widens to
            // 100 and works as a case label in this int switch.
            case NO_SUPPORT_ERROR:
                message = "Not Support for this device";
                break;

            default:
                break;
        }

        return message;
    }

    /**
     * 查找错误消息。
     *
     * @param message 异常信息。
     * @return 异常码对应的异常的描述信息字符串。
     */
    private static String searchMessage(String message) {
        // Starts from 99, so any text that is not recognized as a not-supported message reports
        // "RPC I/O error".
        int code = CONN_ERROR;
        //determine whether is unsupport exception
        if (BaseException.isNoSupportMessage(message)) {
            code = NO_SUPPORT_ERROR;
        }
        return searchMessage(code);
    }
}
