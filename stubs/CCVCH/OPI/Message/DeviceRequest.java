/*
 * Stand-in for the device request of the CCV OPI library (a vendor jar no registry serves): what
 * the terminal asks the till's devices to do during a flow (print, show a text, ask the cashier).
 */
package CCVCH.OPI.Message;

public class DeviceRequest {

    public enum Device {
        Printer,
        JournalPrinter,
        EJournal,
        CashierDisplay,
        CustomerDisplay,
        DeliveryBox,
        AbortRequest,
        FlowEnded,
        Unknown
    }

    private final Device device;
    private final String command;
    private final String ticketType;
    private final String outputXML;

    public DeviceRequest(Device device, String command, String ticketType, String outputXML) {
        this.device = device;
        this.command = command;
        this.ticketType = ticketType;
        this.outputXML = outputXML;
    }

    public Device getDevice() {
        return device;
    }

    /** For the cashier display: Display, GetConfirmation, GetDecimals, GetChar or GetMenu. */
    public String getCommand() {
        return command;
    }

    /** Empty for the customer receipt, the ticket's kind otherwise. */
    public String getTicketType() {
        return ticketType;
    }

    /** The Output element: one child per line, or the E-Journal. */
    public String getOutputXML() {
        return outputXML;
    }

    /** The whole request as the terminal sent it. */
    public String getXMLData() {
        return "<DeviceRequest RequestType=\"" + device + "\" Command=\"" + command + "\">" + outputXML + "</DeviceRequest>";
    }
}
