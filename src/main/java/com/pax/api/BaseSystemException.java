/*
 * Maps base system error codes to English messages: date and time field checks, the clock chip,
 * CSN writing, and the shared codes 97, 98, 99, 100 and 102. Besides the three constructors,
 * getBaseSystemException builds an exception from an error text by first turning the text into a
 * code and then looking up that code's message.
 */
package com.pax.api;

/**
 * Exception carrying a base system error code.
 */
public class BaseSystemException extends BaseException {
    private static final long serialVersionUID = 1L;

    /**
     * Error for unsupported encoding
     */
    public static final byte ERROR_UNSUPPORTED_ENCODING = 97;

    /**
     * Invalid year.
     */
    public static final byte ERROR_YEAR = 0x01;

    /**
     * Invalid month.
     */
    public static final byte ERROR_MONTH = 0x02;

    /**
     * Invalid day.
     */
    public static final byte ERROR_DAY = 0x03;

    /**
     * Invalid hour.
     */
    public static final byte ERROR_HOUR = 0x04;

    /**
     * Invalid minute.
     */
    public static final byte ERROR_MIN = 0x05;

    /**
     * Invalid second.
     */
    public static final byte ERROR_SECOND = 0x06;

    /**
     * Invalid time length.
     */
    public static final byte ERROR_TIME_LENGTH = 0x07;

    /**
     * failure occured when read/write clock chip
     */
    public static final byte ERROR_CLOCK_CHIP = -1;

    /**
     * write csn error
     */
    public static final byte ERROR_WRITE_CSN = 16;

    /**
     * Public byte code; it is 0x63 (99) when the exception is built from text alone.
     */
    public byte exceptionCode;

    /**
     * 构造函数。
     *
     * @param message 异常的描述信息。
     */
    public BaseSystemException(String message) {
        super(message);
        exceptionCode = 0x63;
    }

    /**
     * 构造函数。
     *
     * @param exceptionCode 错误码
     */
    public BaseSystemException(byte exceptionCode) {
        super(searchMessage(exceptionCode));
        this.exceptionCode = exceptionCode;
    }

    /**
     * 构造函数。
     *
     * @param exceptionCode 错误码.
     * @param message       异常的描述信息。
     */
    public BaseSystemException(byte exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    /**
     * Factory for callers that hold an error text: it resolves the text to a code with the
     * searchMessage(String) overload from BaseException, narrows that code to a byte and takes the
     * message from searchMessage(byte), so the result carries the looked-up text rather than msg.
     */
    public static BaseSystemException getBaseSystemException(String msg) {
        byte code = (byte) searchMessage(msg);
        String message = searchMessage(code);
        BaseSystemException exp = new BaseSystemException(message);
        // Set after construction because the String constructor leaves the code at 99.
        exp.exceptionCode = code;
        return exp;
    }

    /**
     * 查找错误消息。
     *
     * @param code 异常码。
     * @return 异常码对应的异常的描述信息字符串。
     */
    private static String searchMessage(byte code) {
        // Unmatched codes give their decimal text, so 8 gives "8"; 101 has no entry here.
        String message = "" + code;

        if (code == ERROR_UNSUPPORTED_ENCODING) {
            message = "unsupported encoding";
        } else if (code == ERROR_YEAR) {
            message = "Invalid year";
        } else if (code == ERROR_MONTH) {
            message = "Invalid month";
        } else if (code == ERROR_DAY) {
            message = "Invalid day";
        } else if (code == ERROR_HOUR) {
            message = "Invalid hour";
        } else if (code == ERROR_MIN) {
            message = "Invalid minute";
        } else if (code == ERROR_SECOND) {
            message = "Invalid second";
        } else if (code == ERROR_TIME_LENGTH) {
            message = "Invalid time length";
        }else if (code == ERROR_CLOCK_CHIP) {
            message = "failure occured when read/write clock chip";
        }else if (code == ERROR_WRITE_CSN) {
            message = "write csn error";
        }
        else if (code == (byte) 98) {
            // 98 fits in a byte, so the cast leaves it unchanged; further down, 102 gives "Rpc
            // busy" and 100 gives "Not Support for this device".
            message = "parameter invalid";
        } else if (code == 99) {
            message = "RPC I/O error";
        } else if (code == 102) {
            message = "Rpc busy";
        } else if (code == 100) {
            message = "Not Support for this device";
        }

        return message;
    }
}
