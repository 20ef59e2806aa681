/*
 * Holds a byte status from RF card operations together with its message: the byte constructor
 * looks the text up in searchMessage, the two-argument one keeps the caller's text, and
 * getPiccException derives both from a string. The string constructor is private, so from outside
 * a string can only reach an instance through getPiccException.
 */
package com.pax.api;

public class PiccException extends BaseException {
    private static final long serialVersionUID = 1L;

    public final static byte PARAMETER_ERR = 1;                 //Parameter error

    public final static byte NOT_OPEN = (byte) 0x02;            //RF module close

    public final static byte NOT_SEARCH_CARD = (byte) 0x03;     //No specific card in sensing area, or card is not activated

    public final static byte CARD_TOO_MANY = (byte) 0x04;       //Too much card in sensing area(communication conflict)

    public final static byte PROTOCOL_ERR = (byte) 0x06;        //Protocol error(The data reeponse from card breaches the agreement)

    /**
     * Stored as -1 once cast; unknown negative bytes also print signed, e.g. (byte) 0xFE prints
     * "-2".
     */
    public final static byte NOT_CALL = (byte) 0xff;            //Interface chip does not exist or abnormal.

    public final static byte MUTI_CARD_ERR = (byte) 0x14;       //Multi-card conflict

    public final static byte TIMEOUT = (byte) 0x15;             //No response timeout

    public final static byte PROTOCOL_ERR2 = (byte) 0x16;       //Protocol error

    public final static byte IO_ERR = (byte) 0x17;              //communication transmission error

    /**
     * Deprecated yet still matched in searchMessage, where it reads "Card not activated".
     */
    @Deprecated
    public final static byte CARD_NO_ACTIVATION = (byte) 0x13;

    public final static byte M1_CARD_VERIFY_ERR = (byte) 0x18;  //M1 Card authentication failure.

    public final static byte DATA_BLOCK_ERR = (byte) 0x1A;      // The data format of value block is incorrect.

    public final static byte FAN_NOT_VERIFY = (byte) 0x19;      //Sector is not certified

    public final static byte CARD_SENSE_ERR = (byte) 0x1B;      //Card is still in sensing area.

    public final static byte CARD_STATUS_ERR = (byte) 0x1C;


    /**
     * Set to 0x63 by the private constructor only until getPiccException overwrites it; the public
     * constructors store the given byte.
     */
    public byte exceptionCode;

    private PiccException(String strMsg) {
        super(strMsg);
        exceptionCode = 0x63;

    }

    public PiccException(byte nErrCode) {
        super(searchMessage(nErrCode));
        exceptionCode = nErrCode;
    }

    /**
     * strMsg becomes a code through searchMessage(String), narrowed to a byte; the message is then
     * looked up from that byte so code and text agree, e.g. a result of 101 gives "Not Permission
     * for picc".
     */
    public static PiccException getPiccException(String strMsg) {
        byte code = (byte) searchMessage(strMsg);
        String strerr = searchMessage(code);
        PiccException exception = new PiccException(strerr);
        exception.exceptionCode = code;
        return exception;
    }

    /**
     * No lookup: the caller's text is kept even if it does not match nErrCode.
     */
    public PiccException(byte nErrCode, String strMsg) {
        super(strMsg);
        exceptionCode = nErrCode;
    }


    /**
     * Codes without a case, such as 0x05 or 0x07, return their decimal text, here "5" or "7".
     */
    private static String searchMessage(final byte nError) {
        String message = nError + "";
        switch (nError) {
            case NOT_CALL:
                message = "Interface chip does not exist or abnormal.";
                break;
            case PARAMETER_ERR:
                message = "Parameter error";
                break;
            case NOT_OPEN:
                message = "RF module close";
                break;
            case NOT_SEARCH_CARD:
                message = "No specific card in sensing area, or card is not activated";
                break;
            case CARD_TOO_MANY:
                message = "Too much card in sensing area(communication conflict)";
                break;
            case PROTOCOL_ERR:
                message = "Protocol error(The data reeponse from card breaches the agreement)";
                break;
            case MUTI_CARD_ERR:
                message = "Multi-card conflict";
                break;
            case TIMEOUT:
                message = "No response timeout";
                break;
            case PROTOCOL_ERR2:
                message = "Protocol error";
                break;
            case IO_ERR:
                message = "Communication transmission error";
                break;
            case M1_CARD_VERIFY_ERR:
                message = "M1 Card authentication failure.";
                break;
            case FAN_NOT_VERIFY:
                message = "Sector is not certified";
                break;
            case DATA_BLOCK_ERR:
                message = "The data format of value block is incorrect.";
                break;
            case CARD_SENSE_ERR:
                message = "Card is still in sensing area.";
                break;
            // Unlike the constant's own comment, this text spells out the two mismatches that lead
            // to it: an A/B card on an M1 interface, or an M1 card on the ISO command interface.
            case CARD_STATUS_ERR:
                message = "Card status error(If A/B card call M1 card interface, or M1 card call PiccIsoCommand interface)";
                break;
            case CARD_NO_ACTIVATION:
                message = "Card not activated";
                break;
            // Codes 98 to 102 do not collide with any card constant above, whose positive values
            // stop at 0x1C (28).
            case 100:
                message = "Not Support for this device";
                break;
            case 98:
                message = "parameter invalid";
                break;
            case 101:
                message = "Not Permission for picc";
                break;
            case 102:
                message = "Rpc busy";
                break;
            case 99:
                message = "RPC I/O error";
                break;
            default:
                break;
        }
        return message;
    }

}
