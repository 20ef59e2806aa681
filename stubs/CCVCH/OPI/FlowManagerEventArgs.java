/*
 * Stand-in for CCVCH.OPI.FlowManagerEventArgs of the CCV OPI library (a vendor jar no registry
 * serves): one device request of a flow, and the till's answer to it.
 */
package CCVCH.OPI;

import CCVCH.OPI.Message.DeviceRequest;
import CCVCH.OPI.Message.DeviceResponseInputType;

public class FlowManagerEventArgs {

    private final DeviceRequest deviceRequest;
    private boolean success = false;
    private DeviceResponseInputType deviceResponseInputType = DeviceResponseInputType.None;
    private boolean deviceResponseInBoolean = false;

    public FlowManagerEventArgs(DeviceRequest deviceRequest) {
        this.deviceRequest = deviceRequest;
    }

    public DeviceRequest getDeviceRequest() {
        return deviceRequest;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setDeviceResponseInputType(DeviceResponseInputType deviceResponseInputType) {
        this.deviceResponseInputType = deviceResponseInputType;
    }

    public boolean getDeviceResponseInBoolean() {
        return deviceResponseInBoolean;
    }

    public void setDeviceResponseInBoolean(boolean deviceResponseInBoolean) {
        this.deviceResponseInBoolean = deviceResponseInBoolean;
    }
}
