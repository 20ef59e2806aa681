/*
 * Builds exceptions for network whitelist operations, each carrying a one-byte code and the
 * English message mapped from it. getNetworkException parses a decimal status string to an int and
 * truncates it to a byte. It hands that value to the int constructor, which truncates again and
 * looks up the message. Codes without an entry produce an empty message.
 */
package com.pax.api.network;

import android.util.Log;

import com.pax.api.BaseException;

public class PaxNetworkException extends BaseException {

    private static final long serialVersionUID  = 1L;
    public static final byte SERVICE_NOT_AVAILABLE = 1;

    public static final byte RET_FAIL = -1;
    public static final byte NO_SUPPORT_WHITELIST_MODE = -10;  //device does not support whitelist mode
    public static final byte RET_WHITELIST_MODE = -11;         //Device already in whitelist mode
    public static final byte RET_NOT_WHITELIST_MODE = -12;     //Device not in whitelist mode
    public static final byte CUS_WHITELIST_MODE = -21;        //customer whitelist mode
    public static final byte CUS_NOT_WHITELIST_MODE = -22;    //customer not in whitelist mode

    /**
     * The Exception code.
     */
    public byte exceptionCode;

    /**
     * Instantiates a new Pax network exception.
     *
     * @param code the code
     */
    public PaxNetworkException(int code) {
        // The int argument is cast to byte for both the lookup and the stored code, so values
        // outside -128..127 wrap: 255 is stored as -1 and reported as RET_FAIL.
        super(searchMessage((byte)code));
        this.exceptionCode = (byte)code;
    }

    protected static PaxNetworkException getNetworkException(String msg) {

        // 99 is kept when msg cannot be parsed, including null; 99 has no case in searchMessage,
        // so the resulting message is empty.
        byte code = 0x63;//default code
        try {
            code = (byte) Integer.parseInt(msg);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("PaxNetworkException","getNetworkException msg:"+msg);
        }
        PaxNetworkException paxNetworkException = new PaxNetworkException(code);

        return paxNetworkException;
    }

    private static String searchMessage(byte type) {
        String msg = "";
        // The negative cases (-1, -10, -11, -12, -21, -22) sit beside the positive 1, 98, 100 and
        // 101 in one byte switch, so a status string such as "-11" maps straight to
        // RET_WHITELIST_MODE.
        switch (type) {
            case SERVICE_NOT_AVAILABLE:
                msg = "Service not available";
                break;

            case 98:
                msg = "Parameter invalid";
                break;

            case 100:
                msg = "Not Support for this device";
                break;

            case 101:
                msg = "Not Permission for this device";
                break;
            case RET_FAIL:
                msg = "Failed to execute the rule";
                break;
            case NO_SUPPORT_WHITELIST_MODE:
                msg = "This device does not support white list mode";
                break;
            case RET_WHITELIST_MODE:
                msg = "Pos already in white list mode";
                break;
            case RET_NOT_WHITELIST_MODE:
                msg = "Pos not in white list mode";
                break;
            case CUS_WHITELIST_MODE:
                msg = "Pos already in customer white list mode";
                break;
            case CUS_NOT_WHITELIST_MODE:
                msg = "Pos not in customer white list mode";
                break;
            default:
                break;
        }
        return msg;
    }

}
