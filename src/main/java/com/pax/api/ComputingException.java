/*
 * Maps RSA key generation and computing error codes -1 to -7, plus 98, 99 and 102, to English
 * messages. The int constructor looks up its text, the String constructor keeps the given text
 * with code 99, and getComputingException derives both code and text from an error string.
 */
package com.pax.api;

/**
 * Exception carrying an RSA computing error code.
 */
public class ComputingException extends BaseException {
    private static final long serialVersionUID = 1L;

    /**
     * 生成RSA 密钥功能函数参数iProtoKeyBit 错误
     */
    public static final byte RSA_KEY_RET_ERR_BIT = -1;
    /**
     * 生成RSA 密钥功能函数参数iPubEType 错误
     */
    public static final byte RSA_KEY_RET_ERR_PUKE = -2;
    /**
     * 生成数据失败
     */
    public static final byte RSA_KEY_RET_ERR_DATA = -3;
    /**
     * 随机数生成失败
     */
    public static final byte RSA_KEY_RET_ERR_RANDOM = -4;
    /**
     * 加密操作失败
     */
    public static final byte RSA_KEY_RET_ERR_ENCRY = -5;
    /**
     * 解密操作失败
     */
    public static final byte RSA_KEY_RET_ERR_DECRY = -6;
    /**
     * 加解密验证失败
     */
    public static final byte RSA_KEY_RET_ERR_VERIF = -7;

    /**
     * Public byte code; it is 99 (0x63) when only a message is given.
     */
    public byte exceptionCode;

    /**
     * 构造函数。
     *
     * @param message 异常的描述信息。
     */
    public ComputingException(String message) {
        super(message);
        exceptionCode = 0x63;
    }

    /**
     * 构造函数。
     *
     * @param exceptionCode 错误码
     */
    public ComputingException(byte exceptionCode) {
        super(searchMessage(exceptionCode));
        this.exceptionCode = exceptionCode;
    }

    /**
     * 构造函数。
     *
     * @param exceptionCode 错误码.
     * @param message       异常的描述信息。
     */
    public ComputingException(byte exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    /**
     * Resolves msg to a code through the searchMessage(String) overload from BaseException and
     * narrows it to a byte, then builds the exception with that code's text and sets exceptionCode
     * on it directly, because the String constructor would leave it at 99.
     */
    public static ComputingException getComputingException(String msg) {
        byte code = (byte) searchMessage(msg);
        String message = searchMessage(code);
        ComputingException exp = new ComputingException(message);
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
        // Unmatched codes keep their decimal text; 100, for example, has no entry here and gives
        // "100".
        String message = "" + code;

        switch (code) {
            case RSA_KEY_RET_ERR_BIT:
                message = "Parameter iProtoKeyBit error";
                break;

            case RSA_KEY_RET_ERR_PUKE:
                message = "Parameter iPubEType error";
                break;

            case RSA_KEY_RET_ERR_DATA:
                message = "Generate data failed";
                break;

            case RSA_KEY_RET_ERR_RANDOM:
                message = "Random data failed";
                break;

            case RSA_KEY_RET_ERR_ENCRY:
                message = "Encryption operation failed";
                break;

            case RSA_KEY_RET_ERR_DECRY:
                message = "Decryption operation failed";
                break;

            case RSA_KEY_RET_ERR_VERIF:
                message = "Encryption and decryption authentication failed";
                break;

            default:
                break;
        }

        // Runs after the switch, which never matches these positive codes, so each branch here
        // only replaces the decimal fallback.
        if (code == (byte) 98) {
            message = "parameter cannot be null";
        } else if (code == 99) {
            message = "RPC I/O error";
        } else if (code == 102) {
            message = "Rpc busy";
        }

        return message;
    }
}
