/*
 * Stand-in for CCVCH.OPI.Message.DeviceResponseInputType of the CCV OPI library (a vendor jar no
 * registry serves): the kind of input the till gives back to a device request.
 */
package CCVCH.OPI.Message;

public enum DeviceResponseInputType {
    None,
    Boolean
}
