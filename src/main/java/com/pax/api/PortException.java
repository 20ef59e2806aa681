package com.pax.api;

/**
 * Exception for serial, USB and channel port failures. Codes are ints and may be positive or
 * negative.
 */
public class PortException extends BaseException {
    private static final long serialVersionUID = 1L;

    public final static int NO_AVAILABLE_PORTS = 0x05;                  //No available physical ports.

    public final static int SENDING_BUF_ISNOT_NULL = 0x01;              //Sending buffer is not null.

    public final static int SENDING_BUFFER_ERROR = 0x04;                //Sending buffer error(keep full status for 500ms).

    public final static int TIMEOUT_RECEIVING_DATA = (-1);               //Timeout of receiving buffer data.

    public final static int INVALID_CHANNEL_NUMBER = 0x02;              //Invalid channel number.

    public final static int CHANNEL_ISNOT_OPEN = 0x03;                   //Channel is not open and has not connected with any physical port.

    public final static int INVALID_COMMUNICATION_PARAMETER = (-2);            //Invalid communication parameter.

    public final static int CHANNEL_IS_OCCUPIED = (-16);                      //Channel is occupied by the system.

    public final static int DEVICE_NOT_FIND = 0x10;                     //device not find

    public final static int RESET_USB_ERROR = (-18);                   //reset usb to serial devices error.

    public final static int USB_MOUNTED_UNSUCCESSFUL = (-17);                 //usb to serial devices are mounted unsuccessful.

    public final static int SERIAL_DEVICES_ERROR = (-19);               //Setting baudrate, parity and stop bits of usb to serial devices error.


    public final static int CONF_PROCESS_ERROR = 0x0B;                  //Device enumeration and configuration process is not complete(USBDEV dedicated).

    public final static int DEVICE_LOST_POWER = 0x0C;                   //Device has been lost power and connection with the host(USBDEV dedicated).

    public final static int UNPLUG_ERROR = 0x0D;                        //Unplug and then plug in the device from the host(USBDEV dedicated).

    public final static int DEVICE_IS_OFF = 0x0E;                       //Device is off（USBDEV dedicated）.


    public int exceptionCode;

    /**
     * The message and the code follow the same test on isNoSupportMessage(strMsg). A match gives
     * 0x64 (100) with "Not Support for this device"; otherwise the code is 0x63 (99) with "RPC I/O
     * error". The text of strMsg is not kept.
     */
    public PortException(String strMsg) {
        super(searchMessageStr(strMsg));
        exceptionCode = 0x63;
        if (isNoSupportMessage(strMsg)) {
            exceptionCode = 0x64;
        }
    }

    public PortException(int nCode) {
        super(searchMessage(nCode));
        exceptionCode = nCode;
    }

    /**
     * No lookup is made, so strMsg and nCode need not agree.
     */
    public PortException(int nCode, String strMsg) {
        super(strMsg);
        exceptionCode = nCode;
    }


    /**
     * An if chain rather than a switch, so repeated values compile and the first match wins. -240,
     * -254 and -255 return the same texts as -16, -2 and -1. Unknown codes return their decimal
     * text.
     */
    private static String searchMessage(final int nError) {
        String message = "" + nError;
        if (nError == -1) return "Timeout of receiving buffer data.";
        if (nError == -2) return "Invalid communication parameter. Communication parameter does not match the string rules or data outside the normal range.";
        if (nError == 0x01) return "The sending buffer is not null.";
        if (nError == 0x02) return "Invalid channel number.";
        if (nError == 0x03) return "Channel is not open and has not connected with any physical port.";
        if (nError == 0x04) return "Sending buffer error(Keep full status for 500ms)";
        if (nError == 0x05) return "No available physical ports.";
        // DEVICE_NOT_FIND 0x10 is 16, which is distinct from CHANNEL_IS_OCCUPIED at -16.
        if (nError == 0x10) return "Device not find(USBHOST dedicated)";
        if (nError == -19) return "Setting baudrate, parity and stop bits of usb to serial devices error.";
        if (nError == -18) return "reset usb to serial devices error.";
        if (nError == -17) return "usb to serial devices are mounted unsuccessful.";
        if (nError == -16) return "Channel is occupied by the system.";
        if (nError == 0x64) return "Not Support for this device";
        if (nError == 99) return "RPC I/O error";
        if (nError == 98) return "parameter cannot be null";
        if (nError == 0x0B) return "Device enumeration and configuration process is not complete(USBDEV dedicated)";
        if (nError == 0x0C) return "Device has been lost power and connection with the host(USBDEV dedicated)";
        if (nError == 0x0D) return "Unplug and then plug in the device from the host(USBDEV dedicated)";
        if (nError == 0x0E) return "Device is off(USBDEV dedicated)";
        if (nError == -240) return "Channel is occupied by the system.";
        if (nError == -254) return "Invalid communication parameter. Communication parameter does not match the string rules or data outside the normal range.";
        if (nError == -255) return "Timeout of receiving buffer data.";
        return message;
    }

    /**
     * Codes 100 and 99 must keep their entries in searchMessage. Without them, the text-only
     * constructor's message falls back to the bare number.
     */
    private static String searchMessageStr(String strMsg) {
        int code = isNoSupportMessage(strMsg) ? 100 : 99;
        return searchMessage(code);
    }
}
