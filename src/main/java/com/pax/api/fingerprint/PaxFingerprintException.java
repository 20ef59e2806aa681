/*
 * Builds fingerprint-module exceptions, each holding a one-byte code and the English message
 * mapped to it. getFingerprintException turns a status string into an exception. It parses the
 * string as a decimal integer, truncates it to a byte and passes it to the byte constructor, which
 * looks up the message. Codes without an entry in searchMessage get an empty message.
 */
package com.pax.api.fingerprint;

import android.util.Log;

import com.pax.api.BaseException;

/**
 * The type Pax fingerprint exception.
 */
public class PaxFingerprintException extends BaseException {

    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID  = 1L;
    /**
     * The constant SERVICE_NOT_AVAILABLE.
     */
    public static final byte SERVICE_NOT_AVAILABLE = 1;
    /**
     * The constant FINGER_RETVAL_NOT_POWER_ON.
     */
    public static final byte FINGER_RETVAL_NOT_POWER_ON = (byte) 0x9D;
    /**
     * The constant FINGER_RETVAL_NOT_POWER_OFF.
     */
    public static final byte FINGER_RETVAL_NOT_POWER_OFF = (byte) 0x9C;
    /**
     * The constant FINGER_RETVAL_IS_OPEND.
     */
    public static final byte FINGER_RETVAL_IS_OPEND = (byte) 0x9B;
    /**
     * The constant FINGER_RETVAL_NOT_OPEND.
     */
    public static final byte FINGER_RETVAL_NOT_OPEND = (byte) 0x9A;
    /**
     * The constant FINGER_RETVAL_IS_STARTED.
     */
    public static final byte FINGER_RETVAL_IS_STARTED = (byte) 0x99;
    /**
     * The constant FINGER_RETVAL_NOT_STARTED.
     */
    public static final byte FINGER_RETVAL_NOT_STARTED = (byte) 0x98;


    /**
     * The Exception code.
     */
    public byte exceptionCode;

    /**
     * Instantiates a new Pax fingerprint exception.
     *
     * @param code the code
     */
    public PaxFingerprintException(byte code) {
        super(searchMessage(code));
        this.exceptionCode = code;
    }

    /**
     * Gets fingerprint exception.
     *
     * @param msg the msg
     * @return the fingerprint exception
     */
    protected static PaxFingerprintException getFingerprintException(String msg) {

        // 0x63 (99) is used when msg does not parse; 99 has no entry in searchMessage, so such an
        // exception has an empty message.
        byte code = 0x63;//default code
        try {
            // The cast keeps only the low 8 bits, so "157" and "-99" both become (byte) 0x9D,
            // FINGER_RETVAL_NOT_POWER_ON, and "356" wraps to 100. A null or non-numeric msg makes
            // parseInt throw NumberFormatException, which is caught below, so bad input is logged
            // and falls back to the default code instead of propagating.
            code = (byte) Integer.parseInt(msg);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("PaxFingerprintException","getFingerprintException msg:"+msg);
        }
        PaxFingerprintException paxFingerprintException = new PaxFingerprintException(code);

        return paxFingerprintException;
    }
    private static String searchMessage(byte type) {
        String msg = "";
        // The FINGER_RETVAL constants are negative bytes, from 0x98 (-104) to 0x9D (-99), so they
        // never collide with the positive cases 1, 98, 100 and 101 in this switch.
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

            case FINGER_RETVAL_NOT_POWER_ON:
                msg = "The fingerprint module does not power on";
                break;

            case FINGER_RETVAL_NOT_POWER_OFF:
                msg = "The fingerprint module does not power off";
                break;

            case FINGER_RETVAL_IS_OPEND:
                msg ="The fingerprint module is opened";
                break;

            case FINGER_RETVAL_NOT_OPEND:
                msg = "The fingerprint module is not opened";
                break;

            case FINGER_RETVAL_IS_STARTED:
                msg = "The fingerprint module is started";
                break;

            case FINGER_RETVAL_NOT_STARTED:
                msg = "The fingerprint module is not started";
                break;

            default:
                break;
        }
        return msg;
    }

}
