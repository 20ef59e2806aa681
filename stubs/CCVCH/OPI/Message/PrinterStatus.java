/*
 * Stand-in for CCVCH.OPI.Message.PrinterStatus of the CCV OPI library (a vendor jar no registry
 * serves): whether the till has a printer the terminal may send its receipts to.
 */
package CCVCH.OPI.Message;

public enum PrinterStatus {
    Available,
    Unavailable
}
